/*
 * Runs the shared board tests against a board plugged in over HID. It tells the base class how to
 * plug that board in, how many data bytes one packet carries, and how to check which transport the
 * app opened.
 */
package jp.co.galbevel.myapplicationgl2;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import jp.co.galbevel.myapplicationgl2.usb.DeviceManager;
import motorboard.MotorBoard;
import usbhid.UsbHid;

/** The board tests with the HID board and no serial board. */
@RunWith(RobolectricTestRunner.class)
public class HidBoardTest extends BoardTestBase {
    @Override
    protected MotorBoard plugIn() {
        return MotorBoard.plugInHid();
    }

    @Override
    protected int packetSize() {
        return 60; // 60 data bytes a report record
    }

    @Override
    protected boolean openedThroughTransport(Phone phone) {
        UsbHid usbHid = ReflectionHelpers.getField(phone.surf, "usbHid");
        DeviceManager deviceManager = ReflectionHelpers.getField(phone.surf, "deviceManager");
        // The HID path counts as used only while the HID connection is open and the serial
        // DeviceManager is not, so a fall-back to serial fails this check.
        return usbHid.isOpened() && !deviceManager.isOpened();
    }
}
