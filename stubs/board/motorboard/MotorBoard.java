/*
 * Stand-in for the USB motor board, on Robolectric's USB host: one memory model behind the two
 * transports the app speaks, a CP210x serial bridge (text lines) and a HID interface (binary
 * reports). It runs no program. Tests plug it in and out and set its analog inputs.
 */
package motorboard;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedOutputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.galbevel.myapplicationgl2.usb.Config;
import jp.co.galbevel.myapplicationgl2.usb.MemMap;

import static org.robolectric.Shadows.shadowOf;

public class MotorBoard {
    private static final int HID_VENDOR_ID = 0x04D8;
    private static final int HID_PRODUCT_ID = 0x003F;
    private static final int PACKET_SIZE = 64;
    private static final List<MotorBoard> boards = new ArrayList<>();

    private final byte[] ram = new byte[MemMap.RAM_SIZE];
    private final byte[] flash = new byte[MemMap.ROM_SIZE];
    private final boolean hid;
    private final UsbDevice device;
    private UsbDeviceConnection connection;
    private volatile Thread thread;
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private final List<int[]> appWrites = new ArrayList<>();
    private volatile boolean answering = true;
    private volatile int badFlash = -1;

    private MotorBoard(boolean hid) {
        this.hid = hid;
        UsbEndpoint in = endpoint(0x81);
        UsbEndpoint out = endpoint(0x01);
        UsbInterface intf = ReflectionHelpers.callConstructor(UsbInterface.class,
                ClassParameter.from(int.class, 0), ClassParameter.from(int.class, 0),
                ClassParameter.from(String.class, hid ? "Motor board HID" : "CP2102 UART"),
                ClassParameter.from(int.class, hid ? 3 : 0xFF),
                ClassParameter.from(int.class, 0), ClassParameter.from(int.class, 0));
        intf.setEndpoints(new UsbEndpoint[]{in, out});
        UsbConfiguration config = ReflectionHelpers.callConstructor(UsbConfiguration.class,
                ClassParameter.from(int.class, 1), ClassParameter.from(String.class, "board"),
                ClassParameter.from(int.class, 0x80), ClassParameter.from(int.class, 50));
        config.setInterfaces(new UsbInterface[]{intf});
        IUsbSerialReader serialReader = (IUsbSerialReader) Proxy.newProxyInstance(
                IUsbSerialReader.class.getClassLoader(), new Class<?>[]{IUsbSerialReader.class},
                (proxy, method, args) -> null);
        device = ReflectionHelpers.callConstructor(UsbDevice.class,
                ClassParameter.from(String.class, "/dev/bus/usb/001/00" + (hid ? 3 : 2)),
                ClassParameter.from(int.class, hid ? HID_VENDOR_ID : Config.VendoerId),
                ClassParameter.from(int.class, hid ? HID_PRODUCT_ID : Config.ProductId),
                ClassParameter.from(int.class, 0), ClassParameter.from(int.class, 0),
                ClassParameter.from(int.class, 0),
                ClassParameter.from(String.class, "board"), ClassParameter.from(String.class, "board"),
                ClassParameter.from(String.class, "1.0"),
                ClassParameter.from(UsbConfiguration[].class, new UsbConfiguration[]{config}),
                ClassParameter.from(IUsbSerialReader.class, serialReader),
                ClassParameter.from(boolean.class, false), ClassParameter.from(boolean.class, false),
                ClassParameter.from(boolean.class, false), ClassParameter.from(boolean.class, false),
                ClassParameter.from(boolean.class, false));
    }

    /**
     * Bulk endpoints for the serial bridge, interrupt endpoints for HID; 64-byte packets.
     */
    private UsbEndpoint endpoint(int address) {
        return ReflectionHelpers.callConstructor(UsbEndpoint.class,
                ClassParameter.from(int.class, address), ClassParameter.from(int.class, hid ? 3 : 2),
                ClassParameter.from(int.class, PACKET_SIZE), ClassParameter.from(int.class, hid ? 1 : 0));
    }

