/*
 * Drives a block's settings panel with real touches on the sprites drawn in the last frame. The
 * cases are spinning a slot's drum then confirming or cancelling, OK on a drum left between
 * choices, the if block's threshold slider, the if-loop's reverse button, and IR calibration
 * against a serial board's analog input. Each test drops a palette block under the start block and
 * taps its banner to open the panel. Once the panel closes, the test finds the block again by tag
 * in the program instead of reusing its earlier reference.
 */
package jp.co.galbevel.myapplicationgl2;

import android.graphics.PointF;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;

import jp.co.galbevel.myapplicationgl2.usb.Build;
import motorboard.MotorBoard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** A block's settings panel. */
@RunWith(RobolectricTestRunner.class)
public class SettingAreaTest {
    @After
    public void cleanUp() {
        // This also unplugs the serial board that the calibration test plugs in.
        Phone.cleanUp();
    }

    /**
     * Returns the first block in program order with this tag, or null if none has it.
     */
    private static BodySprite find(Phone phone, String tag) {
        for (BodySprite block : phone.prog().getBlocks()) {
            if (block.tag.equals(tag)) {
                return block;
            }
        }
        return null;
    }

    @Test
    public void spunSlotsAreKeptByOkAndRolledBackByCancel() {
        Phone phone = Phone.start();
        BodySprite output = phone.addBlock(TAG.BTN_OUTPUT_TAG, phone.startBlock());
        assertNotNull(phone.openSettings(output));
        assertEquals(0, output.slots[0].getIndex());

        PointF drum = Phone.drum(output.slots[0]);
        // Dragging the drum up 100 units turns it two choices on, from index 0 to 2; slide ends
        // with a still move, so no fling carries it further.
        phone.slide(drum, new PointF(drum.x, drum.y - 100));
        assertEquals(2, output.slots[0].getIndex());
        phone.tapPanel("spriteOK");
        phone.frames(1);
        // setting_area is null once the panel has closed.
        assertNull(phone.gui().setting_area);
        assertEquals(2, find(phone, TAG.BTN_OUTPUT_TAG).slots[0].getIndex());
        phone.frames(6);

        output = find(phone, TAG.BTN_OUTPUT_TAG);
        phone.openSettings(output);
        drum = Phone.drum(output.slots[0]);
        // Dragging down 100 units brings the drum back to 0 on the panel; cancel must then restore
        // the 2 that OK kept.
        phone.slide(drum, new PointF(drum.x, drum.y + 100));
        assertEquals(0, output.slots[0].getIndex());
        phone.tapPanel("spriteNG");
        phone.frames(1);
        assertNull(phone.gui().setting_area);
        assertEquals(2, find(phone, TAG.BTN_OUTPUT_TAG).slots[0].getIndex());
    }

    @Test
    public void okSnapsADrumStillTurningToTheNearerChoice() {
        Phone phone = Phone.start();
        BodySprite output = phone.addBlock(TAG.BTN_OUTPUT_TAG, phone.startBlock());
        phone.openSettings(output);
        PointF drum = Phone.drum(output.slots[0]);
        // A 35-unit drag stops the drum between choices: getIndex still reads 0 while indexF is
        // past 0.5, so OK has to round to 1 rather than truncate.
        phone.slide(drum, new PointF(drum.x, drum.y - 35));
        assertEquals(0, output.slots[0].getIndex());
        assertTrue(output.slots[0].indexF > 0.5f);

        phone.tapPanel("spriteOK");
        phone.frames(1);
        assertEquals(1, find(phone, TAG.BTN_OUTPUT_TAG).slots[0].getIndex());
    }

    @Test
    public void anIfBlocksThresholdFollowsTheSlider() {
        Phone phone = Phone.start();
        BodySprite ifBlock = phone.addBlock(TAG.BTN_IF_TAG, phone.startBlock());
        phone.openSettings(ifBlock);
        float before = ifBlock.THParam;

        PointF hand = ReflectionHelpers.getField(phone.gui().setting_area, "thPoint");
        phone.slide(hand, new PointF(hand.x + 50, hand.y));
        // The slider's full span, SEESAW_GAGE_WIDTH * 1.25 * 2 units, maps onto a THParam change
        // of 1, so a 50-unit drag adds 50 divided by that span.
        assertEquals(before + 50 / (BodySprite.SEESAW_GAGE_WIDTH * 1.25f * 2), ifBlock.THParam, 0.001f);
        // A 500-unit drag overshoots the end, and THParam stops at its top value of 1.
        phone.slide(hand, new PointF(hand.x + 500, hand.y));
        assertEquals(1, ifBlock.THParam, 0);
        phone.tapPanel("spriteOK");
        phone.frames(1);
        assertEquals(1, find(phone, TAG.BTN_IF_TAG).THParam, 0);
    }

