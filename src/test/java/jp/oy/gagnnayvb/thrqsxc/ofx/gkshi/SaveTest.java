/*
 * Starts ASave the way the editor does, with the saved image's uri in SEND_IMAGE_URI and the
 * rating flag in SEND_AKE_RATING. The tests check the share buttons: with no target app installed
 * each one shows a toast and starts nothing; once the app is registered, each sends ACTION_SEND
 * with the image to that app's component; plain share leaves the component unset. They also check
 * the result code each way of closing gives, and that the rating dialog appears only when asked
 * for. Each button of that dialog is checked for what it writes to preferences and whether it
 * opens the store page.
 */
package jp.oy.gagnnayvb.thrqsxc.ofx.gkshi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

/**
 * The save screen as the editor opens it after a save: the saved image's address and whether to
 * ask for a rating.
 */
@RunWith(RobolectricTestRunner.class)
public class SaveTest {

    /**
     * Only passed along and compared as a uri, so no file has to exist at this path.
     */
    private static final String IMAGE = "file:///sdcard/Pictures/BlurEditor/BlurEditor_1.jpg";
    private final Context app = RuntimeEnvironment.getApplication();

    private ASave open(boolean askRating) {
        Intent intent = new Intent(app, ASave.class).putExtra("SEND_IMAGE_URI", IMAGE).putExtra("SEND_AKE_RATING", askRating);
        return Robolectric.buildActivity(ASave.class, intent).setup().get();
    }

    @Test
    public void shareButtonsSendTheImageToTheirApps() throws Exception {
        // buttons[i] must send to apps[i], so the two arrays have to stay in the same order.
        int[] buttons = {R.id.start, R.id.status_bar_latest_event_content, R.id.submenuarrow, R.id.tag_transition_group};
        ComponentName[] apps = {
                new ComponentName("com.facebook.katana", "com.facebook.composer.ShareActivity"),
                new ComponentName("com.instagram.android", "com.instagram.share.ShareActivity"),
                new ComponentName("jp.naver.line.android", "jp.naver.line.android.ShareActivity"),
                new ComponentName("com.twitter.android", "com.twitter.composer.ShareActivity")};
        ASave save = open(false);
        // None of the apps installed: the message, and nothing is sent
        for (int button : buttons) {
            // Resetting makes the latest toast the one this click showed, and not one left over
            // from the previous button.
            ShadowToast.reset();
            save.findViewById(button).performClick();
            assertEquals(app.getString(R.style.Base_Widget_AppCompat_PopupMenu_Overflow), ShadowToast.getTextOfLatestToast());
            // Null means the click started nothing at all.
            assertNull(shadowOf(save).getNextStartedActivity());
        }
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        IntentFilter images = new IntentFilter(Intent.ACTION_SEND);
        images.addDataType("image/*");
        for (ComponentName a : apps) {
            packages.addActivityIfNotPresent(a);
            packages.addIntentFilterForActivity(a, images);
        }
        for (int i = 0; i < buttons.length; i++) {
            save.findViewById(buttons[i]).performClick();
            Intent sent = shadowOf(save).getNextStartedActivity();
            assertEquals(apps[i], sent.getComponent());
            assertEquals(Intent.ACTION_SEND, sent.getAction());
            assertEquals(Uri.parse(IMAGE), sent.getParcelableExtra(Intent.EXTRA_STREAM));
        }
        // Plain share offers the image to any app
        save.findViewById(R.id.submit_area).performClick();
        Intent sent = shadowOf(save).getNextStartedActivity();
        assertNull(sent.getComponent());
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("image/*", sent.getType());
        assertEquals(Uri.parse(IMAGE), sent.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void closingGivesTheEditorItsResult() {
        // Finish and Home answer RESULT_OK (the editor goes to the top screen); Keep editing, Close
        // and the back key answer cancelled (the editor goes back to editing)
        int[][] buttons = {{R.id.tabMode, Activity.RESULT_OK}, {R.id.title_template, Activity.RESULT_OK},
                {R.id.time, Activity.RESULT_CANCELED}, {R.id.star_title_re, Activity.RESULT_CANCELED}, {0, Activity.RESULT_CANCELED}};
        // A fresh ASave is needed for each case, because every one of them ends the activity.
        for (int[] b : buttons) {
            ASave save = open(false);
            // An id of 0 marks the back-key case, not a view.
            if (b[0] == 0) {
                save.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            } else {
                save.findViewById(b[0]).performClick();
            }
            assertTrue(save.isFinishing());
            assertEquals(b[1], shadowOf(save).getResultCode());
        }
    }

    @Test
    public void ratingPromptShowsWhenAskedAndStoresItsAnswer() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        String answered = app.getString(R.style.RtlOverlay_Widget_AppCompat_Search_DropDown_Text);
        open(false);
        // Without the rating flag, no dialog is created at all.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Later stores nothing; Rate now opens the store page; both Rate now and No thanks store
        // false under the key the editor reads to ask again
        int[] answers = {DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE};
        for (int answer : answers) {
            // The key is removed before each round, so every prompt starts unanswered.
            prefs.edit().remove(answered).apply();
            ASave save = open(true);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(dialog.isShowing());
            assertEquals(app.getString(R.style.Base_V26_Theme_AppCompat), shadowOf(dialog).getMessage());
            dialog.getButton(answer).performClick();
            // Lets the dialog's dismissal, posted to the main looper, take effect before isShowing
            // is checked.
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(dialog.isShowing());
            // The default true stands for an absent key. So Later (neutral) passes by leaving the
            // key unset, while Rate now and No thanks must store false.
            assertEquals(answer == DialogInterface.BUTTON_NEUTRAL, prefs.getBoolean(answered, true));
            Intent next = shadowOf(save).getNextStartedActivity();
            // Only Rate now starts an activity, the store page. For the other two answers next is
            // null, and both sides of the comparison are null.
            assertEquals(answer == DialogInterface.BUTTON_POSITIVE ? "market://details?id=" + app.getPackageName() : null,
                    next == null ? null : next.getDataString());
        }
    }
}
