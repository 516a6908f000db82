/*
 * Shows an image in a crop view, lets the user choose a crop aspect from a set of buttons, and
 * opens AEdit once the crop rectangle is saved. On creation it reads the last image address from
 * default shared preferences. It either loads that image in the background through LoadImageTask
 * or, if nothing is stored, opens the system image picker, whose result arrives in
 * onActivityResult and is loaded by loadCropImage. The cropView, container, imageOk, loading and
 * pickedImage fields are shared between the lifecycle callbacks, the picker result and the
 * background task. Failed loads, a cancelled first pick and onRestart's image check all lead back
 * to ATop through openTopScreen.
 */
package jp.oy.gagnnayvb.thrqsxc.ofx.gkshi;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ads.sdk.core.Utils.AdInitHelper;
import com.facebook.R;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.lang.ref.WeakReference;

/**
 * Activity using {@link ImageCropView}
 * to crop image.
 */
public class ACrop extends Activity implements View.OnClickListener {

	private  final boolean cropEnabled = true;
	private  final boolean debugMode = false;
	/**
	 * Read from the "from_activity" intent extra, with -1 when the extra is absent; only the value
	 * 1 makes finishPreviousScreens close the detail and grid screens.
	 */
	private int fromActivity = 0;
	private AdView adView;
	/**
	 * The older picker and the newer content chooser each use their own request code, and
	 * onActivityResult handles both codes the same way.
	 */
	private  final int PICK_REQUEST_CODE = 111;
	private  final int GET_CONTENT_REQUEST_CODE = 112;
	/**
	 * The layout that holds the crop view and is resized to match it; onDestroy sets it to null,
	 * which is how LoadImageTask detects a destroyed activity.
	 */
	private RelativeLayout container;
	/**
	 * Set from the stored preference in onCreate or from a picker result, and passed to
	 * BitmapDecoder.isSelectedImage in onRestart.
	 */
	private Uri imageUri;
	private ImageCropView cropView;
	/**
	 * Id of the ratio button that is currently tinted; it starts at 0, before any button has been
	 * selected.
	 */
	private int selectedId;
	/**
	 * True from pickImage until the next onRestart, so that returning from the picker skips
	 * onRestart's image check.
	 */
	private boolean pickedImage = false;
	/**
	 * Cleared by onImageLoadFailed and never set back; onLoaded reads it to choose between showing
	 * the view and picking again.
	 */
	boolean imageOk = true;
	/**
	 * True only between LoadImageTask's onPreExecute and onLoaded; while it is set,
	 * onImageLoadFailed leaves navigation to onLoaded.
	 */
	boolean loading = false;

