/*
 * Runs the gallery against three solid-colour PNGs that the test writes to the cache folder and
 * serves through a content provider under the authority "media". It checks four things: each grid
 * cell shows its own image's thumbnail, a tap starts ImageDetailActivity for that image, Crop
 * saves the image's MediaStore address in preferences and starts ACrop, and the menu item empties
 * the thumbnail cache. AsyncTask work is held in the background list and not run, so the test
 * decides when thumbnails load and can count how many loads a rebind queues. Main-thread results
 * of those loads are only delivered when idle() advances the main looper.
 */
package jp.oy.gagnnayvb.thrqsxc.ofx.gkshi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;

import com.a.ail.wwz.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import jp.oy.gagnnayvb.thrqsxc.ofx.gkshi.data.ImageRepository;

/**
 * The gallery against a MediaStore the test serves: the grid shows the thumbnails, a tap opens the
 * image, Crop hands it to ACrop, and the menu clears the thumbnail cache.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp")
public class GalleryTest {

    /** Image with media id i + 1 is a plain PNG of COLORS[i]. */
    private static final int[] COLORS = {Color.RED, Color.GREEN, Color.BLUE};

    /** Background loads wait here until the test runs them. */
    private final List<Runnable> background = new ArrayList<>();

    /**
     * MediaStore stand-in under the authority "media", serving the test's PNG files.
     */
    public static class MediaProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Every query gets the same rows whatever its projection, selection or sort. The loop
            // runs from the last colour down, so the rows come as ids 3, 2, 1, all in bucket 7,
            // with date_added 1002, 1001, 1000 and _data pointing at the file written in setUp.
            MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "bucket_id", "date_added", "_data"});
            for (int i = COLORS.length - 1; i >= 0; i--) {
                // A media id is the colour index plus one, so id 2 is file(1), which holds
                // COLORS[1], green.
                cursor.addRow(new Object[]{i + 1, 7, 1000 + i, file(i).getPath()});
            }
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // The image is chosen by the numeric id at the end of the uri: for ".../media/3",
            // parseId gives 3, which opens file(2), the blue PNG.
            return ParcelFileDescriptor.open(file((int) ContentUris.parseId(uri) - 1), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public String getType(Uri uri) {
            // Every uri is reported as a PNG, whatever it names.
            return "image/png";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    private static File file(int i) {
        // The files live in the application's cache folder as image0.png to image2.png, one per
        // COLORS entry.
        return new File(RuntimeEnvironment.getApplication().getCacheDir(), "image" + i + ".png");
    }

    @Before
    public void setUp() throws Exception {
        for (int i = 0; i < COLORS.length; i++) {
            // A 64x48 bitmap filled with one colour has that colour at every pixel, so (0,0) of
            // any scaled copy still reads back COLORS[i].
            Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(COLORS[i]);
            try (FileOutputStream out = new FileOutputStream(file(i))) {
                // PNG is lossless, and its quality argument is ignored, so the decoded colour
                // matches COLORS[i] exactly.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        // "media" is the MediaStore authority, so MediaStore image uris the app queries or opens
        // reach MediaProvider.
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        // From here on, each AsyncTask the app executes only adds its runnable to background.
        // JUnit makes a new test object for each test, so the list starts empty every time.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
    }

    @Test
    public void showsOpensCropsAndClearsCache() {
        // visible() attaches the window, so the GridView lays out the child views that cells()
        // reads.
        ImageGridActivity grid = Robolectric.buildActivity(ImageGridActivity.class).setup().visible().get();
        assertSame(grid, ImageGridActivity.gridActivity);
        GridView gridView = grid.findViewById(com.facebook.R.id.customPanel);

        // Every cell shows the thumbnail of its own image
        runLoads();
        List<ImageView> cells = cells(gridView);
        // All three cells are expected on screen at once, which relies on the w480dp-h800dp screen
        // set in @Config.
        assertEquals(COLORS.length, cells.size());
        for (ImageView cell : cells) {
            // The adapter's item is the media id as a Long, so a cell is matched to its colour by
            // id, not by where it sits in the grid.
            long mediaId = (Long) gridView.getItemAtPosition(gridView.getPositionForView(cell));
            assertEquals(COLORS[(int) mediaId - 1], bitmapOf(cell).getPixel(0, 0));
        }

        // A tap opens that image
        ImageView tapped = cells.get(1);
        // The position comes from the view, because the grid shows the ids in provider order (3,
        // 2, 1), not in COLORS order.
        int position = gridView.getPositionForView(tapped);
        long tappedId = (Long) gridView.getItemAtPosition(position);
        gridView.performItemClick(tapped, position, gridView.getItemIdAtPosition(position));
        Intent open = shadowOf(grid).getNextStartedActivity();
        assertEquals(ImageDetailActivity.class.getName(), open.getComponent().getClassName());
        // extra_image is an index into ImageRepository.images, not a media id, so the id is
        // checked through the repository entry at that index.
        assertEquals(tappedId, ImageRepository.images.get(open.getIntExtra("extra_image", -1)).getId());

        // The detail screen is started with the exact intent the grid sent.
        ImageDetailActivity detail = Robolectric.buildActivity(ImageDetailActivity.class, open).setup().get();
        assertSame(detail, ImageDetailActivity.detailActivity);
        assertEquals(COLORS[(int) tappedId - 1], bitmapOf(detail.findViewById(R.id.image_detail_image)).getPixel(0, 0));

        // Crop stores the image where ACrop reads it and opens ACrop, which then closes both screens
        Button crop = detail.findViewById(R.id.image_detail_crop);
        assertEquals("Crop", crop.getText().toString());
        crop.performClick();
        // For the green image (id 2), this is the external images uri with 2 appended.
        Uri address = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, tappedId);
        assertEquals(address.toString(), PreferenceManager.getDefaultSharedPreferences(detail)
                .getString(detail.getString(com.facebook.R.style.TextAppearance_AppCompat_Inverse), null));
        Intent next = shadowOf(detail).getNextStartedActivity();
        assertEquals(ACrop.class.getName(), next.getComponent().getClassName());
        // from_activity tells ACrop it was opened from the detail screen, as the value 1.
        assertEquals(1, next.getIntExtra("from_activity", 0));

        // While cached, rebound cells get their thumbnails at once; after clearing, they load anew
        rebind(gridView);
        // No load is queued, which shows that every rebound cell took its thumbnail from the
        // cache.
        assertTrue(background.isEmpty());
        MenuItem clear = shadowOf(grid).getOptionsMenu().findItem(R.id.cdts_act_splash_skip_ad);
        // FEATURE_OPTIONS_PANEL routes the item through the activity's options handling, and true
        // means it was handled.
        assertTrue(grid.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, clear));
        assertEquals(grid.getString(com.facebook.R.style.Base_TextAppearance_AppCompat_Widget_Button_Colored),
                ShadowToast.getTextOfLatestToast());
        rebind(gridView);
        // After the cache is cleared, each of the three cells queues exactly one load.
        assertEquals(COLORS.length, background.size());
        for (ImageView cell : cells(gridView)) {
            // Those loads are never run, so every cell stays empty instead of keeping its old
            // image.
            assertNull(cell.getDrawable());
        }
    }

    private void idle() {
        // Runs main-looper work that is due within the next 100 ms, including short delayed posts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /**
     * Alternates between running one queued background job and idling, so each load's main-thread
     * result is applied before the next job starts. Jobs queued along the way are run too, first
     * in first out, until none is left.
     */
    private void runLoads() {
        idle();
        while (!background.isEmpty()) {
            background.remove(0).run();
            idle();
        }
    }

    private void rebind(GridView gridView) {
        ((BaseAdapter) gridView.getAdapter()).notifyDataSetChanged();
        idle();
    }

    private static List<ImageView> cells(GridView gridView) {
        List<ImageView> cells = new ArrayList<>();
        for (int i = 0; i < gridView.getChildCount(); i++) {
            View child = gridView.getChildAt(i);
            // Only RecyclingImageView children count as cells, and any other child view is
            // skipped.
            if (child instanceof RecyclingImageView) {
                cells.add((ImageView) child);
            }
        }
        return cells;
    }

    private static Bitmap bitmapOf(View view) {
        Drawable drawable = ((ImageView) view).getDrawable();
        // Fails the test if the cell has no drawable yet, or one that is not a BitmapDrawable.
        assertTrue(drawable instanceof BitmapDrawable);
        return ((BitmapDrawable) drawable).getBitmap();
    }
}
