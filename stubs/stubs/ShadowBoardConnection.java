/*
 * Stand-in for the USB connection to the board under Robolectric: Robolectric's own
 * ShadowUsbDeviceConnection cannot answer IN transfers, so this shadow hands bulkTransfer and
 * controlTransfer to the SimulatedBoard attached to the connection's device.
 */
package stubs;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;

@Implements(UsbDeviceConnection.class)
public class ShadowBoardConnection extends ShadowUsbDeviceConnection {

    @RealObject
    private UsbDeviceConnection realConnection;

    private SimulatedBoard board() {
        UsbDevice device = ReflectionHelpers.getField(realConnection, "mDevice");
        return SimulatedBoard.attachedTo(device);
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        SimulatedBoard board = board();
        if (board == null) {
            return -1;
        }
        return board.bulkTransfer(endpoint.getDirection() == UsbConstants.USB_DIR_OUT, buffer, offset, length);
    }

    /** The board takes control requests without a data stage. */
    @Implementation
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length,
                                  int timeout) {
        return board() == null ? -1 : 0;
    }
}