	/**
	 * Loads the banner with the id given, choosing a personalized or non-personalized request from
	 * the stored consent status.
	 */
	private void loadAds(int id){
		adView = (AdView) findViewById(id);

		int consentResult = ConsentStore.getConsentStatus(getApplicationContext());
		// -10: no ads are loaded
		if (consentResult != -10) {
			AdRequest adRequest;
			if (consentResult == 10) {
				// Personalized advertising
				adRequest = new AdRequest.Builder().build();
			} else {
				// Non-personalized advertising
				Bundle extras = new Bundle();
				extras.putString("npa", "1");
				adRequest = new AdRequest.Builder()
						.addNetworkExtrasBundle(AdMobAdapter.class, extras)
						.build();
			}
			adView.loadAd(adRequest);
		}
	}
	/**
	 * Builds the crop view on the calling thread and attaches it, then stores the address so the
	 * next onCreate reloads the same image. Any exception while building it shows a message and
	 * reopens the picker.
	 */
	private void loadCropImage(Uri uri) {
		try {
			if (uri != null) {
				cropView = new ImageCropView(this, uri);
				container.addView(cropView);
				if (cropView != null) {
					setCropSize(cropView.getWidth(), cropView.getHeight());
				}
				// Persisted only after the view was built without throwing, so an image that fails
				// here is not reloaded next time.
				saveImagePath(uri);
			}
		} catch (Exception e) {
			e.printStackTrace();

			 ImageUtils.showMessage(getApplicationContext(), getString(R.style.Base_Widget_AppCompat_Button_Borderless));

			 pickImage();
		}
	}
	/**
	 * Walks the view tree depth-first, dropping drawables, content descriptions and click,
	 * long-click and key listeners from each view.
	 */
	private void clearViewRefs(View target) {

		if ( target instanceof ImageView ){
			ImageView imageView = ((ImageView) target);
			imageView.setImageDrawable(null);
			imageView.setContentDescription(null);
		}

		target.setBackgroundDrawable(null);

		if (target instanceof ViewGroup) {
			ViewGroup groupTarget = (ViewGroup)target;
			int count = groupTarget.getChildCount();

			for (int i=0; i < count; i++)
				clearViewRefs(groupTarget.getChildAt(i));
		}

		target.setOnClickListener (null);
		target.setOnLongClickListener (null);
		target.setOnKeyListener (null);
	}
	private void bindClickListeners() {
		// The container must be looked up here, before any image load, because loadCropImage,
		// setCropSize and onLoaded all use it.
		container = (RelativeLayout) findViewById(com.app.ail.editor.R.id.cdts_exit_root_fl);
		findViewById(com.app.ail.editor.R.id.cdts_exit_default_re).setOnClickListener(this);
		findViewById(com.app.ail.editor.R.id.cdts_exit_default_exit).setOnClickListener(this);
		findViewById(com.app.ail.editor.R.id.cdts_exit_ad_mediaview).setOnClickListener(this);
		findViewById(com.app.ail.editor.R.id.cdts_exit_ad_social).setOnClickListener(this);
		findViewById(com.app.ail.editor.R.id.cdts_ad_fb_mediaview).setOnClickListener(this);
		findViewById(com.app.ail.editor.R.id.cdts_exit_ad_desc).setOnClickListener(this);
		findViewById(com.app.ail.editor.R.id.cdts_exit_ad_fb_choices_container).setOnClickListener(this);
		findViewById(com.app.ail.editor.R.id.cdts_exit_ad_fb_mediaview).setOnClickListener(this);
		findViewById(com.app.ail.editor.R.id.cdts_exit_ad_fr).setOnClickListener(this);
		findViewById(com.app.ail.editor.R.id.cdts_ad_sponsored).setOnClickListener(this);
		findViewById(com.app.ail.editor.R.id.cdts_exit_ad_choices).setOnClickListener(this);
		findViewById(com.app.ail.editor.R.id.cdts_exit_ad_image).setOnClickListener(this);
		findViewById(com.app.ail.editor.R.id.cdts_ad_fb_choices_container).setOnClickListener(this);
		findViewById(com.app.ail.editor.R.id.cdts_ad_image).setOnClickListener(this);
		findViewById(com.app.ail.editor.R.id.cdts_ad_open).setOnClickListener(this);
		findViewById(com.app.ail.editor.R.id.cdts_exit_ad_open).setOnClickListener(this);
		findViewById(com.app.ail.editor.R.id.cdts_exit_ad_sponsored).setOnClickListener(this);
		findViewById(com.app.ail.editor.R.id.cdts_ad_icon).setOnClickListener(this);
		findViewById(com.app.ail.editor.R.id.cdts_exit_ad_exit).setOnClickListener(this);
		findViewById(com.app.ail.editor.R.id.cdts_exit_ad_fb_iconview).setOnClickListener(this);
		findViewById(com.app.ail.editor.R.id.cdts_exit_ad_fl).setOnClickListener(this);
		findViewById(com.app.ail.editor.R.id.cdts_exit_ad_icon).setOnClickListener(this);
		findViewById(com.app.ail.editor.R.id.cdts_ad_title).setOnClickListener(this);
		findViewById(com.app.ail.editor.R.id.cdts_exit_ad_container).setOnClickListener(this);
		findViewById(com.app.ail.editor.R.id.cdts_exit_ad_ll).setOnClickListener(this);
		findViewById(com.app.ail.editor.R.id.cdts_ad_fb_icon).setOnClickListener(this);
		findViewById(com.app.ail.editor.R.id.cdts_ad_mediaview).setOnClickListener(this);
		findViewById(com.app.ail.editor.R.id.cdts_ad_social).setOnClickListener(this);

		// Tints the default ratio button at startup; the same pair in onClick sets crop aspect 0.
		selectRatioButton(com.app.ail.editor.R.id.cdts_exit_ad_mediaview, com.app.ail.editor.R.id.cdts_exit_ad_open);
	}

