/*
 * Opens AInfo as the top screen does, by clicking top_info on ATop and replaying the intent ATop
 * started for a result. The tests check four things: the version text, and three switches whose
 * state outlives the activity and is stored under the editor's keys; a web page added over the
 * R.id.middle container, which a Back button or the back key removes before back can end the
 * screen with RESULT_OK; the rate, share and website intents; and the consent dialog, whose answer
 * is stored through ConsentStore, with the third option ending the screen as cancelled.
 * Preferences persist between activities within one test.
 */
package jp.oy.gagnnayvb.thrqsxc.ofx.gkshi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The settings and info screen, opened by ATop's info button.
 */
@RunWith(RobolectricTestRunner.class)
public class InfoTest {

    /**
     * Each call builds a fresh ATop and a fresh AInfo. getNextStartedActivityForResult both
     * returns the intent ATop sent and removes it from the started list.
     */
    private static ActivityController<AInfo> open() {
        ATop top = Robolectric.buildActivity(ATop.class).setup().get();
        top.findViewById(R.id.top_info).performClick();
        return Robolectric.buildActivity(AInfo.class, shadowOf(top).getNextStartedActivityForResult().intent).setup();
    }

    @Test
    public void versionAndSwitchesKeptAcrossARestartForTheEditor() {
        ActivityController<AInfo> c = open();
        AInfo info = c.get();
        // The version label is the view with id native_ad_image.
        assertEquals("1.0", ((TextView) info.findViewById(R.id.native_ad_image)).getText().toString());
        int[] switches = {R.id.setting_switch_free_rotation, R.id.setting_switch_blur_dec_order, R.id.setting_switch_ad_volume};
        for (int id : switches) {
            Switch s = info.findViewById(id);
            // Each switch must start off, so the clicks that follow turn all three on.
            assertFalse(s.isChecked());
            s.performClick();
        }
        // The first instance is fully destroyed, so the second can only show the switches as on by
        // reading what was stored.
        c.pause().stop().destroy();
        info = open().get();
        for (int id : switches) {
            assertTrue(((Switch) info.findViewById(id)).isChecked());
        }
        // Stored under the keys the editor reads: GraffitiView's noRotateTwoFinger, AEdit's reverseBlur
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(info);
        // Only two of the three switch keys are read directly. The ad-volume switch is checked
        // only through the reopened screen above.
        assertTrue(prefs.getBoolean(info.getString(R.style.TextAppearance_AppCompat_Light_Widget_PopupMenu_Large), false));
        assertTrue(prefs.getBoolean(info.getString(R.style.RtlOverlay_Widget_AppCompat_SearchView_MagIcon), false));
    }

    @Test
    public void webPageOpensOverTheScreenAndBackClosesItFirst() {
        AInfo info = open().get();
        ViewGroup middle = info.findViewById(R.id.middle);
        // The number of children before the page opens, so the page is expected at index shown,
        // the end of the container.
        int shown = middle.getChildCount();
        View page = info.findViewById(R.id.native_ad_call_to_action);
        page.performClick();
        WebView web = (WebView) middle.getChildAt(shown);
        assertEquals(info.getString(R.style.Base_TextAppearance_AppCompat_Widget_ActionBar_Subtitle_Inverse), shadowOf(web).getLastLoadedUrl());
        // The Back button closes the page, and so does the back key
        info.findViewById(R.id.native_ad_body).performClick();
        assertEquals(shown, middle.getChildCount());
        page.performClick();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // The first back key must close the page and leave the activity running.
        info.dispatchKeyEvent(back);
        assertEquals(shown, middle.getChildCount());
        assertFalse(info.isFinishing());
        // With no page open back leaves for the top screen
        info.dispatchKeyEvent(back);
        // With nothing left to close, back finishes the screen and gives ATop RESULT_OK.
        assertTrue(info.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(info).getResultCode());
    }

    @Test
    public void rateShareAndWebsiteStartTheirIntents() {
        AInfo info = open().get();
        info.findViewById(R.id.native_ad_close).performClick();
        // getNextStartedActivity removes the intent it returns, so each click is checked against
        // its own intent only.
        Intent rate = shadowOf(info).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals("market://details?id=" + info.getPackageName(), rate.getDataString());

        info.findViewById(R.id.native_ad_icon_fl).performClick();
        Intent share = shadowOf(info).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        // Only the end of the share text is fixed: it must finish with the store path of this
        // package.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=" + info.getPackageName()));

        info.findViewById(R.id.native_ad_media_fl).performClick();
        Intent site = shadowOf(info).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals(info.getString(R.style.Base_TextAppearance_AppCompat_Widget_ActionBar_Subtitle), site.getDataString());
    }

    @Test
    public void consentFormStoresTheAnswerAndAdFreeLeavesCancelled() {
        AInfo info = open().get();
        View entry = info.findViewById(R.id.native_ad_fb_choices_container);
        // The consent entry is visible while no answer is stored, which is the case on a fresh
        // start.
        assertEquals(View.VISIBLE, entry.getVisibility());
        entry.performClick();
        // Picks the second item of the dialog, which must store status 11.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals(11, ConsentStore.getConsentStatus(info));
        // Once answered, the web-page entry loads the policy page
        ViewGroup middle = info.findViewById(R.id.middle);
        info.findViewById(R.id.native_ad_call_to_action).performClick();
        // The page is taken as the last child, because the dialog steps above leave the child
        // count unrecorded.
        WebView web = (WebView) middle.getChildAt(middle.getChildCount() - 1);
        assertEquals(info.getString(R.style.Base_TextAppearance_AppCompat_Widget_ActionBar_Title), shadowOf(web).getLastLoadedUrl());
        entry.performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // Picking the first item stores 10, and the screen stays open.
        assertEquals(10, ConsentStore.getConsentStatus(info));
        assertFalse(info.isFinishing());
        // A newly opened AInfo hides the consent entry once an answer is stored.
        assertEquals(View.GONE, open().get().findViewById(R.id.native_ad_fb_choices_container).getVisibility());

        // This clicks the entry on the first AInfo, which is still running, so the dialog it opens
        // is the latest one.
        entry.performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertEquals(0, ConsentStore.getConsentStatus(info));
        // The third item, ad-free, stores 0 and ends the screen with RESULT_CANCELED.
        assertTrue(info.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(info).getResultCode());
    }
}
