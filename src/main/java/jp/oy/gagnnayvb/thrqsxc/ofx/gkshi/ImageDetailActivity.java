package jp.oy.gagnnayvb.thrqsxc.ofx.gkshi;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;

import com.a.ail.wwz.R;

import jp.oy.gagnnayvb.thrqsxc.ofx.gkshi.data.ImageRepository;
import jp.oy.gagnnayvb.thrqsxc.ofx.gkshi.util.ImageViewer;

/**
 * One image of the gallery, opened with its index in ImageRepository.images ("extra_image").
 * Crop hands the image to ACrop, which finishes this screen after a crop when from_activity is 1.
 */
public class ImageDetailActivity extends Activity {

    /**
     * Lets another screen finish this one; onDestroy clears it only while it still points at this
     * instance.
     */
    public static ImageDetailActivity detailActivity;

    private Uri imageUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before the index check, so an instance that finishes at once is held until its own
        // onDestroy clears it.
        detailActivity = this;

        // The list is empty again if the process was restarted; nothing to show then.
        final int index = getIntent().getIntExtra("extra_image", -1);
        // A missing extra reads as -1 and fails this check like a stale index.
        if (index < 0 || index >= ImageRepository.images.size()) {
            finish();
            return;
        }
        imageUri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                ImageRepository.images.get(index).getId());

        setContentView(R.layout.activity_image_detail);

        // The image is decoded at no less than the screen size, so a large photo is sampled down
        // instead of loaded whole.
        final DisplayMetrics metrics = getResources().getDisplayMetrics();
        final ImageView imageView = (ImageView) findViewById(R.id.image_detail_image);
        // A null bitmap from an unreadable image leaves the view empty.
        imageView.setImageBitmap(ImageViewer.decodeSampledBitmap(getContentResolver(), imageUri,
                metrics.widthPixels, metrics.heightPixels));

        findViewById(R.id.image_detail_crop).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cropImage();
            }
        });
    }

    /** Stores the image where ACrop reads it and opens ACrop. */
    private void cropImage() {
        // apply updates the in-memory preferences at once, so ACrop, started next, reads this uri.
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putString(getString(com.facebook.R.style.TextAppearance_AppCompat_Inverse), imageUri.toString())
                .apply();

        final Intent intent = new Intent(this, ACrop.class);
        // Passed on as 0 when this screen was opened without it.
        intent.putExtra("from_activity", getIntent().getIntExtra("from_activity", 0));
        startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        if (detailActivity == this) {
            detailActivity = null;
        }
        super.onDestroy();
    }
}
