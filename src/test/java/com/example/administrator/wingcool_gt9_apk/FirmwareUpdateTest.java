/*
 * Drives the firmware update screen against a simulated board: reading the version, picking an
 * image from external storage, and burning it. Each test first waits for the version button to
 * turn on, the sign that the screen has reached the board. The file picker is answered with an
 * empty result, so the file chosen depends on the product alone: GT9110H.bin for 0x0818 and
 * GT738x.bin for 0x0819, as the assertions show. updateWith runs a whole burn and returns once the
 * result text and the re-enabled buttons show it has ended.
 */
package com.example.administrator.wingcool_gt9_apk;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Environment;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Random;

import stubs.SimulatedBoard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FirmwareUpdateTest extends ScreenTest {

    /**
     * Set by openWithBoard so tests can seed registers and read back what a burn wrote.
     */
    private SimulatedBoard board;

    private FirmwareUpdate openWithBoard(int productId) {
        // The last argument true plugs the board in with USB permission already given, so the
        // screen can connect without waiting for a grant.
        board = SimulatedBoard.plugIn(0x27C6, productId, true);
        FirmwareUpdate update = open(FirmwareUpdate.class);
        // Opening returns before the screen has reached the board, so tests must wait for the
        // version button before clicking.
        waitUntil(() -> update.findViewById(R.id.version).isEnabled());
        return update;
    }

    @Test
    public void readsGt9Version() {
        FirmwareUpdate update = openWithBoard(0x0818);
        update.findViewById(R.id.version).performClick();
        // With nothing seeded at 0x8140 the screen shows Null instead of a version.
        assertEquals("Null", text(update, R.id.show));
        // The bytes go in after the first click, so the second click shows that the register is
        // read again on each click.
        board.put(0x8140, (byte) 0x39, (byte) 0x31, (byte) 0x31, (byte) 0x32, (byte) 0x05, (byte) 0x10);
        update.findViewById(R.id.version).performClick();
        assertEquals("GT9110H_1005", text(update, R.id.show));
    }

    @Test
    public void readsGt7VersionOnGt7Bridge() {
        FirmwareUpdate update = openWithBoard(0x0819);
        // The 0x0819 board is read at 0x8240 instead of 0x8140, and its eight bytes give a dotted
        // version.
        board.put(0x8240, (byte) 0x37, (byte) 0x33, (byte) 0x38, (byte) 0x37, (byte) 1, (byte) 2, (byte) 0x1F, (byte) 4);
        update.findViewById(R.id.version).performClick();
        assertEquals("GT7387_1.2.1f.4", text(update, R.id.show));
    }

    private static void chooseFile(FirmwareUpdate update) {
        update.findViewById(R.id.searchbutton).performClick();
        // The search button must start a GET_CONTENT picker, which the test answers at once with
        // RESULT_OK and an empty intent.
        Intent picker = shadowOf(update).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        shadowOf(update).receiveResult(picker, Activity.RESULT_OK, new Intent());
    }

    private static File firmwareFile(String name) {
        return new File(Environment.getExternalStorageDirectory(), name);
    }

    @Test
    public void choosingFileOpensTheProductsImage() throws IOException {
        FirmwareUpdate update = openWithBoard(0x0818);
        chooseFile(update);
        // Before the product's image exists, the path field reads Invalid file and update stays
        // off.
        assertEquals("Invalid file", text(update, R.id.editsearch));
        assertFalse(update.findViewById(R.id.btnUpdate).isEnabled());

        // Three bytes with 0x01 and 0x60 at indexes 1 and 2 are enough for the file to be accepted
        // here.
        write(firmwareFile("GT9110H.bin"), new byte[]{0, 1, 0x60});
        chooseFile(update);
        assertEquals(firmwareFile("GT9110H.bin").getPath(), text(update, R.id.editsearch));
        assertTrue(update.findViewById(R.id.btnUpdate).isEnabled());
    }

    @Test
    public void gt7BridgeOpensGt7Image() throws IOException {
        FirmwareUpdate update = openWithBoard(0x0819);
        write(firmwareFile("GT738x.bin"), new byte[]{0, 1, 0x60});
        chooseFile(update);
        assertEquals(firmwareFile("GT738x.bin").getPath(), text(update, R.id.editsearch));
        assertTrue(update.findViewById(R.id.btnUpdate).isEnabled());
    }

    private FirmwareUpdate updateWith(byte[] image) throws IOException {
        // Storage must read as mounted and both storage permissions must be granted before the
        // screen opens, so that it can read the image.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        application().grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        FirmwareUpdate update = openWithBoard(0x0818);
        write(firmwareFile("GT9110H.bin"), image);
        chooseFile(update);
        update.findViewById(R.id.btnUpdate).performClick();
        // no second update, file choice or version read while this one runs
        assertFalse(update.findViewById(R.id.btnUpdate).isEnabled());
        assertFalse(update.findViewById(R.id.searchbutton).isEnabled());
        assertFalse(update.findViewById(R.id.version).isEnabled());
        // Waits for the outcome first, then for the buttons to come back, so no check looks at the
        // board while a burn is still running.
        waitUntil(() -> text(update, R.id.updataresult).startsWith("UPDATE "));
        waitUntil(() -> update.findViewById(R.id.btnUpdate).isEnabled() && update.findViewById(R.id.version).isEnabled());
        return update;
    }

    @Test
    public void burnsAGoodImage() throws IOException {
        // Random bytes seeded with 7 make every run burn the same image; only the two header bytes
        // are fixed.
        byte[] image = new byte[90624];
        new Random(7).nextBytes(image);
        image[1] = 0x01;
        image[2] = 0x60;
        FirmwareUpdate update = updateWith(image);
        assertEquals("UPDATE SUCCESS!!!", text(update, R.id.updataresult));
        // A successful burn also leaves a non-blank message in the error view.
        assertFalse(text(update, R.id.error).trim().isEmpty());
        // what the last sections left in the board: SS51 sections 3 and 4, and the boot ISP
        int ss51 = 0x0e;
        // 0x0e + 2 * 0x2000 = 16398 up to 0x0e + 4 * 0x2000 = 32782 gives 16384 bytes, compared
        // with the board from 0xC000 on.
        assertArrayEquals(Arrays.copyOfRange(image, ss51 + 2 * 0x2000, ss51 + 4 * 0x2000), board.get(0xC000, 0x4000));
        // 14 + 32768 + 4096 + 2048 = 38926, the offset of the 2048 bytes expected at 0x9000.
        int bootIsp = ss51 + 4 * 0x2000 + 4096 + 2048;
        assertArrayEquals(Arrays.copyOfRange(image, bootIsp, bootIsp + 2048), board.get(0x9000, 2048));

        // a cancelled permission request answers with no results
        update.onRequestPermissionsResult(1, new String[0], new int[0]);
    }

    @Test
    public void imageWithBadHeaderFails() throws IOException {
        byte[] image = new byte[90624];
        // 0x02 at index 1 where a good image has 0x01; every other byte stays zero.
        image[1] = 0x02;
        image[2] = 0x60;
        FirmwareUpdate update = updateWith(image);
        assertEquals("UPDATE FAILED!", text(update, R.id.updataresult));
        // The first 4096 bytes at 0xC000 are still zero, so nothing was burned there.
        assertArrayEquals(new byte[4096], board.get(0xC000, 4096));
    }

    private static void write(File file, byte[] bytes) throws IOException {
        // try-with-resources closes the file before the screen reads it.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
    }
}
