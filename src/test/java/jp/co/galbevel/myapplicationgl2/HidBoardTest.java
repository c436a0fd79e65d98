package jp.co.galbevel.myapplicationgl2;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import jp.co.galbevel.myapplicationgl2.usb.Build;
import jp.co.galbevel.myapplicationgl2.usb.DeviceManager;
import jp.co.galbevel.myapplicationgl2.usb.MemMap;
import motorboard.MotorBoard;
import usbhid.UsbHid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Jobs 12 to 15 with the HID board and no serial board. */
@RunWith(RobolectricTestRunner.class)
public class HidBoardTest {
    private final MotorBoard board = MotorBoard.plugInHid();

    @After
    public void cleanUp() {
        Phone.cleanUp();
    }

    @Test
    public void pollingOpensTheBoardThroughUsbHid() {
        board.setVoltage(400);
        Phone phone = Phone.start();

        phone.connect();
        UsbHid usbHid = ReflectionHelpers.getField(phone.surf, "usbHid");
        DeviceManager deviceManager = ReflectionHelpers.getField(phone.surf, "deviceManager");
        assertTrue(usbHid.isOpened());
        assertFalse(deviceManager.isOpened());
        phone.waitFor("powered", 5000, phone::poweredIcon);

        board.unplug();
        phone.waitFor("disconnected", 15000, () -> !phone.connectedIcon());
        assertFalse(usbHid.isOpened());
    }

    @Test
    public void sensorValuesAndTheRunStateArriveInReports() {
        Phone phone = Phone.start();
        phone.connect();
        board.setAnalog(0, 1000);
        board.setAnalog(3, 7);
        board.setVoltage(500);
        InputParams params = phone.prog().inputParamClass;
        phone.waitFor("sensor values", 5000, () -> params.AN[0] == 1000 && params.AN[3] == 7 && params.Voltage == 500);

        board.write(MemMap.MU8_EXECCTRL, (byte) MemMap.EXEC_INWAIT);
        phone.waitFor("running", 5000, () -> phone.gui().menu_area.connectStatus.getUV() == phone.gui().menu_area.uvExec);
        board.write(MemMap.MU8_EXECCTRL, (byte) MemMap.EXEC_NONE);
        phone.waitFor("stopped", 5000, () -> phone.gui().menu_area.connectStatus.getUV() == phone.gui().menu_area.uvConnect);
    }

    @Test
    public void testWritesTheProgramToRamAndRunsIt() throws Exception {
        Phone.keepSample();
        Phone phone = Phone.start();
        phone.connect();
        byte[] code = new Build(true, phone.buzzerVolume()).build(phone.startBlock());

        phone.pressMenu(MenuArea.btns_taglist[4]);
        phone.waitFor("the program started", 20000, () -> board.read(MemMap.MU8_EXECCTRL, 1)[0] == MemMap.EXEC_START);
        assertArrayEquals(code, board.read(0x400, code.length));
        assertArrayEquals(new byte[]{0, 4, 0, 0}, board.read(MemMap.MU32_EXECADR, 4));
        phone.waitFor("the result toast", 5000, () -> phone.latestToast() != null);
        assertEquals(phone.activity.getString(R.string.testplay3) + phone.activity.getString(R.string.testplay2), phone.latestToast());
    }

    @Test
    public void buildWritesTheImageToFlash() throws Exception {
        Phone.keepSample();
        Phone phone = Phone.start();
        phone.connect();
        byte[] image = new Build(false, phone.buzzerVolume()).build(phone.startBlock());

        phone.pressMenu(MenuArea.btns_taglist[5]);
        phone.waitFor("the result toast", 30000, () -> phone.latestToast() != null);
        assertEquals(phone.activity.getString(R.string.testplay3) + phone.activity.getString(R.string.testplay1), phone.latestToast());
        assertArrayEquals(image, board.read(MemMap.ROM_START, image.length));
    }
}
