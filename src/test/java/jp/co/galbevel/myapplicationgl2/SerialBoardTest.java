package jp.co.galbevel.myapplicationgl2;

import android.graphics.PointF;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import jp.co.galbevel.myapplicationgl2.usb.Build;
import jp.co.galbevel.myapplicationgl2.usb.DeviceManager;
import jp.co.galbevel.myapplicationgl2.usb.MemMap;
import motorboard.MotorBoard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Jobs 12 to 15 with the board behind its CP210x serial bridge. */
@RunWith(RobolectricTestRunner.class)
public class SerialBoardTest {
    @After
    public void cleanUp() {
        Phone.cleanUp();
    }

    private final MotorBoard board = MotorBoard.plugInSerial();

    private static String text(int id, Phone phone) {
        return phone.activity.getString(id);
    }

    @Test
    public void pollingOpensTheBoardAndTheMenuFollowsPowerAndUnplugging() {
        board.setVoltage(400);
        Phone phone = Phone.start();
        assertFalse(phone.connectedIcon());

        phone.connect();
        DeviceManager deviceManager = ReflectionHelpers.getField(phone.surf, "deviceManager");
        assertTrue(deviceManager.isOpened());
        phone.waitFor("powered", 5000, phone::poweredIcon);

        board.unplug();
        phone.waitFor("disconnected", 15000, () -> !phone.connectedIcon() && !phone.poweredIcon());
        assertFalse(phone.surf.isOpened());
    }

    @Test
    public void sensorValuesAndTheRunStateReachTheApp() {
        Phone phone = Phone.start();
        phone.connect();
        for (int port = 0; port < 4; port++) {
            board.setAnalog(port, 100 * port + 23);
        }
        board.setVoltage(311);
        InputParams params = phone.prog().inputParamClass;
        phone.waitFor("sensor values", 5000, () -> params.AN[3] == 323 && params.Voltage == 311);
        assertEquals(23, (int) params.AN[0]);
        assertEquals(123, (int) params.AN[1]);
        assertEquals(223, (int) params.AN[2]);
        assertFalse(phone.gui().menu_area.isExec());

        board.write(MemMap.MU8_EXECCTRL, (byte) MemMap.EXEC_INEXEC);
        phone.waitFor("running", 5000, () -> phone.gui().menu_area.connectStatus.getUV() == phone.gui().menu_area.uvExec);
        assertTrue(phone.gui().menu_area.isExec());
    }

    @Test
    public void testWritesTheProgramToRamRunsItAndStopsIt() throws Exception {
        Phone.keepSample();
        Phone phone = Phone.start();
        phone.connect();
        byte[] code = new Build(true, phone.buzzerVolume()).build(phone.startBlock());

        phone.pressMenu(MenuArea.btns_taglist[4]);
        phone.waitFor("the program started", 20000, () -> board.read(MemMap.MU8_EXECCTRL, 1)[0] == MemMap.EXEC_START);
        assertArrayEquals(code, board.read(0x400, code.length));
        phone.waitFor("the result toast", 5000, () -> phone.latestToast() != null);
        assertEquals(text(R.string.testplay3, phone) + text(R.string.testplay2, phone), phone.latestToast());

        phone.waitFor("running", 5000, () -> phone.gui().menu_area.isExec());
        board.write(MemMap.MS8_M0OUT, (byte) 50, (byte) 50, (byte) 50);
        phone.pressMenu(MenuArea.btns_taglist[4]);
        assertEquals(text(R.string.prog_stop, phone), phone.latestToast());
        phone.waitFor("stopped", 5000, () -> board.read(MemMap.MS8_M2OUT, 1)[0] == 0);
        assertArrayEquals(new byte[4], board.read(MemMap.MU32_EXECADR, 4));
        assertEquals(MemMap.EXEC_NONE, board.read(MemMap.MU8_EXECCTRL, 1)[0]);
        assertArrayEquals(new byte[3], board.read(MemMap.MS8_M0OUT, 3));
    }

    @Test
    public void buildWritesTheImageToFlash() throws Exception {
        Phone.keepSample();
        Phone phone = Phone.start();
        phone.connect();
        byte[] image = new Build(false, phone.buzzerVolume()).build(phone.startBlock());

        phone.pressMenu(MenuArea.btns_taglist[5]);
        phone.waitFor("the result toast", 30000, () -> phone.latestToast() != null);
        assertEquals(text(R.string.testplay3, phone) + text(R.string.testplay1, phone), phone.latestToast());
        assertArrayEquals(image, board.read(MemMap.ROM_START, image.length));
    }

    @Test
    public void withoutABoardTestAndBuildSayNoBoard() {
        board.unplug();
        Phone phone = Phone.start();
        phone.pollDevices();

        phone.pressMenu(MenuArea.btns_taglist[4]);
        assertEquals(text(R.string.err_4, phone), phone.latestToast());
        phone.pressMenu(MenuArea.btns_taglist[5]);
        assertEquals(text(R.string.err_4, phone), phone.latestToast());
    }

    @Test
    public void aProgramOverOneKilobyteIsNotTested() {
        // a start block and 150 output blocks in one chain, kept by the app as TEMPLETE.SEQ
        Phone maker = Phone.start();
        maker.onGl(() -> {
            ProgArea prog = maker.prog();
            BodySprite last = prog.getEntryBlock();
            for (int i = 0; i < 150; i++) {
                prog.MakeIcon(TAG.BTN_OUTPUT_TAG, new PointF(300, 300));
                BodySprite block = prog.ChangeIconToBlock();
                last.ConnectToChild(block, prog._myWorld, false, 0);
                last = block;
            }
            prog.UpdateWidth();
        });
        maker.frames(1);
        maker.destroy();

        Phone phone = Phone.start();
        assertEquals(151, phone.prog().getBlocks().length);
        phone.connect();
        phone.pressMenu(MenuArea.btns_taglist[4]);

        assertEquals(text(R.string.buiid_err1, phone) + "1024" + text(R.string.buiid_err2, phone), phone.latestToast());
        phone.idleFor(3000);
        assertArrayEquals(new byte[16], board.read(0x400, 16));
        assertEquals(0, board.read(MemMap.MU8_EXECCTRL, 1)[0]);
    }
}
