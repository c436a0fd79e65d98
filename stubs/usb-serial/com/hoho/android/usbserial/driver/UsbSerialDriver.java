/*
 * Stand-in for the usb-serial library (com.hoho.android.usbserial), which no registry here
 * serves: only the members this app calls, written from its callers.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;

import java.util.List;

/**
 * One attached USB-UART bridge and its serial ports.
 */
public interface UsbSerialDriver {
    UsbDevice getDevice();

    List<UsbSerialPort> getPorts();
}
