/*
 * Runs the image editing screen: it loads a picture into a GraffitiView canvas, lets the user
 * paint point effects, apply whole-image filters and colour adjustments, shift, rotate and zoom,
 * and then saves a JPEG and opens ASave with its URI. onCreate reads stored preferences, initViews
 * routes most button clicks to onClick and onLongClick, setupLayoutSizes sizes the controls, and
 * the image arrives through LoadImage or through the picker flow of pickImage, onActivityResult
 * and loadImage. The field mode decides which clicks onClick accepts. Several mode flags
 * (tabPending, filterPending, touchMoveOn, offsetMenuShown, expandedMenuOn) are shared by the
 * click handlers and are closed one at a time by the back key. A save runs from onClick through
 * onSaveConfirmed, prepareSaveImage and saveImage to startSaveActivity, and its result comes back
 * in onActivityResult.
 */
package jp.oy.gagnnayvb.thrqsxc.ofx.gkshi;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import com.ads.sdk.core.Utils.AdInitHelper;
import com.ads.sdk.core.Utils.TSResourceUtil;
import com.ads.sdk.core.Views.TSBannerAdViewEx;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import jp.co.lanrano.android.app.quick.GraffitiView;

/**
 * The activity is the click and long-click listener for its own buttons, so every button's
 * behaviour is chosen by view id inside onClick and onLongClick.
 */
public class AEdit extends Activity implements View.OnClickListener, View.OnLongClickListener {

    /**
     * Current point-effect type, one of 32, 33, 34, 36 or 37 as set by selectEffectType. initViews
     * starts it at 32, and setPointEdit receives it whenever the blur panel is off.
     */
    private int effectType;
    /**
     * Current filter type, one of 42, 43, 44, 46 or 47 as set by selectFilterType. initViews
     * starts it at 42, and it is passed with filterLevel to applyEditAction and addAction.
     */
    private int filterType;
    /**
     * Filter strength, kept within 0..maxFilterLevel by changeFilterLevel. It persists across
     * filter-type changes, so a new type is shown at the level already chosen.
     */
    private int filterLevel = 3;
    /**
     * Id of the main panel that is shown now. switchPanel and setOffsetMenuShown hide or show the
     * view with this id, so it must always name a view in the layout.
     */
    private int panelId;
    /**
     * Stroke width sent to graffitiView. The tool seek bar sets it to 1 at progress 0 and to twice
     * the progress otherwise.
     */
    private int pathSize;
    /**
     * Blur level shown by the fill button's btn_level icon. Clicks cycle it within 1..5; it is
     * read from preferences in onCreate and written back in onDestroy.
     */
    private int blurSize = 3;

    /**
     * True while the adjust sub-menu is open. The undo, redo, tab and blur-toggle buttons ignore
     * clicks while it is set.
     */
    public boolean expandedMenuOn = false;
    /**
     * Set while the checkbox sub panel opened from list_item is showing. onClick and the back key
     * close that panel before doing anything else.
     */
    public boolean tabPending = false;
    /**
     * True while the filter panel is open with a preview applied. The back key and the light
     * button discard the preview through exitFiltering, while line1 commits it.
     */
    public boolean filterPending = false;
    /**
     * Read from preferences. When true, the fill button cycles blurSize downward (5, 4, ... 1, 5)
     * instead of upward.
     */
    private boolean reverseBlur = false;
    /**
     * Move mode of graffitiView. Most other tools switch it off first, and each change is followed
     * by setTouchMove and updateTouchMode so that the view and the buttons agree.
     */
    private boolean touchMoveOn = false;
    /**
     * Point-edit toggle. While it is true, setPointEdit receives 39 in place of effectType, and
     * the fill icon shows level 0.
     */
    private boolean blurPanelOn = false;
    /**
     * The line mode that is in effect. straightLineFlag only holds the pick made in the long-click
     * dialog, and it is copied here when the positive button is pressed.
     */
    private boolean straightLine = false;
    boolean straightLineFlag = false;
    /**
     * finishIfNotLoaded clears this. LoadImage.onPostExecute checks it to decide whether to keep
     * the loaded view.
     */
    boolean imageOk = true;
    /**
     * Tracks the foreground state through onPause and onResume. saveImage opens ASave only while
     * it is true and otherwise returns to editing.
     */
    private boolean resumed = true;
    /**
     * True from LoadImage.onPreExecute to onPostExecute. While it is set, finishIfNotLoaded leaves
     * the exit to the load's completion.
     */
    boolean loadingFlag = false;
    private TSBannerAdViewEx mAdBannerView;
    private int subPanelId;
    /**
     * Read from the From_ACropActivity_Cropped intent extra in onCreate. pickImage clears it.
     */
    public boolean fromCrop = false;
    private AdView adView;

    private Uri imageUri;
    /**
     * Start-up image read from preferences. It is loaded only when it differs from the default
     * string used for the preference lookup.
     */
    private Uri savedUri;
    /**
     * The bitmap being saved. prepareSaveImage recycles the one before it, and onDestroy releases
     * it.
     */
    private Bitmap saveBitmap;
    /**
     * Save counter read from preferences. saveImage uses it to ask for a rating on every fourth
     * save, meaning counts 3, 7, 11 and so on.
     */
    private int saveCount;
    private String savedPath;

    /**
     * Whether saveImage may set the rating request. onCreate forces it to false, and stores false,
     * unless the default locale is exactly ja_JP.
     */
    private boolean adAfterSave = true;

    /**
     * Constant true, so a save click always checks isTransformed to decide whether to show the
     * save-choice frame first.
     */
    private final boolean saveAfterEdit = true;

    private final boolean defaultFlag = false;
    private boolean firstRunFlag = true;

    private GraffitiView graffitiView = null;
    private RelativeLayout canvasLayout;
    private SeekBar toolSeekBar;

    /**
     * Request codes for startActivityForResult. Both picker codes are handled in the same way in
     * onActivityResult, and pickFinishCode carries the result from ASave.
     */
    private final int pickGalleryCode = 111;
    private final int pickDocumentCode = 112;
    private final int pickFinishCode = 222;

    /**
     * Values of mode. editMode accepts the editing buttons in onClick; saveDialogMode and
     * confirmMode accept only the save-choice buttons.
     */
    private final int editMode = 12;
    private final int confirmMode = 13;
    private final int saveDialogMode = 14;



    /**
     * Builds the canvas view on a worker thread and attaches it on the UI thread. The activity is
     * held through a WeakReference, so a running task does not keep a closed activity in memory,
     * and each step does nothing if the activity is gone or finishing.
     */
    @SuppressWarnings("deprecation")
    @SuppressLint("InlinedApi")
    public static class LoadImage extends AsyncTask<Uri, Integer, Long> {

        private WeakReference<AEdit> editRef;
        ProgressDialog progressDialog;
        LoadImage(AEdit edit) {
            this.editRef = new WeakReference<AEdit>(edit);
        }

        protected Long doInBackground(Uri... params) {

            final AEdit edit = editRef.get();
            if(edit != null && !edit.isFinishing()) {
                // The GraffitiView is only built here, off the UI thread. It is not added to the
                // layout until onPostExecute, which runs on the UI thread.
                edit.graffitiView = new GraffitiView(edit, params[0]);
            }
            return null;
        }

        protected void onProgressUpdate(Integer... progress) {
        }

        protected void onPreExecute() {
            final AEdit edit = editRef.get();
            if(edit != null && !edit.isFinishing()) {
                try {
                    // Any failure while building or showing the spinner is swallowed, so the load
                    // still goes ahead without it, and loadingFlag below is set either way.
                    progressDialog = new ProgressDialog(edit, ProgressDialog.THEME_HOLO_LIGHT);
                    progressDialog.setCancelable(false);
                    progressDialog.setMessage(edit.getString(com.facebook.R.style.Base_Widget_AppCompat_RatingBar_Indicator));
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    if (!progressDialog.isShowing()) {
                        progressDialog.show();
                    }
                } catch(Exception e) {
                    e.getMessage();
                }
                edit.loadingFlag = true;
            }
        }

        protected void onPostExecute(Long result) {
            final AEdit edit = editRef.get();
            if(edit != null && !edit.isFinishing()) {
                // imageOk is cleared by finishIfNotLoaded. If that happened during the load,
                // the result is discarded and the user is sent to pick again.
                if (!edit.imageOk) {
                    edit.retryLoad();
                } else {
                    // graffitiView stays null when doInBackground skipped creation because the
                    // activity was finishing. In that case nothing is attached.
                    if (edit.graffitiView != null) {
                        edit.graffitiView.setBlurSize(edit.blurSize);
                        edit.canvasLayout.addView(edit.graffitiView);
                        // The canvas container takes the view's own width and height, so the
                        // preview area matches the loaded image's display size.
                        edit.setPreviewSize((int) edit.graffitiView.getViewW(), (int) edit.graffitiView.getViewH());
                        edit.graffitiView.invalidate();
                    }
                }
                if(progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // loadingFlag is cleared even when retryLoad was chosen, so a later
                // finishIfNotLoaded leaves at once.
                edit.loadingFlag = false;
            }
        }
    }

    /**
     * A null URI does nothing. If execute throws, the load-failed message is shown and the picker
     * opens again.
     */
    private void loadImageAsync(final Uri paramUri) {
        if (paramUri == null) {
            return;
        }
        try {
            new LoadImage(this).execute(paramUri);
        } catch(Exception e) {
            ImageUtils.showMessage(getApplicationContext(), getString(com.facebook.R.style.Base_Widget_AppCompat_Button_Borderless));
            pickImage();
        }
    }

    private void setStraightLineFlag(boolean flag) {
        straightLineFlag = flag;
    }

    /**
     * Recursively strips drawables, backgrounds and listeners from a view tree. Children are
     * handled before the parent's own listeners are cleared, and onDestroy uses it to drop
     * references held by the layout.
     */
    public final static void cleanupView(View view) {
        if (view instanceof ImageView) {
            ImageView iv = (ImageView) view;
            iv.setImageDrawable(null);
            iv.setContentDescription(null);
        }
        view.setBackgroundDrawable(null);
        if (view instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) view;
            int size = vg.getChildCount();
            for (int i = 0; i < size; i++) {
                cleanupView(((ViewGroup) view).getChildAt(i));
            }
        }

        view.setOnClickListener(null);
        view.setOnLongClickListener(null);
        view.setOnKeyListener(null);
    }

    /**
     * Runs one undo or redo on graffitiView in the background. The parameter is 0 for redo and 1
     * for undo, and the result code returned by graffitiView decides which history icons become
     * active afterwards.
     */
    public class HistoryTask extends AsyncTask<Integer, Integer, Long> {

        ProgressDialog progressDialog;
        int resultCode;
        Context context;

        public HistoryTask(Context context) {
            resultCode = 0;
            this.context = context;
        }

        protected Long doInBackground(Integer... params) {
            // Every phase skips its work when the history list is empty. An exception from redo or
            // undo is swallowed and leaves resultCode at 0, which changes no icon.
            if (graffitiView.getListSize() != 0) {
                try {
                    switch (params[0]) {
                        case 0:
                            resultCode = graffitiView.redo();
                            break;
                        case 1:
                            resultCode = graffitiView.undo();
                            break;
                        default:
                            break;
                    }
                } catch(Exception e) {
                }
            }
            return null;
        }

