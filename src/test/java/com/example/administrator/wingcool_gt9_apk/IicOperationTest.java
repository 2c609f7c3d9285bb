/*
 * Tests the IIC register screen against a simulated board: reading a run of bytes at a hex address
 * as single bytes or byte pairs, a repeating read that numbers its lines, writing hex bytes,
 * failing transfers and a refused short address. The @Before step opens the screen before plugging
 * the board in, so it also checks that reading stays off until the board is found. It then seeds
 * six bytes at 0x8140 and sets that address for every test.
 */
package com.example.administrator.wingcool_gt9_apk;

import android.os.Looper;
import android.widget.CheckBox;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import stubs.SimulatedBoard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class IicOperationTest extends ScreenTest {

    private SimulatedBoard board;
    private IICOperation iic;

    @Before
    public void openWithBoard() {
        iic = open(IICOperation.class);
        assertFalse(iic.findViewById(R.id.readdata).isEnabled());
        board = SimulatedBoard.plugIn(0x27C6, 0x0818, true);
        board.put(0x8140, (byte) 0x39, (byte) 0x31, (byte) 0x31, (byte) 0x32, (byte) 0x05, (byte) 0xA0);
        waitUntil(() -> iic.findViewById(R.id.readdata).isEnabled() && iic.findViewById(R.id.writedata).isEnabled());
        setText(iic, R.id.addressinput, "8140");
    }

    @Test
    public void readsSingleAndDualBytes() {
        setText(iic, R.id.lengthinput, "6");
        iic.findViewById(R.id.readdata).performClick();
        // Each byte shows as 0x and two lowercase hex digits followed by two spaces, the last byte
        // included.
        assertEquals("0x39  0x31  0x31  0x32  0x05  0xa0  ", text(iic, R.id.datashow));

        ((CheckBox) iic.findViewById(R.id.dualbytes)).setChecked(true);
        iic.findViewById(R.id.readdata).performClick();
        // Pairs join low byte first: 0x39, 0x31 become 0x3139 and 0x05, 0xa0 become 0xa005, so six
        // bytes give three values.
        assertEquals("0x3139  0x3231  0xa005  ", text(iic, R.id.datashow));

        // one whole reply packet, and more packets than 1024 bytes hold
        ((CheckBox) iic.findViewById(R.id.dualbytes)).setChecked(false);
        // 0x3F marks byte 62, the last of a 63-byte read, and 0xEE marks byte 1099, the last of
        // 1100, so the final entry proves the whole length arrived.
        board.put(0x8140 + 62, (byte) 0x3F);
        board.put(0x8140 + 1099, (byte) 0xEE);
        for (int length : new int[]{63, 1100}) {
            setText(iic, R.id.lengthinput, Integer.toString(length));
            iic.findViewById(R.id.readdata).performClick();
            // split drops the empty piece after the trailing two spaces, so the piece count equals
            // the byte count.
            String[] shown = text(iic, R.id.datashow).split("  ");
            assertEquals(length, shown.length);
            assertEquals("0x39", shown[0]);
            assertEquals(length == 63 ? "0x3f" : "0xee", shown[length - 1]);
        }
    }

    @Test
    public void failedTransfersAreNotShownAsDone() {
        setText(iic, R.id.lengthinput, "2");
        iic.findViewById(R.id.readdata).performClick();
        assertEquals("0x39  0x31  ", text(iic, R.id.datashow));
        board.unplug();
        iic.findViewById(R.id.readdata).performClick();
        // After unplugging, a failed read clears the view instead of leaving the old bytes.
        assertEquals("", text(iic, R.id.datashow));
        setText(iic, R.id.datawrite, "01");
        iic.findViewById(R.id.writedata).performClick();
        assertEquals("Send failed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void continuousReadShowsNumberedLinesAndHistoryAfterStop() {
        setText(iic, R.id.lengthinput, "2");
        ((CheckBox) iic.findViewById(R.id.sequentialread)).setChecked(true);
        iic.findViewById(R.id.readdata).performClick();
        assertEquals("Stop", text(iic, R.id.readdata));
        // the view shows the newest line only, from the third read on
        waitUntil(() -> text(iic, R.id.datashow).matches("【([3-9]|\\d{2,})】0x39  0x31  \n"));
        board.put(0x8140, (byte) 0x77);
        // A register changed mid-run must show up in a later line without restarting the read.
        waitForText(iic, R.id.datashow, "0x77  0x31  \n");

        // stop while the reader waits between reads, with no line on its way
        shadowOf(Looper.getMainLooper()).idle();
        iic.findViewById(R.id.readdata).performClick();
        assertEquals("Read", text(iic, R.id.readdata));
        assertFalse(iic.findViewById(R.id.readdata).isEnabled());
        waitUntil(() -> iic.findViewById(R.id.readdata).isEnabled());
        String history = text(iic, R.id.datashow);
        assertTrue(history, history.startsWith("【1】0x39  0x31  \n【2】0x39  0x31  \n【3】0x39  0x31  \n"));
        assertTrue(history, history.contains("0x77  0x31  \n"));
    }

    @Test
    public void writesHexBytesAtTheAddress() {
        setText(iic, R.id.addressinput, "8047");
        setText(iic, R.id.lengthinput, "3");
        // Bytes may be split by one or more spaces and a trailing space is ignored; length 3
        // writes three bytes, so 0x804A stays zero.
        setText(iic, R.id.datawrite, "01  ff 3a ");
        iic.findViewById(R.id.writedata).performClick();
        assertEquals("Send successfully", ShadowToast.getTextOfLatestToast());
        assertArrayEquals(new byte[]{0x01, (byte) 0xFF, 0x3A, 0x00}, board.get(0x8047, 4));

        // an empty data field writes zeros
        setText(iic, R.id.datawrite, "");
        iic.findViewById(R.id.writedata).performClick();
        assertArrayEquals(new byte[4], board.get(0x8047, 4));
    }

    @Test
    public void shortAddressIsRefused() {
        // Two hex digits are too few for an address, so the write is refused and 0x0047 stays
        // zero.
        setText(iic, R.id.addressinput, "47");
        setText(iic, R.id.datawrite, "5a");
        iic.findViewById(R.id.writedata).performClick();
        assertEquals("Please enter the register address", ShadowToast.getTextOfLatestToast());
        assertArrayEquals(new byte[1], board.get(0x0047, 1));
    }
}
