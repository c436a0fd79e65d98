/*
 * Stand-in for the usb-serial library (com.hoho.android.usbserial), which no registry here
 * serves: only the members this app calls, written from its callers.
 */
package com.hoho.android.usbserial.util;

import com.hoho.android.usbserial.driver.UsbSerialPort;

import java.io.IOException;
import java.util.Arrays;

/**
 * Reads a serial port on the thread that runs it, handing each packet to the listener, until
 * stop() is called or a read fails.
 */
public class SerialInputOutputManager implements Runnable {
    private static final int BUFFER_SIZE = 64;

    private final UsbSerialPort port;
    private final Listener listener;
    private volatile boolean running = true;

    public interface Listener {
        void onNewData(byte[] data);

        void onRunError(Exception e);
    }

    public SerialInputOutputManager(UsbSerialPort port, Listener listener) {
        this.port = port;
        this.listener = listener;
    }

    public void stop() {
        running = false;
    }

    @Override
    public void run() {
        byte[] buffer = new byte[BUFFER_SIZE];
        while (running) {
            try {
                int length = port.read(buffer, 0);
                if (length > 0 && running) {
                    listener.onNewData(Arrays.copyOf(buffer, length));
                }
            } catch (IOException e) {
                if (running) {
                    running = false;
                    listener.onRunError(e);
                }
            }
        }
    }
}
