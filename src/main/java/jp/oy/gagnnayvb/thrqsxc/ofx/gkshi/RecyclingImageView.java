package jp.oy.gagnnayvb.thrqsxc.ofx.gkshi;

import android.content.Context;
import android.widget.ImageView;

/**
 * The ImageView of one grid cell; the adapter hands it back for reuse when it scrolls away.
 */
public class RecyclingImageView extends ImageView {

    /**
     * Only a context constructor, so it is made in code, not inflated from XML.
     */
    public RecyclingImageView(Context context) {
        super(context);
    }
}