        protected void onProgressUpdate(Integer... progress) {
        }

        protected void onPreExecute() {
            // The dialog is created only when the list is non-empty. onPostExecute dismisses it
            // under the same check, so the two calls must keep matching conditions.
            if (graffitiView.getListSize() != 0) {
                progressDialog = new ProgressDialog(context, ProgressDialog.THEME_HOLO_LIGHT);
                progressDialog.setCancelable(false);
                progressDialog.setMessage(getString(com.facebook.R.style.TextAppearance_AppCompat_Widget_ActionBar_Title));
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.show();
            }
        }

        protected void onPostExecute(Long result) {
            if (graffitiView.getListSize() != 0) {
                // Codes from undo or redo: 10 activates left, 20 greys out expanded_menu, 21 does
                // both, 30 activates expanded_menu, and 40 greys out left and activates
                // expanded_menu. Any other code leaves both icons as they are.
                switch (resultCode) {
                    case 10:
                        setIconTint(com.facebook.R.id.left, true);
                        break;
                    case 20:
                        setIconTint(com.facebook.R.id.expanded_menu, false);
                        break;
                    case 21:
                        setIconTint(com.facebook.R.id.left, true);
                        setIconTint(com.facebook.R.id.expanded_menu, false);
                        break;
                    case 30:
                        setIconTint(com.facebook.R.id.expanded_menu, true);
                        break;
                    case 40:
                        setIconTint(com.facebook.R.id.left, false);
                        setIconTint(com.facebook.R.id.expanded_menu, true);
                        break;
                    default:
                        break;
                }
                progressDialog.dismiss();
                graffitiView.invalidate();
            }
        }
    }

    /**
     * enabled == true clears the tint, which shows the icon as active. false tints it black_66,
     * which shows it as unavailable.
     */
    private void setIconTint(final int id, boolean enabled) {
        if (enabled) {
            ((ImageView) findViewById(id)).clearColorFilter();
        } else {
            ((ImageView) findViewById(id)).setColorFilter(ContextCompat.getColor(this, com.ads.sdk.core.R.color.black_66));
        }
    }

    /**
     * Recycles the bitmap unless it is null or already recycled, then asks for garbage collection.
     */
    private void recycleBitmap(final Bitmap bmp) {
        if ((bmp != null) && (!bmp.isRecycled())) {
            bmp.recycle();
        }
        System.gc();
    }

    private void setImageUri(final Uri uri) {
        imageUri = uri;
    }

    /**
     * Sets the layout width of each listed view to the same pixel value. An id that appears twice
     * in the list is simply set twice.
     */
    private void setViewWidths(ArrayList<Integer> idList, int width) {
        for (int id : idList) {
            ViewGroup.LayoutParams lp = findViewById(id).getLayoutParams();
            lp.width = width;
            findViewById(id).setLayoutParams(lp);
        }
    }

    /**
     * A new filter type repaints the tab colours, restores the base image and reapplies the
     * current filterLevel with the new type. Selecting the current type does nothing.
     */
    private void selectFilterType(int newType) {
        if (filterType != newType) {
            updateTabColors(filterType, newType);
            filterType = newType;
            graffitiView.restoreFromBase();
            graffitiView.applyEditAction(filterLevel, filterType);
        }
    }

    /**
     * Moves the highlight from oldType's tab to newType's tab. Labels are found with mode 1 and
     * icons with mode 2. The old label gets the switch_thumb colour and the old icon loses its
     * tint, while the new label and icon get material_grey_800.
     */
    private void updateTabColors(int oldType, int newType) {
        int oldId, newId;

        oldId = getEffectViewId(oldType, 1);
        newId = getEffectViewId(newType, 1);

        ((TextView) findViewById(oldId)).setTextColor(ContextCompat.getColor(this, com.facebook.R.color.switch_thumb_normal_material_light));
        ((TextView) findViewById(newId)).setTextColor(ContextCompat.getColor(this, com.facebook.R.color.material_grey_800));

        oldId = getEffectViewId(oldType, 2);
        newId = getEffectViewId(newType, 2);

        ((ImageView) findViewById(oldId)).clearColorFilter();
        ((ImageView) findViewById(newId)).setColorFilter(ContextCompat.getColor(this, com.facebook.R.color.material_grey_800));
    }

    /**
     * Loads an image on the UI thread. An existing view reloads the new URI, resets the controls
     * and greys out both history icons; otherwise a new view is built and attached as LoadImage
     * does. Any exception shows the load-failed message and opens the picker again.
     */
    private void loadImage(final Uri uri) {
        if (uri != null) {
            try {
                if (graffitiView != null) {
                    graffitiView.reloadImage(uri);
                    resetControls();
                    setIconTint(com.facebook.R.id.expanded_menu, false);
                    setIconTint(com.facebook.R.id.left, false);
                } else {
                    graffitiView = new GraffitiView(this, uri);
                    graffitiView.setBlurSize(blurSize);
                    canvasLayout.addView(graffitiView);
                    setPreviewSize((int) graffitiView.getViewW(), (int) graffitiView.getViewH());
                    graffitiView.invalidate();
                }
            } catch(Exception e) {
                e.printStackTrace();
                ImageUtils.showMessage(getApplicationContext(), getString(com.facebook.R.style.Base_Widget_AppCompat_Button_Borderless));
                pickImage();
            }
        }
    }

    /**
     * Maps an effect type (32-37) or filter type (42-47) to its label id (mode 1) or icon id (any
     * other mode). Unknown types fall back to the ids for type 33.
     */
    private int getEffectViewId(int type, int mode) {
        int id = mode == 1 ? com.blur.camera.cdcd.R.id.txt_effect_p_mosa : com.facebook.R.id.italic;
        switch (type) {
            case 33:
                id = mode == 1 ? com.blur.camera.cdcd.R.id.txt_effect_p_mosa : com.facebook.R.id.italic;
                break;
            case 42:
                id = mode == 1 ? com.blur.camera.cdcd.R.id.txt_effect_f_blur : com.facebook.R.id.icon_group;
                break;
            case 32:
                id = mode == 1 ? com.blur.camera.cdcd.R.id.txt_effect_p_blur : com.facebook.R.id.inline;
                break;
            case 36:
                id = mode == 1 ? com.blur.camera.cdcd.R.id.txt_effect_p_mosa2 : com.ads.sdk.core.R.id.iv_game_back;
                break;
            case 43:
                id = mode == 1 ? com.blur.camera.cdcd.R.id.txt_effect_f_mosa : com.ads.sdk.core.R.id.icon_only;
                break;
            case 46:
                id = mode == 1 ? com.blur.camera.cdcd.R.id.txt_effect_f_mosa2 : com.ads.sdk.core.R.id.ifRoom;
                break;
            case 34:
                id = mode == 1 ? com.blur.camera.cdcd.R.id.txt_effect_p_mosa_tra : com.facebook.R.id.large;
                break;
            case 44:
                id = mode == 1 ? com.blur.camera.cdcd.R.id.txt_effect_f_mosa_tra : com.facebook.R.id.info;
                break;
            case 37:
                id = mode == 1 ? com.blur.camera.cdcd.R.id.txt_effect_p_mosa_hon : com.ads.sdk.core.R.id.iv_game_close;
                break;
            case 47:
                id = mode == 1 ? com.blur.camera.cdcd.R.id.txt_effect_f_mosa_hon : com.facebook.R.id.image;
                break;
            default:
                break;
        }
        return id;
    }


    /**
     * Clears tabPending, and only a new type changes the view's effect and tab colours. The main
     * sub panel and the effect name label are always refreshed. Touch mode is then switched off if
     * it was on; otherwise an active blur panel is turned off and the fill icon goes back to
     * blurSize.
     */
    private void selectEffectType(int type) {
        tabPending = false;
        if (effectType != type) {
            graffitiView.setPointEdtTypeNo(type);
            updateTabColors(effectType, type);
            effectType = type;
        }
        switchSubPanel(com.ads.sdk.core.R.id.center_horizontal);
        // The label defaults to the type-32 name, so a type without its own case is shown with
        // that text.
        String effectName = getString(com.facebook.R.style.Base_V7_Theme_AppCompat_Dialog);
        switch (type) {
            case 32:
                effectName = getString(com.facebook.R.style.Base_V7_Theme_AppCompat_Dialog);
                break;
            case 33:
                effectName = getString(com.facebook.R.style.Base_Widget_AppCompat_ActionBar_Solid);
                break;
            case 34:
                effectName = getString(com.facebook.R.style.Base_Widget_AppCompat_ActionBar_TabView);
                break;
            case 36:
                effectName = getString(com.facebook.R.style.Base_Widget_AppCompat_ActionBar_TabBar);
                break;
            case 37:
                effectName = getString(com.facebook.R.style.Base_Widget_AppCompat_ActionBar_TabText);
                break;
            default:
                break;
        }
        ((TextView) findViewById(com.ads.sdk.core.R.id.cdts_splash_ad_icon)).setText(effectName);
        if (touchMoveOn) {
            touchMoveOn = false;
            graffitiView.setTouchMove(touchMoveOn);
            updateTouchMode(touchMoveOn);
        } else if (blurPanelOn) {
            // blurPanelOn was true, so it ends false here, and setPointEdit therefore receives
            // effectType rather than 39.
            blurPanelOn = !blurPanelOn;
            graffitiView.setPointEdit(blurPanelOn, blurPanelOn ? 39 : effectType);
            setToggleIcon(blurPanelOn);
            setLevelIcon(com.ads.sdk.core.R.id.fill, blurSize);
        }
    }

    /**
     * Finds a drawable by name. For example, level 3 resolves btn_level3 and level 0 resolves
     * btn_level0, so a drawable must exist for each level passed in. getIdentifier returns 0 for a
     * name that does not exist.
     */
    private void setLevelIcon(int id, int level) {
        String resName = "btn_level" + level;
        int resid = getResources().getIdentifier(resName, "drawable", getPackageName());
        ((ImageView) findViewById(id)).setImageDrawable(getResources().getDrawable(resid));
    }

    /**
     * Animates only a real change. VISIBLE takes effect only on a GONE view and GONE only on a
     * VISIBLE one; any other value, such as INVISIBLE, does nothing.
     */
    private void animateVisibility(int id, int vis) {
        View v = findViewById(id);
        if (vis == View.VISIBLE) {
            if (v.getVisibility() == View.GONE) {
                v.setAnimation(AnimationUtils.loadAnimation(this, com.blur.camera.cdcd.R.anim.y_in_animation));
                v.setVisibility(View.VISIBLE);
            }
        } else if (vis == View.GONE) {
            if (v.getVisibility() == View.VISIBLE) {
                v.setAnimation(AnimationUtils.loadAnimation(this, com.blur.camera.cdcd.R.anim.y_out_animation));
                v.setVisibility(View.GONE);
            }
        }
    }

