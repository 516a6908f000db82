/*
 * Drives the editor end to end under Robolectric. Each test goes from ATop to AEdit, hands AEdit a
 * generated PNG through the picker's result, then clicks, strokes and key presses its views.
 * Results are checked by reading the GraffitiView's save bitmap as a row-major pixel array. setUp
 * makes AsyncTasks run inline, so only the main looper has to be drained; click, stroke, drag,
 * back and yes each end by draining it, so the next assertion sees the applied result. The fields
 * edit, gv and orig belong to one test, and tests that open a second editor reassign edit, and
 * sometimes gv, so later helpers act on the new screen.
 */
package jp.oy.gagnnayvb.thrqsxc.ofx.gkshi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.content.FileProvider;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import jp.co.lanrano.android.app.quick.GraffitiView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * Every editor job from the app's start: ATop's edit button opens AEdit, the picker's answer
 * brings a 600x450 PNG (a red/blue checkerboard over a green slope, with a green corner), and
 * the results are read as pixels of getSaveImg. The preview is 300x225, so a view point (x, y)
 * is image pixel (2x, 2y).
 */
@RunWith(RobolectricTestRunner.class)
public class EditorTest {

    /**
     * W and H are the source size, and diff uses W as the row stride, so only arrays from a W x H
     * save image index correctly. GREEN cannot come from the checkerboard: its green channel is (x
     * + y) / 7, at most (599 + 449) / 7 = 149, below GREEN's 200. So a GREEN pixel always marks
     * the 40x40 corner.
     */
    static final int W = 600, H = 450, GREEN = Color.rgb(20, 200, 20);
    /**
     * The editor under test; helpers such as v, click and back look views up on it, so it must
     * point at the screen being driven.
     */
    AEdit edit;
    /**
     * The drawing view whose save image every pixel check reads; stroke and send dispatch touches
     * to it.
     */
    GraffitiView gv;
    /**
     * Save-image pixels taken right after loading, before any edit; tests compare against it to
     * prove an edit changed something or was fully undone.
     */
    int[] orig;

    @Before
    public void setUp() throws Exception {
        // AsyncTasks (loading, undo/redo) run at once; their results wait for the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Runs after the executor override, so the load task has already run and start's idle has
        // applied its result before orig is read.
        edit = start(image(W, H));
        gv = view(edit);
        orig = pixels();
    }

