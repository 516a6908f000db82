/*
 * Drives the crop screen end to end under Robolectric. A provider on the "media" authority serves
 * one PNG of known pixels as image 1, the crop screen is opened through ATop, and the picker's
 * answer is replayed in the platform's order. The tests move the frame with synthetic touches and
 * read ImageCropView.getCropRect, whose six values they treat as left, top, right, bottom, width
 * and height in image pixels. setUp makes background loads run inline, and idle() runs whatever
 * has been posted to the main looper.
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
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import jp.co.lanrano.android.app.quick.GraffitiView;
import jp.oy.gagnnayvb.thrqsxc.ofx.gkshi.data.ImageRepository;

/**
 * The crop screen from ATop's Crop button, on a 400x300 PNG whose every pixel has its own colour.
 */
@RunWith(RobolectricTestRunner.class)
public class CropTest {

    /**
     * Size of the test PNG; every full-image frame is expected as {0, 0, W, H, W, H}.
     */
    private static final int W = 400, H = 300;
    private Context app;
    private Uri png;

    /** MediaStore stand-in under "media": image 1 is the test's PNG. */
    public static class Media extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Every query gets the single row _id = 1 whatever its selection or order, so
         * ImageRepository.loadAllImages leaves exactly one image, at index 0.
         */
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[]{"_id"});
            c.addRow(new Object[]{1});
            return c;
        }
        @Override public ParcelFileDescriptor openFile(Uri u, String mode) throws FileNotFoundException {
            // Only its own image: ExifInterface also asks "media" about plain files
            if (!u.getPath().equals("/external/images/media/1")) throw new FileNotFoundException(u.toString());
            // setUp rewrites the file before each test, so every open reads that test's PNG.
            return ParcelFileDescriptor.open(file(), ParcelFileDescriptor.MODE_READ_ONLY);
        }
        @Override public String getType(Uri u) { return "image/png"; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * One path in the cache dir, written by setUp and read by the provider.
     */
    private static File file() {
        return new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.png");
    }

    /**
     * Each pixel of the 400x300 image gets its own colour: red is x & 255, green is y & 255, and
     * blue adds 100 for each 256 of x and 50 for each 256 of y. For example x = 300, y = 10 gives
     * rgb(44, 10, 140), and the four blue values 40, 90, 140 and 190 keep the colours apart.
     */
    private static int color(int x, int y) {
        return Color.rgb(x & 255, y & 255, 40 + 100 * (x >> 8) + 50 * (y >> 8));
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // PNG is lossless, so the decoded image gives back color(x, y) exactly at every pixel.
        Bitmap b = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < W; x++) for (int y = 0; y < H; y++) b.setPixel(x, y, color(x, y));
        try (FileOutputStream out = new FileOutputStream(file())) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Robolectric.setupContentProvider(Media.class, "media");
        png = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1");
        // AsyncTasks now run on the calling thread at once, so a load ends before the call that
        // started it returns; reopensTheLastImage swaps in a queue to hold a load back.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** ATop's Crop button and the screen it starts. */
    private ActivityController<ACrop> openCrop() {
        ATop top = Robolectric.buildActivity(ATop.class).setup().get();
        top.findViewById(R.id.top_crop).performClick();
        // The intent ATop recorded is replayed into a real ACrop, so the screen starts exactly as
        // the button asked.
        ActivityController<ACrop> c = Robolectric.buildActivity(ACrop.class, shadowOf(top).getNextStartedActivity()).setup();
        // Runs the work that setup posted to the main looper before the caller looks at the
        // screen.
        idle();
        return c;
    }

    /** The picker covers the screen, then answers as the system does: onRestart before the result. */
    private void pick(ActivityController<ACrop> c, int result, Intent data) {
        Intent asked = shadowOf(c.get()).getNextStartedActivity();
        // Fails early unless the screen asked the system for an image of any type.
        assertEquals(Intent.ACTION_GET_CONTENT, asked.getAction());
        assertEquals("image/*", asked.getType());
        // The picker covers the screen, so the screen is paused and stopped, and restart comes
        // before receiveResult to keep the platform's order of onRestart, then the result, then
        // onResume.
        c.pause().stop().restart();
        shadowOf(c.get()).receiveResult(asked, result, data);
        c.resume();
    }

    /**
     * The crop view is added to this container only once an image has loaded; null means no image
     * is shown.
     */
    private static ImageCropView cropView(Activity a) {
        ViewGroup box = a.findViewById(R.id.cdts_exit_root_fl);
        return box.getChildCount() == 0 ? null : (ImageCropView) box.getChildAt(0);
    }

    private static void drag(View v, float x0, float y0, float x1, float y1) {
        long t = SystemClock.uptimeMillis();
        // All three events share one time and one pointer: a press, a single jump to the end point
        // and a lift, with nothing in between.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x1, y1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x1, y1, 0));
    }

    /** Two fingers down at (x0, y0) and (x1, y1), then each moved halfway to their middle. */
    private static void pinch(View v, float x0, float y0, float x1, float y1) {
        // mx, my is the midpoint of the two fingers; each finger then moves halfway towards it, so
        // fingers at x 0 and 100 go to 25 and 75 and their distance halves.
        float mx = (x0 + x1) / 2, my = (y0 + y1) / 2;
        // The second pointer's POINTER_DOWN, with index 1 shifted into the action, is the first
        // event the view gets, and it carries both pointers.
        v.dispatchTouchEvent(two(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, x0, y0, x1, y1));
        v.dispatchTouchEvent(two(MotionEvent.ACTION_MOVE, (x0 + mx) / 2, (y0 + my) / 2, (x1 + mx) / 2, (y1 + my) / 2));
        // Both fingers end at the midpoint and only pointer 1 is reported up.
        v.dispatchTouchEvent(two(MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, mx, my, mx, my));
    }

    /**
     * Builds an event for two pointers, ids 0 and 1, at the given x, y pairs; the trailing
     * arguments are meta state, button state, x and y precision 1, device, edge flags, source and
     * flags.
     */
    private static MotionEvent two(int action, float... xy) {
        MotionEvent.PointerProperties[] p = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] c = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            p[i] = new MotionEvent.PointerProperties();
            p[i].id = i;
            c[i] = new MotionEvent.PointerCoords();
            c[i].x = xy[2 * i];
            c[i].y = xy[2 * i + 1];
        }
        long t = SystemClock.uptimeMillis();
        return MotionEvent.obtain(t, t, action, 2, p, c, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A return to the top screen means both that the crop screen is finishing and that it started
     * ATop.
     */
    private static void assertTopScreen(ACrop crop) {
        assertTrue(crop.isFinishing());
        assertEquals(ATop.class.getName(), shadowOf(crop).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void dragsResizeAndMoveTheFrame() {
        ActivityController<ACrop> c = openCrop();
        pick(c, Activity.RESULT_OK, new Intent().setData(png));
        ACrop crop = c.get();
        assertFalse(crop.isFinishing());
        ImageCropView v = cropView(crop);
        // A measure spec of 0 is UNSPECIFIED with size 0, so the view picks its own size, which
        // the test then reads.
        v.measure(0, 0);
        // The frame starts on the whole image, 20 px inside the view's edges
        float k = W / (v.getMeasuredWidth() - 40f);
        assertArrayEquals(new int[]{0, 0, W, H, W, H}, v.getCropRect());

        // At 3:2 a drag inside the frame, off its middle third and its edges, moves it
        crop.findViewById(R.id.cdts_exit_ad_choices).performClick();
        int[] was = v.getCropRect();
        // Maps the frame's image edges back to view pixels: view = 20 + image / k.
        float top = 20 + was[1] / k, bottom = 20 + was[3] / k, right = 20 + was[2] / k;
        drag(v, 75, (top + bottom) / 2, 75, (top + bottom) / 2 - 6);
        int[] now = v.getCropRect();
        // Moved, not resized: the top rises by 6 view px in image units, within 1.5 px, and the
        // height stays as it was.
        assertEquals(was[1] - 6 * k, now[1], 1.5);
        assertEquals(was[5], now[5], 1);
        // and its bottom right corner resizes it at 3:2
        drag(v, right, bottom - 6, right - 30, bottom - 6);
        was = now;
        now = v.getCropRect();
        assertEquals(was[4] - 30 * k, now[4], 1.5);
        assertEquals(1.5, (float) now[4] / now[5], 0.02);

        // Original, then Free: the top left and bottom right corners resize the whole frame
        crop.findViewById(R.id.cdts_exit_ad_social).performClick();
        crop.findViewById(R.id.cdts_exit_ad_open).performClick();
        right = 20 + W / k;
        bottom = 20 + H / k;
        // The top left corner moves 30 px right; under Free the top stays at 0 because the height
        // is no longer tied to the width.
        drag(v, 20, 20, 50, 20);
        drag(v, right, bottom, right - 40, bottom - 30);
        now = v.getCropRect();
        assertEquals(30 * k, now[0], 1.5);
        assertEquals(0, now[1]);
        assertEquals(W - 40 * k, now[2], 1.5);
        assertEquals(H - 30 * k, now[3], 1.5);

        // Two fingers inside the frame leave it; with one outside, closing them shrinks it
        right -= 40;
        // Both fingers lie inside the frame, so the pinch must leave the frame exactly as it was.
        pinch(v, right - 30, 60, right - 10, 100);
        assertArrayEquals(now, v.getCropRect());
        // The finger at 5, 5 lies outside the 20 px inset, and closing the pinch must narrow the
        // frame.
        pinch(v, 5, 5, right - 10, 100);
        assertTrue(v.getCropRect()[4] < now[4]);
    }

    @Test
    public void confirmOpensTheEditorOnTheFrameAndClosesTheGallery() {
        // Fills ImageRepository from the provider, which gives one image at index 0 for the detail
        // screen.
        ImageRepository.loadAllImages(app);
        ImageGridActivity grid = Robolectric.buildActivity(ImageGridActivity.class).setup().get();
        // from_activity 1 is the value on which ACrop finishes the gallery screens after a crop;
        // the grid above is open so that this can be checked.
        ImageDetailActivity detail = Robolectric.buildActivity(ImageDetailActivity.class,
                new Intent().putExtra("extra_image", 0).putExtra("from_activity", 1)).setup().get();
        // The detail screen stores the image URI in the preferences that ACrop reads, then starts
        // ACrop.
        detail.findViewById(R.id.image_detail_crop).performClick();
        ACrop crop = Robolectric.buildActivity(ACrop.class, shadowOf(detail).getNextStartedActivity()).setup().get();
        idle();
        ImageCropView v = cropView(crop);
        v.measure(0, 0);
        // The view coordinates of the frame's bottom right corner, inside the 20 px inset.
        float right = v.getMeasuredWidth() - 20, bottom = v.getMeasuredHeight() - 20;
        // Both corners are pulled inward, so the frame lies strictly inside the image on all four
        // sides.
        drag(v, right, bottom, right - 60, bottom - 40);
        drag(v, 20, 20, 45, 35);
        int[] frame = v.getCropRect();
        assertTrue(frame[0] > 0 && frame[1] > 0 && frame[2] < W && frame[3] < H);

        crop.findViewById(R.id.cdts_exit_default_re).performClick();
        Intent edit = shadowOf(crop).getNextStartedActivity();
        assertEquals(AEdit.class.getName(), edit.getComponent().getClassName());
        assertTrue(edit.getBooleanExtra("From_ACropActivity_Cropped", false));
        assertTrue(crop.isFinishing() && grid.isFinishing() && detail.isFinishing());

        // What the editor decodes from the crop is the frame's part of the image, pixel for pixel
        Bitmap part = BitmapDecoder.loadSelectedImage(app, 3000);
        assertEquals(frame[4], part.getWidth());
        assertEquals(frame[5], part.getHeight());
        // Checks the top left pixel, the bottom right pixel and one inner pixel; since every
        // colour is unique, a match shows the part was cut at offset frame[0], frame[1].
        for (int[] p : new int[][]{{0, 0}, {frame[4] - 1, frame[5] - 1}, {frame[4] / 2, frame[5] / 3}}) {
            assertEquals(color(frame[0] + p[0], frame[1] + p[1]), part.getPixel(p[0], p[1]));
        }
        AEdit editor = Robolectric.buildActivity(AEdit.class, edit).setup().get();
        idle();
        assertFalse(editor.isFinishing());
        // The editor's first child in this container is the drawing view, and its aspect must
        // match the frame's within 0.01.
        GraffitiView shown = (GraffitiView) ((ViewGroup) editor.findViewById(R.id.native_ad_title)).getChildAt(0);
        assertEquals((float) frame[4] / frame[5], shown.getViewW() / shown.getViewH(), 0.01);
    }

    @Test
    public void ratioButtonsSetTheirFramesAndHighlight() {
        ActivityController<ACrop> c = openCrop();
        pick(c, Activity.RESULT_OK, new Intent().setData(png));
        ACrop crop = c.get();
        // image id, label id, and the frame's width:height (0:0 is the image's own)
        int[][] buttons = {
                {R.id.cdts_exit_ad_social, R.id.cdts_exit_ad_sponsored, 0, 0},
                {R.id.cdts_ad_fb_mediaview, R.id.cdts_ad_icon, 1, 1},
                {R.id.cdts_exit_ad_desc, R.id.cdts_exit_ad_exit, 3, 4},
                {R.id.cdts_exit_ad_fb_choices_container, R.id.cdts_exit_ad_fb_iconview, 4, 3},
                {R.id.cdts_exit_ad_fb_mediaview, R.id.cdts_exit_ad_fl, 4, 5},
                {R.id.cdts_exit_ad_fr, R.id.cdts_exit_ad_icon, 5, 4},
                {R.id.cdts_ad_sponsored, R.id.cdts_ad_title, 2, 3},
                {R.id.cdts_exit_ad_choices, R.id.cdts_exit_ad_container, 3, 2},
                {R.id.cdts_exit_ad_image, R.id.cdts_exit_ad_ll, 9, 16},
                {R.id.cdts_ad_fb_choices_container, R.id.cdts_ad_fb_icon, 16, 9},
                {R.id.cdts_ad_image, R.id.cdts_ad_mediaview, 1, 2},
                {R.id.cdts_ad_open, R.id.cdts_ad_social, 2, 1},
                {R.id.cdts_exit_ad_mediaview, R.id.cdts_exit_ad_open, 0, 0}};
        // Before any click, only the last row, Free, is highlighted.
        assertHighlighted(crop, buttons, buttons.length - 1);
        int[] frame = null;
        for (int i = 0; i < buttons.length; i++) {
            int[] b = buttons[i];
            // i % 2 alternates between the image id and the label id, so every other row is
            // selected through its label, which shows that both ids select.
            crop.findViewById(b[i % 2]).performClick();
            assertHighlighted(crop, buttons, i);
            int[] was = frame;
            // was holds the frame left by the row before, which Free must keep unchanged.
            frame = cropView(crop).getCropRect();
            if (i == buttons.length - 1) {
                // Free keeps the frame it is given
                assertArrayEquals(was, frame);
            } else if (b[2] == 0) {
                assertArrayEquals(new int[]{0, 0, W, H, W, H}, frame);
            } else {
                // The largest frame of that ratio, in the middle of the image
                assertEquals((float) b[2] / b[3], (float) frame[4] / frame[5], 0.02);
                // The frame reaches the image edge on at least one side, so the larger of its
                // width and height fractions is 1.
                assertEquals(1, Math.max((float) frame[4] / W, (float) frame[5] / H), 0.01);
                // Centred: the frame's middle is the image's middle within 1.5 px on each axis.
                assertEquals(W / 2f, frame[0] + frame[4] / 2f, 1.5);
                assertEquals(H / 2f, frame[1] + frame[5] / 2f, 1.5);
            }
        }
    }

    private static void assertHighlighted(Activity a, int[][] buttons, int selected) {
        for (int i = 0; i < buttons.length; i++) {
            // Exactly the selected button has a colour filter; every other button has none.
            assertEquals(i == selected, ((ImageView) a.findViewById(buttons[i][0])).getColorFilter() != null);
        }
    }

    @Test
    public void failedLoadsAndCancelledPick() {
        // A cancelled pick with no image returns to the top screen
        ActivityController<ACrop> c = openCrop();
        pick(c, Activity.RESULT_CANCELED, null);
        assertTopScreen(c.get());

        // A picked image that does not load: the message, then the top screen
        Uri gone = Uri.fromFile(new File(app.getCacheDir(), "gone.png"));
        c = openCrop();
        pick(c, Activity.RESULT_OK, new Intent().setData(gone));
        assertEquals(app.getString(R.style.Base_Widget_AppCompat_Button_Borderless_Colored), ShadowToast.getTextOfLatestToast());
        assertTopScreen(c.get());

        // A stored image that does not load while the screen loads it: the message, then the picker again
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.style.TextAppearance_AppCompat_Inverse), gone.toString()).apply();
        c = openCrop();
        assertEquals(app.getString(R.style.Base_Widget_AppCompat_Button_Borderless), ShadowToast.getTextOfLatestToast());
        // The failed load adds no crop view.
        assertNull(cropView(c.get()));
        // The picker was started again, so pick finds its intent, and a good image now loads and
        // the screen stays open.
        pick(c, Activity.RESULT_OK, new Intent().setData(png));
        assertFalse(c.get().isFinishing());
        assertNotNull(cropView(c.get()));
    }

    @Test
    public void reopensTheLastImage() {
        ActivityController<ACrop> c = openCrop();
        pick(c, Activity.RESULT_OK, new Intent().setData(png));
        // Leaving the screen and coming back keeps the crop
        c.pause().stop().restart().resume();
        assertFalse(c.get().isFinishing());
        c.pause().stop().destroy();

        // The next start opens the same image, without the picker
        c = openCrop();
        // The image comes from the stored preference, so no picker intent was started.
        assertNull(shadowOf(c.get()).getNextStartedActivity());
        assertArrayEquals(new int[]{0, 0, W, H, W, H}, cropView(c.get()).getCropRect());
        c.pause().stop().restart().resume();
        assertFalse(c.get().isFinishing());

        // Turned while it loads: the old screen is gone when the load ends
        List<Runnable> loads = new ArrayList<>();
        // Load tasks are now queued rather than run, so the screen can be destroyed while its load
        // is still pending.
        ShadowPausedAsyncTask.overrideExecutor(loads::add);
        openCrop().pause().stop().destroy();
        // Runs the held load after the destroy, then idles; the test passes as long as neither
        // call throws.
        loads.get(0).run();
        idle();
    }

    @Test
    public void cropRectFollowsTheImageRotation() throws Exception {
        // A larger screen than the default so a quarter of the frame stays above the minimum size
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putInt(app.getString(R.style.TextAppearance_AppCompat_Subhead), 700)
                .putInt(app.getString(R.style.TextAppearance_AppCompat_Display1), 700).apply();
        File jpeg = new File(app.getCacheDir(), "turned.jpg");
        // EXIF orientation, and the file's part that shows at the top left: {left, top}
        int[][] cases = {{1, 0, 0}, {6, 0, 100}, {3, 200, 100}, {8, 200, 0}};
        for (int[] t : cases) {
            ByteArrayOutputStream image = new ByteArrayOutputStream();
            // A blank 400x200 JPEG; only its size and the orientation tag matter here.
            Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, image);
            byte[] body = image.toByteArray();
            try (FileOutputStream out = new FileOutputStream(jpeg)) {
                // SOI, then an EXIF segment holding only the orientation tag, then the rest
                out.write(body, 0, 2);
                out.write(new byte[]{(byte) 0xFF, (byte) 0xE1, 0, 34, 'E', 'x', 'i', 'f', 0, 0, 'M', 'M', 0, 42, 0, 0, 0, 8,
                        0, 1, 1, 0x12, 0, 3, 0, 0, 0, 1, 0, (byte) t[0], 0, 0, 0, 0, 0, 0});
                out.write(body, 2, body.length - 2);
            }
            // The view is built straight from the file URI, with no activity around it.
            ImageCropView v = new ImageCropView(app, Uri.fromFile(jpeg));
            v.measure(0, 0);
            float right = v.getMeasuredWidth() - 20, bottom = v.getMeasuredHeight() - 20;
            // The bottom right corner dragged to the middle: the top left quarter of what is shown
            drag(v, right, bottom, 10 + right / 2, 10 + bottom / 2);
            int[] frame = v.getCropRect();
            // The frame is a 200x100 quarter of the file; for orientation 6 the part shown at the
            // top left sits at left 0, top 100, so want is {0, 100, 200, 200, 200, 100}.
            int[] want = {t[1], t[2], t[1] + 200, t[2] + 100, 200, 100};
            for (int i = 0; i < 6; i++) {
                // Allows 2 px for rounding in the mapping from view pixels to image pixels.
                assertEquals("orientation " + t[0], want[i], frame[i], 2);
            }
        }
    }
}
