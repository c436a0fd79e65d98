/*
 * Part of the motor board stand-in: when the app claims the board's interface, the board starts
 * reading what the app sends on that connection.
 */
package motorboard;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

@Implements(UsbDeviceConnection.class)
public class BoardUsbConnection extends ShadowUsbDeviceConnection {
    @RealObject
    private UsbDeviceConnection realConnection;

    @Implementation
    @Override
    protected boolean claimInterface(UsbInterface intf, boolean force) {
        boolean claimed = super.claimInterface(intf, force);
        if (claimed) {
            MotorBoard.claimed(realConnection, this);
        }
        return claimed;
    }
}
