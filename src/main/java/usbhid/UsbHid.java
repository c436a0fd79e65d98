package usbhid;

import android.app.PendingIntent;
import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

import jp.co.galbevel.myapplicationgl2.usb.DeviceManager;
import jp.co.galbevel.myapplicationgl2.usb.MemMap;

/**
 * The motor board over USB HID: DeviceManager's twin for boards without the serial bridge. A
 * 64-byte report holds records one after another and then a zero byte. A record is a lead byte,
 * the address (low byte, high byte) and its data: lead 0x40|n carries n data bytes (a write, or
 * the board's reply), lead 0x80|n asks the board for n bytes at that address.
 */
public class UsbHid {

    /**
     * The board takes a report as lead byte, address low, address high, data, then a zero byte.
     * For example, a 2-byte write at 0x1234 is 0x42 0x34 0x12 d0 d1 0.
     */
    private static final String TAG = UsbHid.class.getSimpleName();
    private static final int REPORT_SIZE = 64;
    private static final int LEAD_DATA = 0x40;
    private static final int LEAD_READ = 0x80;
    private static final int WAIT_FLUSH_LATENCY = 1200; // DeviceManagerと同じ書き込み待ち時間

    /**
     * 受信レポート・エラーを受け取るリスナー
     */
    public interface Listener {
        void onNewData(byte[] data);

        void onRunError(Exception e);
    }

    private final Context context;
    private final Listener listener;
    private final PendingIntent mPermissionIntent;

    private UsbDeviceConnection connection;
    private UsbInterface hidInterface;
    private UsbEndpoint outEndpoint;
    private UsbRequest readRequest;
    private volatile boolean opened;
    /**
     * 転送処理のFW_CTRLの値
     */
    private volatile int flashStatus;

    public UsbHid(Context context, Listener listener, PendingIntent mPermissionIntent) {
        this.context = context;
        this.listener = listener;
        this.mPermissionIntent = mPermissionIntent;
    }

    /**
     * Returns the first attached device with a HID interface that has interrupt IN and OUT
     * endpoints, or null.
     */
    public UsbDevice listUpUsbDevices(UsbManager manager) {
        // The first match in the manager's device map wins. Any other HID board attached at the
        // same time is ignored.
        for (UsbDevice device : manager.getDeviceList().values()) {
            if (findHidInterface(device) != null) {
                return device;
            }
        }
        return null;
    }