    @Test
    public void anIfloopsReverseButtonFlipsUseOutFalse() {
        Phone phone = Phone.start();
        BodySprite ifloop = phone.addBlock(TAG.BTN_IFLOOP_TAG, phone.startBlock());
        phone.openSettings(ifloop);
        assertFalse(ifloop.useOutFalse);

        // Each tap flips useOutFalse, so two taps bring it back to false.
        phone.tapPanel("THReverseBtn");
        assertTrue(ifloop.useOutFalse);
        phone.tapPanel("THReverseBtn");
        assertFalse(ifloop.useOutFalse);
    }

    /**
     * Taps calibrate, then for two readings, black first and white second, it sets analog input 0
     * on the board, waits until the app's polled AN[0] shows that value, and confirms with OK.
     */
    private static void calibrate(Phone phone, MotorBoard board, int black, int white) {
        InputParams params = phone.prog().inputParamClass;
        phone.tapPanel("calibButton");
        board.setAnalog(0, black);
        // The wait runs in real time because the app reads the board's inputs on a timer, not when
        // the test asks.
        phone.waitFor("the black value", 5000, () -> params.AN[0] == black);
        phone.tapPanel("spriteOK");
        board.setAnalog(0, white);
        phone.waitFor("the white value", 5000, () -> params.AN[0] == white);
        phone.tapPanel("spriteOK");
    }

    /**
     * The calibration result arrives as a toast with its own view, so its text is read from that
     * view's TextView.
     */
    private static String specialToast() {
        return ((TextView) ShadowToast.getLatestToast().getView()).getText().toString();
    }

    @Test
    public void irCalibrationSavesTheRangeAndRefusesOneTooNarrow() throws Exception {
        MotorBoard board = MotorBoard.plugInSerial();
        Phone phone = Phone.start();
        phone.connect();
        BodySprite ifBlock = phone.addBlock(TAG.BTN_IF_TAG, phone.startBlock());
        phone.openSettings(ifBlock);
        PointF drum = Phone.drum(ifBlock.slots[1]);
        // Turning the if block's second slot up 50 units switches its input type to IR.
        phone.slide(drum, new PointF(drum.x, drum.y - 50));
        phone.frames(1);
        assertEquals(InputParams.INPUT_TYPE.INPUT_IR, ifBlock.THParamDiv.type);

        // Black 600 and white 100 give a saved range of 100 to 600.
        calibrate(phone, board, 600, 100);
        String saved = phone.text(R.string.sn_setting_ok);
        phone.waitFor("the saved toast", 5000, () -> ShadowToast.getLatestToast() != null && saved.equals(specialToast()));
        InputParams.IrRange[] ranges;
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(
                new File(Phone.filesDir(), InputParams.IR_SENSOR_RANGE_FILENAME)))) {
            ranges = (InputParams.IrRange[]) in.readObject();
        }
        assertEquals(100, ranges[0].getMin());
        assertEquals(600, ranges[0].getMax());
        // the threshold in the built code now lies in the calibrated range: the middle, 350
        byte[] code = new Build(true, 75).build(phone.startBlock());
        // The threshold sits little-endian in bytes 23 and 24 of the built code.
        assertEquals(350, (code[16 + 7] & 0xFF) | (code[16 + 8] & 0xFF) << 8);

        // Black 100 below white 600 is the reversed order, which draws its own toast.
        calibrate(phone, board, 100, 600);
        String reversed = phone.text(R.string.sn_setting_rev);
        phone.waitFor("the reversed range toast", 5000, () -> reversed.equals(specialToast()));

        // A black of 305 and a white of 300 span only 5, which the app refuses; irRanges[0] keeps
        // its max of 600, so the narrow range was not stored.
        calibrate(phone, board, 305, 300);
        String tooNarrow = phone.text(R.string.sn_setting_err_range);
        phone.waitFor("the range error toast", 5000, () -> tooNarrow.equals(specialToast()));
        assertEquals(600, phone.prog().inputParamClass.irRanges[0].getMax());
    }
}