    static Uri image(int w, int h) throws Exception {
        // ARGB_8888 keeps full 8-bit channels and alpha, so exact pixel equality with the save
        // image is meaningful.
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // The top-left 40x40 block is GREEN; elsewhere 5x5 cells alternate red and blue by
                // the parity of x / 5 + y / 5, with green rising along the diagonal. For example,
                // at (100, 100), 20 + 20 = 40 is even, so the pixel is rgb(200, 200 / 7 = 28, 30).
                b.setPixel(x, y, x < 40 && y < 40 ? GREEN
                        : (x / 5 + y / 5) % 2 == 0 ? Color.rgb(200, (x + y) / 7, 30) : Color.rgb(30, (x + y) / 7, 200));
            }
        }
        // The name carries the size, so images of different sizes get their own files, while a
        // second image of the same size overwrites the first.
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "in" + w + "x" + h + ".png");
        try (FileOutputStream out = new FileOutputStream(f)) {
            // PNG is lossless, and the quality argument is ignored for it, so the file holds
            // exactly the pixels set above.
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(f);
    }

    /** ATop -> edit button -> AEdit; with a uri, the picker AEdit opened answers with it. */
    static AEdit start(Uri picked) {
        // setup() runs the create, start and resume steps, so the top screen's views exist before
        // the click.
        ATop top = Robolectric.buildActivity(ATop.class).setup().get();
        top.findViewById(R.id.top_edit).performClick();
        // The edit button's started intent is replayed to build AEdit, so AEdit sees whatever
        // extras ATop put on it.
        AEdit e = Robolectric.buildActivity(AEdit.class, shadowOf(top).getNextStartedActivity()).setup().get();
        if (picked != null) {
            // AEdit's first request for a result must be the content picker; it is answered with
            // the file uri and RESULT_OK, as a user's choice would be.
            IntentForResult pick = shadowOf(e).getNextStartedActivityForResult();
            assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
            shadowOf(e).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        }
        // Drains the looper so the load posted by the answer, or by a stored address, is in the
        // view before callers read it.
        idle();
        return e;
    }

    static GraffitiView view(AEdit e) {
        // The GraffitiView is found as child 0 of that RelativeLayout; the cast fails if the
        // layout puts another view first.
        return (GraffitiView) ((RelativeLayout) e.findViewById(R.id.native_ad_title)).getChildAt(0);
    }

    static void idle() {
        // Runs every task queued on the main looper, including AsyncTask results delivered there
        // under the paused looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    void click(int... ids) {
        for (int id : ids) {
            // performClick returns true only when a click listener ran, so every id passed in must
            // have one; each click is drained before the next so menus open before their items are
            // clicked.
            assertTrue(edit.findViewById(id).performClick());
            idle();
        }
    }

    View v(int id) {
        return edit.findViewById(id);
    }

    boolean shown(int id) {
        return v(id).getVisibility() == View.VISIBLE;
    }

    int[] pixels() {
        // Reads the full save image, so the array has width * height entries, with pixel (x, y) at
        // y * width + x.
        Bitmap b = gv.getSaveImg();
        int[] px = new int[b.getWidth() * b.getHeight()];
        b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        return px;
    }

    /** Touches on the view at (x, y) view points: down at the first, moves, up at the last. */
    void stroke(float... xy) {
        // All events share one down time t with event time t + 10, which makes them one gesture to
        // the view.
        long t = SystemClock.uptimeMillis();
        // Pairs of coordinates give n points, so the argument count must be even and at least 2.
        // With one point, the gesture is a down and an up at the same place.
        int n = xy.length / 2;
        for (int i = 0; i < n; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            send(t, action, xy[2 * i], xy[2 * i + 1]);
        }
        // The up repeats the last point, so a stroke ends exactly where its final move went.
        send(t, MotionEvent.ACTION_UP, xy[2 * n - 2], xy[2 * n - 1]);
        idle();
    }

    void send(long t, int action, float x, float y) {
        // The last argument is the meta state, so no modifier keys are held.
        MotionEvent ev = MotionEvent.obtain(t, t + 10, action, x, y, 0);
        gv.dispatchTouchEvent(ev);
        ev.recycle();
    }

    /** Pixels that differ between a and b inside the image rectangle [x0, x1) x [y0, y1). */
    static int diff(int[] a, int[] b, int x0, int y0, int x1, int y1) {
        int n = 0;
        // Both loops clamp to the image, so rectangles widened past an edge, as changedOnlyIn
        // does, count only real pixels.
        for (int y = Math.max(0, y0); y < Math.min(H, y1); y++) {
            for (int x = Math.max(0, x0); x < Math.min(W, x1); x++) {
                if (a[y * W + x] != b[y * W + x]) n++;
            }
        }
        return n;
    }

    static int diff(int[] a, int[] b) {
        return diff(a, b, 0, 0, W, H);
    }

    /** Asserts that b differs from a inside the rectangle and nowhere outside it (margin 8). */
    static void changedOnlyIn(int[] a, int[] b, int x0, int y0, int x1, int y1) {
        // The margin of 8 image pixels on each side absorbs brush edges and effect spill near the
        // rectangle.
        int inside = diff(a, b, x0 - 8, y0 - 8, x1 + 8, y1 + 8);
        // At least a quarter of the rectangle must change. For 250..350 x 30..410 that is 100 *
        // 380 / 4 = 9500 pixels.
        assertTrue("changed inside: " + inside, inside > (x1 - x0) * (y1 - y0) / 4);
        // A count inside equal to the count over the whole image proves no pixel outside the
        // widened rectangle changed.
        assertEquals(inside, diff(a, b));
    }

    int levelIcon(int id) {
        // The shadow's creation resource id identifies which drawable was set, so the check does
        // not depend on comparing bitmaps.
        return shadowOf(((ImageView) v(id)).getDrawable()).getCreatedFromResId();
    }

    int level(int n) {
        // Looks the drawable up by name, btn_level followed by n; getIdentifier returns 0 when no
        // such resource exists.
        return edit.getResources().getIdentifier("btn_level" + n, "drawable", edit.getPackageName());
    }

    boolean greyed(int id) {
        // Any color filter counts as greyed, since only its presence is checked.
        return ((ImageView) v(id)).getColorFilter() != null;
    }

    SeekBar bar(int id) {
        return (SeekBar) v(id);
    }

    void back() {
        // The key must be consumed (onKeyDown returns true); the drain lets any dialog or menu
        // change settle.
        assertTrue(edit.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        idle();
    }

    static void yes() {
        // Presses the positive button of the most recent dialog, so the dialog under test must be
        // the last one shown.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    // ---- the jobs ----

    @Test
    public void loadsThePickedImageAndTheStoredAddress() throws Exception {
        assertEquals(W * H, orig.length);
        // (5, 5) lies inside the GREEN corner; (100, 100) is the red cell worked out in image().
        assertEquals(GREEN, orig[5 * W + 5]);
        assertEquals(Color.rgb(200, 200 / 7, 30), orig[100 * W + 100]);
        // The 600x450 picture gets a 300x225 preview, half in each direction, which is where the
        // doubling of view points comes from.
        assertEquals(300, v(R.id.native_ad_title).getLayoutParams().width);
        assertEquals(225, v(R.id.native_ad_title).getLayoutParams().height);
        // The crop screen's stored address is loaded at the start, with no picker.
        Uri stored = image(300, 600);
        // Stores the 300x600 file's address under the key the string resource names; start(null)
        // then gives no picker answer, so any image must come from this value.
        PreferenceManager.getDefaultSharedPreferences(edit).edit()
                .putString(edit.getString(com.facebook.R.style.TextAppearance_AppCompat_Inverse), stored.toString()).commit();
        AEdit second = start(null);
        // Drains every request for a result and checks that none is a content picker, since the
        // stored address needs none.
        for (IntentForResult r; (r = shadowOf(second).getNextStartedActivityForResult()) != null; ) {
            assertFalse(Intent.ACTION_GET_CONTENT.equals(r.intent.getAction()));
        }
        // The 300x600 image gets a 150x300 preview, again half size.
        assertEquals(150, (int) view(second).getViewW());
        assertEquals(300, (int) view(second).getViewH());
        // A new image that does not decode leaves an empty view that still draws, and the top
        // screen.
        view(second).reloadImage(Uri.fromFile(new File(edit.getCacheDir(), "gone.png")));
        view(second).draw(new Canvas(Bitmap.createBitmap(150, 300, Bitmap.Config.ARGB_8888)));
        assertTrue(second.isFinishing());
        // Without keeping the shape, a wide picture still fills a tall preview to its edges.
        PreferenceManager.getDefaultSharedPreferences(edit).edit()
                .remove(edit.getString(com.facebook.R.style.TextAppearance_AppCompat_Inverse))
                .putBoolean(edit.getString(com.facebook.R.style.Base_Widget_AppCompat_AutoCompleteTextView), false)
                .putInt(edit.getString(com.facebook.R.style.TextAppearance_AppCompat_Small_Inverse), 400)
                .putInt(edit.getString(com.facebook.R.style.TextAppearance_AppCompat_Subhead), 200).commit();
        Bitmap tall = view(start(image(W, H))).getSaveImg();
        // An opaque top-centre and bottom-centre pixel show the wide image reaching both edges of
        // the tall save image instead of leaving bars.
        assertEquals(255, Color.alpha(tall.getPixel(tall.getWidth() / 2, 0)));
        assertEquals(255, Color.alpha(tall.getPixel(tall.getWidth() / 2, tall.getHeight() - 1)));
    }

    @Test
    public void eachEffectTabPaintsOnlyWherePainted() {
        // All five on one band, the blur first: each must change what the one before left.
        int[] tabs = {R.id.inline, R.id.italic, R.id.large, R.id.iv_game_back, R.id.iv_game_close};
        String[] names = {"Blur", "Mosaic", "Triangles", "Mosaic 2", "Honeycomb"};
        int[] before = orig;
        for (int i = 0; i < 5; i++) {
            // Opens the effect menu (checkbox shown); picking a tab closes it and shows the
            // center_horizontal row.
            click(R.id.list_item);
            assertTrue(shown(R.id.checkbox));
            click(tabs[i]);
            assertFalse(shown(R.id.checkbox));
            assertTrue(shown(R.id.center_horizontal));
            assertEquals(names[i], ((TextView) v(R.id.cdts_splash_ad_icon)).getText().toString());
            // A vertical stroke at view x 150, from y 40 to 180, covers image x 300 and rows
            // 80..360.
            stroke(150, 40, 150, 110, 150, 180);
            int[] after = pixels();
            // In the 80 x 280 band under the stroke, more than 80 * 280 / 3 = 7466 pixels must
            // change compared with the previous effect's result.
            assertTrue(diff(before, after, 260, 80, 340, 360) > 80 * 280 / 3);
            changedOnlyIn(before, after, 250, 30, 350, 410);
            // Each effect is compared with the last one's output, so two effects that gave the
            // same pixels there would fail.
            before = after;
        }
        // No effect may leave transparency behind; every pixel stays at alpha 255.
        for (int c : before) {
            assertEquals(255, Color.alpha(c));
        }
    }

    @Test
    public void eachBlurStrengthBlursOnlyWherePainted() {
        // Fixes the brush size so each horizontal band is narrow enough to stay inside its own
        // rectangle.
        bar(R.id.button_show_pause_ad).setProgress(5);
        int[] before = orig;
        long[] change = new long[6];
        for (int i = 0; i < 5; i++) {
            click(R.id.fill);
            // Each click on the button advances the strength, giving 4, 5, 1, 2, 3 for i = 0..4
            // (the same order the steps test checks). change is indexed by that level, so slot 0
            // stays unused.
            int level = (3 + i) % 5 + 1;
            // Bands at view y 25, 67, 109, 151 and 193, which are image rows 50 to 386, 84 rows
            // apart so they do not overlap.
            float y = 25 + 42 * i;
            // From view x 20 to 280, which is image x 40 to 560; the expected rectangle is 30..570
            // with a band 20 pixels high.
            stroke(20, y, 150, y, 280, y);
            int[] after = pixels();
            changedOnlyIn(before, after, 30, (int) (2 * y - 10), 570, (int) (2 * y + 10));
            // Sums the red-channel change along the band's centre row, image columns 100..499,
            // measured against the original.
            for (int k = (int) (2 * y) * W + 100; k < (int) (2 * y) * W + 500; k++) {
                change[level] += Math.abs(Color.red(after[k]) - Color.red(orig[k]));
            }
            before = after;
        }
        // Strength 5 must move red further from the original than strength 1 does.
        assertTrue(change[1] < change[5]);
    }

    @Test
    public void brushSizeSetsTheStrokeWidth() {
        int[] widths = new int[2];
        int[] before = orig;
        for (int i = 0; i < 2; i++) {
            // Progress 5 for the first stroke and 25 for the second.
            bar(R.id.button_show_pause_ad).setProgress(i == 0 ? 5 : 25);
            float x = 60 + 150 * i;
            // Vertical strokes at view x 60 and 210 covering image rows 120..360, so row 240
            // crosses both.
            stroke(x, 60, x, 120, x, 180);
            int[] after = pixels();
            for (int c = 0; c < W; c++) {
                // Counts the changed pixels along image row 240, which is the stroke's width in
                // image pixels.
                if (after[240 * W + c] != before[240 * W + c]) widths[i]++;
            }
            before = after;
        }
        // 10 and 50 view points: 20 and 100 image pixels.
        assertTrue(widths[0] + " " + widths[1], Math.abs(widths[0] - 20) <= 6 && Math.abs(widths[1] - 100) <= 6);
    }

    @Test
    public void eraserBringsBackTheOriginalAndSwitchesOff() {
        // Paints with the default brush, changing more than 10000 pixels.
        stroke(150, 40, 150, 110, 150, 180);
        assertTrue(diff(orig, pixels()) > 10000);
        // Turning the eraser on switches the strength icon to level 0.
        click(R.id.com_facebook_smart_instructions_or);
        assertEquals(level(0), levelIcon(R.id.fill));
        bar(R.id.button_show_pause_ad).setProgress(40);
        stroke(150, 40, 150, 110, 150, 180);
        // Erasing over the same path restores every pixel exactly, not just approximately.
        assertArrayEquals(orig, pixels());
        click(R.id.com_facebook_smart_instructions_or);
        // Turning the eraser off brings back the previous strength, level 3.
        assertEquals(level(3), levelIcon(R.id.fill));
        stroke(150, 40, 150, 110, 150, 180);
        assertTrue(diff(orig, pixels()) > 10000);
    }

    @Test
    public void straightLinePaintsOnlyFromStartToEnd() {
        // A long click on the eraser button opens the line-type dialog instead of switching the
        // eraser.
        assertTrue(v(R.id.com_facebook_smart_instructions_or).performLongClick());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Line type", shadowOf(dialog).getTitle().toString());
        // Item 1 is the straight line, as the label checked below confirms.
        shadowOf(dialog).clickOnItem(1);
        yes();
        assertEquals("Straight line", ((TextView) v(R.id.cdts_splash_ad_medaview)).getText().toString());
        // A detour through (150, 200) leaves nothing: only the line from (40, 40) to (260, 40).
        stroke(40, 40, 150, 200, 260, 40);
        // The line from view (40, 40) to (260, 40) is image (80, 80) to (520, 80); the rectangle
        // 30..570 x 30..130 leaves room for the brush width, and the detour's image point (300,
        // 400) lies outside it.
        changedOnlyIn(orig, pixels(), 30, 30, 570, 130);
    }

    @Test
    public void stepBackAndForwardWithTheIcons() {
        stroke(60, 40, 60, 180);
        int[] one = pixels();
        stroke(200, 40, 200, 180);
        int[] two = pixels();
        // After two strokes the back icon is active and the forward icon is greyed, with nothing
        // ahead.
        assertFalse(greyed(R.id.expanded_menu));
        assertTrue(greyed(R.id.left));
        click(R.id.expanded_menu);
        assertArrayEquals(one, pixels());
        assertFalse(greyed(R.id.left));
        // The second step back reaches the loaded image, where the back icon greys.
        click(R.id.expanded_menu);
        assertArrayEquals(orig, pixels());
        assertTrue(greyed(R.id.expanded_menu));
        // A click at the start is still handled but changes nothing.
        click(R.id.expanded_menu);
        assertArrayEquals(orig, pixels());
        click(R.id.left);
        assertArrayEquals(one, pixels());
        assertFalse(greyed(R.id.expanded_menu));
        click(R.id.left);
        assertArrayEquals(two, pixels());
        assertTrue(greyed(R.id.left));
    }

    @Test
    public void backgroundFilterLevelsApplyAndCancel() {
        // Opens the filter panel; the drawing rows hide and the filter is applied at level 3 at
        // once.
        click(R.id.listView);
        assertTrue(shown(R.id.com_facebook_device_auth_instructions) && shown(R.id.center));
        assertFalse(shown(R.id.com_facebook_fragment_container) || shown(R.id.center_horizontal));
        int[] three = pixels();
        // Level 3 changes more than half the picture, W * H / 2 = 135000 pixels.
        assertTrue(diff(orig, three) > W * H / 2);
        click(R.id.listMode);
        assertEquals(level(4), levelIcon(R.id.clip_horizontal));
        int[] four = pixels();
        assertTrue(diff(three, four) > W * H / 4);
        // Going back to level 3 restores the exact level-3 pixels, so levels are computed from the
        // same source, not stacked.
        click(R.id.line3);
        assertEquals(level(3), levelIcon(R.id.clip_horizontal));
        assertArrayEquals(three, pixels());
        // The whole-image types, each from the same copy.
        int[] types = {R.id.icon_only, R.id.info, R.id.ifRoom, R.id.image, R.id.icon_group};
        int[] last = three;
        for (int type : types) {
            click(type);
            int[] now = pixels();
            assertTrue(diff(last, now) > W * H / 4);
            last = now;
        }
        assertArrayEquals(three, last);
        // Strokes are ignored while filtering; cancel brings back the image.
        stroke(150, 40, 150, 180);
        assertArrayEquals(three, pixels());
        // Cancelling restores the original pixels and the drawing rows.
        click(R.id.light);
        assertArrayEquals(orig, pixels());
        assertTrue(shown(R.id.com_facebook_fragment_container) && shown(R.id.center_horizontal));
        assertFalse(shown(R.id.com_facebook_device_auth_instructions));
        // Apply keeps it and makes a step that can be taken back.
        click(R.id.listView, R.id.line1);
        assertArrayEquals(three, pixels());
        assertTrue(shown(R.id.com_facebook_fragment_container));
        // One step back returns to the original; one step forward restores the filtered pixels.
        click(R.id.expanded_menu);
        assertArrayEquals(orig, pixels());
        click(R.id.left);
        assertArrayEquals(three, pixels());
    }

    void drag(int id, float at) {
        SeekBar b = bar(id);
        // Touches at a fraction of the bar's laid-out width, so 0.9 lands near the right end; y =
        // 5 keeps the touch inside the bar.
        float x = b.getWidth() * at;
        // A down, a move and an up at the same point, all with time 0.
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            MotionEvent ev = MotionEvent.obtain(0, 0, action, x, 5, 0);
            b.dispatchTouchEvent(ev);
            if (action == MotionEvent.ACTION_MOVE) {
                // While one slider is dragged, the other rows hide.
                assertEquals(View.INVISIBLE, v(id == R.id.seekbar_bright ? R.id.normal : R.id.never_display).getVisibility());
            }
            ev.recycle();
        }
        idle();
    }

    Bitmap shownView() {
        // Draws the view at its own size, so the result is what is on screen, zoom and compare
        // state included, not the save image.
        Bitmap b = Bitmap.createBitmap(gv.getWidth(), gv.getHeight(), Bitmap.Config.ARGB_8888);
        gv.draw(new Canvas(b));
        return b;
    }

    void hold(int action) {
        // Touches the compare view at (5, 5) without draining the looper, so the state is checked
        // straight after the event.
        MotionEvent ev = MotionEvent.obtain(0, 0, action, 5, 5, 0);
        v(R.id.always).dispatchTouchEvent(ev);
        ev.recycle();
    }

    @Test
    public void colourSlidersTheirResetsAndHoldToCompare() {
        // Opening the adjust panel disables the brush-size bar until the panel closes again.
        click(R.id.expand_activities_button);
        assertTrue(shown(R.id.sub_menu_adjust));
        assertFalse(bar(R.id.button_show_pause_ad).isEnabled());
        int[] bars = {R.id.seekbar_bright, R.id.seekbar_contrast, R.id.seekbar_saturation, R.id.seekbar_warmth, R.id.seekbar_hue};
        int[] resets = {R.id.fill_horizontal, R.id.fill_vertical, R.id.home, R.id.homeAsUp, R.id.forever};
        Bitmap plain = shownView();
        for (int i = 0; i < 5; i++) {
            // Each slider at 90% changes more than half the image's pixels.
            drag(bars[i], 0.9f);
            assertTrue(shown(R.id.always) && shown(R.id.none) && shown(R.id.normal));
            assertTrue(diff(orig, pixels()) > W * H / 2);
            Bitmap changed = shownView();
            assertFalse(changed.sameAs(plain));
            // Holding down on the compare view shows the unadjusted picture; releasing returns to
            // the adjusted one.
            hold(MotionEvent.ACTION_DOWN);
            assertTrue(shownView().sameAs(plain));
            hold(MotionEvent.ACTION_UP);
            assertTrue(shownView().sameAs(changed));
            // Each slider's own reset puts it back at max / 2 and restores the original pixels
            // exactly; the compare view hides once nothing is adjusted.
            click(resets[i]);
            assertEquals(bar(bars[i]).getMax() / 2, bar(bars[i]).getProgress());
            assertArrayEquals(orig, pixels());
            assertFalse(shown(R.id.always));
        }
        // Closing the panel enables the brush-size bar again.
        click(R.id.async);
        assertFalse(shown(R.id.sub_menu_adjust));
        assertTrue(bar(R.id.button_show_pause_ad).isEnabled());
    }

    @Test
    public void zoomInAndOutAndTouchMove() {
        // Opens the zoom row, which replaces the center_horizontal row.
        click(R.id.clip_vertical);
        assertTrue(shown(R.id.chronometer));
        assertFalse(shown(R.id.center_horizontal));
        click(R.id.screen);
        int[] in = pixels();
        // After zooming in, image (20, 20) no longer shows the GREEN corner while (2, 2) is still
        // opaque, so the corner has moved out past the edge.
        assertTrue(in[20 * W + 20] != GREEN && Color.alpha(in[2 * W + 2]) == 255);
        click(R.id.scrollIndicatorDown);
        int[] out = pixels();
        // After zooming out, (2, 2) is transparent: the picture no longer covers the whole image.
        assertEquals(0, Color.alpha(out[2 * W + 2]));
        // A drag moves the picture 30 view points (60 pixels) right and paints nothing.
        stroke(150, 100, 165, 100, 180, 100);
        // The transparent left margin of row 200 grows by 60, allowing 1 pixel of rounding.
        assertEquals(60, clearLeft(pixels()) - clearLeft(out), 1);
        click(R.id.right_side);
        assertFalse(shown(R.id.chronometer));
        assertTrue(shown(R.id.center_horizontal));
    }

    /** Transparent pixels at the left end of row 200. */
    static int clearLeft(int[] px) {
        int n = 0;
        while (Color.alpha(px[200 * W + n]) < 128) n++;
        return n;
    }

    int[] preview() {
        // The preview layout's width and height, which swap when the picture turns.
        return new int[] {v(R.id.native_ad_title).getLayoutParams().width, v(R.id.native_ad_title).getLayoutParams().height};
    }

    @Test
    public void rotateLeftThenRightLeavesTheImageAsItWas() throws Exception {
        // right_icon turns left: the 600x450 image becomes 450 wide and 600 tall.
        click(R.id.clip_vertical, R.id.right_icon);
        Bitmap left = gv.getSaveImg();
        assertEquals(H, left.getWidth());
        assertEquals(W, left.getHeight());
        // A left turn sends (x, y) to (y, W - 1 - x), so the GREEN corner lands at x 0..39, y
        // 560..599, which contains (10, 590).
        assertEquals(GREEN, left.getPixel(10, W - 10));
        assertArrayEquals(new int[] {225, 300}, preview());
        click(R.id.right);
        // A right turn after the left one gives back the exact original pixels and leaves no
        // transform recorded.
        assertArrayEquals(orig, pixels());
        assertArrayEquals(new int[] {300, 225}, preview());
        assertFalse(gv.isTransformed());
        click(R.id.right);
        // A right turn sends (x, y) to (H - 1 - y, x), putting GREEN at x 410..449, y 0..39, which
        // contains (440, 10).
        assertEquals(GREEN, gv.getSaveImg().getPixel(H - 10, 10));
        // A square picture turns in place: right, right, left is one turn right.
        edit = start(image(400, 400));
        gv = view(edit);
        click(R.id.clip_vertical, R.id.right);
        int[] once = pixels();
        assertEquals(GREEN, gv.getSaveImg().getPixel(440, 10));
        click(R.id.right, R.id.right_icon);
        assertArrayEquals(once, pixels());
    }

    @Test
    public void penOffsetPaintsAwayFromTheFinger() {
        // A small brush keeps each dab inside its 44 x 40 rectangle.
        bar(R.id.button_show_pause_ad).setProgress(10);
        int[] directions = {R.id.shortcut, R.id.select_dialog_listview, R.id.showCustom};
        int[] markers = {R.id.offset_img_01, R.id.offset_img_00, R.id.offset_img_02};
        int[] dx = {-40, 0, 40};
        int[] before = orig;
        // The filter on the centre marker before any choice is the "marked" filter the loop
        // compares against.
        ColorFilter on = ((ImageView) v(R.id.offset_img_00)).getColorFilter();
        assertNotNull(on);
        for (int i = 0; i < 3; i++) {
            // Opening the offset menu hides the drawing row; the stroke afterwards brings it back.
            click(R.id.media_actions);
            assertTrue(shown(R.id.com_facebook_smart_instructions_0));
            assertFalse(shown(R.id.com_facebook_fragment_container));
            click(directions[i]);
            // The line under the chosen direction is marked; the direction images keep no tint.
            for (int m = 0; m < 3; m++) {
                assertEquals(m == i, on.equals(((ImageView) v(markers[m])).getColorFilter()));
                assertNull(((ImageView) v(directions[m])).getColorFilter());
            }
            // The first direction starts with the showHome bar at 50; it is set to 20 before the
            // dab.
            if (i == 0) {
                assertEquals(50, bar(R.id.showHome).getProgress());
                bar(R.id.showHome).setProgress(20);
            }
            // A dab at (x, 180) paints 40 view points above, and left, straight up or right.
            float x = 80 + 70 * i;
            // Three points one view point apart, almost a single dab.
            stroke(x, 180, x + 1, 180, x + 2, 180);
            assertFalse(shown(R.id.com_facebook_smart_instructions_0));
            assertTrue(shown(R.id.com_facebook_fragment_container));
            int[] after = pixels();
            // For example, i = 0 gives x = 80 and dx = -40, so the dab lands at image (80, 280),
            // and the rectangle is 60..104 x 260..300.
            int px = (int) (2 * (x + dx[i])), py = 2 * (180 - 40);
            changedOnlyIn(before, after, px - 20, py - 20, px + 24, py + 20);
            before = after;
        }
    }

    @Test
    public void resetAllAfterConfirming() {
        // Two strokes and a step back leave a step ahead, so the check after the reset shows that
        // history was cleared too.
        stroke(60, 40, 60, 180);
        stroke(150, 40, 150, 180);
        click(R.id.expanded_menu);
        click(R.id.expand_activities_button);
        drag(R.id.seekbar_hue, 0.2f);
        drag(R.id.seekbar_bright, 0.8f);
        assertTrue(diff(orig, pixels()) > W * H / 2);
        click(R.id.icon);
        // The reset asks first; nothing changes until yes() presses the positive button.
        assertEquals("Undo all edits and start over?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        yes();
        assertArrayEquals(orig, pixels());
        // Every colour slider is back at max / 2.
        for (int id : new int[] {R.id.seekbar_bright, R.id.seekbar_contrast, R.id.seekbar_saturation, R.id.seekbar_warmth, R.id.seekbar_hue}) {
            assertEquals(bar(id).getMax() / 2, bar(id).getProgress());
        }
        assertTrue(greyed(R.id.expanded_menu) && greyed(R.id.left));
        assertFalse(shown(R.id.always) || shown(R.id.sub_menu_adjust));
        // No step is left ahead of the start.
        assertEquals(40, gv.undo());
        assertArrayEquals(orig, pixels());
    }

    /** FileProvider keeps its roots in a static cache, which outlives each test's storage folder. */
    static void freshFileProvider() throws Exception {
        java.lang.reflect.Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
    }

    static File saved() {
        // Exactly one file must exist in the BlurEditor folder of external storage, so each test
        // saves only once.
        File[] files = new File(Environment.getExternalStorageDirectory(), "BlurEditor").listFiles();
        assertEquals(1, files.length);
        assertTrue(files[0].getName().matches("BlurEditor_.*\\.jpg"));
        return files[0];
    }

    IntentForResult saveScreen() {
        // Consumes requests in order until the one whose component is ASave, and returns null if
        // none was started.
        for (IntentForResult r; (r = shadowOf(edit).getNextStartedActivityForResult()) != null; ) {
            if (r.intent.getComponent() != null && r.intent.getComponent().getClassName().equals(ASave.class.getName())) {
                return r;
            }
        }
        return null;
    }

    /** Mean difference of brightness (JPEG keeps it at full size) of a saved JPEG against px. */
    static double jpegDiff(File jpeg, int[] px) {
        // The JPEG must decode at the full W x H size; a scaled save fails here before any
        // comparison.
        Bitmap b = BitmapFactory.decodeFile(jpeg.getPath());
        assertEquals(W, b.getWidth());
        assertEquals(H, b.getHeight());
        double sum = 0;
        for (int i = 0; i < W * H; i++) {
            sum += Math.abs(luma(b.getPixel(i % W, i / W)) - luma(px[i]));
        }
        // The mean absolute luma difference per pixel; JPEG loss keeps this small for the same
        // picture.
        return sum / (W * H);
    }

    static double luma(int c) {
        // The standard luma weights for red, green and blue.
        return 0.299 * Color.red(c) + 0.587 * Color.green(c) + 0.114 * Color.blue(c);
    }

    @Test
    public void saveWritesAJpegScansItAndOpensTheSaveScreen() throws Exception {
        // Clears the provider cache first, so the URI below is built for this test's storage
        // folder.
        freshFileProvider();
        stroke(150, 40, 150, 180);
        int[] painted = pixels();
        click(R.id.message);
        File file = saved();
        // The file is within 1 of the painted picture and more than 2 from the original, so the
        // stroke was saved.
        assertTrue(jpegDiff(file, painted) < 1 && jpegDiff(file, orig) > 2);
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(file.getPath()));
        assertEquals("Saved.", ShadowToast.getTextOfLatestToast());
        IntentForResult open = saveScreen();
        // The expected URI uses the authority made from the package name plus ".provider".
        Uri address = FileProvider.getUriForFile(edit, edit.getPackageName() + ".provider", file);
        assertEquals(address.toString(), open.intent.getStringExtra("SEND_IMAGE_URI"));
        // ASave accepts the intent without finishing.
        assertFalse(Robolectric.buildActivity(ASave.class, open.intent).setup().get().isFinishing());
        // Back from the save screen, editing goes on.
        shadowOf(edit).receiveResult(open.intent, Activity.RESULT_CANCELED, null);
        idle();
        stroke(60, 40, 60, 180);
        assertTrue(diff(painted, pixels()) > 1000);
    }

    @Test
    public void aZoomedViewAsksHowToSave() throws Exception {
        freshFileProvider();
        // Zoom in, then close the zoom row, so the view stays zoomed at save time.
        click(R.id.clip_vertical, R.id.screen, R.id.right_side);
        click(R.id.message);
        // A zoomed view asks how to save, showing body_frame and disabling the brush-size bar.
        assertTrue(shown(R.id.com_facebook_body_frame));
        assertFalse(bar(R.id.button_show_pause_ad).isEnabled());
        // Editing is closed while asked; back asks whether to stop saving.
        click(R.id.fill);
        // Clicking the strength button while asked does not change the level.
        assertEquals(level(3), levelIcon(R.id.fill));
        back();
        assertEquals("Stop saving?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        yes();
        assertFalse(shown(R.id.com_facebook_body_frame));
        assertTrue(bar(R.id.button_show_pause_ad).isEnabled());
        // "The whole picture" saves it as it is without the zoom.
        click(R.id.message, R.id.t_save_type02);
        assertFalse(shown(R.id.com_facebook_body_frame));
        assertTrue(jpegDiff(saved(), orig) < 1);
        assertNotNull(saveScreen());
    }

    @Test
    public void backClosesOneLayerPerPress() {
        click(R.id.list_item);
        // Each back closes only the newest panel and leaves the editor open.
        back();
        assertFalse(shown(R.id.checkbox));
        click(R.id.listView);
        back();
        // Backing out of the filter panel also undoes its preview, so the pixels match the
        // original.
        assertFalse(shown(R.id.com_facebook_device_auth_instructions));
        assertArrayEquals(orig, pixels());
        click(R.id.clip_vertical);
        back();
        assertFalse(shown(R.id.chronometer));
        click(R.id.media_actions);
        back();
        assertFalse(shown(R.id.com_facebook_smart_instructions_0));
        click(R.id.expand_activities_button);
        back();
        assertFalse(shown(R.id.sub_menu_adjust));
        assertTrue(shown(R.id.com_facebook_fragment_container) && shown(R.id.center_horizontal));
        assertFalse(edit.isFinishing());
        // With no panel left, back asks before leaving; yes finishes the editor and starts ATop
        // with CALL_TOP set to true.
        back();
        assertEquals("Leave the editor? Unsaved edits are lost.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        yes();
        assertTrue(edit.isFinishing());
        Intent top = shadowOf(edit).getNextStartedActivity();
        assertEquals(ATop.class.getName(), top.getComponent().getClassName());
        assertTrue(top.getBooleanExtra("CALL_TOP", false));
    }

    // ---- the rules the jobs rest on ----

    @Test
    public void historyCodesReplayAndCut() throws Exception {
        stroke(60, 40, 60, 180);
        stroke(150, 40, 150, 180);
        int[] two = pixels();
        stroke(240, 40, 240, 180);
        // Each stroke is one entry in the history list.
        assertEquals(3, gv.getListSize());
        // redo() steps back: 10 while more is left, 21 at the start, 20 when already there.
        assertEquals(10, gv.redo());
        assertArrayEquals(two, pixels());
        assertEquals(10, gv.redo());
        assertEquals(21, gv.redo());
        assertArrayEquals(orig, pixels());
        assertEquals(20, gv.redo());
        // undo() steps forward: 30 while more is ahead, 40 at the end and after it.
        assertEquals(30, gv.undo());
        assertEquals(30, gv.undo());
        assertArrayEquals(two, pixels());
        assertEquals(40, gv.undo());
        assertEquals(40, gv.undo());
        // getbackSize is 0 when no step is ahead.
        assertEquals(0, gv.getbackSize());
        // A stroke after a step back drops the steps ahead of it.
        gv.redo();
        gv.redo();
        // The stroke after two steps back leaves the list at 2: the first stroke plus the new one.
        stroke(100, 40, 100, 180);
        assertEquals(2, gv.getListSize());
        assertEquals(0, gv.getbackSize());
        // A first touch that does not move is a step too, and replays as nothing.
        gv = view(edit = start(image(W, H)));
        // A single-point touch is recorded, so one step back from the second stroke reaches the
        // original.
        stroke(100, 100);
        stroke(60, 40, 60, 180);
        assertEquals(10, gv.redo());
        assertArrayEquals(orig, pixels());
    }

    @Test
    public void blurStrengthStepsAndTheirReverseOrder() throws Exception {
        // The strength starts at 3, so five clicks wrap from 5 back to 1 and end at 3 again.
        int[] forward = {4, 5, 1, 2, 3};
        for (int level : forward) {
            click(R.id.fill);
            assertEquals(level(level), levelIcon(R.id.fill));
        }
        // The settings switch reverses the order; the start level is the stored one.
        PreferenceManager.getDefaultSharedPreferences(edit).edit()
                .putBoolean(edit.getString(com.facebook.R.style.RtlOverlay_Widget_AppCompat_SearchView_MagIcon), true)
                .putInt(edit.getString(com.facebook.R.style.RtlUnderlay_Widget_AppCompat_ActionButton), 1).commit();
        edit = start(image(W, H));
        assertEquals(level(1), levelIcon(R.id.fill));
        // With the order reversed, starting from 1, the clicks go 5, 4, 3, 2, 1.
        for (int level = 5; level >= 1; level--) {
            click(R.id.fill);
            assertEquals(level(level), levelIcon(R.id.fill));
        }
    }

    static Bitmap blank(int w, int h) {
        return Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
    }

    static void assertSize(int w, int h, Bitmap b) {
        assertEquals(w + "x" + h, b.getWidth() + "x" + b.getHeight());
    }

    @Test
    public void bitmapDecoderSizes() throws Exception {
        // The largest power of two not above the smaller ratio.
        assertEquals(2, BitmapDecoder.calculateSampleSize(4000, 3000, 1344, 1008));
        assertEquals(4, BitmapDecoder.calculateSampleSize(4000, 4000, 900, 1000));
        assertEquals(1, BitmapDecoder.calculateSampleSize(1000, 800, 1000, 900));
        // Shrinks only above 1587600 pixels: to the target when it is above 1440000 pixels, or
        // to 1200 on a side when the source is above 6000000.
        assertSize(1600, 1000, BitmapDecoder.limitBitmapSize(blank(2000, 1000), 1600, 1000));
        // The target 800 x 600 = 480,000 is too small, and the source is not above 6,000,000, so
        // it is left as it is.
        assertSize(2000, 1000, BitmapDecoder.limitBitmapSize(blank(2000, 1000), 800, 600));
        // 1,000,000 pixels is not above 1,587,600, so nothing shrinks.
        assertSize(1000, 1000, BitmapDecoder.limitBitmapSize(blank(1000, 1000), 500, 500));
        // 3000 x 2100 = 6,300,000 is above 6,000,000, so it is shrunk to 1200 on a side.
        assertSize(1600, 1200, BitmapDecoder.limitBitmapSize(blank(3000, 2100), 1344, 1008));
        assertSize(1200, 480, BitmapDecoder.limitBitmapSize(blank(3000, 2100), 1000, 400));
        // Through loadScaledBitmap: 1500 snaps to 1512, so the target is 2016x1512 at 3200x2400's
        // shape; 600 snaps to 576 (768x576), whose sample 4 is kept at 2 under 3400 pixels.
        Bitmap big = blank(3200, 2400);
        // The 3200x2400 PNG goes to the cache folder, and both loads below read that same file.
        File f = new File(edit.getCacheDir(), "big.png");
        try (FileOutputStream out = new FileOutputStream(f)) {
            big.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        assertSize(2016, 1512, BitmapDecoder.loadScaledBitmap(edit, Uri.fromFile(f), 1500));
        assertSize(1600, 1200, BitmapDecoder.loadScaledBitmap(edit, Uri.fromFile(f), 600));
    }
}
