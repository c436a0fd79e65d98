package jp.co.galbevel.myapplicationgl2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import motorboard.MotorBoard;

/**
 * Starts the app in Robolectric, its host here, as a phone would, with the serial motor board
 * plugged in: `mvn -B test -Dtest=AppStart`. Each second it prints what the screen holds.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    private static final int SECONDS = 8, FRAMES_PER_SECOND = 60;

    @Test
    public void run() throws InterruptedException {
        MotorBoard board = MotorBoard.plugInSerial();
        board.setVoltage(400);
        Phone phone = Phone.start();
        for (int second = 1; second <= SECONDS; second++) {
            for (int frame = 0; frame < FRAMES_PER_SECOND; frame++) {
                // 1000 / 60 is 16 in integer math, so each "second" is 60 × 16 = 960 ms of app
                // time.
                phone.idleFor(1000 / FRAMES_PER_SECOND);
                phone.frames(1);
                Thread.sleep(1000 / FRAMES_PER_SECOND);
            }
            MenuArea menu = phone.gui().menu_area;
            // "connected" only means the icon is not the disconnected one. The running icon also
            // counts as connected.
            System.out.printf("%ds: %d quads in the last frame, connected %b, powered %b, running %b%n",
                    second, phone.renderer.vertex_structs.size(), menu.connectStatus.getUV() != menu.uvDisconnect,
                    menu.powerStatus.getUV() == menu.uvPowOn, menu.isExec());
        }
        phone.destroy();
    }
}
