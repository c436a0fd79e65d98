/*
 * Stand-in for the usb-serial library (com.hoho.android.usbserial), which no registry here
 * serves: only the members this app calls, written from its callers.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDeviceConnection;

import java.io.IOException;

/**
 * One serial port of a USB-UART bridge, driven through an open UsbDeviceConnection.
 */
public interface UsbSerialPort {
    int DATABITS_8 = 8;
    int STOPBITS_1 = 1;
    int PARITY_NONE = 0;

    UsbSerialDriver getDriver();

    /**
     * Claims the port's interface and switches the UART on.
     */
    void open(UsbDeviceConnection connection) throws IOException;

    void close() throws IOException;

    /**
     * Waits for the next packet from the bridge and returns its length.
     */
    int read(byte[] dest, int timeoutMillis) throws IOException;

    void write(byte[] src, int timeoutMillis) throws IOException;

    void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException;

    void setRTS(boolean value) throws IOException;
}
