/*
 * Runs the shared board tests with the board behind its serial bridge, then adds tests of how menu
 * buttons 4 and 5 refuse or fail. It covers four cases: no board at all, a board that stops
 * replying, a flash copy that goes bad, and a program over 1024 bytes. Each test starts its own
 * Phone, and all but the first connect before pressing.
 */
package jp.co.galbevel.myapplicationgl2;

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
import static org.junit.Assert.assertTrue;

/** The board tests with the board behind its CP210x serial bridge; Test and Build refusals. */
@RunWith(RobolectricTestRunner.class)
public class SerialBoardTest extends BoardTestBase {
    @Override
    protected MotorBoard plugIn() {
        return MotorBoard.plugInSerial();
    }

    @Override
    protected int packetSize() {
        return 64; // DeviceManager writes 64 bytes a line
    }

    @Override
    protected boolean openedThroughTransport(Phone phone) {
        DeviceManager deviceManager = ReflectionHelpers.getField(phone.surf, "deviceManager");
        // Only DeviceManager is checked here; whether usbHid is open plays no part for the serial
        // board.
        return deviceManager.isOpened();
    }

    @Test
    public void withoutABoardTestAndBuildSayNoBoard() {
        board.unplug();
        Phone phone = Phone.start();
        // Idling past the first device poll lets the app look for a board and find none before
        // either button is pressed.
        phone.pollDevices();

        phone.pressMenu(MenuArea.btns_taglist[4]);
        assertEquals(phone.text(R.string.err_4), phone.latestToast());
        phone.pressMenu(MenuArea.btns_taglist[5]);
        assertEquals(phone.text(R.string.err_4), phone.latestToast());
    }

    @Test
    public void testFailsWhenTheBoardStopsAnswering() throws Exception {
        Phone.keepSample();
        Phone phone = Phone.start();
        phone.connect();
        board.stopAnswering();

        phone.pressMenu(MenuArea.btns_taglist[4]);
        // The board still takes commands but never replies, so the toast can only come once the
        // app's IO timeout runs out; the wait allows that timeout plus ten seconds.
        phone.waitFor("the result toast", DeviceManager.IO_TIMEOUT + 10000, () -> phone.latestToast() != null);
        assertEquals(phone.text(R.string.testplay4), phone.latestToast());
        // After the failure, the board's execution control byte still reads EXEC_NONE.
        assertEquals(MemMap.EXEC_NONE, board.read(MemMap.MU8_EXECCTRL, 1)[0]);
    }

    /** Starts on a start block and 150 output blocks in one chain, kept by the app as TEMPLETE.SEQ. */
    private static Phone startOnALongChain() {
        // The first phone builds the chain and is destroyed; the second start restores that chain
        // from what the app kept.
        Phone maker = Phone.start();
        maker.chainUnderStart(TAG.BTN_OUTPUT_TAG, 150);
        maker.destroy();
        return Phone.start();
    }

    @Test
    public void aBuildWhoseFirstFlashCopyFailsSaysSo() {
        Phone phone = startOnALongChain();
        // The built code must be over 1024 bytes, so a bad flash cell at ROM_START hits the copy
        // of its beginning.
        assertTrue(new Build(false, phone.buzzerVolume()).build(phone.startBlock()).length > 1024);
        phone.connect();
        board.breakFlashAt(MemMap.ROM_START);
        phone.pressMenu(MenuArea.btns_taglist[5]);
        phone.waitFor("the result toast", 60000, () -> phone.latestToast() != null);
        assertEquals(phone.text(R.string.testplay4), phone.latestToast());
    }

    @Test
    public void aProgramOverOneKilobyteIsNotTested() {
        Phone phone = startOnALongChain();
        // 151 is the start block plus the 150 output blocks, showing the chain came back whole.
        assertEquals(151, phone.prog().getBlocks().length);
        phone.connect();
        phone.pressMenu(MenuArea.btns_taglist[4]);

        // The refusal toast puts the 1024-byte limit between its two message parts.
        assertEquals(phone.text(R.string.buiid_err1) + "1024" + phone.text(R.string.buiid_err2), phone.latestToast());
        // Three seconds later the board's memory at 0x400 is still all zero and EXECCTRL is 0, so
        // the refusal sent neither code nor a run command.
        phone.idleFor(3000);
        assertArrayEquals(new byte[16], board.read(0x400, 16));
        assertEquals(0, board.read(MemMap.MU8_EXECCTRL, 1)[0]);
    }
}
