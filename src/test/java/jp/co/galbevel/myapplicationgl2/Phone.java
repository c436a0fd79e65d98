package jp.co.galbevel.myapplicationgl2;

import android.graphics.PointF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import motorboard.MotorBoard;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs MainActivity in Robolectric as a phone does: the display's part (surface created, surface
 * changed, a frame at a time) on GLSurf's GL thread, touches through GLSurf.onTouchEvent in
 * screen pixels, and the paused main looper idled by the caller.
 */
public class Phone {
    public static final int WIDTH = 1080, HEIGHT = 1920;

    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    public final GLSurf surf;
    public final GLRenderer renderer;
    private long downTime;
    private static final List<Phone> started = new ArrayList<>();

    /** MainActivity through create, start and resume, its surface made, a few frames drawn. */
    public static Phone start() {
        Phone phone = new Phone();
        // The surface is created before its size is set, in the order a GLSurfaceView calls its
        // renderer; the GL arguments are passed as null.
        phone.onGl(() -> phone.renderer.onSurfaceCreated(null, null));
        phone.surfaceChanged(WIDTH, HEIGHT);
        phone.frames(3);
        return phone;
    }

    /** MainActivity through create, start and resume; its surface is not made yet. */
    Phone() {
        // Lifecycle steps in Android's order; resume returns the same controller, so controller
        // can pause and destroy it later.
        controller = Robolectric.buildActivity(MainActivity.class).create().start().resume();
        activity = controller.get();
        // The GL view must be the first child of activity_main, or this cast throws
        // ClassCastException.
        surf = (GLSurf) ((ViewGroup) activity.findViewById(R.id.activity_main)).getChildAt(0);
        // Read by field name, so renaming mRenderer in GLSurf breaks every test.
        renderer = ReflectionHelpers.getField(surf, "mRenderer");
        // A phone built with new Phone() rather than start is recorded too, so cleanUp still
        // destroys it.
        started.add(this);
    }

    /** Ends what a test started, so that no timer or board of it runs on into the next test. */
    public static void cleanUp() {
        for (Phone phone : started) {
            // A test may already have destroyed its phone, as startOnALongChain does; those are
            // skipped.
            if (!phone.activity.isDestroyed()) {
                phone.destroy();
            }
        }
        started.clear();
        // Boards are unplugged only after every activity is destroyed; unplugAll also stops each
        // board's reader thread.
        MotorBoard.unplugAll();
    }

    public HumanGUI gui() {
        return renderer.gui;
    }

    public ProgArea prog() {
        return renderer.gui.prog_area;
    }

