/*
 * Shows the top screen's four buttons and starts the screen each button names. The editor, the
 * crop screen and the gallery are started plainly. The info screen is started for a result under a
 * fixed request code. onCreate has to set the layout before it wires the listeners, because
 * findViewById only searches the layout that is already set.
 */
package jp.oy.gagnnayvb.thrqsxc.ofx.gkshi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

/**
 * The top screen and the app's start: one button for each screen.
 */
public class ATop extends Activity implements View.OnClickListener {

    /**
     * Request code sent with AInfo's intent; startActivityForResult delivers a result only for a
     * code of zero or more, and 333 meets that.
     */
    private final int infoRequestCode = 333;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_top);
        // All four buttons share this activity as their listener, so onClick tells them apart by
        // view id.
        findViewById(R.id.top_edit).setOnClickListener(this);
        findViewById(R.id.top_crop).setOnClickListener(this);
        findViewById(R.id.top_gallery).setOnClickListener(this);
        findViewById(R.id.top_info).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.top_edit:
                startActivity(new Intent(this, AEdit.class));
                break;
            case R.id.top_crop:
                startActivity(new Intent(this, ACrop.class));
                break;
            case R.id.top_gallery:
                startActivity(new Intent(this, ImageGridActivity.class));
                break;
            case R.id.top_info:
                // AInfo answers with a result when it closes.
                startActivityForResult(new Intent(this, AInfo.class), infoRequestCode);
                break;
            // A view id that none of the cases match starts nothing.
            default:
                break;
        }
    }
}
