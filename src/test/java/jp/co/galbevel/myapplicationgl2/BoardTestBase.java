package jp.co.galbevel.myapplicationgl2;

import org.junit.After;
import org.junit.Test;

import java.util.List;

import jp.co.galbevel.myapplicationgl2.usb.Build;
import jp.co.galbevel.myapplicationgl2.usb.MemMap;
import motorboard.MotorBoard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Device and sensor polling, Test and Build, with a board that a subclass plugs in over its
 * transport.
 */
public abstract class BoardTestBase {
    /**
     * This runs before the subclass's own field initialisers, so plugIn must not use fields of the
     * subclass.
     */
    protected final MotorBoard board = plugIn();

    protected abstract MotorBoard plugIn();

    /** Whether the app opened the board through this transport's own class. */
    protected abstract boolean openedThroughTransport(Phone phone);

    /** The most bytes the app writes to the board at once over this transport. */
    protected abstract int packetSize();

    @After
    public void cleanUp() {
        Phone.cleanUp();
    }

    @Test
    public void pollingOpensTheBoardAndTheMenuFollowsPowerAndUnplugging() {
        board.setVoltage(310);
        Phone phone = Phone.start();
        assertFalse(phone.connectedIcon());

        phone.connect();
        assertTrue(openedThroughTransport(phone));
        // At 310 the icon still shows unpowered and at 311 it shows powered, so the threshold lies
        // between the two.
        phone.waitFor("the voltage", 5000, () -> phone.prog().inputParamClass.Voltage == 310);
        assertFalse(phone.poweredIcon());
        board.setVoltage(311);
        phone.waitFor("powered", 5000, phone::poweredIcon);

        board.unplug();
        // Noticing the unplug takes longer than opening, hence the 15 s limit.
        phone.waitFor("disconnected", 15000, () -> !phone.connectedIcon() && !phone.poweredIcon());
        assertFalse(phone.surf.isOpened());
    }

    @Test
    public void sensorValuesAndTheRunStateReachTheApp() {
        Phone phone = Phone.start();
        phone.connect();
        for (int port = 0; port < 4; port++) {
            // The ports get 23, 323, 623 and 923.
            board.setAnalog(port, 300 * port + 23);
        }
        board.setVoltage(400);
        InputParams params = phone.prog().inputParamClass;
        phone.waitFor("sensor values", 5000, () -> params.AN[3] == 923 && params.Voltage == 400);
        assertEquals(23, (int) params.AN[0]);
        assertEquals(323, (int) params.AN[1]);
        assertEquals(623, (int) params.AN[2]);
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
        List<Integer> packets = board.writeSizes(0x400, 0x400 + code.length);
        // The code must go in as few packets as possible, by ceiling division. For example, 256
        // bytes in 64-byte packets is 4.
        assertEquals((code.length + packetSize() - 1) / packetSize(), packets.size());
        assertTrue(packets.stream().allMatch(size -> size <= packetSize()));
        // 0x400 little-endian: the execution address written before EXEC_START.
        assertArrayEquals(new byte[]{0, 4, 0, 0}, board.read(MemMap.MU32_EXECADR, 4));
        phone.waitFor("the result toast", 5000, () -> phone.latestToast() != null);
        assertEquals(phone.text(R.string.testplay3, R.string.testplay2), phone.latestToast());

        phone.waitFor("running", 5000, () -> phone.gui().menu_area.isExec());
        // The outputs are made nonzero so that stopping visibly clears them.
        board.write(MemMap.MS8_M0OUT, (byte) 50, (byte) 50, (byte) 50);
        phone.pressMenu(MenuArea.btns_taglist[4]);
        assertEquals(phone.text(R.string.prog_stop), phone.latestToast());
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
        assertEquals(phone.text(R.string.testplay3, R.string.testplay1), phone.latestToast());
        assertArrayEquals(image, board.read(MemMap.ROM_START, image.length));
    }

    @Test
    public void aFlashCopyTheBoardRefusesOrOneOverOneKilobyteFailsAndTheNextCopySucceeds() {
        Phone phone = Phone.start();
        phone.connect();
        // 1025 bytes is refused before anything is written to the board.
        assertFalse(phone.surf.transToROM(0x400, MemMap.ROM_START, 1025));
        phone.surf.setFlashStatus(MemMap.FW_START); // as writeProgram does before a copy
        // The destination lies past the end of ROM. The board refuses it, and FW_CTRL ends at
        // FW_ERR.
        assertFalse(phone.surf.transToROM(0x400, MemMap.ROM_START + MemMap.ROM_SIZE, 1024));
        assertEquals(MemMap.FW_ERR, board.read(MemMap.MU8_FW_CTRL, 1)[0]);
        // After an error, a copy within ROM still succeeds.
        assertTrue(phone.surf.transToROM(0x400, MemMap.ROM_START, 1024));
    }
}
