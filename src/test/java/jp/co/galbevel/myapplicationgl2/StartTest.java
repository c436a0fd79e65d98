/*
 * Checks the app's first start. The window is full screen, and the sample program is copied from
 * assets into the files directory unless a file of that name is already there. The program area
 * holds only the start block, with vertices ready to draw. Touches that arrive before the GL
 * surface exists are dropped without changing the program.
 */
package jp.co.galbevel.myapplicationgl2;

import android.graphics.PointF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.WindowManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The start. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @After
    public void cleanUp() {
        Phone.cleanUp();
    }

    @Test
    public void opensFullScreenWithTheSampleCopiedAndTheStartBlockDrawn() throws Exception {
        Phone phone = Phone.start();

        int flags = phone.activity.getWindow().getAttributes().flags;
        assertTrue((flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        byte[] sample;
        try (InputStream in = phone.activity.getAssets().open("sample/PROGRAM01.SEQ")) {
            sample = in.readAllBytes();
        }
        // The copy must match the asset byte for byte.
        assertArrayEquals(sample, Files.readAllBytes(new File(phone.activity.getFilesDir(), "PROGRAM01.SEQ").toPath()));
        assertNotNull(phone.gui());
        assertEquals(1, phone.prog().getBlocks().length);
        assertEquals(TAG.BTN_START_TAG, phone.prog().getBlocks()[0].tag);
        // A non-empty vertex list shows the first three frames produced geometry.
        assertFalse(phone.renderer.vertex_structs.isEmpty());
        // the slot table's loop-count column leaves its label width empty, which reads as 0
        assertEquals(0, ProgArea.slotParamPairTable[2][0].addLength, 0);
    }

    @Test
    public void aTouchBeforeTheSurfaceIsMadeIsIgnored() {
        // The bare constructor runs the activity but makes no surface, so the renderer has no size
        // yet.
        Phone phone = new Phone();
        long now = SystemClock.uptimeMillis();
        MotionEvent touch = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0);
        // The renderer's touch entry points are called straight on the GL thread, then a down and
        // an up go through the view, all before onSurfaceCreated.
        phone.onGl(() -> {
            assertFalse(phone.renderer.processTouchEvent(touch));
            phone.renderer.pushOnScroll(touch);
            phone.renderer.pushOnLongPress(touch);
        });
        phone.down(new PointF(100, 100));
        phone.up(new PointF(100, 100));

        phone.onGl(() -> phone.renderer.onSurfaceCreated(null, null));
        phone.surfaceChanged(Phone.WIDTH, Phone.HEIGHT);
        phone.frames(3);
        // With the surface made, the program still holds only the start block, so none of the
        // early touches added one.
        assertEquals(1, phone.prog().getBlocks().length);
    }

    @Test
    public void keepsAFileOfTheSampleNameAlreadyThere() throws Exception {
        File mine = new File(Phone.filesDir(), "PROGRAM01.SEQ");
        // A file already named like the sample must survive the start's copy unchanged.
        Files.write(mine.toPath(), "mine".getBytes(StandardCharsets.UTF_8));

        Phone.start();

        assertEquals("mine", new String(Files.readAllBytes(mine.toPath()), StandardCharsets.UTF_8));
    }
}