    /** Runs r on the GL thread and waits for it. */
    public void onGl(Runnable r) {
        CountDownLatch done = new CountDownLatch(1);
        AtomicReference<Throwable> failure = new AtomicReference<>();
        // The exception is caught on the GL thread and handed back, so an assertion failing inside
        // r fails the test instead of ending only the GL thread.
        surf.queueEvent(() -> {
            try {
                r.run();
            } catch (Throwable t) {
                failure.set(t);
            }
            // Counted down after the catch, so the wait ends whether r threw or not.
            done.countDown();
        });
        try {
            // A stuck GL thread fails the test after 60 s instead of hanging the run.
            if (!done.await(60, TimeUnit.SECONDS)) {
                throw new AssertionError("GL thread did not run the event");
            }
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        if (failure.get() != null) {
            throw new AssertionError(failure.get());
        }
    }

    public void surfaceChanged(int width, int height) {
        onGl(() -> renderer.onSurfaceChanged(null, width, height));
    }

    public void frames(int n) {
        onGl(() -> {
            // All n frames run inside one queued event, back to back.
            for (int i = 0; i < n; i++) {
                renderer.onDrawFrame(null);
            }
        });
    }

    public void idle() {
        // Runs only the main-looper tasks already due; the looper clock does not move.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public void idleFor(long millis) {
        // Advances the looper clock by millis, running delayed tasks such as timers as they come
        // due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Draws frames and idles the main looper until the condition holds, in real time. */
    public void waitFor(String what, long millis, BooleanSupplier condition) {
        // Measured in real time, because the board and GL threads do not follow the looper clock.
        long end = System.currentTimeMillis() + millis;
        while (true) {
            // Each round runs the main looper, then draws a frame, so results posted from other
            // threads reach the GUI before the condition is checked.
            idle();
            frames(1);
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                // The pause gives the board's thread time to answer.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Device polling first fires 4 s after start; sensor polling after 2 s of real time. */
    public void pollDevices() {
        // 4100 ms is 100 ms past the first device poll at 4 s.
        idleFor(4100);
    }

    /** Polls for devices and waits until the menu shows a board connected. */
    public void connect() {
        pollDevices();
        // Both must hold: the transport is open and the menu icon has changed.
        waitFor("a board connected", 10000, () -> surf.isOpened() && connectedIcon());
    }

    public boolean connectedIcon() {
        // Any UV other than uvDisconnect counts as connected.
        return gui().menu_area.connectStatus.getUV() != gui().menu_area.uvDisconnect;
    }

    public boolean poweredIcon() {
        return gui().menu_area.powerStatus.getUV() == gui().menu_area.uvPowOn;
    }

    public int buzzerVolume() {
        // Read from GLSurf by field name.
        return ReflectionHelpers.getField(surf, "buzzerVol");
    }

    public static File filesDir() {
        return RuntimeEnvironment.getApplication().getFilesDir();
    }

    /** Keeps the sample program (start, output, end) as the program the next start restores. */
    public static void keepSample() throws IOException {
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("sample/PROGRAM01.SEQ")) {
            // REPLACE_EXISTING, so an existing template file is overwritten instead of making the
            // copy fail.
            Files.copy(in, new File(filesDir(), SaveFile.TEMPLETE_FNAME).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** The app's strings with these ids, one after another. */
    public String text(int... ids) {
        StringBuilder text = new StringBuilder();
        for (int id : ids) {
            text.append(activity.getString(id));
        }
        return text.toString();
    }

    public String latestToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    // touches, at points in the GUI's own units (the renderer's touch rates give screen pixels)

    private MotionEvent event(int action, PointF... points) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[points.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[points.length];
        for (int i = 0; i < points.length; i++) {
            props[i] = new MotionEvent.PointerProperties();
            // Pointer ids follow the order of points, starting at 0.
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            // GUI units times the renderer's rates give pixels; for example, x 100 at a rate of
            // 1.5 is sent as 150.
            coords[i].x = points[i].x * renderer.ctrl_rate_w;
            coords[i].y = points[i].y * renderer.ctrl_rate_h;
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // The trailing arguments are metaState and buttonState 0, x and y precision 1, then
        // deviceId, edgeFlags, source and flags 0.
        return MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, points.length, props, coords,
                0, 0, 1, 1, 0, 0, 0, 0);
    }

    public void touch(int action, PointF... points) {
        if (action == MotionEvent.ACTION_DOWN) {
            // downTime changes only on ACTION_DOWN, so the moves and the up of one gesture carry
            // the time of their own down.
            downTime = SystemClock.uptimeMillis();
        }
        surf.onTouchEvent(event(action, points));
    }

    public void down(PointF p) {
        touch(MotionEvent.ACTION_DOWN, p);
    }

    public void move(PointF p) {
        touch(MotionEvent.ACTION_MOVE, p);
    }

    public void up(PointF p) {
        touch(MotionEvent.ACTION_UP, p);
    }

    public void tap(PointF p) {
        down(p);
        up(p);
        frames(1);
    }

    /** Down at from, a few moves with a frame each, up at to. */
    public void drag(PointF from, PointF to) {
        down(from);
        moveTo(from, to);
        up(to);
        frames(2);
    }

    public void moveTo(PointF from, PointF to) {
        for (int i = 1; i <= 4; i++) {
            // Four even steps that end exactly on to; from (0, 0) to (100, 40) moves to (25, 10),
            // (50, 20), (75, 30) and (100, 40).
            move(new PointF(from.x + (to.x - from.x) * i / 4, from.y + (to.y - from.y) * i / 4));
            frames(1);
        }
    }

    /** Down, a move to the point, a still move there (no fling), up. */
    public void slide(PointF from, PointF to) {
        down(from);
        moveTo(from, to);
        move(to);
        up(to);
        frames(2);
    }

    /** Holds a finger down past the long-press timeout. */
    public void longPress(PointF p) {
        down(p);
        // 50 ms past the timeout, so the long-press callback on the main looper is due and runs.
        idleFor(ViewConfiguration.getLongPressTimeout() + 50);
        // An empty event: it returns only after the GL thread has run everything queued before it.
        onGl(() -> { });
    }

    /** Presses a menu button: one of MenuArea.btns_taglist. */
    public void pressMenu(String tag) {
        tap(center(gui().menu_area.btns.get(tag)));
    }

    public static PointF center(Sprite sprite) {
        // A sprite's translation is taken as its centre.
        return new PointF(sprite.translation.x, sprite.translation.y);
    }

    /**
     * Where the banner (icon) on a block's upper body was drawn in the last frame. Loop blocks
     * draw their slots on the lower body, and getUpsideBannerPos is the banner there.
     */
    public static PointF banner(BodySprite block) {
        PointF p = block.isDownSideSlot ? block.getDownsideBannerPos() : block.getUpsideBannerPos();
        return new PointF(p.x, p.y);
    }

    /** A palette button's centre, for blocks TAG.BTN_*_TAG and the hammer. */
    public PointF palette(String tag) {
        return center(gui().block_area.btns.get(tag));
    }

    /** Drags a palette block onto a block of the program and drops it there. */
    public BodySprite addBlock(String tag, BodySprite onto) {
        PointF from = palette(tag);
        PointF to = banner(onto);
        down(from);
        moveTo(from, new PointF(to.x, to.y + 40));
        moveTo(new PointF(to.x, to.y + 40), to);
        up(to);
        frames(3);
        BodySprite[] blocks = prog().getBlocks();
        // The new block is taken as the last one getBlocks returns, so this relies on a dropped
        // block being listed last.
        return blocks[blocks.length - 1];
    }

    /** Taps a block's banner, which opens its settings panel. */
    public SettingArea openSettings(BodySprite block) {
        tap(banner(block));
        frames(1);
        return gui().setting_area;
    }

    /** Taps a sprite of the open settings panel: spriteOK, spriteNG, calibButton, THReverseBtn. */
    public void tapPanel(String sprite) {
        // The sprite is read from SettingArea by field name.
        Sprite s = ReflectionHelpers.getField(gui().setting_area, sprite);
        tap(center(s));
        frames(1);
    }

    /** Where a slot's drum was drawn last, on the settings panel while it is open. */
    public static PointF drum(Slot slot) {
        return new PointF(slot.drum.translation.x + 5, slot.drum.translation.y);
    }

    /** On the GL thread: a new, unconnected block of the program, made as a palette drop makes it. */
    public BodySprite newBlock(String tag) {
        // Only on the GL thread: the icon is made at (300, 300) and then turned into a block.
        prog().MakeIcon(tag, new PointF(300, 300));
        return prog().ChangeIconToBlock();
    }

    /** Hangs a chain of new blocks under the start block, straight through ProgArea. */
    public void chainUnderStart(String tag, int count) {
        onGl(() -> {
            BodySprite last = prog().getEntryBlock();
            for (int i = 0; i < count; i++) {
                BodySprite block = newBlock(tag);
                last.ConnectToChild(block, prog()._myWorld, false, 0);
                last = block;
            }
            prog().UpdateWidth();
        });
        frames(1);
    }

    public BodySprite startBlock() {
        return prog().getEntryBlock();
    }

    /** The block hanging after this one, or null. */
    public static BodySprite next(BodySprite block) {
        // The link's second body carries the next block as its user data; other user data makes
        // this cast throw.
        return block.next == null ? null : (BodySprite) block.next.getBodyB().getUserData();
    }

    public static BodySprite child(BodySprite block, int i) {
        return block.child[i] == null ? null : (BodySprite) block.child[i].getBodyB().getUserData();
    }

    public void pause() {
        controller.pause();
    }

    public void destroy() {
        // Pause, stop and destroy, in lifecycle order.
        controller.pause().stop().destroy();
    }
}
