package jp.co.galbevel.myapplicationgl2;

import android.app.AlertDialog;
import android.graphics.PointF;
import android.view.MotionEvent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import jp.co.galbevel.myapplicationgl2.usb.Build;
import jp.co.galbevel.myapplicationgl2.usb.MemMap;
import motorboard.MotorBoard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Editing the program, driven by touches on GLSurf. */
@RunWith(RobolectricTestRunner.class)
public class EditorTest {
    @After
    public void cleanUp() {
        Phone.cleanUp();
    }

    @Test
    public void paletteBlocksDroppedOnTheChainAttachAndOneDroppedOnThePaletteIsCancelled() {
        Phone phone = Phone.start();
        BodySprite start = phone.startBlock();

        BodySprite wait = phone.addBlock(TAG.BTN_WAIT_TAG, start);
        assertEquals(TAG.BTN_WAIT_TAG, wait.tag);
        assertSame(wait, Phone.next(start));
        BodySprite output = phone.addBlock(TAG.BTN_OUTPUT_TAG, wait);
        assertSame(output, Phone.next(wait));
        BodySprite ifBlock = phone.addBlock(TAG.BTN_IF_TAG, output);
        assertSame(ifBlock, Phone.next(output));
        BodySprite ifloop = phone.addBlock(TAG.BTN_IFLOOP_TAG, ifBlock);
        assertEquals(TAG.BTN_IFLOOP_TAG, ifloop.tag);
        // The ifloop may land in either branch of the if, depending on where the drop falls.
        assertTrue(Phone.child(ifBlock, 0) == ifloop || Phone.child(ifBlock, 1) == ifloop);
        BodySprite end = phone.addBlock(TAG.BTN_END_TAG, ifloop);
        assertEquals(TAG.BTN_END_TAG, end.tag);
        assertSame(end, Phone.child(ifloop, 0));
        // That is start, wait, output, if, ifloop and end.
        assertEquals(6, phone.prog().getBlocks().length);
        int bodies = phone.prog().getBlockCount();

        PointF from = phone.palette(TAG.BTN_WAIT_TAG);
        phone.down(from);
        // The block leaves the palette, crosses the program area and is dropped back on the
        // palette. Nothing is added and nothing attaches after the if.
        phone.moveTo(from, new PointF(400, 600));
        phone.moveTo(new PointF(400, 600), phone.palette(TAG.BTN_END_TAG));
        phone.up(phone.palette(TAG.BTN_END_TAG));
        phone.frames(2);
        assertEquals(6, phone.prog().getBlocks().length);
        assertEquals(bodies, phone.prog().getBlockCount());
        assertNull(Phone.next(ifBlock));
    }

    @Test
    public void aLongPressedBlockMovesWithTheBlocksBelowIt() {
        Phone phone = Phone.start();
        BodySprite start = phone.startBlock();
        BodySprite a = phone.addBlock(TAG.BTN_WAIT_TAG, start);
        BodySprite b = phone.addBlock(TAG.BTN_OUTPUT_TAG, a);
        BodySprite c = phone.addBlock(TAG.BTN_WAIT_TAG, b);

        // Moving b takes c with it. Dropping on start puts b and c between start and a.
        PointF from = Phone.banner(b);
        PointF to = Phone.banner(start);
        phone.longPress(from);
        phone.moveTo(from, to);
        phone.up(to);
        phone.frames(3);

        assertSame(b, Phone.next(start));
        assertSame(c, Phone.next(b));
        assertSame(a, Phone.next(c));
        assertNull(Phone.next(a));
    }

    @Test
    public void theHammerBreaksABlockButNotTheStartBlock() {
        Phone phone = Phone.start();
        BodySprite start = phone.startBlock();
        BodySprite output = phone.addBlock(TAG.BTN_OUTPUT_TAG, start);
        phone.tap(phone.palette(TAG.HUMMMER_MODE_TAG));
        assertTrue(phone.gui().isHummerMode());

        phone.tap(Phone.banner(output));
        // Breaking is animated, so the block only leaves the list after it has been swept away.
        phone.waitFor("the broken block swept away", 10000, () -> phone.prog().getBlocks().length == 1);
        assertSame(start, phone.prog().getBlocks()[0]);
        assertNull(start.next);

        phone.tap(Phone.banner(start));
        // These frames run past the death time, so a start block that had been broken would
        // already be dead.
        phone.frames(BodySprite.DEAT_TIME + 2);
        assertFalse(start.isDead());
        assertSame(start, phone.startBlock());
    }

