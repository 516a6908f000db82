/*
 * Shows a grid of image thumbnails for one bucket or for all images, and opens ImageDetailActivity
 * on a tap. newInstance stores its parameters in static fields that every instance and the adapter
 * read. onCreate loads the repository and builds the ImageViewer and its cache. The grid stays
 * empty until the first layout pass knows its width; that pass sets the column count as the
 * adapter's header count and sets the item height. Blank header cells fill the first positions,
 * and image positions are offset by their count.
 */
package jp.oy.gagnnayvb.thrqsxc.ofx.gkshi;

import android.annotation.TargetApi;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import android.support.v4.app.Fragment;

import com.a.ail.wwz.R;

import jp.oy.gagnnayvb.thrqsxc.ofx.gkshi.data.ImageRepository;
import jp.oy.gagnnayvb.thrqsxc.ofx.gkshi.util.DeviceUtils;
import jp.oy.gagnnayvb.thrqsxc.ofx.gkshi.util.ImageCache;
import jp.oy.gagnnayvb.thrqsxc.ofx.gkshi.util.ImageViewer;

public class GalleryFragment extends Fragment implements AdapterView.OnItemClickListener {

    /**
     * These statics are shared by all instances and set by newInstance; scrollPosition is updated
     * by the scroll listener and sent on item click.
     */
    public static int bucketId = 0;
    public static String bucketName;
    public static boolean singleMode = false;
    public static int initialPosition;
    public static int scrollPosition;
    public static int fromActivity = 0;

    private GridAdapter adapter;

    private int columnWidth;
    private int thumbnailSize;
    private ImageViewer imageFetcher;

    /**
     * Only the name goes into the arguments bundle; the other values live in statics, so creating
     * another instance changes them for any existing one.
     */
    public static GalleryFragment newInstance(int id, String name, boolean single, int initialPos, int lastResult) {
        final GalleryFragment f = new GalleryFragment();

        final Bundle args = new Bundle();
        args.putString("text", name);
        bucketId = id;
        bucketName = name;
        singleMode = single;
        initialPosition = initialPos;
        fromActivity = lastResult;

        f.setArguments(args);

        return f;
    }

