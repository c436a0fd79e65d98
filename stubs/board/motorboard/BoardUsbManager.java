/*
 * Part of the motor board stand-in: Robolectric's UsbManager makes a new connection on every
 * openDevice, so this shadow hands the app's connection to the board it opened.
 */
package motorboard;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

@Implements(UsbManager.class)
public class BoardUsbManager extends ShadowUsbManager {

    @Implementation
    @Override
    protected UsbDeviceConnection openDevice(UsbDevice device) {
        UsbDeviceConnection connection = super.openDevice(device);
        MotorBoard.opened(device, connection);
        return connection;
    }
}
