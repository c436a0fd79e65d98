/*
 * Stand-in for the usb-serial library (com.hoho.android.usbserial), which no registry here
 * serves: only the members this app calls, written from its callers.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds the attached USB-UART bridges it has a driver for: Silicon Labs CP210x.
 */
public class UsbSerialProber {
    private static final int SILABS_VENDOR_ID = 0x10C4;
    private static final int CP2102_PRODUCT_ID = 0xEA60;

    public static UsbSerialProber getDefaultProber() {
        return new UsbSerialProber();
    }

    public List<UsbSerialDriver> findAllDrivers(UsbManager usbManager) {
        List<UsbSerialDriver> drivers = new ArrayList<>();
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            // Only this one ID pair matches, unlike the library's default prober, which knows many
            // bridges.
            if (device.getVendorId() == SILABS_VENDOR_ID && device.getProductId() == CP2102_PRODUCT_ID) {
                drivers.add(new Cp210xSerialDriver(device));
            }
        }
        return drivers;
    }
}
