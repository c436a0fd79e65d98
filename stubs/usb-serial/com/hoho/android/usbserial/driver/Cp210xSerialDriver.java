/*
 * Stand-in for the usb-serial library (com.hoho.android.usbserial), which no registry here
 * serves: only the members this app calls, written from its callers. It drives a Silicon Labs
 * CP210x USB-UART bridge with the vendor requests of the bridge's published interface.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Collections;
import java.util.List;

/**
 * Drives a single-interface USB-UART bridge through vendor control requests, exposing one port
 * whose open() must precede every other port call.
 */
public class Cp210xSerialDriver implements UsbSerialDriver {
    private static final int REQTYPE_HOST_TO_INTERFACE = 0x41;
    private static final int IFC_ENABLE = 0x00;
    private static final int SET_LINE_CTL = 0x03;
    private static final int SET_MHS = 0x07;
    private static final int SET_BAUDRATE = 0x1E;
    private static final int UART_ENABLE = 0x0001;
    private static final int UART_DISABLE = 0x0000;
    private static final int MHS_RTS_ON = 0x0202;
    private static final int MHS_RTS_OFF = 0x0200;
    private static final int USB_TIMEOUT_MILLIS = 5000;

    private final UsbDevice device;
    private final UsbSerialPort port = new Cp210xSerialPort();

    public Cp210xSerialDriver(UsbDevice device) {
        this.device = device;
    }

    @Override
    public UsbDevice getDevice() {
        return device;
    }

    @Override
    public List<UsbSerialPort> getPorts() {
        return Collections.singletonList(port);
    }

    private class Cp210xSerialPort implements UsbSerialPort {
        private UsbDeviceConnection connection;
        private UsbInterface dataInterface;
        private UsbEndpoint readEndpoint;
        private UsbEndpoint writeEndpoint;
        private UsbRequest readRequest;

        @Override
        public UsbSerialDriver getDriver() {
            return Cp210xSerialDriver.this;
        }

        @Override
        public void open(UsbDeviceConnection connection) throws IOException {
            dataInterface = device.getInterface(0);
            if (!connection.claimInterface(dataInterface, true)) {
                throw new IOException("Could not claim interface " + dataInterface.getId());
            }
            for (int i = 0; i < dataInterface.getEndpointCount(); i++) {
                UsbEndpoint ep = dataInterface.getEndpoint(i);
                if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    if (ep.getDirection() == UsbConstants.USB_DIR_IN) {
                        readEndpoint = ep;
                    } else {
                        writeEndpoint = ep;
                    }
                }
            }
            if (readEndpoint == null || writeEndpoint == null) {
                connection.releaseInterface(dataInterface);
                throw new IOException("No bulk endpoints");
            }
            this.connection = connection;
            setConfig(IFC_ENABLE, UART_ENABLE, null);
            readRequest = new UsbRequest();
            readRequest.initialize(connection, readEndpoint);
        }

        @Override
        public void close() throws IOException {
            if (connection == null) {
                throw new IOException("Already closed");
            }
            readRequest.close();
            connection.controlTransfer(REQTYPE_HOST_TO_INTERFACE, IFC_ENABLE, UART_DISABLE,
                    dataInterface.getId(), null, 0, USB_TIMEOUT_MILLIS);
            connection.releaseInterface(dataInterface);
            connection.close();
            connection = null;
        }

        @Override
        public int read(byte[] dest, int timeoutMillis) throws IOException {
            ByteBuffer buffer = ByteBuffer.wrap(dest);
            if (!readRequest.queue(buffer, dest.length) || connection.requestWait() != readRequest) {
                throw new IOException("Read failed");
            }
            return buffer.position();
        }

        @Override
        public void write(byte[] src, int timeoutMillis) throws IOException {
            int packetSize = writeEndpoint.getMaxPacketSize();
            for (int offset = 0; offset < src.length; ) {
                int length = Math.min(packetSize, src.length - offset);
                int written = connection.bulkTransfer(writeEndpoint, src, offset, length, timeoutMillis);
                if (written <= 0) {
                    throw new IOException("Write failed at " + offset + " of " + src.length);
                }
                offset += written;
            }
        }

        @Override
        public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
            byte[] rate = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(baudRate).array();
            setConfig(SET_BAUDRATE, 0, rate);
            // Any stop-bits value other than STOPBITS_1 gives the two-stop-bit code here, whereas
            // the library maps one and a half stop bits to its own code and rejects unknown
            // values.
            int stopBitsCode = (stopBits == STOPBITS_1) ? 0 : 2;
            setConfig(SET_LINE_CTL, (dataBits << 8) | (parity << 4) | stopBitsCode, null);
        }

        @Override
        public void setRTS(boolean value) throws IOException {
            setConfig(SET_MHS, value ? MHS_RTS_ON : MHS_RTS_OFF, null);
        }

        private void setConfig(int request, int value, byte[] data) throws IOException {
            int length = (data == null) ? 0 : data.length;
            int result = connection.controlTransfer(REQTYPE_HOST_TO_INTERFACE, request, value,
                    dataInterface.getId(), data, length, USB_TIMEOUT_MILLIS);
            if (result < 0) {
                throw new IOException("Control request 0x" + Integer.toHexString(request) + " failed: " + result);
            }
        }
    }
}