    private static UsbInterface findHidInterface(UsbDevice device) {
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface intf = device.getInterface(i);
            if (intf.getInterfaceClass() == UsbConstants.USB_CLASS_HID
                    && findEndpoint(intf, UsbConstants.USB_DIR_IN) != null
                    && findEndpoint(intf, UsbConstants.USB_DIR_OUT) != null) {
                return intf;
            }
        }
        return null;
    }

    private static UsbEndpoint findEndpoint(UsbInterface intf, int direction) {
        for (int i = 0; i < intf.getEndpointCount(); i++) {
            UsbEndpoint ep = intf.getEndpoint(i);
            if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_INT && ep.getDirection() == direction) {
                return ep;
            }
        }
        return null;
    }

    public boolean isOpened() {
        return opened;
    }

    /**
     * Opens the device, claims its HID interface and starts a thread that hands every incoming
     * report to the listener.
     */
    public synchronized boolean openDevice(UsbDevice device) {
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        // The permission request is asynchronous; openDevice may still return null until the user
        // grants access.
        manager.requestPermission(device, mPermissionIntent);
        UsbDeviceConnection conn = manager.openDevice(device);
        UsbInterface intf = findHidInterface(device);
        if (conn == null || intf == null) {
            return false;
        }
        if (!conn.claimInterface(intf, true)) {
            // A connection whose interface can't be claimed is closed here, so a failed open holds
            // nothing.
            conn.close();
            return false;
        }
        final UsbRequest request = new UsbRequest();
        request.initialize(conn, findEndpoint(intf, UsbConstants.USB_DIR_IN));
        connection = conn;
        hidInterface = intf;
        outEndpoint = findEndpoint(intf, UsbConstants.USB_DIR_OUT);
        readRequest = request;
        // opened is volatile and written after the other fields, so a thread that reads it as true
        // also sees them set.
        opened = true;

        new Thread(new Runnable() {
            @Override
            public void run() {
                ByteBuffer buffer = ByteBuffer.allocate(REPORT_SIZE);
                while (opened) {
                    buffer.clear();
                    // Only this one request is ever queued on the connection, so a different or
                    // null result from requestWait is a failure.
                    if (!request.queue(buffer, REPORT_SIZE) || conn.requestWait() != request) {
                        // After closeDevice has cleared opened, the failing wait is the expected
                        // way out, and no error is reported.
                        if (opened) {
                            listener.onRunError(new IOException("HID read failed"));
                        }
                        return;
                    }
                    // The buffer is reused for the next read, so the listener gets its own copy of
                    // all 64 bytes.
                    listener.onNewData(Arrays.copyOf(buffer.array(), REPORT_SIZE));
                }
            }
        }, TAG).start();
        return true;
    }

    public synchronized void closeDevice() {
        if (!opened) {
            return;
        }
        // This is cleared before the request is closed, so the read thread, woken by the failure,
        // leaves without reporting an error.
        opened = false;
        // Closing the request ends the read the thread is waiting in.
        readRequest.close();
        connection.releaseInterface(hidInterface);
        connection.close();
        // With the connection null, writeReport refuses every later write.
        connection = null;
    }

    /**
     * A report is written whole or not at all.
     */
    private synchronized boolean writeReport(byte[] report) {
        if (connection == null) {
            return false;
        }
        // A short count or -1 from bulkTransfer counts as failure.
        return connection.bulkTransfer(outEndpoint, report, REPORT_SIZE, DeviceManager.IO_TIMEOUT) == REPORT_SIZE;
    }

    /**
     * Asks for size bytes (at most 63) at addr; the reply comes to the listener.
     */
    public boolean readRAM(int addr, int size) {
        byte[] report = new byte[REPORT_SIZE];
        // size has to fit the low six bits of the lead. For example, size 4 gives lead 0x84.
        report[0] = (byte) (LEAD_READ | size);
        report[1] = (byte) (addr & 0xFF);
        report[2] = (byte) ((addr >> 8) & 0xFF);
        return writeReport(report);
    }

    /**
     * Writes data (at most 60 bytes, one record) at addr; the board sends no reply.
     */
    public boolean writeRAM(byte[] data, int addr) {
        byte[] report = new byte[REPORT_SIZE];
        report[0] = (byte) (LEAD_DATA | data.length);
        report[1] = (byte) (addr & 0xFF);
        report[2] = (byte) ((addr >> 8) & 0xFF);
        // Bytes after the record stay zero, so at most 60 data bytes (3 + 60 = 63) still leave
        // byte 63 as the closing zero.
        System.arraycopy(data, 0, report, 3, data.length);
        return writeReport(report);
    }

    /**
     * flashStatus keeps the last value set. Before a copy the caller sets it to something other
     * than FW_NONE, so an earlier reply can't end the first poll.
     */
    public void setFlashStatus(int status) {
        flashStatus = status;
    }

    /**
     * Little-endian, as DeviceManager writes with ConvertUtil.M32.
     */
    private static byte[] m32(int value) {
        // For example, 0x400 becomes {0x00, 0x04, 0x00, 0x00}.
        return new byte[]{(byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24)};
    }

    /**
     * Writes a register, then gives it time to settle before the next one is sent.
     */
    private boolean writeAndWait(byte[] data, int addr) {
        boolean written = writeRAM(data, addr);
        try {
            // The wait runs even when the write failed. An interrupt makes the whole call report
            // failure.
            Thread.sleep(WAIT_FLUSH_LATENCY);
        } catch (InterruptedException e) {
            e.printStackTrace();
            return false;
        }
        return written;
    }

    /**
     * Copies size bytes of RAM at src to flash at to, as DeviceManager.transToROM does.
     */
    public boolean transToROM(int src, int to, int size) {
        // The copy size is rounded up to 256, 512 or 1024. For example, 300 bytes copy as 512 and
        // 0 bytes as 256. Anything over 1024 is refused before any write.
        int alignSize = 1024;
        if (size <= 256) {
            alignSize = 256;
        } else if (size <= 512) {
            alignSize = 512;
        } else if (size > 1024) {
            Log.e(TAG, "exceed write size. max 1024.");
            return false;
        }
        // Destination, source and size each settle before FW_START is written to FW_CTRL.
        if (!writeAndWait(m32(to), MemMap.MU32_FW_DADR)
                || !writeAndWait(m32(src), MemMap.MU32_FW_SADR)
                || !writeAndWait(m32(alignSize), MemMap.MU32_FW_SIZE)) {
            return false;
        }

        // start flash transfer; the reply to each FW_CTRL read arrives through setFlashStatus
        // during the wait after it, and a copy still busy after the last poll counts as failed
        boolean success = writeRAM(new byte[]{(byte) MemMap.FW_START}, MemMap.MU8_FW_CTRL);
        // At most five polls of 1.2 s each, about 6 s in all.
        int timer = 0;
        while (timer < 5) {
            readRAM(MemMap.MU8_FW_CTRL, 1);
            try {
                Thread.sleep(WAIT_FLUSH_LATENCY);
            } catch (InterruptedException e) {
                e.printStackTrace();
                return false;
            }
            // Any other status, such as a copy still running, keeps the polling going. Setting
            // timer to 5 plus the increment below ends the loop.
            switch (flashStatus) {
                case MemMap.FW_ERR:
                    success = false;
                    timer = 5;
                    break;
                case MemMap.FW_NONE:
                    timer = 5;
                    break;
            }
            timer++;
        }
        return success && flashStatus == MemMap.FW_NONE;
    }

    public boolean executeCode(int addr) {
        // The address must settle before EXEC_START is written. If that write fails, EXEC_START is
        // not sent.
        return writeAndWait(m32(addr), MemMap.MU32_EXECADR)
                && writeRAM(new byte[]{(byte) MemMap.EXEC_START}, MemMap.MU8_EXECCTRL);
    }

    public boolean stopCode() {
        // EXECADR 0, then four zero bytes starting at M0OUT.
        return writeAndWait(m32(0), MemMap.MU32_EXECADR) && writeRAM(new byte[4], MemMap.MS8_M0OUT);
    }
}
