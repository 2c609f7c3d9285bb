/*
 * Robolectric tests that drive DataAnalysis against a SimulatedBoard. Each test plugs in a board,
 * stores a config at the config address and opens the screen. It then waits for the raw-data
 * button, clicks mode buttons and polls the texts shown in AllGridLayout. Helpers lay frames out
 * column by column and build the expected texts row by row, each row led by its number. Tests that
 * start a reading loop end by waiting until register 0x8040 reads 0, so no loop outlives the test.
 */
package com.example.administrator.wingcool_gt9_apk;

import android.view.KeyEvent;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.SimulatedBoard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class DataAnalysisTest extends ScreenTest {

    /**
     * These sizes match what gt9Config encodes: 3 + 1 columns and 0x12 rows.
     */
    private static final int COLS = 4;
    private static final int ROWS = 3;

    private SimulatedBoard board;
    private DataAnalysis analysis;

    /** A GT9 config for a 4 x 3 panel whose checksum is off by `error`. */
    static byte[] gt9Config(int error) {
        byte[] config = new byte[186];
        // The panel size read from these bytes is 3 + 1 = 4 columns and 0x2 + 0x1 = 3 rows.
        config[27] = 3;
        config[28] = 1;
        config[29] = 0x12;
        for (int i = 0; i < 42; i++) {
            config[142 + i] = (byte) i;
        }
        for (int i = 0; i < 30; i++) {
            config[112 + i] = (byte) i;
        }
        // Makes all 186 bytes sum to error mod 256. For example, if the first 185 bytes sum to
        // 1000, this byte is (byte) -1000 = 24, and the total 1024 leaves 0. An error of 1 leaves
        // remainder 1, which the checksum test rejects.
        config[185] = (byte) (error - sum(config, 0, 185));
        return config;
    }

    /** A GT7 config for a 3 x 2 panel. */
    static byte[] gt7Config() {
        byte[] config = new byte[444];
        config[380] = 1;
        config[381] = 2;
        config[382] = 1;
        config[383] = 1;
        // Bytes 0 to 211 are all zero, so this byte is 0.
        config[212] = (byte) -sum(config, 0, 212);
        // Bytes 213 to 442 sum to 1 + 2 + 1 + 1 = 5, so this byte is (byte) -5 = 251 and the
        // second half totals 256. The panel reads as 2 + 1 = 3 columns and 1 + 1 = 2 rows.
        config[443] = (byte) -sum(config, 213, 443);
        return config;
    }

    private void openGt9(int error) {
        board = SimulatedBoard.plugIn(0x27C6, 0x0818, true);
        board.put(0x8047, gt9Config(error));
        openScreen();
    }

    private void openGt7() {
        // Same vendor as openGt9, but product id 0x0819, which the tests expect to select GT7 with
        // its 444-byte config.
        board = SimulatedBoard.plugIn(0x27C6, 0x0819, true);
        board.put(0x8050, gt7Config());
        openScreen();
    }

    private void openScreen() {
        analysis = open(DataAnalysis.class);
        // The raw-data button becomes enabled once the screen has connected to the board.
        waitUntil(() -> analysis.findViewById(R.id.rawdata).isEnabled());
    }

    /**
     * Sums unsigned bytes over the range from inclusive to exclusive.
     */
    private static int sum(byte[] bytes, int from, int to) {
        int sum = 0;
        for (int i = from; i < to; i++) {
            sum += bytes[i] & 0xFF;
        }
        return sum;
    }

    /** A frame of 16-bit node values, column after column, high byte first (GT9) or low byte first (GT7). */
    static byte[] frame(int rows, int cols, boolean lowFirst, int... values) {
        byte[] bytes = new byte[rows * cols * 2];
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < cols; col++) {
                int value = values[row * cols + col];
                // Column-major offset. With 3 rows, row 1, column 2 starts at (1 + 3 * 2) * 2 =
                // 14.
                int k = (row + rows * col) * 2;
                bytes[k + (lowFirst ? 1 : 0)] = (byte) (value >> 8);
                bytes[k + (lowFirst ? 0 : 1)] = (byte) value;
            }
        }
        return bytes;
    }

    static int[] nodes(int rows, int cols, int base) {
        int[] values = new int[rows * cols];
        for (int i = 0; i < values.length; i++) {
            // Each node is base + 10 * row + column. With base 2000 and 4 columns, the last node
            // is 2000 + 20 + 3 = 2023, the maximum asserted below.
            values[i] = base + 10 * (i / cols) + i % cols;
        }
        return values;
    }

    /** The grid as the screen shows it: each row's number, then its nodes. */
    private List<String> grid() {
        return shownTexts(analysis.findViewById(R.id.AllGridLayout));
    }

    static List<String> rows(int cols, int... values) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < values.length; i++) {
            // Puts the row number before each group of cols values. For 12 values and 4 columns
            // that makes 15 texts, the ROWS * (COLS + 1) size checked in the back-key test.
            if (i % cols == 0) {
                texts.add(Integer.toString(i / cols));
            }
            texts.add(Integer.toString(values[i]));
        }
        return texts;
    }

    private void waitForGrid(List<String> expected) {
        waitUntil(() -> grid().equals(expected));
    }

    private void click(int id) {
        analysis.findViewById(id).performClick();
    }

    /** Stop, then wait until the controller is back in normal mode and the loop has ended. */
    private void stopAndWait(Runnable stop) {
        stop.run();
        waitForLoopEnd();
    }

    private void waitForLoopEnd() {
        // Register 0x8040 back at 0 is the end of the loop's restore. The 300 ms idle lets the
        // stop message reach the UI.
        waitUntil(() -> board.get(0x8040, 1)[0] == 0);
        idleFor(300);
    }

    @Test
    public void gt9RawDiffAndReferenceData() {
        openGt9(0);
        int[] raw = nodes(ROWS, COLS, 2000);
        // On GT9 the raw frame is read from 0x8B98, two bytes per node, high byte first.
        board.put(0x8B98, frame(ROWS, COLS, false, raw));
        click(R.id.rawdata);
        assertEquals("4", text(analysis, R.id.inputcolnum));
        assertEquals("3", text(analysis, R.id.inputrownum));
        // The other modes stay disabled while raw data is being read.
        assertFalse(analysis.findViewById(R.id.diffdata).isEnabled());
        waitForGrid(rows(COLS, raw));
        assertEquals("2023", text(analysis, R.id.maximumshow));
        assertEquals("2000", text(analysis, R.id.minimumshow));
        assertEquals("[Raw Data]", text(analysis, R.id.datacontentshow));
        stopAndWait(() -> click(R.id.stop));
        assertTrue(analysis.findViewById(R.id.diffdata).isEnabled());

        // diff data: one byte a node
        byte[] diff = new byte[ROWS * COLS];
        for (int i = 0; i < diff.length; i++) {
            // The values are stored column by column, so row 0 shows bytes 0, 3, 6 and 9, that is
            // 0, 9, 18 and 27.
            diff[i] = (byte) (i * 3);
        }
        board.put(0xBB10, diff);
        click(R.id.diffdata);
        waitForGrid(rows(COLS, 0, 9, 18, 27, 3, 12, 21, 30, 6, 15, 24, 33));
        assertEquals("33", text(analysis, R.id.maximumshow));
        stopAndWait(() -> click(R.id.stop));

        // reference data: one read
        int[] reference = nodes(ROWS, COLS, 3000);
        board.put(0x81C0, frame(ROWS, COLS, false, reference));
        click(R.id.reffdata);
        // Reference data is a single read, so no stop is needed and the raw-data button is enabled
        // again at once.
        idleFor(0);
        assertEquals(rows(COLS, reference), grid());
        assertEquals("[Reference Data]", text(analysis, R.id.datacontentshow));
        assertTrue(analysis.findViewById(R.id.rawdata).isEnabled());
    }

    @Test
    public void badConfigChecksumIsRefused() {
        openGt9(1);
        click(R.id.rawdata);
        assertEquals("Config checksum error", ShadowToast.getTextOfLatestToast());
        assertEquals("", text(analysis, R.id.inputcolnum));
        // A rejected config leaves 0x8040 at 0, so no reading loop ever started.
        assertEquals(0, board.get(0x8040, 1)[0]);
    }

    @Test
    public void manualDiffAgainstItsCapturedReference() {
        openGt9(0);
        int[] first = nodes(ROWS, COLS, 2000);
        board.put(0x8B98, frame(ROWS, COLS, false, first));
        click(R.id.manualdiff);
        int[] zeros = new int[ROWS * COLS];
        // The first frame becomes the reference, so every node's difference starts at 0.
        waitForGrid(rows(COLS, zeros));
        assertTrue(analysis.findViewById(R.id.manualreff).isEnabled());

        int[] lower = nodes(ROWS, COLS, 1995);
        board.put(0x8B98, frame(ROWS, COLS, false, lower));
        int[] fives = new int[ROWS * COLS];
        Arrays.fill(fives, 5);
        // Every node is now 5 lower than the captured reference, and the grid shows 5 for each.
        waitForGrid(rows(COLS, fives));

        // Capturing again takes the current frame as the new reference, so the differences go back
        // to 0.
        click(R.id.manualreff);
        waitForGrid(rows(COLS, zeros));
        stopAndWait(() -> click(R.id.stop));
    }

    @Test
    public void maxMinTestPassesWithinThresholds() {
        openGt9(0);
        board.put(0x8B98, frame(ROWS, COLS, false, nodes(ROWS, COLS, 2000)));
        click(R.id.testting);
        waitForText(analysis, R.id.maxandmintestinfo, "Test PASS");
        assertEquals("Max/min test finished. Test PASS", text(analysis, R.id.maxandmintestinfo));
        assertTrue(text(analysis, R.id.shortcircuitinfo).contains("Short-circuit test finished. Test PASS"));
        // the short-test image went to the controller before the frames were sampled
        assertEquals(0x02, board.get(0xC000, 1)[0]);
        waitForLoopEnd();
    }

    @Test
    public void maxMinTestChecksTheEnteredThresholds() {
        openGt9(0);
        setText(analysis, R.id.inputmaximum, "3000");
        setText(analysis, R.id.inputminimum, "1000");
        click(R.id.testting);
        // A minimum of 1000 is below half of 3000 (1500), so the test is refused and the button
        // stays usable.
        assertEquals("The minimum must lie between half the maximum and the maximum",
                ShadowToast.getTextOfLatestToast());
        assertTrue(analysis.findViewById(R.id.testting).isEnabled());

        // every frame has a node under the minimum of 1750 and one over a maximum of 3000
        setText(analysis, R.id.inputminimum, "");
        int[] values = nodes(ROWS, COLS, 2000);
        // Index 5 is row 1, column 1, and index 7 is row 1, column 3 in the 4-column layout.
        values[5] = 1700;
        values[7] = 3001;
        board.put(0x8B98, frame(ROWS, COLS, false, values));
        click(R.id.testting);
        waitForText(analysis, R.id.maxandmintestinfo, "Test NG");
        assertEquals("Max/min test finished. Maximum out of range. Minimum out of range. Test NG",
                text(analysis, R.id.maxandmintestinfo));
        waitForLoopEnd();
    }

    @Test
    public void shortReportedByTheBoardFailsTheShortTest() {
        openGt9(0);
        board.put(0x8801, (byte) 0x08);
        board.put(0xA531, (byte) 0x00, (byte) 0x80);
        board.put(0x8B98, frame(ROWS, COLS, false, nodes(ROWS, COLS, 2000)));
        click(R.id.testting);
        waitForText(analysis, R.id.shortcircuitinfo, "Short-circuit test NG");
        String log = text(analysis, R.id.shortcircuitinfo);
        assertTrue(log, log.contains("[Short-Circuit Test]Tx0 and GND: 371K Ohm\n"));
        // With only the ground short reported, the log must not contain an AVDD entry.
        assertFalse(log, log.contains("AVDD"));
        waitForText(analysis, R.id.maxandmintestinfo, "Test PASS");
        waitForLoopEnd();
    }

    @Test
    public void shortTestReadsEveryDriveAndSenseRecord() {
        openGt9(0);
        // 42 drive and 30 sense records; the first drive record is drive 5 with a reference of
        // 2000 and sense 2 at 200: 2000 * 60 / 200 - 60 = 540K
        board.put(0x8801, (byte) 0x03, (byte) 42, (byte) 30);
        board.put(0x8860, (byte) 5, (byte) 0x07, (byte) 0xD0);
        board.put(0x8860 + 87 + 2 * 2, (byte) 0, (byte) 200);
        board.put(0x8B98, frame(ROWS, COLS, false, nodes(ROWS, COLS, 2000)));
        click(R.id.testting);
        waitForText(analysis, R.id.shortcircuitinfo, "Short-circuit test NG");
        String log = text(analysis, R.id.shortcircuitinfo);
        assertTrue(log, log.contains("[Short-Circuit Test]Tx5 and Rx2: 540K Ohm\n"));
        waitForText(analysis, R.id.maxandmintestinfo, "Test PASS");
        waitForLoopEnd();
    }

    @Test
    public void closingWhileAModeRunsEndsItWithoutACrash() {
        openGt9(0);
        int[] raw = nodes(ROWS, COLS, 2000);
        board.put(0x8B98, frame(ROWS, COLS, false, raw));
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // Records exceptions thrown on any thread while the screen is destroyed with a mode still
        // running. The previous handler is restored in finally.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            click(R.id.rawdata);
            waitForGrid(rows(COLS, raw));
            controllerOf(analysis).pause().stop().destroy();
            idleFor(500);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
        assertEquals(Collections.emptyList(), crashes);
    }

    @Test
    public void backKeyStopsARunningModeThenCloses() {
        openGt9(0);
        click(R.id.rawdata);
        waitUntil(() -> grid().size() == ROWS * (COLS + 1));
        // The first back press only stops the running mode. The screen stays open and raw data is
        // enabled again.
        stopAndWait(() -> analysis.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(analysis.isFinishing());
        assertTrue(analysis.findViewById(R.id.rawdata).isEnabled());
        // With nothing running, the next back press finishes the activity.
        analysis.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(analysis.isFinishing());
    }

    @Test
    public void gt7RawDiffAndReferenceData() {
        openGt7();
        int[] raw = nodes(2, 3, 4000);
        // On GT7 the raw frame comes from 0xBFF0, low byte first.
        board.put(0xBFF0, frame(2, 3, true, raw));
        click(R.id.rawdata);
        assertEquals("3", text(analysis, R.id.inputcolnum));
        assertEquals("2", text(analysis, R.id.inputrownum));
        waitForGrid(rows(3, raw));
        stopAndWait(() -> click(R.id.stop));

        int[] diff = {1, 2, 3, 40, 50, 600};
        // GT7 difference data takes two bytes per node, low byte first, so values above 255 such
        // as 600 survive.
        board.put(0x8AC0, frame(2, 3, true, diff));
        click(R.id.diffdata);
        waitForGrid(rows(3, diff));
        assertEquals("600", text(analysis, R.id.maximumshow));
        stopAndWait(() -> click(R.id.stop));

        int[] reference = nodes(2, 3, 5000);
        board.put(0xA558, frame(2, 3, true, reference));
        click(R.id.reffdata);
        idleFor(0);
        assertEquals(rows(3, reference), grid());
    }

    @Test
    public void gt7MaxMinTestRunsTheGt7ShortTest() {
        openGt7();
        board.put(0xBFF0, frame(2, 3, true, nodes(2, 3, 2000)));
        click(R.id.testting);
        waitForText(analysis, R.id.maxandmintestinfo, "Test PASS");
        assertTrue(text(analysis, R.id.shortcircuitinfo).contains("Short-circuit test finished. Test PASS"));
        assertEquals(0x43, board.get(0x804A, 1)[0]);
        waitForLoopEnd();
    }

    @Test
    public void gt7StylusData() {
        openGt7();
        // 3 column values, 2 unused, 2 row values: low byte first
        board.put(0xDD58, (byte) 11, (byte) 0, (byte) 12, (byte) 0, (byte) 0x2C, (byte) 1, (byte) 0, (byte) 0,
                (byte) 0, (byte) 0, (byte) 21, (byte) 0, (byte) 22, (byte) 0);
        click(R.id.stylusdata);
        // The bytes 0x2C and 1, read low byte first, give 0x012C = 300. The two unused values are
        // not shown.
        waitForGrid(Arrays.asList("11", "12", "300", "21", "22"));
        assertEquals("[Stylus Data]", text(analysis, R.id.datacontentshow));
        stopAndWait(() -> click(R.id.stop));
    }
}