    public GalleryFragment() {
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        final Resources resources = getResources();

        // Their sum is the per-column width used to derive the column count in onGlobalLayout.
        thumbnailSize = resources.getDimensionPixelSize(R.dimen.cdts_h17dp);
        columnWidth = resources.getDimensionPixelSize(R.dimen.cdts_h180dp);

        if (singleMode) {
            ImageRepository.loadAllImages(getActivity());
        } else
            ImageRepository.loadBucketImages(getActivity(), bucketId);

        adapter = new GridAdapter(getActivity());

        ImageCache.ImageSource imageSource = new ImageCache.ImageSource(getActivity(), "thumbs");
        imageSource.setMemCacheSizePercent(0.25f);

        imageFetcher = new ImageViewer(getActivity(), thumbnailSize);
        if (!singleMode)
            imageFetcher.setLoadingImage(R.drawable.shape_ad_speed);
        imageFetcher.addImageCache(getActivity().getSupportFragmentManager(), imageSource);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        inflater.inflate(R.raw.zkeepmusic, menu);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.cdts_activity_inner_native, container, false);
        final GridView gridView = (GridView) rootView.findViewById(com.facebook.R.id.customPanel);

        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(this);
        gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // The first visible position, header cells included, is what onItemClick sends as
                // position_image.
                scrollPosition = firstVisibleItem;
            }

            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                // Pause loading while flinging
                if (scrollState == SCROLL_STATE_FLING) {
                    // Pausing happens only when hasHoneycomb() is false, and every other state
                    // resumes work.
                    if (!DeviceUtils.hasHoneycomb())
                        imageFetcher.setPauseWork(true);
                } else {
                    imageFetcher.setPauseWork(false);
                }

            }
        });

        gridView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            @TargetApi(16)
            public void onGlobalLayout() {
                // Derive the column count and item height from the grid width once it is known
                if (adapter.getHeaderCount() == 0) {
                    // For example, a 1080-pixel grid with thumbnailSize 40 and columnWidth 360
                    // gives 1080 / 400 = 2 columns and an item height of 540 - 360 = 180.
                    int i = (int) Math.floor(gridView.getWidth() / (thumbnailSize + columnWidth));
                    // While the width yields no column, the listener stays registered and runs
                    // again on the next layout. Once a count is set it removes itself, and
                    // headerCount is no longer 0.
                    if (i > 0) {
                        int j = gridView.getWidth() / i - columnWidth;
                        adapter.setHeaderCount(i);
                        adapter.setItemHeight(j);
                        if (DeviceUtils.hasJellyBean()) {
                            gridView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        } else {
                            gridView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        }
                    }
                    // Runs on every pass while headerCount was 0, including the pass that sets it,
                    // so the grid moves to initialPosition once the adapter reports items.
                    gridView.setSelection(initialPosition);
                }
            }
        });

        return rootView;
    }

    @Override
    public void onDestroy() {
        imageFetcher.closeCache();
        super.onDestroy();
    }

    @Override
    @TargetApi(16)
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

        // The id from getItemId is the image index without the header offset; header cells report
        // 0.
        final Intent intent = new Intent(getActivity(), ImageDetailActivity.class);
        intent.putExtra("extra_image", (int)id);
        intent.putExtra("bucket_id", bucketId);
        intent.putExtra("bucket_name", bucketName);
        intent.putExtra("position_image", scrollPosition);
        intent.putExtra("from_activity", fromActivity);

        // When hasJellyBean is true, the detail screen scales up from the tapped cell's bounds;
        // otherwise it starts without that animation.
        if (DeviceUtils.hasJellyBean()) {
            ActivityOptions options = ActivityOptions.makeScaleUpAnimation(v, 0, 0, v.getWidth(), v.getHeight());
            getActivity().startActivity(intent, options.toBundle());
        } else {
            startActivity(intent);
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.cdts_act_splash_skip_ad: {
                imageFetcher.clearCache();
                Toast.makeText(getActivity(), com.facebook.R.style.Base_TextAppearance_AppCompat_Widget_Button_Colored, Toast.LENGTH_SHORT).show();
                return true;
            }
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onPause() {
        // Unpausing keeps a fling pause from carrying over, and exit-early stays on until onResume
        // clears it.
        imageFetcher.setPauseWork(false);
        imageFetcher.setExitTasksEarly(true);
        imageFetcher.flushCache();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        imageFetcher.setExitTasksEarly(false);
        // Refreshing makes the grid call getView for the visible cells again, which issues
        // loadImage again.
        adapter.notifyDataSetChanged();
    }

    /**
     * Lists headerCount blank cells followed by one cell per entry of ImageRepository.images. View
     * type 1 for headers and 0 for images keeps their recycled views separate.
     */
    private class GridAdapter
            extends BaseAdapter
    {
        private AbsListView.LayoutParams itemLayoutParams;
        private int itemHeight = 0;
        /**
         * While headerCount is 0, getCount reports no items.
         */
        private int headerCount = 0;
        private int headerHeight = 0;
        private final Context context;

        public GridAdapter(Context context) {
            this.context = context;
            // The height is replaced once setItemHeight runs.
            itemLayoutParams = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // The header height is applied only outside single mode; in single mode header cells
            // keep the layout params the grid gives them.
            headerHeight = (int)context.getResources().getDimension(com.facebook.R.dimen.cardview_compat_inset_shadow);
        }

        public int getHeaderCount() {
            return headerCount;
        }

        /**
         * Does nothing when the height is unchanged. Otherwise it builds new shared params, passes
         * the size to the fetcher and refreshes the grid so getView reapplies the height.
         */
        public void setItemHeight(int height) {
            if (height == itemHeight)
                return;
            itemHeight = height;
            itemLayoutParams = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, itemHeight);
            imageFetcher.setImageSize(height);
            notifyDataSetChanged();
        }

        public void setHeaderCount(int count)
        {
            headerCount = count;
        }

        @Override
        public int getCount()
        {
            if (getHeaderCount() == 0) {
                return 0;
            }
            return ImageRepository.images.size() + headerCount;
        }

        @Override
        public Object getItem(int position)
        {
            if (position < headerCount) {
                return null;
            }
            // getItem returns the repository image's id, while getItemId returns the offset index.
            return ImageRepository.images.get(position - headerCount).getId();
        }

        @Override
        public long getItemId(int position)
        {
            if (position < headerCount) {
                return 0L;
            }
            // With 3 header cells, position 5 gives id 2, which is the third image.
            return position - headerCount;
        }

        @Override
        public int getItemViewType(int position)
        {
            if (position < headerCount) {
                return 1;
            }
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            if (position < headerCount) {
                if (convertView == null) {
                    convertView = new View(context);
                }
                if (!singleMode) {
                    convertView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, headerHeight));
                }
            } else {
                ImageView imageView;
                if (convertView == null) {
                    imageView = new RecyclingImageView(context);
                    convertView = imageView;
                    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    imageView.setLayoutParams(itemLayoutParams);
                } else {
                    imageView = (ImageView)convertView;
                }
                // A recycled cell bound before setItemHeight still has the old params, so
                // comparing heights reapplies the shared ones.
                if (imageView.getLayoutParams().height != itemHeight) {
                    imageView.setLayoutParams(itemLayoutParams);
                }
                imageFetcher.loadImage(ImageRepository.images.get(position - headerCount).getId(), imageView);
            }
            return convertView;
        }

        @Override
        public int getViewTypeCount()
        {
            return 2;
        }

        @Override
        public boolean hasStableIds()
        {
            return true;
        }
    }
}
