package jp.oy.gagnnayvb.thrqsxc.ofx.gkshi;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.a.ail.wwz.R;

/**
 * Hosts {@link GalleryFragment} showing all images. ACrop finishes this screen after a crop
 * started from here.
 */
public class ImageGridActivity extends FragmentActivity {

    /**
     * Lets ACrop finish this screen; onDestroy clears it only while it still points at this
     * instance.
     */
    public static ImageGridActivity gridActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        gridActivity = this;
        setContentView(R.layout.activity_image_grid);

        // A recreated screen gets its fragment back from the saved state.
        if (savedInstanceState == null) {
            // Only on a fresh start; adding again after a recreation would stack a second
            // fragment.
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.image_grid_container,
                            GalleryFragment.newInstance(0, getString(R.string.gallery_all_images), true, 0, 1))
                    .commit();
        }
    }

    @Override
    protected void onDestroy() {
        if (gridActivity == this) {
            gridActivity = null;
        }
        super.onDestroy();
    }
}