    @Test
    public void dragScrollsWithinBoundsFlingGoesOnAndPinchZooms() {
        Phone phone = Phone.start();
        ProgArea prog = phone.prog();
        PointF before = new PointF(prog.scroll.x, prog.scroll.y);

        phone.down(new PointF(400, 700));
        phone.moveTo(new PointF(400, 700), new PointF(300, 600));
        PointF dragged = new PointF(prog.scroll.x, prog.scroll.y);
        // Moving the finger 100 px up and left scrolls 100 / scale program units the other way.
        assertEquals(before.x + 100 / prog.getScale(), dragged.x, 0.5f);
        assertEquals(before.y + 100 / prog.getScale(), dragged.y, 0.5f);
        phone.up(new PointF(300, 600));
        phone.frames(3);
        // After the finger lifts, the scroll keeps going in the same direction.
        assertTrue(prog.scroll.x > dragged.x && prog.scroll.y > dragged.y);

        // An overlong drag clamps the scroll at 0 on both axes.
        phone.drag(new PointF(300, 300), new PointF(590, 1000));
        phone.frames(60);
        assertEquals(0, prog.scroll.x, 0);
        assertEquals(0, prog.scroll.y, 0);

        float scale = prog.getScale();
        PointF a = new PointF(300, 500), b = new PointF(400, 600);
        phone.down(a);
        // A second finger goes down as pointer index 1.
        phone.touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), a, b);
        // The finger gap grows from 100√2 to 200√2 px, so the scale doubles.
        phone.touch(MotionEvent.ACTION_MOVE, new PointF(250, 450), new PointF(450, 650));
        assertEquals(2 * scale, prog.getScale(), 0.001f);
        // Fingers this far apart would go past the limit, so the scale stops at SCALE_MAX. The
        // 10√2 gap below stops it at SCALE_MIN.
        phone.touch(MotionEvent.ACTION_MOVE, new PointF(100, 100), new PointF(590, 1000));
        assertEquals(ProgArea.SCALE_MAX, prog.getScale(), 0);
        phone.touch(MotionEvent.ACTION_MOVE, new PointF(345, 545), new PointF(355, 555));
        assertEquals(ProgArea.SCALE_MIN, prog.getScale(), 0);
        phone.touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), new PointF(345, 545), new PointF(355, 555));
        phone.up(new PointF(345, 545));
    }

    @Test
    public void undoTakesBackTheAddedBlockAndRedoBringsItAgain() {
        Phone phone = Phone.start();
        // Undo with nothing done shows err_7. Button 2 is undo and button 3 is redo.
        phone.pressMenu(MenuArea.btns_taglist[2]);
        String nothingToUndo = phone.text(R.string.err_7);
        phone.waitFor("the err_7 toast", 5000, () -> nothingToUndo.equals(phone.latestToast()));

        phone.addBlock(TAG.BTN_WAIT_TAG, phone.startBlock());
        phone.pressMenu(MenuArea.btns_taglist[2]);
        assertEquals(1, phone.prog().getBlocks().length);
        assertNull(phone.startBlock().next);

        phone.pressMenu(MenuArea.btns_taglist[3]);
        assertEquals(2, phone.prog().getBlocks().length);
        assertEquals(TAG.BTN_WAIT_TAG, Phone.next(phone.startBlock()).tag);
    }

    @Test
    public void longPressingTheSixMenuButtonsInOrderSetsTheBuzzerVolumeOfTheCode() throws Exception {
        // This test drives the HID transport, not the serial one.
        MotorBoard board = MotorBoard.plugInHid();
        Phone.keepSample();
        Phone phone = Phone.start();
        phone.connect();
        BodySprite output = Phone.next(phone.startBlock());
        phone.onGl(() -> {
            output.slots[1].setIndex(2); // BUZZER
            output.outputSlot[2].setIndex(3); // MI
        });
        phone.frames(1);

        // Long-pressing all six menu buttons in list order opens the buzzer volume dialog.
        for (String tag : MenuArea.btns_taglist) {
            PointF button = Phone.center(phone.gui().menu_area.btns.get(tag));
            phone.longPress(button);
            phone.up(button);
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(phone.text(R.string.buz_setting1), shadowOf(dialog).getTitle());
        // The third item gives volume 50.
        shadowOf(dialog).clickOnItem(2);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        phone.idle();
        assertEquals(50, phone.buzzerVolume());

        phone.pressMenu(MenuArea.btns_taglist[4]);
        phone.waitFor("the program started", 20000, () -> board.read(MemMap.MU8_EXECCTRL, 1)[0] == MemMap.EXEC_START);
        byte[] code = new Build(true, 50).build(phone.startBlock());
        assertArrayEquals(code, board.read(0x400, code.length));
        // start block: 16 bytes; the buzzer output: its 14th byte is the volume
        assertEquals(50, board.read(0x400 + 16 + 13, 1)[0]);
    }

    @Test
    public void aSecondSurfaceChangeResizesTheAreasAndClosesTheSettingsPanel() {
        Phone phone = Phone.start();
        BodySprite output = phone.addBlock(TAG.BTN_OUTPUT_TAG, phone.startBlock());
        phone.openSettings(output);
        // The program area's height before the surface changes again.
        assertEquals(1066, phone.prog().AREA_RECT_H);

        // Switching to 1920×1080 gives both areas a height of 337 and a width rate of 1920 / 600 =
        // 3.2.
        phone.surfaceChanged(1920, 1080);
        phone.frames(1);
        assertNull(phone.gui().setting_area);
        assertEquals(337, phone.gui().height);
        assertEquals(337, phone.prog().AREA_RECT_H);
        assertEquals(1920 / 600f, phone.renderer.ctrl_rate_w, 0.001f);
    }
}
