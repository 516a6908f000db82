/*
 * Checks under Robolectric that each of ATop's buttons is visible, has a label and starts the
 * screen it names. It also checks that each started screen gets through setup and a pause without
 * finishing. The three plainly started buttons are driven in one loop over two parallel arrays,
 * where button id i pairs with screen class i. The info button is checked apart, because the
 * shadow records a start for a result in its own queue, together with the request code.
 */
package jp.oy.gagnnayvb.thrqsxc.ofx.gkshi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ATopTest {

    @Test
    public void eachButtonOpensItsScreen() {
        ATop top = Robolectric.buildActivity(ATop.class).setup().get();
        ShadowActivity shadow = shadowOf(top);
        // Order matters: index i of buttons must be the button that starts screens[i].
        int[] buttons = {R.id.top_edit, R.id.top_crop, R.id.top_gallery};
        Class<?>[] screens = {AEdit.class, ACrop.class, ImageGridActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            Button button = top.findViewById(buttons[i]);
            assertTrue(button.isShown() && button.getText().length() > 0);
            button.performClick();
            // getNextStartedActivity takes the intent off the shadow's queue, so each pass reads
            // exactly the intent its own click recorded.
            Intent intent = shadow.getNextStartedActivity();
            assertEquals(screens[i].getName(), intent.getComponent().getClassName());
            // The screen itself starts and pauses.
            Activity screen = Robolectric.buildActivity(screens[i].asSubclass(Activity.class), intent).setup().pause().get();
            assertFalse(screen.isFinishing());
        }
        // AInfo is started for a result, which it sets when it closes.
        Button info = top.findViewById(R.id.top_info);
        assertTrue(info.isShown() && info.getText().length() > 0);
        info.performClick();
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        assertEquals(AInfo.class.getName(), started.intent.getComponent().getClassName());
        // A negative request code would not bring a result back, so the code only has to be zero
        // or more.
        assertTrue(started.requestCode >= 0);
        assertFalse(Robolectric.buildActivity(AInfo.class, started.intent).setup().pause().get().isFinishing());
    }
}
