/*
 * Stand-in for the USB-to-I2C bridge and the touch controller behind it: a device, not rebuilt,
 * just enough for the app's own USB code to run under Robolectric. plugIn builds the UsbDevice
 * (interface 1 with one bulk IN and one bulk OUT endpoint) and adds it to Robolectric's
 * UsbManager; ShadowBoardConnection hands the app's transfers to the board attached to it.
 *
 * Bridge packets (64 bytes out): [0] report id, [1] 0 read / 1 write, [2] mode, [3..4] register
 * address, [5..6] length, [7..] write data. A write stores its bytes from the address on; a read
 * queues the bytes as 64-byte IN packets of one header byte and 63 data bytes. An IN transfer
 * with nothing queued fails, as a bridge that times out.
 *
 * Controller: 64 KiB of registers, all 0 until the run puts values in, with these reactions only:
 * a non-zero burn flag at 0x5094 is done at once; 0x08 at 0x4180 makes 0x5095 read 0xAA; 0x04 at
 * 0x5095 makes 0x8800 read 0x88; while 0x8040 holds 0x01 (debug mode) 0x814E and 0x824E read 0x80;
 * GT7: 0x40 at 0x8040 makes 0x804A read 0x01, 0x41 makes its next read give 0x40, later ones 0x43.
 */
package stubs;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayDeque;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import static org.robolectric.Shadows.shadowOf;

public class SimulatedBoard {

    private static final Map<String, SimulatedBoard> ATTACHED = new ConcurrentHashMap<>();
    private static final AtomicInteger DEVICE_NUMBER = new AtomicInteger();

    private final byte[] registers = new byte[0x10000];
    private final ArrayDeque<byte[]> inPackets = new ArrayDeque<>();
    private boolean gt7TestStarted;
    private UsbDevice device;

    /** Plugs a bridge with these ids into the USB host, with or without the app's permission. */
    public static SimulatedBoard plugIn(int vendorId, int productId, boolean permission) {
        UsbInterface control = new UsbInterface(0, 0, "control", UsbConstants.USB_CLASS_HID, 0, 0);
        control.setEndpoints(new Parcelable[0]);
        UsbInterface data = new UsbInterface(1, 0, "data", UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0);
        data.setEndpoints(new Parcelable[]{
                new UsbEndpoint(UsbConstants.USB_DIR_IN | 1, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(UsbConstants.USB_DIR_OUT | 2, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "bridge", 0x80, 50);
        configuration.setInterfaces(new Parcelable[]{control, data});

        SimulatedBoard board = new SimulatedBoard();
        board.device = new UsbDevice.Builder("/dev/bus/usb/001/" + DEVICE_NUMBER.incrementAndGet(), vendorId,
                productId, 0, 0, 0, "bridge", "bridge", "1.0", new UsbConfiguration[]{configuration}, "1",
                false, false, false, false, false).build(new IUsbSerialReader.Default());
        ATTACHED.put(board.device.getDeviceName(), board);
        shadowOf(usbManager()).addOrUpdateUsbDevice(board.device, permission);
        return board;
    }

    public void grantPermission() {
        shadowOf(usbManager()).addOrUpdateUsbDevice(device, true);
    }

    public void unplug() {
        shadowOf(usbManager()).removeUsbDevice(device);
        ATTACHED.remove(device.getDeviceName());
    }

    static SimulatedBoard attachedTo(UsbDevice device) {
        return ATTACHED.get(device.getDeviceName());
    }

    private static UsbManager usbManager() {
        return (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
    }

    /** Puts bytes into the registers from the address on, with no reactions. */
    public synchronized void put(int address, byte... bytes) {
        for (int i = 0; i < bytes.length; i++) {
            registers[(address + i) & 0xFFFF] = bytes[i];
        }
    }

    /** The registers from the address on, as the board holds them. */
    public synchronized byte[] get(int address, int length) {
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++) {
            bytes[i] = registers[(address + i) & 0xFFFF];
        }
        return bytes;
    }

    synchronized int bulkTransfer(boolean out, byte[] buffer, int offset, int length) {
        if (!out) {
            byte[] packet = inPackets.poll();
            if (packet == null) {
                return -1;
            }
            int n = Math.min(length, packet.length);
            System.arraycopy(packet, 0, buffer, offset, n);
            return n;
        }
        int address = ((buffer[offset + 3] & 0xFF) << 8) | (buffer[offset + 4] & 0xFF);
        int count = ((buffer[offset + 5] & 0xFF) << 8) | (buffer[offset + 6] & 0xFF);
        if (buffer[offset + 1] == 1) {
            for (int i = 0; i < count; i++) {
                write((address + i) & 0xFFFF, buffer[offset + 7 + i]);
            }
        } else {
            for (int done = 0; done < count; done += 63) {
                byte[] packet = new byte[64];
                packet[0] = buffer[offset];
                for (int i = 0; i < 63 && done + i < count; i++) {
                    packet[1 + i] = read((address + done + i) & 0xFFFF);
                }
                inPackets.add(packet);
            }
        }
        return length;
    }

    private void write(int address, byte value) {
        registers[address] = value;
        if (address == 0x5094 && value != 0) {
            registers[0x5094] = 0;
        } else if (address == 0x4180 && value == 0x08) {
            registers[0x5095] = (byte) 0xAA;
        } else if (address == 0x5095 && value == 0x04) {
            registers[0x8800] = (byte) 0x88;
        } else if (address == 0x8040 && value == 0x40) {
            registers[0x804A] = 0x01;
        } else if (address == 0x8040 && value == 0x41) {
            registers[0x804A] = 0x40;
            gt7TestStarted = true;
        }
    }

    private byte read(int address) {
        if ((address == 0x814E || address == 0x824E) && registers[0x8040] == 0x01) {
            return (byte) 0x80;
        }
        byte value = registers[address];
        if (address == 0x804A && gt7TestStarted) {
            registers[0x804A] = 0x43;
            gt7TestStarted = false;
        }
        return value;
    }
}
