/*
 * Feeds a press, two drags and a release to a laid-out JoystickView. Every callback of its move
 * and click listeners goes into one list, so the final assert checks both which calls came and
 * their order across the two listeners.
 */
package widgets;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class JoystickViewTest {

    @Test
    public void pressDragAndReleaseReachTheListeners() {
        final List<String> calls = new ArrayList<String>();
        JoystickView joystick = new JoystickView(RuntimeEnvironment.getApplication());
        joystick.setOnJoystickMovedListener(new JoystickMovedListener() {
            public void OnMoved(int pan, int tilt) {
                calls.add("moved " + pan + "," + tilt);
            }

            public void OnReleased() {
                calls.add("released");
            }

            public void OnReturnedToCenter() {
                calls.add("centre");
            }
        });
        joystick.setOnJoystickClickedListener(new JoystickClickedListener() {
            public void OnClicked() {
                calls.add("clicked");
            }

            public void OnReleased() {
                calls.add("click released");
            }
        });
        // A 300 px pad: radius 150, handle radius 50, so the handle stays within 100 px.
        joystick.layout(0, 0, 300, 300);
        // Pressing at the centre fires the click before a first move at offset 0,0.
        touch(joystick, MotionEvent.ACTION_DOWN, 150, 150);
        // The offset 30,-40 lies 50 px from the centre, inside the limit, so it is reported
        // unchanged; a drag upward gives a negative tilt.
        touch(joystick, MotionEvent.ACTION_MOVE, 180, 110);
        // A 300 px offset to the right is clamped to the 100 px limit and reported as 100,0.
        touch(joystick, MotionEvent.ACTION_MOVE, 450, 150);
        // On release the click ending is reported first, then the release, then the return to
        // centre.
        touch(joystick, MotionEvent.ACTION_UP, 450, 150);
        assertEquals(Arrays.asList("clicked", "moved 0,0", "moved 30,-40", "moved 100,0",
                "click released", "released", "centre"), calls);
    }

    private static void touch(JoystickView view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, and no meta keys are pressed.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }
}