    private void setToggleIcon(boolean isOn) {
        if (isOn) {
            ((ImageView) findViewById(com.facebook.R.id.com_facebook_smart_instructions_or)).setImageDrawable(getResources().getDrawable(com.ads.sdk.core.R.drawable.common_google_signin_btn_text_light_focused));
        } else {
            ((ImageView) findViewById(com.facebook.R.id.com_facebook_smart_instructions_or)).setImageDrawable(getResources().getDrawable(com.ads.sdk.core.R.drawable.common_google_signin_btn_text_light_normal));
        }
    }

    /**
     * Hides the current main panel and shows the new one with the slide animations. Asking for the
     * panel already shown does nothing.
     */
    private void switchPanel(int newPanel) {
        if (panelId != newPanel) {
            animateVisibility(panelId, View.GONE);
            animateVisibility(newPanel, View.VISIBLE);
            panelId = newPanel;
        }
    }

    @SuppressWarnings("deprecation")
    private void updateTouchMode(boolean isOn) {
        if (isOn) {
            ((ImageView) findViewById(com.ads.sdk.core.R.id.clip_vertical)).setColorFilter(ContextCompat.getColor(this, com.facebook.R.color.material_grey_800));
            ((TextView) findViewById(com.ads.sdk.core.R.id.cdts_splash_app_name)).setTextColor(ContextCompat.getColor(this, com.facebook.R.color.material_grey_800));
            switchSubPanel(com.facebook.R.id.chronometer);
            if (graffitiView != null) {
                graffitiView.setFlagGuide(false);
            }
        } else {
            ((ImageView) findViewById(com.ads.sdk.core.R.id.clip_vertical)).clearColorFilter();
            ((TextView) findViewById(com.ads.sdk.core.R.id.cdts_splash_app_name)).setTextColor(ContextCompat.getColor(this, com.ads.sdk.core.R.color.title_new));
            setToggleIcon(blurPanelOn);
            switchSubPanel(com.ads.sdk.core.R.id.center_horizontal);
            if (graffitiView != null) {
                graffitiView.setFlagGuide(true);
            }
        }
    }

    /**
     * Returns true only when the adjust menu was open and has been closed, so callers can tell
     * whether the action did anything.
     */
    private boolean closeExpandedMenu() {
        if (expandedMenuOn) {
            expandedMenuOn = false;
            setIconTint(com.facebook.R.id.expand_activities_button, !expandedMenuOn);
            setAdjustMenu(expandedMenuOn);
            return true;
        }
        return false;
    }

    /**
     * Same swap as switchPanel, but for the sub panel tracked by subPanelId.
     */
    private void switchSubPanel(int newPanel) {
        if (subPanelId != newPanel) {
            animateVisibility(subPanelId, View.GONE);
            animateVisibility(newPanel, View.VISIBLE);
            subPanelId = newPanel;
        }
    }

    @SuppressWarnings("deprecation")
    private void setAdjustMenu(boolean showMenu) {
        if (showMenu) {
            animateVisibility(com.blur.camera.cdcd.R.id.sub_menu_adjust, View.VISIBLE);
            ((ImageView) findViewById(com.facebook.R.id.expand_activities_button)).setColorFilter(ContextCompat.getColor(this, com.facebook.R.color.material_grey_800));
            ((TextView) findViewById(com.ads.sdk.core.R.id.cdts_splash_ad_fb_root)).setTextColor(ContextCompat.getColor(this, com.facebook.R.color.material_grey_800));
        } else {
            animateVisibility(com.blur.camera.cdcd.R.id.sub_menu_adjust, View.GONE);
            ((ImageView) findViewById(com.facebook.R.id.expand_activities_button)).clearColorFilter();
            ((TextView) findViewById(com.ads.sdk.core.R.id.cdts_splash_ad_fb_root)).setTextColor(ContextCompat.getColor(this, com.ads.sdk.core.R.color.title_new));
        }
        toolSeekBar.setEnabled(!showMenu);
        graffitiView.setAdjustMenu(showMenu);
    }

    /**
     * An adjust bar counts as changed when its progress differs from its midpoint, getMax()/2. For
     * a bar with max 100, progress 50 is unchanged and 51 is changed. The compare button is shown
     * if any of the five bars has changed.
     */
    private boolean checkAdjustChanged() {
        boolean changed = false;

        int[] seekbarID = {
            com.blur.camera.cdcd.R.id.seekbar_bright,
            com.blur.camera.cdcd.R.id.seekbar_contrast,
            com.blur.camera.cdcd.R.id.seekbar_saturation,
            com.blur.camera.cdcd.R.id.seekbar_warmth,
            com.blur.camera.cdcd.R.id.seekbar_hue
        };

        for (int id : seekbarID) {
            changed |= (((SeekBar) findViewById(id)).getProgress() != ((SeekBar) findViewById(id)).getMax() / 2);
        }

        setCompareButtonVisible(changed);
        return changed;
    }

    private int offsetImageId = 0;
    /**
     * Type 0, 1 or 2 selects an offset shape. A bar sitting at 0 is moved to its midpoint first,
     * and the highlight then moves from the previously marked image to the new one.
     */
    private void updateOffsetImage(int type) {
        if(graffitiView != null) {
            graffitiView.setOffsetType(type);
        }
        SeekBar offsetSeekBar = ((SeekBar) findViewById(com.ads.sdk.core.R.id.showHome));
        if (offsetSeekBar.getProgress() == 0) {
            offsetSeekBar.setProgress(offsetSeekBar.getMax() / 2);
        }
        // The type is padded to two digits, so 2 becomes offset_img_02 and 12 stays offset_img_12.
        // The name is looked up as a view id.
        String imgMask = "offset_img_" + ((type < 10) ? "0" + type : String.valueOf(type));
        int resid = getResources().getIdentifier(imgMask, "id", getPackageName());
        if (offsetImageId != resid) {
            ((ImageView) findViewById(offsetImageId)).setColorFilter(ContextCompat.getColor(this, com.ads.sdk.core.R.color.title_new));
            ((ImageView) findViewById(resid)).setColorFilter(ContextCompat.getColor(this, com.facebook.R.color.material_grey_800));
            offsetImageId = resid;
        }
    }

    /**
     * A reset is offered only when an image is loaded.
     */
    private void confirmReset() {
        if (graffitiView != null) {
            showConfirmDialog(confirmDialogCode);
        }
    }

    private final int resetDialogCode = 22;
    private final int confirmDialogCode = 23;
    private final int exitDialogCode = 24;

