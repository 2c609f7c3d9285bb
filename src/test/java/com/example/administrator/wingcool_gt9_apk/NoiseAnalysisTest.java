/*
 * Tests the noise screen, which reads frames of per-node values from a simulated board and keeps
 * the largest value each node has shown. Each test seeds a config at the product's config address
 * and waits for the start button. It then feeds frame A and frame B at the frame address and
 * checks that, after stop, the grid and the Max label hold the node-by-node maxima. Progress is
 * tracked through the Frames label, so the test can tell when new reads have happened.
 */
package com.example.administrator.wingcool_gt9_apk;


import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import stubs.SimulatedBoard;

import static com.example.administrator.wingcool_gt9_apk.DataAnalysisTest.frame;
import static com.example.administrator.wingcool_gt9_apk.DataAnalysisTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class NoiseAnalysisTest extends ScreenTest {

    private SimulatedBoard board;
    private NoiseAnalysis noise;

    private void open(int productId, int configAddress, byte[] config) {
        board = SimulatedBoard.plugIn(0x27C6, productId, true);
        board.put(configAddress, config);
        noise = open(NoiseAnalysis.class);
        waitUntil(() -> noise.findViewById(R.id.noisestart).isEnabled());
    }

    private int frames() {
        String text = text(noise, R.id.noiseframes);
        // The label is empty before the first frame; otherwise the count follows "Frames: ".
        return text.isEmpty() ? 0 : Integer.parseInt(text.substring("Frames: ".length()));
    }

    private List<String> grid() {
        return shownTexts(noise.findViewById(R.id.NoiseGridLayout));
    }

    /** Shows frame A, then frame B, stops, and checks the node maxima that stay shown. */
    private void keepsEachNodesLargestValue(int cols, int frameAddress, byte[] a, byte[] b, int... maxima) {
        board.put(frameAddress, a);
        noise.findViewById(R.id.noisestart).performClick();
        assertTrue(noise.findViewById(R.id.noisestop).isEnabled());
        waitUntil(() -> frames() >= 1);
        board.put(frameAddress, b);
        int seen = frames();
        // Two more frames after B goes in, so at least one whole read of B is counted even if a
        // read of A was under way.
        waitUntil(() -> frames() >= seen + 2);

        noise.findViewById(R.id.noisestop).performClick();
        waitUntil(() -> noise.findViewById(R.id.noisestart).isEnabled());
        assertEquals(0, board.get(0x8040, 1)[0]);
        int shown = frames();
        // A count that holds steady over 200 ms shows that reading ended at stop.
        idleFor(200);
        assertEquals(shown, frames());
        assertEquals(rows(cols, maxima), grid());
        // Max shows the largest value across all nodes.
        int max = 0;
        for (int value : maxima) {
            max = Math.max(max, value);
        }
        assertEquals("Max: " + max, text(noise, R.id.noisemax));
    }

    @Test
    public void gt9KeepsEachNodesLargestDiff() {
        open(0x0818, 0x8047, DataAnalysisTest.gt9Config(0));
        // one byte a node, column after column (3 rows)
        byte[] a = {1, 2, 3, 40, 5, 6, 7, 8, 9, 10, 11, 12};
        byte[] b = {9, 1, 3, 4, 50, 6, 7, 8, 9, 10, 11, (byte) 200};
        // Element-wise maxima in column order are 9,2,3,40,50,6,7,8,9,10,11,200; in rows of 4
        // columns, row 0 takes indexes 0, 3, 6 and 9, giving 9, 40, 7, 10.
        keepsEachNodesLargestValue(4, 0xBB10, a, b, 9, 40, 7, 10, 2, 50, 8, 11, 3, 6, 9, 200);
    }

    @Test
    public void gt7KeepsEachNodesLargestDiff() {
        open(0x0819, 0x8050, DataAnalysisTest.gt7Config());
        byte[] a = frame(2, 3, true, 300, 2, 3, 4, 5, 6);
        byte[] b = frame(2, 3, true, 1, 2, 700, 4, 5, 1);
        // Node maxima of A and B are 300, 2, 700, 4, 5, 6, laid out in 3 columns.
        keepsEachNodesLargestValue(3, 0x8AC0, a, b, 300, 2, 700, 4, 5, 6);
    }

    @Test
    public void badConfigChecksumIsRefused() {
        // gt9Config(1), unlike gt9Config(0) above, makes the screen refuse to start with a
        // checksum toast and leave 0x8040 at zero.
        open(0x0818, 0x8047, DataAnalysisTest.gt9Config(1));
        noise.findViewById(R.id.noisestart).performClick();
        assertEquals("Config checksum error", ShadowToast.getTextOfLatestToast());
        assertTrue(noise.findViewById(R.id.noisestart).isEnabled());
        assertEquals(0, board.get(0x8040, 1)[0]);
    }
}
