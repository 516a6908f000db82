package jp.oy.gagnnayvb.thrqsxc.ofx.gkshi.data;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;

/**
 * The images the gallery shows, read from the MediaStore, newest first. The list is replaced by
 * each load and read by index by the grid and the detail screen.
 */
public class ImageRepository {

    /**
     * Replaced, not cleared, by each load; readers must check an index against the current size.
     */
    public static List<Image> images = new ArrayList<Image>();

    private ImageRepository() {
    }

    /** Loads every image on the shared storage. */
    public static void loadAllImages(Context context) {
        load(context, null, null);
    }

    /** Loads the images of one folder (MediaStore bucket). */
    public static void loadBucketImages(Context context, int bucketId) {
        // The bucket id goes in as a string selection argument.
        load(context, MediaStore.Images.Media.BUCKET_ID + " = ?", new String[]{String.valueOf(bucketId)});
    }

    private static void load(Context context, String selection, String[] selectionArgs) {
        final List<Image> loaded = new ArrayList<Image>();
        // Only _ID is fetched, so column 0 is the id. Equal DATE_ADDED values are ordered by _ID,
        // so an unchanged store gives the same indices each time.
        final Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media._ID}, selection, selectionArgs,
                MediaStore.Images.Media.DATE_ADDED + " DESC, " + MediaStore.Images.Media._ID + " DESC");
        // A null cursor leaves the list empty.
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    loaded.add(new Image(cursor.getLong(0)));
                }
            } finally {
                cursor.close();
            }
        }
        images = loaded;
    }

    /**
     * One image of the MediaStore.
     */
    public static class Image {

        private final long id;

        Image(long id) {
            this.id = id;
        }

        /** The MediaStore id: ContentUris.withAppendedId(EXTERNAL_CONTENT_URI, id) opens it. */
        public long getId() {
            return id;
        }
    }
}