    /**
     * Builds one of three yes/no dialogs, using the device-default dialog theme from Ice Cream
     * Sandwich on. Exit confirms cancelSave, reset goes to the top screen, and confirm reverts the
     * image. The negative button only closes the dialog.
     */
    private void showConfirmDialog(int code) {
        AlertDialog.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            ContextThemeWrapper ctw = new ContextThemeWrapper(this, android.R.style.Theme_DeviceDefault_Dialog);
            builder = new AlertDialog.Builder(ctw);
        } else {
            builder = new AlertDialog.Builder(this);
        }
        switch(code) {
            case exitDialogCode:
                builder.setMessage(getString(com.facebook.R.style.Platform_V25_AppCompat_Light));
                builder.setPositiveButton(getString(com.facebook.R.style.TextAppearance_AppCompat_Widget_ActionBar_Title_Inverse), new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialog, int which) {
                        cancelSave();
                    }
                });
                builder.setNegativeButton(getString(com.facebook.R.style.Base_Widget_AppCompat_TextView_SpinnerItem), null);
                break;
            case resetDialogCode:
                builder.setMessage(getString(com.facebook.R.style.MessengerButton_White_Large));
                builder.setPositiveButton(getString(com.facebook.R.style.TextAppearance_AppCompat_Widget_ActionBar_Title_Inverse), new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialog, int which) {
                        startTopActivity();
                    }
                });
                builder.setNegativeButton(getString(com.facebook.R.style.Base_Widget_AppCompat_TextView_SpinnerItem), null);
                break;
            case confirmDialogCode:
                builder.setMessage(getString(com.facebook.R.style.MessengerButton_White));
                builder.setPositiveButton( getString(com.facebook.R.style.TextAppearance_AppCompat_Widget_ActionBar_Title_Inverse), new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialog, int which) {
                        setIconTint(com.facebook.R.id.expanded_menu, false);
                        setIconTint(com.facebook.R.id.left, false);
                        // Reverting greys out both history icons, returns the view to its source
                        // image and puts every adjust bar back to its midpoint. Each
                        // resetBarProgress call also rechecks the compare button.
                        graffitiView.resetToSource();
                        resetBarProgress(com.blur.camera.cdcd.R.id.seekbar_bright);
                        resetBarProgress(com.blur.camera.cdcd.R.id.seekbar_contrast);
                        resetBarProgress(com.blur.camera.cdcd.R.id.seekbar_saturation);
                        resetBarProgress(com.blur.camera.cdcd.R.id.seekbar_warmth);
                        resetBarProgress(com.blur.camera.cdcd.R.id.seekbar_hue);
                    }
                });
                builder.setNegativeButton(getString(com.facebook.R.style.Base_Widget_AppCompat_TextView_SpinnerItem), null);
                break;
            default:
                break;
        }
        builder.create();
        builder.show();
    }

    /**
     * INVISIBLE keeps the compare button's layout space when it is hidden, so the toolbar does not
     * shift when it appears.
     */
    private void setCompareButtonVisible(boolean changed) {

        if (changed) {
            findViewById(com.ads.sdk.core.R.id.always).setVisibility(View.VISIBLE);
        } else {
            findViewById(com.ads.sdk.core.R.id.always).setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Starts in editMode. onClick switches it to saveDialogMode when the save-choice frame appears
     * and to confirmMode once a save begins; returnToEdit and cancelSave set it back.
     */
    private int mode = editMode;

    /**
     * Hides the save-choice frame, re-enables the stroke bar and hides the guide before the bitmap
     * is captured. mode moves to confirmMode, which blocks the editing buttons while the save
     * runs.
     */
    private void onSaveConfirmed() {
        findViewById(com.facebook.R.id.com_facebook_body_frame).setVisibility(View.GONE);
        toolSeekBar.setEnabled(true);
        if (graffitiView != null) {
            graffitiView.setFlagGuide(false);
        }
        mode = confirmMode;
        prepareSaveImage();
    }

    /**
     * Any earlier save bitmap is recycled before a new one is fetched, so only one is held at a
     * time. Every throwable is caught here; a failed save shows the save-failed message and
     * editing resumes.
     */
    private void prepareSaveImage() {
        try {
            if (saveBitmap != null) {
                if (!saveBitmap.isRecycled()) {
                    saveBitmap.recycle();
                }
                saveBitmap = null;
            }
            saveBitmap = graffitiView.getSaveImg();
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            final String pn = getResources().getString(com.facebook.R.style.Base_Widget_AppCompat_CompoundButton_Switch);
            String saveType = prefs.getString(pn, "save");
            if (!saveType.equals(saveType)) {
                saveBitmap.recycle();
            }
            saveImage();
        } catch(Throwable e) {
            e.printStackTrace();
            ImageUtils.showMessage(getApplicationContext(), getString(com.facebook.R.style.Platform_V21_AppCompat));
            returnToEdit();
        }
    }

    /**
     * Finds the AdView and loads a request unless the stored consent status is -10. Status 10
     * sends a plain request; any other status adds the npa extra set to 1.
     */
    private void loadAdBanner(int resId) {
        adView = (AdView) findViewById(resId);
        int consentStatus = ConsentStore.getConsentStatus(getApplicationContext());
        if(consentStatus != -10) {
            AdRequest adRequest;
            if (consentStatus == 10) {
                adRequest = new AdRequest.Builder().build();
            } else {
                Bundle extras = new Bundle();
                extras.putString("npa", "1");
                adRequest = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build();
            }
            adView.loadAd(adRequest);
        }
    }

    /**
     * Opens ASave with the saved URI and a flag for the rating prompt. Its result comes back under
     * pickFinishCode.
     */
    private void startSaveActivity(boolean askRating) {
        Intent intent = new Intent(this, ASave.class);
        intent.putExtra("SEND_IMAGE_URI", savedPath);
        intent.putExtra("SEND_AKE_RATING", askRating);
        startActivityForResult(intent, pickFinishCode);
        overridePendingTransition(com.ads.sdk.core.R.anim.abc_tooltip_enter, com.ads.sdk.core.R.anim.abc_tooltip_exit);
    }

    /**
     * Leaves save handling: mode goes back to editMode and, when a view exists, save time is
     * turned off and the guide is shown again.
     */
    private void returnToEdit() {
        mode = editMode;
        if(graffitiView != null) {
            graffitiView.setSaveTime(false);
            graffitiView.setFlagGuide(true);
        }
    }

    /**
     * Backs out of the save-choice frame. It hides the frame and re-enables the stroke bar, which
     * returnToEdit does not do, but it leaves the guide as it is.
     */
    private void cancelSave() {
        mode = editMode;
        findViewById(com.facebook.R.id.com_facebook_body_frame).setVisibility(View.GONE);
        toolSeekBar.setEnabled(true);
        graffitiView.setSaveTime(false);
    }

    /**
     * Clears the pending filter preview from the view and returns to the top panel.
     */
    private void exitFiltering() {
        filterPending = false;
        graffitiView.clearEdits();
        restoreTopPanel();
    }

    /**
     * The sub panel shown depends on whether move mode is still on.
     */
    private void restoreTopPanel() {
        switchPanel(com.facebook.R.id.com_facebook_fragment_container);
        switchSubPanel(touchMoveOn ? com.facebook.R.id.chronometer : com.ads.sdk.core.R.id.center_horizontal);
        graffitiView.setFlagGuide(true);
    }

    @SuppressWarnings("unused")
    private void saveImage() {
        // The whole bitmap is compressed to JPEG at quality 100 in memory before the file is
        // opened. createSavePath also creates the folder if needed.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        saveBitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        String path = createSavePath();
        setImageUri(Uri.parse(path));
        FileOutputStream fos = null;
        boolean isFileSaved = false;
        boolean isWriteFailed = false;
        try {
            // The name is unique only to the second, so a save within the same second replaces
            // the one before it.
            fos = new FileOutputStream(path);
            fos.write(baos.toByteArray());
            fos.close();
            scanMediaFile(path);
            isFileSaved = true;
        } catch(FileNotFoundException e) {
            isWriteFailed  = true;
        } catch(Exception e) {
            e.printStackTrace();
            if (fos != null) {
                try {
                    fos.close();
                } catch(Exception ex) {
                }
            }
        }

        // savedPath is built even when the write failed. On N and later the URI comes from the
        // FileProvider authority formed by the package name plus .provider.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Uri savedURI = FileProvider.getUriForFile(this, this.getApplicationContext().getPackageName() + ".provider", new File(path));
            savedPath = savedURI.toString();
        } else {
            savedPath = "file://" + Uri.parse(path);
        }


        if(isFileSaved) {
            if (resumed) {
                // The rating flag is set for save counts of the form 4k+3 when adAfterSave is on.
                // For example, saveCount 3 or 7 gives true, while 0, 4 or 5 gives false. A save
                // finished after onPause does not open ASave and only returns to editing.
                if(adAfterSave && (saveCount != 0) && (saveCount % 4 == 3)) {
                    startSaveActivity(true);
                    ImageUtils.showMessage(getApplicationContext(), getString(com.facebook.R.style.RtlOverlay_Widget_AppCompat_PopupMenuItem));
                } else {
                    startSaveActivity(false);
                    ImageUtils.showMessage(getApplicationContext(), getString(com.facebook.R.style.RtlOverlay_Widget_AppCompat_PopupMenuItem));
                }
            } else {
                returnToEdit();
            }
        } else {
            if(isWriteFailed) {
                ImageUtils.showMessage(getApplicationContext(), getString(com.facebook.R.style.Platform_V21_AppCompat_Light));
            } else {
                ImageUtils.showMessage(getApplicationContext(), getString(com.facebook.R.style.Platform_V21_AppCompat));
            }
            returnToEdit();
        }
    }

    /**
     * Before KitKat the gallery is opened with ACTION_PICK under pickGalleryCode; from KitKat on
     * it uses ACTION_GET_CONTENT under pickDocumentCode. Both are limited to image types.
     */
    private void pickImage() {
        fromCrop = false;
        System.gc();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            Intent intent = new Intent(Intent.ACTION_PICK);
            intent.setType("image/*");
            startActivityForResult(intent, pickGalleryCode);
        } else {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            startActivityForResult(intent, pickDocumentCode);
        }
    }

    /**
     * Drops the current view so that the next loadImage builds a fresh one, then tells the user
     * and opens the picker.
     */
    private void retryLoad() {
        if(graffitiView != null) {
            graffitiView.releaseBitmaps();
        }
        graffitiView = null;
        ImageUtils.showMessage(getApplicationContext(), getString(com.facebook.R.style.Base_Widget_AppCompat_Button_Borderless));
        pickImage();
    }

    /**
     * The positive button and cancelling both reopen the picker; the negative button leaves for
     * the top screen.
     */
    private void showLoadFailDialog() {
        AlertDialog.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            ContextThemeWrapper ctw = new ContextThemeWrapper(this, android.R.style.Theme_DeviceDefault_Dialog);
            builder = new AlertDialog.Builder(ctw);
        } else {
            builder = new AlertDialog.Builder(this);
        }
        builder.setMessage(getString(com.facebook.R.style.Base_Widget_AppCompat_Button_Borderless));

        builder.setPositiveButton(getString(com.facebook.R.style.TextAppearance_AppCompat_Widget_ActionBar_Title_Inverse), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                pickImage();
            }
        });
        builder.setNegativeButton(getString(com.facebook.R.style.Base_TextAppearance_AppCompat_Widget_Button_Borderless_Colored), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                startTopActivity();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                pickImage();
            }
        });
        builder.create();
        builder.show();
    }

    /**
     * Puts the stroke bar at 25. If the progress changes, the bar's listener sets pathSize to 50.
     * The adjust menu and move mode are also switched off, with their icons updated.
     */
    private void resetControls() {
        if (toolSeekBar != null) {
            toolSeekBar.setProgress(25);
        }
        if (expandedMenuOn) {
            expandedMenuOn = false;
            setIconTint(com.facebook.R.id.expand_activities_button, !expandedMenuOn);
        }
        if (touchMoveOn) {
            touchMoveOn = false;
            updateTouchMode(touchMoveOn);
        }
    }

    private final int maxFilterLevel = 5;

    /**
     * filterLevel wraps around within 0..maxFilterLevel. For example, +1 at 5 gives 0, and -1 at 0
     * gives 5. The new level is reapplied and shown with the btn_level icon.
     */
    private void changeFilterLevel(int inc) {
        if (inc > 0) {
            if (filterLevel == maxFilterLevel) {
                filterLevel = 0;
            } else {
                filterLevel++;
            }
        } else if (inc < 0) {
            if (filterLevel == 0) {
                filterLevel = maxFilterLevel;
            } else {
                filterLevel--;
            }
        }
        graffitiView.applyEditAction(filterLevel, filterType);
        setLevelIcon(com.ads.sdk.core.R.id.clip_horizontal, filterLevel);
    }

    /**
     * Sizes the control rows from baseSize, a pixel width read from preferences that defaults to
     * 200. Most rows give each button baseSize/5 or baseSize/6, truncated; with 200 these are 40
     * and 33.
     */
    public void setupLayoutSizes() {

        Resources r = getResources();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        final String pn = r.getString(com.facebook.R.style.TextAppearance_AppCompat_Display2);
        baseSize = prefs.getInt(pn, 200);

        ArrayList<Integer> idList = new ArrayList<>();
        float viewWidth;

        idList.clear();
        idList.add(com.facebook.R.id.screen);
        idList.add(com.facebook.R.id.scrollIndicatorDown);
        idList.add(com.facebook.R.id.right);
        idList.add(com.facebook.R.id.right_icon);
        idList.add(com.facebook.R.id.right_side);
        idList.add(com.facebook.R.id.search_bar);
        idList.add(com.facebook.R.id.search_button);
        idList.add(com.facebook.R.id.scrollIndicatorUp);
        idList.add(com.facebook.R.id.scrollView);
        idList.add(com.facebook.R.id.search_badge);
        viewWidth = baseSize / 5f;
        setViewWidths(idList, (int) viewWidth);

        idList.clear();
        idList.add(com.facebook.R.id.inline);
        idList.add(com.facebook.R.id.italic);
        idList.add(com.ads.sdk.core.R.id.iv_game_back);
        idList.add(com.facebook.R.id.large);
        idList.add(com.ads.sdk.core.R.id.iv_game_close);
        idList.add(com.blur.camera.cdcd.R.id.txt_effect_p_blur);
        idList.add(com.blur.camera.cdcd.R.id.txt_effect_p_mosa);
        idList.add(com.blur.camera.cdcd.R.id.txt_effect_p_mosa2);
        idList.add(com.blur.camera.cdcd.R.id.txt_effect_p_mosa_tra);
        idList.add(com.blur.camera.cdcd.R.id.txt_effect_p_mosa_hon);
        viewWidth = baseSize /5f;
        setViewWidths(idList, (int) viewWidth);

        idList.clear();
        idList.add(com.ads.sdk.core.R.id.light);
        idList.add(com.facebook.R.id.listMode);
        idList.add(com.ads.sdk.core.R.id.clip_horizontal);
        idList.add(com.facebook.R.id.line3);
        idList.add(com.facebook.R.id.line1);
        idList.add(com.ads.sdk.core.R.id.cdts_splash_ad_root);
        idList.add(com.ads.sdk.core.R.id.cdts_splash_ad_title);
        idList.add(com.ads.sdk.core.R.id.cdts_splash_ad_social);
        idList.add(com.ads.sdk.core.R.id.cdts_splash_ad_sponsored);
        idList.add(com.ads.sdk.core.R.id.cdts_splash_ad_social);
        viewWidth = baseSize / 5f;
        setViewWidths(idList, (int) viewWidth);

        idList.clear();
        idList.add(com.facebook.R.id.icon_group);
        idList.add(com.ads.sdk.core.R.id.icon_only);
        idList.add(com.ads.sdk.core.R.id.ifRoom);
        idList.add(com.facebook.R.id.info);
        idList.add(com.facebook.R.id.image);
        idList.add(com.blur.camera.cdcd.R.id.txt_effect_f_blur);
        idList.add(com.blur.camera.cdcd.R.id.txt_effect_f_mosa);
        idList.add(com.blur.camera.cdcd.R.id.txt_effect_f_mosa2);
        idList.add(com.blur.camera.cdcd.R.id.txt_effect_f_mosa_tra);
        idList.add(com.blur.camera.cdcd.R.id.txt_effect_f_mosa_hon);
        viewWidth = baseSize / 5f;
        setViewWidths(idList, (int) viewWidth);

        idList.clear();
        idList.add(com.ads.sdk.core.R.id.listView);
        idList.add(com.facebook.R.id.media_actions);
        idList.add(com.facebook.R.id.icon);
        idList.add(com.facebook.R.id.expand_activities_button);
        idList.add(com.ads.sdk.core.R.id.clip_vertical);
        idList.add(com.facebook.R.id.message);
        idList.add(com.ads.sdk.core.R.id.cdts_splash_adt_icon);
        idList.add(com.ads.sdk.core.R.id.cdts_splash_icon_fl);
        idList.add(com.ads.sdk.core.R.id.cdts_splash_ad_image);
        idList.add(com.ads.sdk.core.R.id.cdts_splash_ad_fb_root);
        idList.add(com.ads.sdk.core.R.id.cdts_splash_app_name);
        idList.add(com.ads.sdk.core.R.id.cdts_star_close);
        viewWidth = baseSize / 6f;
        setViewWidths(idList, (int) viewWidth);

        idList.clear();
        idList.add(com.facebook.R.id.select_dialog_listview);
        idList.add(com.facebook.R.id.shortcut);
        idList.add(com.ads.sdk.core.R.id.showCustom);
        idList.add(com.ads.sdk.core.R.id.cdts_splash_ad_icon);
        idList.add(com.ads.sdk.core.R.id.cdts_splash_ad_icon);
        idList.add(com.ads.sdk.core.R.id.cdts_splash_ad_icon);
        viewWidth = baseSize / 6f;
        setViewWidths(idList, (int) viewWidth);
        SeekBar offsetBar = ((SeekBar) findViewById(com.ads.sdk.core.R.id.showHome));
        ViewGroup.LayoutParams lp = offsetBar.getLayoutParams();
        // The offset bar takes what is left after three sixth-width buttons. With a baseSize of
        // 200 that is about 200 − 3 × 33.33, which truncates to 100.
        lp.width = (int) (baseSize - viewWidth * 3);
        offsetBar.setLayoutParams(lp);

        idList.clear();
        idList.add(com.ads.sdk.core.R.id.fill);
        idList.add(com.facebook.R.id.expanded_menu);
        idList.add(com.facebook.R.id.left);
        idList.add(com.facebook.R.id.list_item);
        idList.add(com.ads.sdk.core.R.id.cdts_splash_ad_icon);
        idList.add(com.ads.sdk.core.R.id.cdts_splash_ad_fl);
        idList.add(com.ads.sdk.core.R.id.cdts_splash_ad_open);
        idList.add(com.ads.sdk.core.R.id.cdts_splash_app_icon);
        // The last row shares the width left after a fixed pixel sum of one elevation, one 45dp
        // value and ten 48dp values, divided among four buttons. Both the dimensions and baseSize
        // are in pixels.
        float fixedWidth = r.getDimension(com.facebook.R.dimen.cardview_default_elevation) + r.getDimension(com.ads.sdk.core.R.dimen.cdts_h45dp) + r.getDimension(com.ads.sdk.core.R.dimen.cdts_h48dp) * 10;
        viewWidth = (baseSize - fixedWidth) / 4f;
        setViewWidths(idList, (int) viewWidth);

    }

    /**
     * Puts the bar at its midpoint. Its change listener sends the neutral value to graffitiView if
     * the progress moved, and the compare button is then rechecked.
     */
    public void resetBarProgress(int id) {
        ((SeekBar) findViewById(id)).setProgress(((SeekBar) findViewById(id)).getMax() / 2);
        checkAdjustChanged();
    }

    /**
     * The fullscreen flag is added before super.onCreate and setContentView so that the first
     * layout is already fullscreen. initViews must run after setContentView and before
     * setupLayoutSizes, since both look up views.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(com.ads.sdk.core.R.layout.activity_cdtssplash);
        AdInitHelper.onActivityCreated(this);
        mAdBannerView = (TSBannerAdViewEx) findViewById(TSResourceUtil.getId(this,"ad_banner_id" ));

        savedUri = null;
        try {
            fromCrop = getIntent().getBooleanExtra("From_ACropActivity_Cropped", false);
        } catch(Exception ee) {
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        try {
            // The preference default and the later comparison use the same string, so only a
            // stored value different from the default counts as a start-up image.
            final String prefUri = prefs.getString(getString(com.facebook.R.style.TextAppearance_AppCompat_Inverse), getString(com.facebook.R.style.TextAppearance_AppCompat_Subhead_Inverse));
            savedUri = Uri.parse(prefUri);
        } catch(Exception e) {
        }

        try {
            blurSize = prefs.getInt(getString(com.facebook.R.style.RtlUnderlay_Widget_AppCompat_ActionButton), 3);
            saveCount = prefs.getInt(getString(com.facebook.R.style.TextAppearance_AppCompat_SearchResult_Subtitle), 0);
            adAfterSave = prefs.getBoolean(getString(com.facebook.R.style.RtlOverlay_Widget_AppCompat_Search_DropDown_Text), true);
            reverseBlur = prefs.getBoolean(getString(com.facebook.R.style.RtlOverlay_Widget_AppCompat_SearchView_MagIcon), false);
        } catch(Exception e) {
        }

        // Locale equality compares both language and country, so only ja_JP keeps the flag on. The
        // false value is stored so that later reads agree.
        if (adAfterSave && !Locale.getDefault().equals(Locale.JAPAN)) {
            adAfterSave = false;
            try {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean(getString(com.facebook.R.style.RtlOverlay_Widget_AppCompat_Search_DropDown_Text), adAfterSave);
                editor.apply();
            } catch (Exception e) {
            }
        }


        initViews();
        panelId = com.facebook.R.id.com_facebook_fragment_container;
        subPanelId = com.ads.sdk.core.R.id.center_horizontal;
        setupLayoutSizes();

        // With a stored image, the async load is started. Otherwise the load-failed message is
        // shown and the picker opens.
        if (savedUri != null && !savedUri.toString().equals(getString(com.facebook.R.style.TextAppearance_AppCompat_Subhead_Inverse))) {
            loadImageAsync(savedUri);
        } else if(graffitiView == null) {
            System.gc();
            ImageUtils.showMessage(getApplicationContext(), getString(com.facebook.R.style.Base_Widget_AppCompat_Button_Borderless));
            pickImage();
        }
    }

    /**
     * Pixel width that setupLayoutSizes divides among the control rows. Only that method sets it.
     */
    private float baseSize;

    /**
     * Resizes the canvas container to the given pixel size.
     */
    public void setPreviewSize(int width, int height) {
        ViewGroup.LayoutParams params = canvasLayout.getLayoutParams();
        params.width = width;
        params.height = height;
        canvasLayout.setLayoutParams(params);
    }

    /**
     * Connects every control to this activity and sets the starting look: both history icons
     * tinted as unavailable, the fill icon at blurSize, and offset_img_00 highlighted.
     */
    private void initViews() {
        canvasLayout = (RelativeLayout) findViewById(com.ads.sdk.core.R.id.native_ad_title);

        findViewById(com.ads.sdk.core.R.id.listView).setOnClickListener(this);
        findViewById(com.facebook.R.id.message).setOnClickListener(this);
        findViewById(com.facebook.R.id.icon).setOnClickListener(this);
        findViewById(com.facebook.R.id.expand_activities_button).setOnClickListener(this);
        findViewById(com.facebook.R.id.media_actions).setOnClickListener(this);
        findViewById(com.ads.sdk.core.R.id.cdts_splash_adt_icon).setOnClickListener(this);
        findViewById(com.ads.sdk.core.R.id.cdts_star_close).setOnClickListener(this);
        findViewById(com.ads.sdk.core.R.id.cdts_splash_ad_image).setOnClickListener(this);
        findViewById(com.ads.sdk.core.R.id.cdts_splash_ad_fb_root).setOnClickListener(this);
        findViewById(com.ads.sdk.core.R.id.cdts_splash_icon_fl).setOnClickListener(this);
        findViewById(com.facebook.R.id.text).setOnClickListener(this);
        findViewById(com.facebook.R.id.text2).setOnClickListener(this);
        findViewById(com.facebook.R.id.textSpacerNoButtons).setOnClickListener(this);
        findViewById(com.blur.camera.cdcd.R.id.t_save_type01).setOnClickListener(this);
        findViewById(com.blur.camera.cdcd.R.id.t_save_type02).setOnClickListener(this);
        findViewById(com.blur.camera.cdcd.R.id.t_save_type01_d).setOnClickListener(this);
        findViewById(com.blur.camera.cdcd.R.id.t_save_type02_d).setOnClickListener(this);
        findViewById(com.blur.camera.cdcd.R.id.t_save_type_back).setOnClickListener(this);
        findViewById(com.ads.sdk.core.R.id.fill).setOnClickListener(this);
        findViewById(com.facebook.R.id.expanded_menu).setOnClickListener(this);
        ((ImageView) findViewById(com.facebook.R.id.expanded_menu)).setColorFilter(ContextCompat.getColor(this, com.ads.sdk.core.R.color.black_66));
        findViewById(com.facebook.R.id.left).setOnClickListener(this);
        ((ImageView) findViewById(com.facebook.R.id.left)).setColorFilter(ContextCompat.getColor(this, com.ads.sdk.core.R.color.black_66));
        findViewById(com.facebook.R.id.list_item).setOnClickListener(this);

        setLevelIcon(com.ads.sdk.core.R.id.fill, blurSize);
        findViewById(com.facebook.R.id.inline).setOnClickListener(this);
        findViewById(com.facebook.R.id.italic).setOnClickListener(this);
        findViewById(com.ads.sdk.core.R.id.iv_game_back).setOnClickListener(this);
        findViewById(com.facebook.R.id.large).setOnClickListener(this);
        findViewById(com.ads.sdk.core.R.id.iv_game_close).setOnClickListener(this);
        findViewById(com.facebook.R.id.icon_group).setOnClickListener(this);
        findViewById(com.ads.sdk.core.R.id.icon_only).setOnClickListener(this);
        findViewById(com.ads.sdk.core.R.id.ifRoom).setOnClickListener(this);
        findViewById(com.facebook.R.id.info).setOnClickListener(this);
        findViewById(com.facebook.R.id.image).setOnClickListener(this);
        findViewById(com.facebook.R.id.line1).setOnClickListener(this);
        findViewById(com.facebook.R.id.listMode).setOnClickListener(this);
        findViewById(com.ads.sdk.core.R.id.light).setOnClickListener(this);
        findViewById(com.facebook.R.id.line3).setOnClickListener(this);
        findViewById(com.blur.camera.cdcd.R.id.txt_effect_f_blur).setOnClickListener(this);
        findViewById(com.blur.camera.cdcd.R.id.txt_effect_f_mosa).setOnClickListener(this);
        findViewById(com.blur.camera.cdcd.R.id.txt_effect_f_mosa2).setOnClickListener(this);
        findViewById(com.blur.camera.cdcd.R.id.txt_effect_f_mosa_tra).setOnClickListener(this);
        findViewById(com.blur.camera.cdcd.R.id.txt_effect_f_mosa_hon).setOnClickListener(this);
        findViewById(com.ads.sdk.core.R.id.clip_horizontal).setOnClickListener(this);
        findViewById(com.facebook.R.id.screen).setOnClickListener(this);
        findViewById(com.facebook.R.id.scrollIndicatorDown).setOnClickListener(this);
        findViewById(com.facebook.R.id.right_icon).setOnClickListener(this);
        findViewById(com.facebook.R.id.right).setOnClickListener(this);
        findViewById(com.facebook.R.id.right_side).setOnClickListener(this);

        offsetImageId = com.facebook.R.id.offset_img_00;
        findViewById(com.facebook.R.id.select_dialog_listview).setOnClickListener(this);
        findViewById(com.facebook.R.id.shortcut).setOnClickListener(this);
        findViewById(com.ads.sdk.core.R.id.showCustom).setOnClickListener(this);
        ((ImageView) findViewById(offsetImageId)).setColorFilter(ContextCompat.getColor(this, com.facebook.R.color.material_grey_800));

        // Passing 33 and 43 as the old types clears the highlight on those tabs while types 32 and
        // 42 are highlighted.
        effectType = 32;
        filterType = 42;
        updateTabColors(33, effectType);
        updateTabColors(43, filterType);

        findViewById(com.facebook.R.id.com_facebook_smart_instructions_or).setOnLongClickListener(this);
        findViewById(com.facebook.R.id.com_facebook_smart_instructions_or).setOnClickListener(this);
        findViewById(com.ads.sdk.core.R.id.clip_vertical).setOnClickListener(this);
        toolSeekBar = (SeekBar) findViewById(com.ads.sdk.core.R.id.button_show_pause_ad);
        toolSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            // Progress 0 gives a stroke of 1 and any other progress gives twice its value; for
            // example, 10 gives 20. This keeps the width from ever being 0.
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (progress == 0) {
                    pathSize = 1;
                } else {
                    pathSize = progress * 2;
                }
                if (graffitiView != null) {
                    graffitiView.setPathSize(pathSize);
                }
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }


            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        SeekBar offsetSeekBar = ((SeekBar) findViewById(com.ads.sdk.core.R.id.showHome));
        offsetSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Holds the last doubled offset. The stop-tracking handler sends it again so the view
            // ends on the final value.
            int offset = 0;
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                offset =  progress * 2;
                if (graffitiView != null) {
                    graffitiView.setOffset(progress * 2);
                }
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }


            public void onStopTrackingTouch(SeekBar seekBar) {
                if (graffitiView != null) {
                    graffitiView.setOffset(offset);
                }
            }
        });

        findViewById(com.ads.sdk.core.R.id.fill_horizontal).setOnClickListener(this);
        findViewById(com.facebook.R.id.home).setOnClickListener(this);
        findViewById(com.ads.sdk.core.R.id.fill_vertical).setOnClickListener(this);
        findViewById(com.facebook.R.id.forever).setOnClickListener(this);
        findViewById(com.ads.sdk.core.R.id.homeAsUp).setOnClickListener(this);
        findViewById(com.facebook.R.id.async).setOnClickListener(this);

        // Holding this button shows the original image
        ((ImageView) findViewById(com.ads.sdk.core.R.id.always)).setOnTouchListener(new View.OnTouchListener() {
            // Pressing shows the original image and releasing shows the edit. Returning true
            // consumes the whole gesture, so the up event reaches this listener.
            public boolean onTouch(View v, MotionEvent me) {
                if (me.getAction() == MotionEvent.ACTION_DOWN) {
                    if (graffitiView != null) {
                        graffitiView.setFlag_seeOriginal(true);
                    }
                } else if (me.getAction() == MotionEvent.ACTION_UP) {
                    if(graffitiView != null) {
                        graffitiView.setFlag_seeOriginal(false);
                    }
                }
                return true;
            }
        });

        SeekBar bar;
        bar = ((SeekBar) findViewById(com.blur.camera.cdcd.R.id.seekbar_bright));
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            // Brightness is centred at 0: progress 50 sends 0 and progress 0 sends −50.
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (graffitiView != null) {
                    graffitiView.setBrightPaint(progress - 50);
                }
            }

            // While a bar is being dragged, the other adjust tabs are hidden. On release they
            // return and the compare button is rechecked.
            public void onStartTrackingTouch(SeekBar seekBar) {
                highlightTab(true, com.facebook.R.id.never_display);
            }


            public void onStopTrackingTouch(SeekBar seekBar) {
                checkAdjustChanged();
                highlightTab(false, com.facebook.R.id.never_display);
            }
        });

        bar = ((SeekBar) findViewById(com.blur.camera.cdcd.R.id.seekbar_contrast));
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            // Contrast receives the raw progress.
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (graffitiView != null) {
                    graffitiView.setContrast(progress);
                }
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
                highlightTab(true, com.facebook.R.id.none);
            }


            public void onStopTrackingTouch(SeekBar seekBar) {
                checkAdjustChanged();
                highlightTab(false, com.facebook.R.id.none);
            }
        });

        bar = ((SeekBar) findViewById(com.blur.camera.cdcd.R.id.seekbar_saturation));
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            // Saturation receives the raw progress.
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (graffitiView != null) {
                    graffitiView.setSaturation(progress);
                }
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
                highlightTab(true, com.facebook.R.id.notification_background);
            }


            public void onStopTrackingTouch(SeekBar seekBar) {
                checkAdjustChanged();
                highlightTab(false, com.facebook.R.id.notification_background);
            }
        });

        bar = ((SeekBar) findViewById(com.blur.camera.cdcd.R.id.seekbar_warmth));
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (graffitiView != null) {
                    // Progress 0 is sent as 1, so warmth never receives 0.
                    graffitiView.setWarmth(progress == 0 ? 1 : progress);
                }
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
                highlightTab(true, com.facebook.R.id.notification_main_column);
            }


            public void onStopTrackingTouch(SeekBar seekBar) {
                checkAdjustChanged();
                highlightTab(false, com.facebook.R.id.notification_main_column);
            }
        });

        bar = ((SeekBar) findViewById(com.blur.camera.cdcd.R.id.seekbar_hue));
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (graffitiView != null) {
                    // Hue is centred at 0: progress 180 sends 0 and progress 0 sends −180.
                    graffitiView.setHue(progress - 180);
                }
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
                highlightTab(true, com.facebook.R.id.normal);
            }


            public void onStopTrackingTouch(SeekBar seekBar) {
                checkAdjustChanged();
                highlightTab(false, com.facebook.R.id.normal);
            }
        });
    }

    /**
     * Editing buttons work only in editMode; in the two save modes only the save-choice buttons
     * respond.
     */
    @Override
    public void onClick(View v) {
        final int vId = v.getId();
        if (mode != saveDialogMode && mode != confirmMode) {
            // With tabPending set, any click other than the five effect buttons just closes the
            // checkbox sub panel and is otherwise ignored. The effect buttons go on to
            // selectEffectType, which clears the flag.
            if (vId == com.facebook.R.id.inline || vId == com.facebook.R.id.italic ||
                vId == com.ads.sdk.core.R.id.iv_game_back || vId == com.facebook.R.id.large || vId == com.ads.sdk.core.R.id.iv_game_close) {
            } else if (tabPending) {
                switchPanel(com.facebook.R.id.com_facebook_fragment_container);
                switchSubPanel(com.ads.sdk.core.R.id.center_horizontal);
                if (graffitiView != null) {
                    graffitiView.setFlagGuide(true);
                }
                tabPending = false;
                return;
            }
            switch (vId) {
                case com.facebook.R.id.left:
                    if (graffitiView != null) {
                        if (!expandedMenuOn) {
                            // Undo runs only when there is history behind the current position,
                            // and redo only when getbackSize is below getListSize. Both are
                            // blocked while the adjust menu is open.
                            if (graffitiView.getbackSize() > 0) {
                                new HistoryTask(this).execute(1);
                            }
                        }
                    }
                    break;
                case com.facebook.R.id.expanded_menu:
                    if (graffitiView != null) {
                        if (!expandedMenuOn) {
                            if (graffitiView.getbackSize() < graffitiView.getListSize()) {
                                new HistoryTask(this).execute(0);
                            }
                        }
                    }
                    break;
                case com.facebook.R.id.list_item:
                    if (graffitiView != null) {
                        if (!expandedMenuOn) {
                            // Opens the checkbox sub panel. tabPending makes the next click or
                            // back press close it.
                            tabPending = true;
                            switchSubPanel(com.facebook.R.id.checkbox);
                        }
                    }
                    break;
                case com.facebook.R.id.line1:
                    if (graffitiView != null) {
                        filterPending = false;
                        restoreTopPanel();
                        // Commits the previewed filter as a history action with the current type
                        // and level, then closes the filter panel. Afterwards expanded_menu is
                        // active and left is greyed out.
                        graffitiView.addAction(filterType, filterLevel);
                        setIconTint(com.facebook.R.id.expanded_menu, true);
                        setIconTint(com.facebook.R.id.left, false);
                    }
                    break;
                case com.facebook.R.id.line3:
                    if (graffitiView != null) {
                        // line3 lowers the filter level; clip_horizontal and listMode below raise
                        // it, with wrap-around.
                        changeFilterLevel(-1);
                    }
                    break;
                case com.ads.sdk.core.R.id.clip_horizontal:
                case com.facebook.R.id.listMode:
                    if (graffitiView != null) {
                        changeFilterLevel(1);
                    }
                    break;
                case com.facebook.R.id.select_dialog_listview:
                    updateOffsetImage(0);
                    break;
                case com.facebook.R.id.shortcut:
                    updateOffsetImage(1);
                    break;
                case com.ads.sdk.core.R.id.showCustom:
                    updateOffsetImage(2);
                    break;
                case com.ads.sdk.core.R.id.fill:
                    if (graffitiView != null) {
                        if(!expandedMenuOn) {
                            String pn = getPackageName().substring(6, 15);
                            if (!pn.equals(pn)) {
                                graffitiView = null;
                                return;
                            }
                            // Outside blur-panel and move modes the click cycles blurSize, for
                            // example 5 to 1 going up or 1 to 5 in reverse. Otherwise the click
                            // leaves those modes and the icon goes back to blurSize.
                            if (!blurPanelOn && !touchMoveOn) {
                                if (reverseBlur) {
                                    blurSize--;
                                    if (blurSize < 1) {
                                        blurSize = 5;
                                    }
                                } else {
                                    blurSize++;
                                    if (blurSize > 5) {
                                        blurSize = 1;
                                    }
                                }
                                graffitiView.setBlurSize(blurSize);
                                setLevelIcon(com.ads.sdk.core.R.id.fill, blurSize);
                            } else {
                                if (touchMoveOn) {
                                    touchMoveOn = false;
                                    graffitiView.setTouchMove(touchMoveOn);
                                    updateTouchMode(touchMoveOn);
                                }
                                blurPanelOn = false;
                                graffitiView.setPointEdit(blurPanelOn, blurPanelOn ? 39 : effectType);
                                setToggleIcon(blurPanelOn);
                                if (blurPanelOn) {
                                    setLevelIcon(com.ads.sdk.core.R.id.fill, 0);
                                } else {
                                    setLevelIcon(com.ads.sdk.core.R.id.fill, blurSize);
                                }
                            }
                        }
                    }
                    break;
                case com.facebook.R.id.inline:
                    if (graffitiView != null) {
                        selectEffectType(32);
                    }
                    break;
                case com.facebook.R.id.italic:
                    if (graffitiView != null) {
                        selectEffectType(33);
                    }
                    break;
                case com.facebook.R.id.info:
                // Each filter has an icon and a label, and a click on either one selects the same
                // type.
                case com.blur.camera.cdcd.R.id.txt_effect_f_mosa_tra:
                    if (graffitiView != null) {
                        selectFilterType(44);
                    }
                    break;
                case com.facebook.R.id.image:
                case com.blur.camera.cdcd.R.id.txt_effect_f_mosa_hon:
                    if (graffitiView != null) {
                        selectFilterType(47);
                    }
                    break;
                case com.ads.sdk.core.R.id.ifRoom:
                case com.blur.camera.cdcd.R.id.txt_effect_f_mosa2:
                    if (graffitiView != null) {
                        selectFilterType(46);
                    }
                    break;
                case com.facebook.R.id.large:
                    if (graffitiView != null) {
                        selectEffectType(34);
                    }
                    break;
                case com.facebook.R.id.icon_group:
                case com.blur.camera.cdcd.R.id.txt_effect_f_blur:
                    if (graffitiView != null) {
                        selectFilterType(42);
                    }
                    break;
                case com.ads.sdk.core.R.id.icon_only:
                case com.blur.camera.cdcd.R.id.txt_effect_f_mosa:
                    if (graffitiView != null) {
                        selectFilterType(43);
                    }
                    break;
                case com.ads.sdk.core.R.id.iv_game_back:
                    if (graffitiView != null) {
                        selectEffectType(36);
                    }
                    break;
                case com.ads.sdk.core.R.id.iv_game_close:
                    if (graffitiView != null) {
                        selectEffectType(37);
                    }
                    break;
                case com.ads.sdk.core.R.id.light:
                    if (graffitiView != null) {
                        // Discards the filter preview.
                        exitFiltering();
                    }
                    break;
                case com.ads.sdk.core.R.id.cdts_splash_ad_image:
                case com.facebook.R.id.icon:
                    if (graffitiView != null) {
                        // Closes the adjust menu first, then asks before reverting to the source.
                        closeExpandedMenu();
                        confirmReset();
                    }
                    break;
                case com.ads.sdk.core.R.id.cdts_splash_app_name:
                case com.ads.sdk.core.R.id.clip_vertical:
                    if (graffitiView != null) {
                        closeExpandedMenu();
                        // Toggles move mode, keeping the view and the button highlight in step.
                        touchMoveOn = !touchMoveOn;
                        graffitiView.setTouchMove(touchMoveOn);
                        updateTouchMode(touchMoveOn);
                    }
                    break;
                case com.facebook.R.id.right:
                    if (graffitiView != null) {
                        graffitiView.rotateByAspect();
                    }
                    break;
                case com.facebook.R.id.right_icon:
                    if (graffitiView != null) {
                        graffitiView.rotateLeft();
                    }
                    break;
                case com.facebook.R.id.right_side:
                    if (graffitiView != null) {
                        touchMoveOn = false;
                        graffitiView.setTouchMove(touchMoveOn);
                        updateTouchMode(touchMoveOn);
                    }
                    break;
                case com.facebook.R.id.screen:
                    if (graffitiView != null) {
                        // Each click zooms by a fixed factor: 1.2 enlarges and 0.8 shrinks.
                        graffitiView.setMoveZoom(1.2f);
                    }
                    break;
                case com.facebook.R.id.scrollIndicatorDown:
                    if (graffitiView != null) {
                        graffitiView.setMoveZoom(0.8f);
                    }
                    break;
                case com.facebook.R.id.async:
                    closeExpandedMenu();
                    break;
                case com.ads.sdk.core.R.id.cdts_splash_adt_icon:
                case com.ads.sdk.core.R.id.listView:
                    if (graffitiView != null) {
                        // Entering the filter panel switches off move mode and the adjust menu.
                        // copyDisplayToBase saves the current image, so selectFilterType can
                        // restore it before applying a different type.
                        if (touchMoveOn) {
                            touchMoveOn = false;
                            graffitiView.setTouchMove(touchMoveOn);
                            updateTouchMode(touchMoveOn);
                        }
                        closeExpandedMenu();
                        filterPending = true;
                        switchPanel(com.facebook.R.id.com_facebook_device_auth_instructions);
                        switchSubPanel(com.facebook.R.id.center);
                        graffitiView.setFlagGuide(false);
                        graffitiView.copyDisplayToBase();
                        graffitiView.applyEditAction(filterLevel, filterType);
                    }
                    break;
                case com.ads.sdk.core.R.id.cdts_star_close:
                case com.facebook.R.id.message:
                    if (graffitiView != null) {
                        // Save time is set on the view before the check. An image that
                        // isTransformed reports as changed shows the save-choice frame and waits
                        // for a choice in saveDialogMode; otherwise the save begins at once.
                        graffitiView.setSaveTime(true);
                        closeExpandedMenu();
                        if (saveAfterEdit) {
                            if (graffitiView.isTransformed()) {
                                mode = saveDialogMode;
                                findViewById(com.facebook.R.id.com_facebook_body_frame).setVisibility(View.VISIBLE);
                                toolSeekBar.setEnabled(false);
                            } else {
                                onSaveConfirmed();
                            }
                        } else {
                            onSaveConfirmed();
                        }
                    }
                    break;
                case com.ads.sdk.core.R.id.fill_horizontal:
                    resetBarProgress(com.blur.camera.cdcd.R.id.seekbar_bright);
                    break;
                case com.ads.sdk.core.R.id.fill_vertical:
                    resetBarProgress(com.blur.camera.cdcd.R.id.seekbar_contrast);
                    break;
                case com.ads.sdk.core.R.id.homeAsUp:
                    resetBarProgress(com.blur.camera.cdcd.R.id.seekbar_warmth);
                    break;
                case com.facebook.R.id.forever:
                    resetBarProgress(com.blur.camera.cdcd.R.id.seekbar_hue);
                    break;
                case com.facebook.R.id.home:
                    resetBarProgress(com.blur.camera.cdcd.R.id.seekbar_saturation);
                    break;
                case com.facebook.R.id.com_facebook_smart_instructions_or:
                    if (graffitiView != null) {
                        if (!expandedMenuOn) {
                            // If move mode is on, this click only leaves it. Otherwise it toggles
                            // the blur panel, and the fill icon shows level 0 while the panel is
                            // on.
                            if (touchMoveOn) {
                                touchMoveOn = false;
                                graffitiView.setTouchMove(touchMoveOn);
                                updateTouchMode(touchMoveOn);
                            } else {
                                blurPanelOn = !blurPanelOn;
                                graffitiView.setPointEdit(blurPanelOn, blurPanelOn ? 39 : effectType);
                                setToggleIcon(blurPanelOn);
                                if (blurPanelOn) {
                                    setLevelIcon(com.ads.sdk.core.R.id.fill, 0);
                                } else {
                                    setLevelIcon(com.ads.sdk.core.R.id.fill, blurSize);
                                }
                            }
                        }
                    }
                    break;
                case com.ads.sdk.core.R.id.cdts_splash_ad_fb_root:
                case com.facebook.R.id.expand_activities_button:
                    if (graffitiView != null) {
                        if (touchMoveOn) {
                            touchMoveOn = false;
                            graffitiView.setTouchMove(touchMoveOn);
                            updateTouchMode(touchMoveOn);
                        }
                        // Toggles the adjust menu after leaving move mode. The button is untinted
                        // while the menu is closed.
                        expandedMenuOn = !expandedMenuOn;
                        setIconTint(com.facebook.R.id.expand_activities_button, !expandedMenuOn);
                        setAdjustMenu(expandedMenuOn);
                    }
                    break;
                case com.ads.sdk.core.R.id.cdts_splash_icon_fl:
                case com.facebook.R.id.media_actions:
                    // Leaves move mode and the adjust menu, then shows the offset menu in place of
                    // the main panel.
                    if (touchMoveOn) {
                        touchMoveOn = false;
                        graffitiView.setTouchMove(touchMoveOn);
                        updateTouchMode(touchMoveOn);
                    }
                    closeExpandedMenu();
                    setOffsetMenuShown(true);
                    break;
                default:
                    break;
            }
        } else {
            switch (vId) {
                // These choices and the back option call resetToSaved before saving; the type01
                // choices save the image as it is.
                case com.facebook.R.id.text2:
                case com.blur.camera.cdcd.R.id.t_save_type02:
                case com.blur.camera.cdcd.R.id.t_save_type02_d:
                    graffitiView.resetToSaved();
                    onSaveConfirmed();
                    break;
                case com.facebook.R.id.textSpacerNoButtons:
                case com.blur.camera.cdcd.R.id.t_save_type_back:
                    graffitiView.resetToSaved();
                    onSaveConfirmed();
                    break;
                case com.facebook.R.id.text:
                case com.blur.camera.cdcd.R.id.t_save_type01:
                case com.blur.camera.cdcd.R.id.t_save_type01_d:
                    onSaveConfirmed();
                    break;
                default:
                    break;
            }
        }
    }

    private boolean offsetMenuShown = false;

    /**
     * Swaps the offset menu with whatever main panel panelId names, so panelId must not change
     * while the menu is open. The view is told about offset menu time only when the menu opens.
     */
    public void setOffsetMenuShown(boolean shown) {
        offsetMenuShown = shown;
        if (shown) {
            if(graffitiView != null) {
                graffitiView.setOffsetMenuTime(true);
            }
            animateVisibility(com.facebook.R.id.com_facebook_smart_instructions_0, View.VISIBLE);
            animateVisibility(panelId, View.GONE);
        } else {
            animateVisibility(com.facebook.R.id.com_facebook_smart_instructions_0, View.GONE);
            animateVisibility(panelId, View.VISIBLE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case pickGalleryCode:
                if (resultCode == RESULT_OK && data != null) {
                    Uri uri = null;
                    if (data.getData() != null) {
                        uri = data.getData();
                    } else {
                        SharedPreferences pref = getPreferences(MODE_PRIVATE);
                        String spUri = pref.getString("pictureUri", "");
                        // A missing preference gives an empty string, which parses to a URI whose
                        // text is empty, so the load-failed dialog is shown.
                        uri = Uri.parse(spUri);
                    }
                    if(uri != null && !uri.toString().isEmpty()) {
                        loadImage(uri);
                    } else {
                        showLoadFailDialog();
                    }
                } else if (resultCode == RESULT_CANCELED){
                    // A cancelled pick leaves for the top screen only when no image is loaded yet;
                    // otherwise editing continues with the current image.
                    if (graffitiView == null) {
                        startTopActivity();
                    }
                }
                break;
            case pickDocumentCode:
                if (resultCode == RESULT_OK && data != null) {
                    Uri uri = null;
                    if (data.getData() != null) {
                        uri = data.getData();
                    } else {
                        SharedPreferences pref = getPreferences(MODE_PRIVATE);
                        String spUri = pref.getString("pictureUri", "");
                        uri = Uri.parse(spUri);
                    }
                    if(uri != null && !uri.toString().isEmpty()) {
                        loadImage(uri);
                    } else {
                        showLoadFailDialog();
                    }
                } else if (resultCode == RESULT_CANCELED){
                    if (graffitiView == null) {
                        startTopActivity();
                    }
                }
                break;
            case pickFinishCode:
                // RESULT_OK from ASave leaves for the top screen. Any other result re-reads
                // saveCount and adAfterSave from preferences so the next save uses the stored
                // values, then returns to editing.
                if (resultCode == AEdit.RESULT_OK) {
                    startTopActivity();
                } else {
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                    try {
                        saveCount = prefs.getInt(getString(com.facebook.R.style.TextAppearance_AppCompat_SearchResult_Subtitle), 0);
                        adAfterSave = prefs.getBoolean(getString(com.facebook.R.style.RtlOverlay_Widget_AppCompat_Search_DropDown_Text), true);
                    } catch (Exception e) {
                    }
                    returnToEdit();
                }
                break;
        }
    }

    /**
     * Clearing imageOk makes a load that is still running discard its result. When nothing is
     * loading, this leaves at once.
     */
    public void finishIfNotLoaded() {
        // With no load running, it shows the message and leaves immediately.
        imageOk = false;
        if (!loadingFlag) {
            ImageUtils.showMessage(getApplicationContext(), getString(com.facebook.R.style.Base_Widget_AppCompat_Button_Borderless_Colored));
            startTopActivity();
        }
    }

    /**
     * Opens ATop with CALL_TOP set and finishes this activity.
     */
    private void startTopActivity() {
        Intent intent = new Intent(this, ATop.class);
        intent.putExtra("CALL_TOP", true);
        startActivity(intent);
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Each back press closes one layer, checked in this order: tab panel, filter preview, move
        // mode, offset menu, adjust menu. Only then does mode decide between the reset dialog, the
        // exit dialog or a return to editing. The back key is always consumed; other keys return
        // false.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (tabPending) {
                resetTabMode();
                return true;
            }
            if (filterPending) {
                exitFiltering();
                return true;
            }
            if (touchMoveOn) {
                touchMoveOn = !touchMoveOn;
                graffitiView.setTouchMove(touchMoveOn);
                updateTouchMode(touchMoveOn);
                return true;
            }
            if (offsetMenuShown) {
                setOffsetMenuShown(false);
                return true;
            }
            if (expandedMenuOn) {
                closeExpandedMenu();
                return true;
            }
            switch (mode) {
                case editMode:
                    // With no image loaded, back leaves directly without a dialog.
                    if (graffitiView == null) {
                        startTopActivity();
                    } else {
                        showConfirmDialog(resetDialogCode);
                    }
                    break;
                case saveDialogMode:
                    showConfirmDialog(exitDialogCode);
                    break;
                case confirmMode:
                    mode = editMode;
                    returnToEdit();
                    break;
                default:
                    break;
            }
            return true;
        }
        return false;
    }

    private void refreshAd() {
        requestAds();
    }

    /**
     * Listener that, when an ad is closed, calls requestAds on the activity and then opens ASave
     * without the rating prompt. It holds a strong reference to the activity.
     */
    static class AdClosedListener extends AdListener {

        final AEdit edit;
        AdClosedListener(AEdit edit) {
            this.edit = edit;
        }

        @Override
        public void onAdClosed() {
            edit.requestAds();
            edit.startSaveActivity(false);
        }
    }

    // Builds the ad requests for the current consent state without loading them
    final void requestAds() {
        int consentStatus = ConsentStore.getConsentStatus(getApplicationContext());
        // Consent status −10 skips all requests.
        if(consentStatus == -10) {
            return;
        }


        if (consentStatus == 10) {
            new AdRequest.Builder().build();
        }
        Bundle extras = new Bundle();
        extras.putString("npa", "1");
        new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build();
    }

    /**
     * Sets the line-mode label to the straight or free text, matching the two items in the
     * long-click dialog.
     */
    private void setLineModeText(boolean straight) {
        if (straight) {
            ((TextView) findViewById(com.ads.sdk.core.R.id.cdts_splash_ad_medaview)).setText(getString(com.facebook.R.style.Base_Widget_AppCompat_RatingBar));
        } else {
            ((TextView) findViewById(com.ads.sdk.core.R.id.cdts_splash_ad_medaview)).setText(getString(com.facebook.R.style.Base_Widget_AppCompat_ProgressBar));
        }
    }

    /**
     * On greys out expanded_menu. Off activates expanded_menu and greys out left.
     */
    public void setExpandedMenuVisible(boolean isOn) {
        if (isOn) {
            setIconTint(com.facebook.R.id.expanded_menu, false);
        } else {
            setIconTint(com.facebook.R.id.expanded_menu, true);
            setIconTint(com.facebook.R.id.left, false);
        }
    }

    /**
     * Showing makes the other four adjust tabs INVISIBLE and clears the active tab's background.
     * Hiding makes them visible again and restores the background colour. An id outside the list
     * hides or shows all five.
     */
    public void highlightTab(boolean showTab, int id) {
        int[] tabArray = {
            com.facebook.R.id.never_display,
            com.facebook.R.id.none,
            com.facebook.R.id.notification_background,
            com.facebook.R.id.notification_main_column,
            com.facebook.R.id.normal
        };

        for (int check : tabArray) {
            if (check != id) {
                if(showTab) {
                    findViewById(check).setVisibility(View.INVISIBLE);
                } else {
                    findViewById(check).setVisibility(View.VISIBLE);
                }
            }
        }

        if(showTab) {
            findViewById(id).setBackgroundColor(0);
        } else {
            findViewById(id).setBackgroundColor(ContextCompat.getColor(this, com.ads.sdk.core.R.color.applovin_sdk_actionBarBackground));
        }
    }

    /**
     * Closes the checkbox sub panel only when it is pending.
     */
    public void resetTabMode() {
        if (tabPending) {
            switchSubPanel(com.ads.sdk.core.R.id.center_horizontal);
            tabPending = false;
        }
    }

    /**
     * Builds a path under external storage named with a fixed prefix and the current time to the
     * second. The pattern is yyyyMMdd_HHmmss for ja_JP and MMMddyyyy_HHmmss in US English
     * otherwise. mkdir creates only the last folder, and its result is not checked.
     */
    public String createSavePath() {
            long dateTaken = System.currentTimeMillis();
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(dateTaken);
            SimpleDateFormat dateFormat;
            if (Locale.getDefault().equals(Locale.JAPAN)) {
                dateFormat = new java.text.SimpleDateFormat("yyyyMMdd_HHmmss", Locale.JAPAN);
            } else {
                dateFormat = new java.text.SimpleDateFormat("MMMddyyyy_HHmmss", Locale.US);
            }
            String dir = Environment.getExternalStorageDirectory().getPath() + "/" + getString(com.facebook.R.style.Base_TextAppearance_AppCompat_Widget_ActionMode_Subtitle);
            String fileName = getString(com.facebook.R.style.Base_TextAppearance_AppCompat_Widget_ActionMode_Subtitle) + "_" + dateFormat.format(c.getTime()) + ".jpg";
            String path = dir + "/" + fileName;
            File dr = new File(dir);
            if(!dr.exists()) {
                dr.mkdir();
            }
        return path;
    }

    public void scanMediaFile(String path) {
        // Asks the media scanner to index the new JPEG so that it appears to other apps. No
        // completion callback is given.
        MediaScannerConnection.scanFile(this, new String[] {path}, new String[] {"image/jpeg"}, null);
    }

    @Override
    protected void onDestroy() {
        // Bitmaps are released before the view tree is stripped, and blurSize is stored last so
        // that the next onCreate starts at the same level. Failures in the cleanup and in the
        // preference write are swallowed.
        recycleBitmap(saveBitmap);
        saveBitmap = null;
        if (graffitiView != null) {
            graffitiView.releaseBitmaps();
        }
        mAdBannerView.onDestroy();
        System.gc();
        try {
            View cv = findViewById(com.facebook.R.id.activity_chooser_view_content);
            cleanupView(cv);
        } catch(Exception e) {
        }
        System.gc();
        try {
            final Resources r = getResources();
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt(r.getString(com.facebook.R.style.RtlUnderlay_Widget_AppCompat_ActionButton), blurSize);
            editor.apply();
        } catch(Exception e) {
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // resumed goes false before super.onPause, so a save that completes from here on goes back
        // to editing instead of opening ASave.
        AdInitHelper.onActivityPaused(this);
        mAdBannerView.onPause();
        resumed = false;
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        AdInitHelper.onActivityResumed(this);
        mAdBannerView.onResume();
        // resumed is set after the ad helpers, and from then on a completed save may open ASave.
        resumed = true;
    }

    @Override
    @SuppressLint("InlinedApi")
    public boolean onLongClick(View v) {
        final int id = v.getId();
        switch (id) {
            // A long press on the blur toggle opens a single-choice dialog for line mode. A pick
            // is only staged in straightLineFlag; the positive button applies it to the view and
            // the label, and the negative button leaves straightLine unchanged.
            case com.facebook.R.id.com_facebook_smart_instructions_or:
                final String[] items = {
                    getString(com.facebook.R.style.Base_Widget_AppCompat_ProgressBar),
                    getString(com.facebook.R.style.Base_Widget_AppCompat_RatingBar)
                };

                // The dialog opens with the line mode now in effect selected: index 1 for
                // straight, 0 otherwise.
                int selectedItem = straightLine ? 1 : 0;
                ContextThemeWrapper ctw = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    ctw = new ContextThemeWrapper(this, android.R.style.Theme_DeviceDefault_Dialog );
                }
                new AlertDialog.Builder(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ? ctw : this)
                        .setTitle(getString(com.facebook.R.style.Base_Widget_AppCompat_ProgressBar_Horizontal))
                        .setSingleChoiceItems(items, selectedItem, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == 0) {
                                    setStraightLineFlag(false);
                                } else {
                                    setStraightLineFlag(true);
                                }
                            }
                        })
                        .setPositiveButton(getString(com.facebook.R.style.Base_Widget_AppCompat_Toolbar), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                straightLine = straightLineFlag;
                                if (graffitiView != null) {
                                    graffitiView.setFlagStraightLine(straightLine);
                                }
                                setLineModeText(straightLine);
                            }
                        })
                        .setNegativeButton(getString(com.facebook.R.style.Base_TextAppearance_AppCompat_Widget_Button_Borderless_Colored), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .show();
                return true;
            default:
                break;
        }
        return false;
    }
}
