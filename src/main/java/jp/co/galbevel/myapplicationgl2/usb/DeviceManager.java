/*
 * Drives a USB serial board through text commands: after setPort and openUsbSerial the port runs
 * at 115200 8N1, and a SerialInputOutputManager reads on a single background thread, counting each
 * received chunk and forwarding it to the DeviceListener. Writes are lines such as "w addr b0 b1
 * ..." or "r addr size" ending in CR LF, with hex from ConvertUtil and addresses from MemMap.
 * writeRAM paces itself on the read counter, while transToROM and the exec methods use fixed 1.2 s
 * waits; transToROM learns the flash state only through setFlashStatus, which whoever parses the
 * replies must call.
 */
package jp.co.galbevel.myapplicationgl2.usb;

import android.app.PendingIntent;
import android.content.Context;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.text.TextUtils;
import android.util.Log;

import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.util.SerialInputOutputManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DeviceManager {

    /**
     * Milliseconds, used both as the write timeout and as writeRAM's wait for a reply to each
     * line.
     */
    public static int IO_TIMEOUT = 10000;
    public final int MAX_WRITE_LENGTH = 64; // 書き込み時の最大値
    public final int MAX_READ_LENGTH = 128; // 読み込み時の最大値

    private final int WAIT_FLUSH_LATENCY = 1200; // データ書き込み時の待ち時間

    private final String TAG = DeviceManager.class.getSimpleName();

    /**
     * openUsbSerial returns one of the first five entries to tell which step failed, and null on
     * success.
     */
    public String[] USB_CONNECT_STATUS = new String[] {
            "A",
            "B",
            "C",
            "D",
            "E",
            "F",
            "G",
            "H"
    };

    /**
     * USB読み込み実行用のスレッドプール
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    /**
     * USB書き込み、読み書き用マネージャ
     */
    private SerialInputOutputManager mSerialIoManager;
    /**
     * USBシリアルの開閉状態
     */
    private boolean opened;
    /**
     * データ受信回数のカウンタ
     */
    private int readCount;
    /**
     * 転送処理のFW_CTRLの値
     */
    private volatile int flashStatus;
    /**
     * permissionリクエスト用
     */
    private PendingIntent mPermissionIntent;
    private Context context;

    /**
     * USBシリアルからのデータ受信・エラーの通知
     * */
    private DeviceListener deviceListener;

    private UsbSerialPort sPort = null;

    public DeviceManager(Context context, PendingIntent mPermissionIntent) {
        this.context = context;
        this.mPermissionIntent = mPermissionIntent;
    }

    public UsbSerialPort getPort() {
        return sPort;
    }

    /**
     * The old port is closed before the new one is kept, and the new one stays unopened until
     * openUsbSerial runs.
     */
    public void setPort(UsbSerialPort sPort) {
        closeUsbSerial();
        this.sPort = sPort;
        this.opened = false;
    }

    /**
     * Synchronized because the read thread increments the counter while writeRAM reads it on the
     * caller's thread.
     */
    synchronized void incReadCount() {
        readCount++;
    }

    synchronized int getReadCount() {
        return readCount;
    }

    public void setDeviceListener(DeviceListener deviceListener) {
        this.deviceListener = deviceListener;
    }

    public boolean isOpened() {
        return opened;
    }

    private boolean stopIoManager() {
        if (mSerialIoManager != null) {
            mSerialIoManager.stop();
            mSerialIoManager = null;
            return true;
        }
        return false;
    }

    /**
     * The single-thread executor runs one read loop at a time; a new loop waits in its queue until
     * the previous one has ended.
     */
    private boolean startIoManager() {
        if (sPort != null) {
            mSerialIoManager = new SerialInputOutputManager(sPort, mListener);
            mExecutor.submit(mSerialIoManager);
            return true;
        }
        return false;
    }
    /**
     * UsbSerialからの受信データ・エラーを受け取るリスナー
     */
    private final SerialInputOutputManager.Listener mListener =
            new SerialInputOutputManager.Listener() {
                @Override
                public void onRunError(Exception e) {
                    if (deviceListener != null) {
                        deviceListener.onError(e);
                    }
                }

                @Override
                public void onNewData(final byte[] data) {
                    // Counted before forwarding so writeRAM sees any incoming chunk as the answer
                    // to its last line, whatever the chunk contains.
                    incReadCount();
                    if (deviceListener != null) {
                        deviceListener.onNewData(data);
                    }
                }
            };

    /**
     * UsbSerialのオープン処理
     */
    public String openUsbSerial() {
        if (sPort == null) {
            return USB_CONNECT_STATUS[0]; // no port
        }
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        // Permission is requested asynchronously, with its result going to the pending intent,
        // while the open attempt follows at once.
        manager.requestPermission(sPort.getDriver().getDevice(), mPermissionIntent);
        UsbDeviceConnection connection = manager.openDevice(sPort.getDriver().getDevice());
        if (connection == null) {
            return USB_CONNECT_STATUS[1] + "\n" + sPort; // could not open connection
        }
        try {
            sPort.open(connection);
        } catch (IOException e) {
            // An IOException whose message is "Already closed" is passed over, and setup continues
            // with setParameters.
            if (e.getMessage().equals("Already closed")) {
                // ignore
            } else {
                closeUsbSerial();
                return USB_CONNECT_STATUS[2]; // could not open sPort
            }
        }

        try {
            sPort.setParameters(115200, UsbSerialPort.DATABITS_8,
                    UsbSerialPort.STOPBITS_1, UsbSerialPort.PARITY_NONE);
        } catch (IOException e) {
            closeUsbSerial();
            return USB_CONNECT_STATUS[3]; // could not setParameters
        }

        // Any earlier manager is stopped first so that only the newly started one stays
        // referenced.
        stopIoManager();
        if (startIoManager()) {
            opened = true;
        } else {
            return USB_CONNECT_STATUS[4]; // could not start io manager
        }
        return null;
    }


    /**
     * Drops the port as well, so a new setPort is needed before reopening; a failing close is only
     * printed and the state is reset anyway.
     */
    public void closeUsbSerial() {
        stopIoManager();
        if (sPort != null) {
            try {
                sPort.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        sPort = null;
        opened = false;
    }

    /**
     * Synchronized so lines from different threads are not interleaved; an IOException closes the
     * port and returns false.
     */
    public synchronized boolean writeString(String data) {
        try {
            Log.d(TAG, data);
            sPort.write(data.getBytes(), IO_TIMEOUT);
        } catch (IOException e) {
            e.printStackTrace();
            closeUsbSerial();
            return false;
        }
        return true;
    }

    /**
     * @param data 末尾にCR+LFを付けて送信するコマンド
     */
    public boolean writeLine(String data) {
        return writeString(data + "\r\n");
    }

    public boolean readRAM(int addr, int size) {
        if (sPort == null) {
            return false;
        }

        try {
            sPort.setRTS(true);
        } catch (IOException e) {
            closeUsbSerial();
            e.printStackTrace();
            return false;
        }
        // The address goes out as four hex digits and the size as two, so readRAM(108, 1) sends "r
        // 006c 01". The reply arrives later through the listener, and the result only tells
        // whether the line was sent.
        return writeLine("r " + ConvertUtil.ToHEX(addr) + " " + ConvertUtil.ToHEX((byte) size));
    }

    /**
     * The field is volatile because it is set on another thread while transToROM polls it.
     */
    public void setFlashStatus(int status) {
        flashStatus = status;
    }

    /**
     * データ書き込み処理
     *
     * @param data 書き込むデータ byte配列
     * @param addr 書き込み先開始アドレス
     */
    public boolean writeRAM(byte[] data, int addr) {
        try {
            sPort.setRTS(true);
        } catch (IOException e) {
            closeUsbSerial();
            e.printStackTrace();
            return false;
        }

        List<String> commands = new ArrayList<>();
        // Splits data into 64-byte lines addressed from addr, masked to 16 bits: 100 bytes at
        // 0x0400 give "w 0400 ..." with 64 values and "w 0440 ..." with 36 data bytes followed by
        // 28 zeros, since every line carries the full fresh buffer.
        for (int fwSize = 0; fwSize < data.length; fwSize += MAX_WRITE_LENGTH) {

            byte[] tempdata = new byte[MAX_WRITE_LENGTH];
            System.arraycopy(data, fwSize, tempdata, 0, Math.min(MAX_WRITE_LENGTH, data.length - fwSize));
            String line = "w " + String.format("%04x", (addr + fwSize) & 0xFFFF);

            for (byte b : tempdata) {
                line += String.format(" %02x", b & 0xFF);
            }
            commands.add(line);
        }

        for (String command : commands) {
            // Taken before sending so that only data received after this line ends the wait.
            int count = getReadCount();
            if (!writeLine(command)) {
                return false;
            }

            // コマンド受付確認: a line with no reply within IO_TIMEOUT fails the write
            long limit = System.currentTimeMillis() + IO_TIMEOUT;
            while (count == getReadCount()) {
                if (System.currentTimeMillis() > limit) {
                    return false;
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    // Restores the interrupt flag for the caller before giving up.
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
        }
        return true;
    }

    public boolean transToROM(int src, int to, int size) {

        // Size is rounded up to 256, 512 or 1024: 300 gives 512, zero or less gives 256, and
        // anything above 1024 is refused.
        int alignSize = 1024;
        if (size <= 256) {
            alignSize = 256;
        } else if (size <= 512) {
            alignSize = 512;
        } else if (size > 1024) {
            Log.e(TAG, "exceed write size. max 1024.");
            return false;
        }

        // write dest address
        boolean written = writeLine("w " + ConvertUtil.ToHEX(MemMap.MU32_FW_DADR) + " "
                + TextUtils.join(" ", ConvertUtil.M32(to)));

        // Each register write is followed by a fixed wait before the next line, and an interrupt
        // there counts as a failed write. With to = 0x3000 the line above is "w 0060 00 30 00 00".
        try {
            Thread.sleep(WAIT_FLUSH_LATENCY);
        } catch (InterruptedException e) {
            e.printStackTrace();
            written = false;
        }
        if (!written) {
            return false;
        }

        // write src address
        written = writeLine("w " + ConvertUtil.ToHEX(MemMap.MU32_FW_SADR) + " "
                + TextUtils.join(" ", ConvertUtil.M32(src)));

        try {
            Thread.sleep(WAIT_FLUSH_LATENCY);
        } catch (InterruptedException e) {
            e.printStackTrace();
            written = false;
        }
        if (!written) {
            return false;
        }

        // write flash size
        written = writeLine(
                "w " + ConvertUtil.ToHEX(MemMap.MU32_FW_SIZE) + " "
                        + TextUtils.join(" ", ConvertUtil.M32(alignSize)));

        try {
            Thread.sleep(WAIT_FLUSH_LATENCY);
        } catch (InterruptedException e) {
            e.printStackTrace();
            written = false;
        }
        if (!written) {
            return false;
        }

        // start flash transfer
        boolean success = writeLine(
                "w " + ConvertUtil.ToHEX(MemMap.MU8_FW_CTRL) + " " + ConvertUtil.ToHEX((byte) MemMap.FW_START));

        // Polls up to five times, about 1.2 s apart; each poll reads FW_CTRL and takes the status
        // that the reply has set through setFlashStatus by the end of the wait. A copy still busy
        // after the last poll counts as failed.
        int timer = 0;
        while (timer < 5) {
            int status;
            try {
                readRAM(MemMap.MU8_FW_CTRL, 1);
                Thread.sleep(WAIT_FLUSH_LATENCY);
                Log.i("MU8_FW_CTRL", "MU8_FW_CTRL is " + flashStatus);
                status = flashStatus;
            } catch (InterruptedException e) {
                e.printStackTrace();
                return false;
            }
            // FW_ERR and FW_NONE end the loop by setting timer to 5, which the increment below
            // takes to 6; any other value, such as FW_START or FW_BUSY, polls again.
            switch (status) {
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
        // flashStatus is read once more here, so success needs the start line to have been sent
        // and the last status set to be FW_NONE.
        return success && flashStatus == MemMap.FW_NONE;
    }

    /**
     * Writes the entry address, waits, then writes EXEC_START to the control byte: addr 0x0400
     * gives "w 01fc 00 04 00 00" and then "w 01fb 01". An interrupt during the wait propagates to
     * the caller.
     */
    public boolean executeCode(int addr) throws InterruptedException {
        try {
            sPort.setRTS(true);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        String cmd = "w " + ConvertUtil.ToHEX(MemMap.MU32_EXECADR) + " "
                + TextUtils.join(" ", ConvertUtil.M32(addr));
        Log.d("command", cmd);

        if (!writeLine(cmd)) {
            return false;
        }

        Thread.sleep(WAIT_FLUSH_LATENCY);

        // start code
        if (!execCtrl(MemMap.EXEC_START))
            return false;

        return true;
    }

    /**
     * Clears the exec address to zero, waits, then writes four zero bytes from MS8_M0OUT (0x00c0),
     * covering the three output bytes at 192 to 194 and the byte at 195; the control byte is not
     * written.
     */
    public boolean stopCode() throws InterruptedException {
        try {
            sPort.setRTS(true);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        String cmd = "w " + ConvertUtil.ToHEX(MemMap.MU32_EXECADR) + " "
                + TextUtils.join(" ", ConvertUtil.M32(0));
        Log.d("command", cmd);
        if (!writeLine(cmd)) {
            return false;
        }

        Thread.sleep(WAIT_FLUSH_LATENCY);

        cmd = "w " + ConvertUtil.ToHEX(MemMap.MS8_M0OUT) + " 00 00 00 00";
        Log.d("command", cmd);
        if (!writeLine(cmd)) {
            return false;
        }
        return true;
    }

    /**
     * Sets RTS before the write like the other command methods, but a failed RTS returns false
     * without closing the port, unlike writeRAM and readRAM.
     */
    private boolean execCtrl(int ctrl) {
        try {
            sPort.setRTS(true);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        String cmd = "w " + ConvertUtil.ToHEX(MemMap.MU8_EXECCTRL) + " "
                + ConvertUtil.ToHEX((byte) ctrl);
        Log.d("command", cmd);
        return writeLine(cmd);
    }


    /**
     * onNewData and onError are called on the serial read thread; onWriteFinished and
     * onTransFinished are not called by this class.
     */
    public interface DeviceListener {
        void onWriteFinished(boolean result);
        void onTransFinished(boolean result);

        void onNewData(byte[] data);
        void onError(Exception e);
    }
}