    private static UsbManager usbManager() {
        return (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
    }

    /** Plugs in a board behind a CP210x bridge, the vendor and product in Config. */
    public static MotorBoard plugInSerial() {
        return plugIn(new MotorBoard(false));
    }

    /** Plugs in a board with a HID interface. */
    public static MotorBoard plugInHid() {
        return plugIn(new MotorBoard(true));
    }

    private static MotorBoard plugIn(MotorBoard board) {
        synchronized (boards) {
            boards.add(board);
        }
        shadowOf(usbManager()).addOrUpdateUsbDevice(board.device, true);
        return board;
    }

    public void unplug() {
        synchronized (boards) {
            boards.remove(this);
        }
        shadowOf(usbManager()).removeUsbDevice(device);
        stop();
    }

    public static void unplugAll() {
        List<MotorBoard> all;
        synchronized (boards) {
            all = new ArrayList<>(boards);
        }
        for (MotorBoard board : all) {
            board.stop();
        }
        synchronized (boards) {
            boards.clear();
        }
    }

    /** From now on the board still takes what the app sends but answers nothing, as a hung one. */
    public void stopAnswering() {
        answering = false;
    }

    /** The flash at addr goes bad: a copy over it fails with FW_ERR. */
    public void breakFlashAt(int addr) {
        badFlash = addr;
    }

    /** Called when the app opens this board's device. */
    static void opened(UsbDevice device, UsbDeviceConnection connection) {
        synchronized (boards) {
            for (MotorBoard board : boards) {
                if (board.device.equals(device)) {
                    board.connection = connection;
                }
            }
        }
    }

    /** Called when the app claims an interface: the board starts reading what the app sends. */
    static void claimed(UsbDeviceConnection connection, ShadowUsbDeviceConnection shadow) {
        synchronized (boards) {
            for (MotorBoard board : boards) {
                if (board.connection == connection) {
                    board.start(shadow);
                }
            }
        }
    }

    private void stop() {
        Thread t = thread;
        thread = null;
        if (t != null) {
            t.interrupt();
            try {
                t.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private void start(final ShadowUsbDeviceConnection shadow) {
        stop();
        received.reset();
        thread = new Thread(() -> {
            InputStream in = shadow.getOutgoingDataStream();
            byte[] chunk = new byte[PACKET_SIZE];
            while (thread == Thread.currentThread()) {
                int n;
                try {
                    // A PipedInputStream wakes a waiting reader only once a second, so the board
                    // looks for data often instead of waiting in read.
                    if (in.available() == 0) {
                        Thread.sleep(2);
                        continue;
                    }
                    n = in.read(chunk);
                } catch (IOException | InterruptedException e) {
                    return;
                }
                received.write(chunk, 0, n);
                for (byte[] reply : hid ? takeReports() : takeLines()) {
                    if (answering) {
                        reply(shadow, reply);
                    }
                }
            }
        }, "motor board");
        thread.start();
    }

    /**
     * Feeds a packet to the UsbRequest the app reads with. The pipe behind it wakes a waiting
     * reader only once a second unless its writer flushes, so the board flushes it.
     */
    private static void reply(ShadowUsbDeviceConnection shadow, byte[] packet) {
        try {
            shadow.writeIncomingData(packet);
            Object listener = ReflectionHelpers.getField(shadow, "dataListener");
            UsbRequest request = ReflectionHelpers.callInstanceMethod(listener, "getUsbRequest");
            PipedOutputStream pipe = ReflectionHelpers.getField(Shadow.extract(request), "incomingDataPipedOutputStream");
            pipe.flush();
        } catch (IllegalStateException | NullPointerException | IOException e) {
            // the app no longer reads this connection
        }
    }

    /** Serial text protocol: one reply line, zero-padded to a packet, for each command line. */
    private List<byte[]> takeLines() {
        List<byte[]> replies = new ArrayList<>();
        byte[] data = received.toByteArray();
        int start = 0;
        for (int i = 0; i < data.length; i++) {
            if (data[i] == '\n') {
                String line = new String(data, start, i - start, StandardCharsets.US_ASCII).trim();
                start = i + 1;
                String reply = command(line);
                if (reply != null) {
                    replies.add(Arrays.copyOf((reply + "\r\n").getBytes(StandardCharsets.US_ASCII), PACKET_SIZE));
                }
            }
        }
        received.reset();
        received.write(data, start, data.length - start);
        return replies;
    }

    /** Like the board, a line that is not a command gets no reply. */
    private String command(String line) {
        String[] tokens = line.split(" +");
        try {
            return tokens.length < 2 ? null : command(tokens);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private String command(String[] tokens) {
        int addr = Integer.parseInt(tokens[1], 16);
        StringBuilder reply = new StringBuilder(String.format("#%04x", addr));
        if (tokens[0].equals("r") && tokens.length == 3) {
            for (byte b : read(addr, Integer.parseInt(tokens[2], 16))) {
                reply.append(String.format(" %02x", b & 0xFF));
            }
        } else if (tokens[0].equals("w")) {
            byte[] data = new byte[tokens.length - 2];
            for (int i = 0; i < data.length; i++) {
                data[i] = (byte) Integer.parseInt(tokens[i + 2], 16);
            }
            appWrite(addr, data);
        } else {
            return null;
        }
        return reply.toString();
    }

    /** HID binary protocol: records up to a zero lead byte; each read gets a reply report. */
    private List<byte[]> takeReports() {
        List<byte[]> replies = new ArrayList<>();
        byte[] data = received.toByteArray();
        int start = 0;
        for (; start + PACKET_SIZE <= data.length; start += PACKET_SIZE) {
            int i = start;
            while (i < start + PACKET_SIZE - 2 && data[i] != 0) {
                int lead = data[i] & 0xFF;
                int n = lead & 0x3F;
                int addr = (data[i + 1] & 0xFF) | ((data[i + 2] & 0xFF) << 8);
                i += 3;
                if ((lead & 0x40) != 0) {
                    appWrite(addr, Arrays.copyOfRange(data, i, i + n));
                    i += n;
                } else if ((lead & 0x80) != 0) {
                    byte[] reply = new byte[PACKET_SIZE];
                    reply[0] = (byte) (0x40 | n);
                    reply[1] = (byte) addr;
                    reply[2] = (byte) (addr >> 8);
                    System.arraycopy(read(addr, n), 0, reply, 3, n);
                    replies.add(reply);
                }
            }
        }
        received.reset();
        received.write(data, start, data.length - start);
        return replies;
    }

    private synchronized void appWrite(int addr, byte[] data) {
        appWrites.add(new int[]{addr, data.length});
        write(addr, data);
    }

    /** The sizes of the app's writes that started at from up to (not including) to, in order. */
    public synchronized List<Integer> writeSizes(int from, int to) {
        List<Integer> sizes = new ArrayList<>();
        for (int[] w : appWrites) {
            if (w[0] >= from && w[0] < to) {
                sizes.add(w[1]);
            }
        }
        return sizes;
    }

    /** RAM from 0, flash from MemMap.ROM_START; anything else reads as 0. */
    public synchronized byte[] read(int addr, int n) {
        byte[] out = new byte[n];
        for (int i = 0; i < n; i++) {
            int a = addr + i;
            if (a < MemMap.RAM_SIZE) {
                out[i] = ram[a];
            } else if (a >= MemMap.ROM_START && a < MemMap.ROM_START + MemMap.ROM_SIZE) {
                out[i] = flash[a - MemMap.ROM_START];
            }
        }
        return out;
    }

    /**
     * Writes RAM. Writing 1 to FW_CTRL copies RAM to flash; writing 0 to EXECADR stops the
     * program (EXECCTRL back to EXEC_NONE).
     */
    public synchronized void write(int addr, byte... data) {
        for (int i = 0; i < data.length && addr + i < MemMap.RAM_SIZE; i++) {
            ram[addr + i] = data[i];
        }
        if (covers(addr, data.length, MemMap.MU8_FW_CTRL) && ram[MemMap.MU8_FW_CTRL] == MemMap.FW_START) {
            int dest = word32(MemMap.MU32_FW_DADR);
            int src = word32(MemMap.MU32_FW_SADR);
            int size = word32(MemMap.MU32_FW_SIZE);
            if (src >= 0 && size >= 0 && src + size <= MemMap.RAM_SIZE
                    && dest >= MemMap.ROM_START && dest + size <= MemMap.ROM_START + MemMap.ROM_SIZE
                    && !covers(dest, size, badFlash)) {
                System.arraycopy(ram, src, flash, dest - MemMap.ROM_START, size);
                ram[MemMap.MU8_FW_CTRL] = MemMap.FW_NONE;
            } else {
                ram[MemMap.MU8_FW_CTRL] = MemMap.FW_ERR;
            }
        }
        if (covers(addr, data.length, MemMap.MU32_EXECADR) && word32(MemMap.MU32_EXECADR) == 0) {
            ram[MemMap.MU8_EXECCTRL] = MemMap.EXEC_NONE;
        }
    }

    private static boolean covers(int addr, int length, int target) {
        return addr <= target && target < addr + length;
    }

    private int word32(int addr) {
        return (ram[addr] & 0xFF) | (ram[addr + 1] & 0xFF) << 8 | (ram[addr + 2] & 0xFF) << 16 | (ram[addr + 3] & 0xFF) << 24;
    }

    /** Analog input AN0..AN3: a little-endian word at 0xA0 + 2 * port. */
    public void setAnalog(int port, int value) {
        write(MemMap.MU16_AN0 + 2 * port, (byte) value, (byte) (value >> 8));
    }

    /** Supply voltage: the word at 0xAE; over 310 means powered. */
    public void setVoltage(int value) {
        write(MemMap.MU16_M_VI, (byte) value, (byte) (value >> 8));
    }
}