	/**
	 * Removes the tint from the previously selected view and tints the view with newId. When no
	 * view matches selectedId, as on the first call, the NullPointerException is caught and
	 * ignored.
	 */
	private void selectRatioButton(int newId, int oldId) {

		try {
			ImageView previousSelectedView = ((ImageView) findViewById(selectedId));
			previousSelectedView.clearColorFilter();
		} catch (NullPointerException e) {
		}

		// Updated before the lookup so that the next call clears this view's tint.
		selectedId = newId;
		ImageView selectedView = (ImageView) findViewById(selectedId);
		selectedView.setColorFilter(ContextCompat.getColor(this, R.color.com_facebook_button_login_silver_background_color));
	}
	/**
	 * Stores the address under a string-resource key that onCreate reads back; any failure is
	 * ignored, so the image is simply not remembered.
	 */
	private void saveImagePath(Uri uri) {
		try {
			Resources resources = getResources();
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString(resources.getString(R.style.TextAppearance_AppCompat_Inverse),
					uri.toString());
			editor.apply();
		} catch (Exception e) {
		}

	}
	/**
	 * Does nothing when saveCropRect returns a negative value. Otherwise it closes the earlier
	 * screens, opens AEdit with the cropped flag and finishes this activity.
	 */
	private void confirmCrop() {

		if (cropView.saveCropRect() >= 0) {

			finishPreviousScreens();

			Intent intent = new Intent(ACrop.this, AEdit.class);
			intent.putExtra("From_ACropActivity_Cropped", true);
			startActivity(intent);

			finish();
		}
	}
	/**
	 * Finishes the image detail and grid activities through their static references, but only when
	 * this screen was opened with from_activity 1.
	 */
	private void finishPreviousScreens() {

		if (fromActivity == 1) {
			try {
				// The static reference may be null or already finished; any exception is swallowed
				// so that the next screen is still tried.
				ImageDetailActivity.detailActivity.finish();
			} catch (Exception e) {
				e.getMessage();
			}
			try {
				ImageGridActivity.gridActivity.finish();
			} catch (Exception e) {
				e.getMessage();
			}
		}
	}
	/**
	 * Releases the current crop view, shows a message and sends the user back to the picker.
	 * onLoaded calls it when a load failed while in progress.
	 */
	private void resetCrop() {
		if(cropView != null) {
			cropView.release();
		}
		cropView = null;
		ImageUtils.showMessage(getApplicationContext(), getString(R.style.Base_Widget_AppCompat_Button_Borderless));
		pickImage();
	}
	private void pickImage() {
		// pickedImage is set below, before the picker activity starts.
		System.gc();
		// Android calls onRestart before onActivityResult, so the flag is set here, before the
		// picker covers the screen.
		pickedImage = true;

		// Before KitKat, ACTION_PICK is used; from KitKat on, ACTION_GET_CONTENT is used. Both are
		// limited to image types.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			Intent intent = new Intent(Intent.ACTION_PICK);
			intent.setType("image/*");
			startActivityForResult(intent, PICK_REQUEST_CODE);
		} else {

			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_GET_CONTENT);
			intent.setType("image/*");
			startActivityForResult(intent, GET_CONTENT_REQUEST_CODE);
		}

	}
	/**
	 * Shown when a picker result carries no usable address. The positive button and a cancel both
	 * reopen the picker, and the negative button returns to ATop.
	 */
	private void showPickErrorDialog() {
		AlertDialog.Builder builder;

		// From Ice Cream Sandwich on, the dialog is wrapped in the device default dialog theme.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			builder = new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_DeviceDefault_Dialog));
		} else {
			builder = new AlertDialog.Builder(this);
		}

		builder.setMessage(getString(R.style.Base_Widget_AppCompat_Button_Borderless));
		builder.setPositiveButton(getString(R.style.TextAppearance_AppCompat_Widget_ActionBar_Title_Inverse),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						pickImage();
					}

				});
		builder.setNegativeButton(getString(R.style.Base_TextAppearance_AppCompat_Widget_Button_Borderless_Colored),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						openTopScreen();
					}

				});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				pickImage();
			}

		});
		builder.create();
		builder.show();
	}
	/**
	 * Closes the earlier screens when needed, then starts ATop with CALL_TOP set and finishes this
	 * activity.
	 */
	private void openTopScreen() {
		finishPreviousScreens();
		Intent intent = new Intent(ACrop.this, ATop.class);
		intent.putExtra("CALL_TOP", true);
		startActivity(intent);
		finish();
	}
	/**
	 * Navigation is deferred while a load is in progress; onLoaded reads imageOk afterwards and
	 * handles the result.
	 */
	public void onImageLoadFailed() {
		imageOk = false;
		// loading is set only by LoadImageTask, so a failure for an image loaded through
		// loadCropImage after a pick navigates at once.
		if(!loading){
			ImageUtils.showMessage(getApplicationContext(), getString(R.style.Base_Widget_AppCompat_Button_Borderless_Colored));	
			openTopScreen();
		}		
	}
	/**
	 * Resizes the container to the dimensions given and centres its children; both
	 * onWindowFocusChanged and loadCropImage pass the crop view's current size.
	 */
	public void setCropSize(int imageWidth, int imageHeight) {
		ViewGroup.LayoutParams params = container.getLayoutParams();

		params.width = imageWidth;
		params.height = imageHeight;
		container.setLayoutParams(params);
		container.setGravity(Gravity.CENTER);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
			case PICK_REQUEST_CODE:
			case GET_CONTENT_REQUEST_CODE:
				// A result without data is neither accepted nor treated as a cancel, so nothing
				// happens.
				if (resultCode == Activity.RESULT_OK && data != null) {

					Uri pictureUri = null;
					if (data.getData() != null) {
						pictureUri = data.getData();
					} else {
						// Without a data address, the address is read from the "pictureUri" key in
						// this activity's private preferences. A missing key yields an empty
						// address, which leads to the error dialog.
						pictureUri = Uri.parse(getPreferences(MODE_PRIVATE).getString("pictureUri", ""));
					}
					if (pictureUri == null || pictureUri.toString().isEmpty()) {
						showPickErrorDialog();
					} else {						
						// onRestart checks this address against the image BitmapDecoder last read.
						imageUri = pictureUri;
						loadCropImage(pictureUri);
					}
				} else if (resultCode == Activity.RESULT_CANCELED) {
					if(cropView == null) {
						openTopScreen();
					}
				}
				break;
		}
	}

	@Override
	public void onClick(View v) {
		// Each pair of ids maps to one crop aspect code passed to ImageCropView.setCropAspect and
		// to one highlighted button. Taps on aspect buttons are ignored until a crop view exists.
		switch (v.getId()) {
			// The confirm button only acts once an image is loaded.
			case com.app.ail.editor.R.id.cdts_exit_default_re:
				if (cropView != null) {
					confirmCrop();
				}
				break;

			case com.app.ail.editor.R.id.cdts_exit_default_exit:
				finish();
				break;

			case com.app.ail.editor.R.id.cdts_exit_ad_exit:
			case com.app.ail.editor.R.id.cdts_exit_ad_desc:
				if(cropView != null){
					cropView.setCropAspect(34);
					selectRatioButton(com.app.ail.editor.R.id.cdts_exit_ad_desc, com.app.ail.editor.R.id.cdts_exit_ad_exit);
				}
				break;

			case com.app.ail.editor.R.id.cdts_exit_ad_fl:
			case com.app.ail.editor.R.id.cdts_exit_ad_fb_mediaview:
				if(cropView != null){
					cropView.setCropAspect(45);
					selectRatioButton(com.app.ail.editor.R.id.cdts_exit_ad_fb_mediaview, com.app.ail.editor.R.id.cdts_exit_ad_fl);
				}
				break;
			case com.app.ail.editor.R.id.cdts_exit_ad_fr:
			case com.app.ail.editor.R.id.cdts_exit_ad_icon:
				if(cropView != null){
					cropView.setCropAspect(54);
					selectRatioButton(com.app.ail.editor.R.id.cdts_exit_ad_fr, com.app.ail.editor.R.id.cdts_exit_ad_icon);
				}
				break;

			case com.app.ail.editor.R.id.cdts_exit_ad_fb_choices_container:
			case com.app.ail.editor.R.id.cdts_exit_ad_fb_iconview:
				if(cropView != null){
					cropView.setCropAspect(43);
					selectRatioButton(com.app.ail.editor.R.id.cdts_exit_ad_fb_choices_container, com.app.ail.editor.R.id.cdts_exit_ad_fb_iconview);
				}
				break;
			case com.app.ail.editor.R.id.cdts_exit_ad_container:
			case com.app.ail.editor.R.id.cdts_exit_ad_choices:
				if(cropView != null){
					cropView.setCropAspect(32);
					selectRatioButton(com.app.ail.editor.R.id.cdts_exit_ad_choices, com.app.ail.editor.R.id.cdts_exit_ad_container);
				}
				break;
			case com.app.ail.editor.R.id.cdts_exit_ad_image:
			case com.app.ail.editor.R.id.cdts_exit_ad_ll:
				if(cropView != null){
					cropView.setCropAspect(916);
					selectRatioButton(com.app.ail.editor.R.id.cdts_exit_ad_image, com.app.ail.editor.R.id.cdts_exit_ad_ll);
				}
				break;
			case com.app.ail.editor.R.id.cdts_exit_ad_social:
			case com.app.ail.editor.R.id.cdts_exit_ad_sponsored:
				if(cropView != null){
					cropView.setCropAspect(1);
					selectRatioButton(com.app.ail.editor.R.id.cdts_exit_ad_social, com.app.ail.editor.R.id.cdts_exit_ad_sponsored);
				}
				break;
			case com.app.ail.editor.R.id.cdts_exit_ad_mediaview:
			case com.app.ail.editor.R.id.cdts_exit_ad_open:
				if(cropView != null){
					cropView.setCropAspect(0);
					selectRatioButton(com.app.ail.editor.R.id.cdts_exit_ad_mediaview, com.app.ail.editor.R.id.cdts_exit_ad_open);
				}
				break;
			case com.app.ail.editor.R.id.cdts_ad_fb_choices_container:
			case com.app.ail.editor.R.id.cdts_ad_fb_icon:
				if(cropView != null){
					cropView.setCropAspect(169);
					selectRatioButton(com.app.ail.editor.R.id.cdts_ad_fb_choices_container, com.app.ail.editor.R.id.cdts_ad_fb_icon);
				}
				break;
			case com.app.ail.editor.R.id.cdts_ad_fb_mediaview:
			case com.app.ail.editor.R.id.cdts_ad_icon:
				if(cropView != null){
					cropView.setCropAspect(11);
					selectRatioButton(com.app.ail.editor.R.id.cdts_ad_fb_mediaview, com.app.ail.editor.R.id.cdts_ad_icon);
				}
				break;
			case com.app.ail.editor.R.id.cdts_ad_image:
			case com.app.ail.editor.R.id.cdts_ad_mediaview:
				if(cropView != null){
					cropView.setCropAspect(12);
					selectRatioButton(com.app.ail.editor.R.id.cdts_ad_image, com.app.ail.editor.R.id.cdts_ad_mediaview);
				}
				break;
			case com.app.ail.editor.R.id.cdts_ad_social:
			case com.app.ail.editor.R.id.cdts_ad_open:
				if(cropView != null){
					cropView.setCropAspect(21);
					selectRatioButton(com.app.ail.editor.R.id.cdts_ad_open, com.app.ail.editor.R.id.cdts_ad_social);
				}
				break;
			case com.app.ail.editor.R.id.cdts_ad_title:
			case com.app.ail.editor.R.id.cdts_ad_sponsored:
				if(cropView != null){
					cropView.setCropAspect(23);
					selectRatioButton(com.app.ail.editor.R.id.cdts_ad_sponsored, com.app.ail.editor.R.id.cdts_ad_title);

				}
				break;

		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The fullscreen flag is added to the window before the content view is set.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);
		setContentView(com.app.ail.editor.R.layout.activity_cdtscdexit);
		AdInitHelper.onActivityCreated(this);


			imageUri = null;
			bindClickListeners();

			// Any failure while reading the extra leaves fromActivity at 0.
			try{fromActivity=getIntent().getIntExtra("from_activity", -1);}catch(Exception e){e.printStackTrace();}

			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(ACrop.this);
			try {
				// The second string resource is the default returned when nothing is stored, and
				// it doubles as the "no image" marker compared against just below.
				imageUri = Uri.parse(prefs.getString(getString(R.style.TextAppearance_AppCompat_Inverse),
						getString(R.style.TextAppearance_AppCompat_Subhead_Inverse)));
			} catch (Exception e) {
			}

			// Check Picture Uri
			if ((imageUri == null) || (imageUri.toString().equals(getString(R.style.TextAppearance_AppCompat_Subhead_Inverse)))) {
				pickImage();
			} else {

				// A stored address is loaded off the UI thread; the view is attached in
				// LoadImageTask.onLoaded, not here.
				new LoadImageTask(ACrop.this).execute(imageUri);

			}
	}
	@Override
	protected void onDestroy() {

		// Releasing and clearing cropView here keeps a later onWindowFocusChanged or resetCrop
		// from touching a released view.
		if(cropView != null){
			cropView.release();
			cropView = null;
		}
		container.removeAllViews();
		// Setting the container to null tells a still-running LoadImageTask to leave the activity
		// alone.
		container=null;


		try {
			// When no view matches this id, the resulting exception is caught and printed.
			clearViewRefs(findViewById(R.id.alertTitle));
		} catch (Exception e) {
			e.printStackTrace();
		}

		System.gc();

		super.onDestroy();
	}

	@Override
	protected void onPause() {
		AdInitHelper.onActivityPaused(this);
		super.onPause();
	}

	@Override
	protected void onRestart() {

		super.onRestart();
		// The check runs only when the user returns from somewhere other than the picker. If
		// BitmapDecoder does not report imageUri as the selected image, the user goes back to
		// ATop.
		if (!pickedImage) {

			if (!BitmapDecoder.isSelectedImage(imageUri)) {
				openTopScreen();
			}
		}
		// Cleared on every restart, so the picker exemption covers one return only.
		pickedImage = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		AdInitHelper.onActivityResumed(this);
	}
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		// By the time the window gains or loses focus the crop view has been laid out, so its real
		// size is copied onto the container here.
		if (cropView != null) {
			setCropSize(cropView.getWidth(), cropView.getHeight());
		}
	}

	/**
	 * Builds an ImageCropView for the first address on a background thread while a non-cancellable
	 * spinner is shown, then attaches the view on the UI thread. It holds the activity only
	 * through a weak reference.
	 */
	public static class LoadImageTask extends AsyncTask<Uri, Void, Long> {
		private WeakReference<ACrop> activityRef;
		ProgressDialog progressDialog;
		LoadImageTask(ACrop context){
			activityRef = new WeakReference<ACrop>(context);
		}

		/**
		 * Stores the new view in the activity's cropView field but does not attach it. It returns
		 * null in every case, and onLoaded ignores the result.
		 */
		protected Long loadInBackground(Uri... params)
		{
			ACrop a = activityRef.get();
			if (a == null) return null;

			// Only the first address passed to execute is used.
			a.cropView = new ImageCropView(a, params[0]);

			return null;
		}



		/**
		 * Runs on the UI thread after the background load. If the activity is gone or destroyed it
		 * returns without closing the dialog; if it is finishing it returns after closing the
		 * dialog but before clearing loading.
		 */
		protected void onLoaded(Long result) {
			super.onPostExecute(result);
			ACrop a = activityRef.get();

			// The activity may have been collected or destroyed (onDestroy nulls the container) by
			// the time the load ends; its windows are then gone, so nothing is touched.
			if(a == null || a.container == null) return;

			if ((progressDialog != null) && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			progressDialog = null;
			// A finishing activity's views are left alone once its dialog is closed.
			if(a.isFinishing()) return;

			// Cleared before the imageOk check so that a later onImageLoadFailed call sees no load
			// in progress and can proceed.
			a.loading = false;

			// When imageOk is already false, onImageLoadFailed ran during the load and skipped its
			// own navigation because loading was true; the loaded view is dropped and the user is
			// sent to pick again.
			if(!a.imageOk) {
				a.resetCrop();
			} else {
				// The view built in the background is attached only here, after loading is cleared
				// and imageOk is confirmed.
				a.container.addView(a.cropView);
			}

			// From here on the task keeps no reference to the activity.
			activityRef = null;
		}



		@Override
		protected Long doInBackground(Uri... params) {
			// AsyncTask's background entry point is passed straight to loadInBackground.
			return loadInBackground(params);
		}

		@Override
		protected void onPostExecute(Long result) {
			// AsyncTask's UI-thread completion is passed straight to onLoaded.
			onLoaded(result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			 ACrop a = activityRef.get();
			if (a != null && !a.isFinishing()) {
				try {
					// A failure to create or show the dialog is caught, so loading is still set
					// and the load still proceeds without a spinner.
					progressDialog = new ProgressDialog(a, ProgressDialog.THEME_HOLO_LIGHT);
					progressDialog.setCancelable(false);
					progressDialog.setMessage(a
							.getString(R.style.Base_Widget_AppCompat_RatingBar_Indicator));
					progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					try {
						if ((progressDialog != null)
								&& !progressDialog.isShowing()) {
							progressDialog.show();
						}
					} catch (Exception e) {
						e.getMessage();
					}
				} catch (Exception e) {
					e.getMessage();
				}
				// Set only when the progress dialog path ran, so onImageLoadFailed defers to onLoaded
				// while the image is still loading.
				a.loading = true;
			}			
		}
	}
}
