/*
 * An info and settings screen. onCreate inflates the layout and calls setupViews, which wires the
 * clickable views and three switches that are loaded from and saved back to default shared
 * preferences. onClick sends each view id to one of six actions: back, web page, store page,
 * consent form, share, or link. viewState records whether a web page sits over the middle frame,
 * and handleBack uses it to either remove that page or finish. The consent form is loaded first
 * and shown from its own loaded callback, and its outcome goes to ConsentStore. The banner view
 * gets pause, resume and destroy events beside AdInitHelper.
 */
package jp.oy.gagnnayvb.thrqsxc.ofx.gkshi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.app.ads.sdk.R;
import com.ads.sdk.core.Utils.TSResourceUtil;
import com.ads.sdk.core.Utils.AdInitHelper;
import com.ads.sdk.core.Views.TSBannerAdViewEx;
import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentStatus;
import com.google.android.gms.ads.MobileAds;

import java.net.MalformedURLException;
import java.net.URL;

public class AInfo extends Activity implements View.OnClickListener
{
  private final boolean autoRotateDefault;
  private final boolean blurDecDefault;
  private FrameLayout contentFrame;
  private TSBannerAdViewEx mAdBannerView;
  private final int stateHidden;
  private final int stateShown;
  /**
   * Holds 221 while no web page is shown and 222 after showWebPage; handleBack matches these
   * literal values, so the two fields and the switch cases must change together.
   */
  private int viewState;
  private ConsentForm consentForm;

  public AInfo()
  {
    this.autoRotateDefault = true;
    this.blurDecDefault = false;
    this.stateShown = 222;
    this.stateHidden = 221;
    this.viewState = 221;
  }

  private void setupViews()
  {
    // Defaults to false and stays false if reading preferences fails.
    boolean blurDecOrder = false;
    findViewById(R.id.native_ad_body).setOnClickListener(this);
    findViewById(R.id.native_ad_close).setOnClickListener(this);
    findViewById(R.id.native_ad_icon_fl).setOnClickListener(this);
    findViewById(R.id.native_ad_call_to_action).setOnClickListener(this);
    findViewById(R.id.native_ad_media_fl).setOnClickListener(this);
    // The consent entry gets visibility and a click listener only when the stored status is 0;
    // otherwise it keeps its layout visibility and no listener, so onClick never receives its id.
    if (ConsentStore.getConsentStatus(getApplicationContext()) == 0)
    {
      findViewById(R.id.native_ad_fb_choices_container).setVisibility(View.VISIBLE);
      findViewById(R.id.native_ad_fb_choices_container).setOnClickListener(this);
    }
    this.contentFrame = ((FrameLayout)findViewById(R.id.middle));
    showVersion();
    boolean freeRotation = false;
    boolean adVolumeMuted = false;
    // The tries are nested, so a failure on the first read skips the other two, and a failure on
    // the ad volume read skips the blur order read; any value not read keeps false.
    try
    {
      SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
      freeRotation = prefs.getBoolean(getString(com.facebook.R.style.TextAppearance_AppCompat_Light_Widget_PopupMenu_Large), false);
      try
      {
        adVolumeMuted = prefs.getBoolean(getString(com.facebook.R.style.RtlOverlay_Widget_AppCompat_Search_DropDown_Query), false);
        blurDecOrder = prefs.getBoolean(getString(com.facebook.R.style.RtlOverlay_Widget_AppCompat_SearchView_MagIcon), false);
      }
      catch (Exception e)
      {
      }
    }
    catch (Exception e)
    {
    }
    Switch freeRotationSwitch = (Switch)findViewById(com.blur.camera.cdcd.R.id.setting_switch_free_rotation);
    // The stored state is applied before the listener is attached, so loading it does not write
    // the same value straight back.
    freeRotationSwitch.setChecked(freeRotation);
    freeRotationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
    {
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
      {
        AInfo.this.saveFreeRotation(isChecked);
      }
    });
    Switch blurDecOrderSwitch = (Switch)findViewById(com.blur.camera.cdcd.R.id.setting_switch_blur_dec_order);
    blurDecOrderSwitch.setChecked(blurDecOrder);
    blurDecOrderSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
    {
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
      {
        AInfo.this.saveBlurDecOrder(isChecked);
      }
    });
    Switch adVolumeSwitch = (Switch)findViewById(com.blur.camera.cdcd.R.id.setting_switch_ad_volume);
    adVolumeSwitch.setChecked(adVolumeMuted);
    // The listener passes each change to applyVolume, which both changes the ad volume and saves
    // the state.
    adVolumeSwitch.setOnCheckedChangeListener(new AdVolumeListener(this));
  }

  /**
   * Uses the same key setupViews reads for this switch; apply writes in the background and any
   * exception is ignored.
   */
  private void saveBlurDecOrder(boolean enabled)
  {
    try
    {
      SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
      editor.putBoolean(getString(com.facebook.R.style.RtlOverlay_Widget_AppCompat_SearchView_MagIcon), enabled);
      editor.apply();
      return;
    }
    catch (Exception e)
    {
    }
  }

  /**
   * Returns false when startActivity throws, for example when no app handles the market scheme;
   * the caller in onClick ignores the result.
   */
  private boolean openMarketPage()
  {
    try
    {
      Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=" + getPackageName()));
      startActivity(intent);
      return true;
    }
    catch (Exception e)
    {
    }
    return false;
  }

  /**
   * Puts the installed version name into the text view, or an empty string if the package lookup
   * throws.
   */
  private void showVersion()
  {
    String str;
    try
    {
      str = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
    }
    catch (Exception e)
    {
      e.printStackTrace();
      str = "";
    }
    ((TextView)findViewById(R.id.native_ad_image)).setText(str);
  }

  /**
   * Called by AdVolumeListener with the switch state: checked sets the ad SDK app volume to 0.0,
   * unchecked sets it to 0.01, and the state is then saved.
   */
  final void applyVolume(boolean muted)
  {
    if (muted)
    {
      MobileAds.setAppVolume(0.0F);
    }
    else
    {
      MobileAds.setAppVolume(0.01F);
    }
    try
    {
      SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
      // Saved under the same key setupViews reads for the ad volume switch.
      editor.putBoolean(getString(com.facebook.R.style.RtlOverlay_Widget_AppCompat_Search_DropDown_Query), muted);
      editor.apply();
    }
    catch (Exception e)
    {
    }
  }

  private void saveFreeRotation(boolean enabled)
  {
    try
    {
      SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
      editor.putBoolean(getString(com.facebook.R.style.TextAppearance_AppCompat_Light_Widget_PopupMenu_Large), enabled);
      editor.apply();
      return;
    }
    catch (Exception e)
    {
    }
  }

  /**
   * The shared text is a string resource, then "(Android App)", a newline and the store link; for
   * package p the link ends in "details?id=p". A failed start shows a message instead.
   */
  private void shareApp()
  {
    Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName());
    Intent intent = new Intent();
    intent.setAction("android.intent.action.SEND");
    intent.setType("text/plain");
    intent.putExtra("android.intent.extra.TEXT", getString(com.facebook.R.style.Base_TextAppearance_AppCompat_Widget_ActionMode_Subtitle) + "(Android App)" + "\n" + uri);
    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
    // setFlags replaces the read and write URI grant flags added just above, leaving only
    // FLAG_ACTIVITY_NEW_TASK.
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    try
    {
      startActivity(intent);
      return;
    }
    catch (Exception e)
    {
      ImageUtils.showMessage(getApplicationContext(), getString(com.facebook.R.style.RtlOverlay_Widget_AppCompat_Search_DropDown_Icon2));
    }
  }

  /**
   * Each call stacks another WebView on the frame. Stored consent status 0 loads one string
   * resource as the URL, and any other status loads a different one.
   */
  private void showWebPage()
  {
    WebView webView = new WebView(this);
    // The page covers the frame.
    this.contentFrame.addView(webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    if (ConsentStore.getConsentStatus(getApplicationContext()) == 0)
      webView.loadUrl(Uri.parse(getString(com.facebook.R.style.Base_TextAppearance_AppCompat_Widget_ActionBar_Subtitle_Inverse)).toString());
    else
      webView.loadUrl(Uri.parse(getString(com.facebook.R.style.Base_TextAppearance_AppCompat_Widget_ActionBar_Title)).toString());
    this.viewState = this.stateShown;
  }

  /**
   * In state 222 the top view of the frame is removed and the state goes back to 221. In state 221
   * the activity finishes with RESULT_OK, and any other value does nothing.
   */
  private void handleBack()
  {
    switch (this.viewState)
    {
    default:
      return;
    case 221:
      finishWithResult();
      return;
    case 222:
    }
    this.viewState = this.stateHidden;
    // Index count - 1 is the most recently added child, the WebView from showWebPage; with two
    // children it removes index 1.
    this.contentFrame.removeViewAt(-1 + this.contentFrame.getChildCount());
  }

  private void finishWithResult()
  {
    // Returns RESULT_OK with an intent naming ATop, then closes.
    setResult(RESULT_OK, new Intent(this, ATop.class));
    finish();
  }

  private void showConsentInfo()
  {
    // The field is set before load because onConsentFormLoaded reads this.consentForm to show it.
    this.consentForm = buildConsentForm();
    this.consentForm.load();
  }

  private void showErrorDialog()
  {
    // The OK button has an empty listener, so pressing it only dismisses the dialog.
    AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_DeviceDefault_Dialog));
    builder.setMessage(getString(com.facebook.R.style.Base_Widget_AppCompat_CompoundButton_RadioButton));
    DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener()
    {
      public void onClick(DialogInterface dialog, int which)
      {
      }
    };
    builder.setPositiveButton(getString(com.facebook.R.style.Base_Widget_AppCompat_Toolbar), okListener);
    builder.create();
    builder.show();
  }

  /**
   * If the string is not a valid URL the trace is printed and null is handed to the builder.
   */
  private ConsentForm buildConsentForm()
  {
    URL url;
    try
    {
      url = new URL(getString(com.facebook.R.style.Base_TextAppearance_AppCompat_Widget_ActionBar_Subtitle_Inverse));
    }
    catch (MalformedURLException e)
    {
      e.printStackTrace();
      url = null;
    }
    return new ConsentForm.Builder(this, url).withListener(new ConsentFormListener()
    {
      public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree)
      {
        // PERSONALIZED is stored as 10 and NON_PERSONALIZED as 11, each followed by a "Changed"
        // message; the activity stays open.
        switch (consentStatus)
        {
        case PERSONALIZED:
          ConsentStore.setConsentStatus(AInfo.this.getApplicationContext(), 10);
          AInfo.this.logChanged();
          return;
        case NON_PERSONALIZED:
          ConsentStore.setConsentStatus(AInfo.this.getApplicationContext(), 11);
          AInfo.this.logChanged();
          return;
        default:
          // Any other status, such as UNKNOWN, clears the stored value and finishes with
          // RESULT_CANCELED; userPrefersAdFree is not read.
          ConsentStore.resetConsentStatus(AInfo.this.getApplicationContext());
          AInfo.this.finishCancelled();
        }
      }

      public void onConsentFormError(String reason)
      {
        AInfo.this.showErrorDialog();
      }

      public void onConsentFormLoaded()
      {
        AInfo.this.consentForm.show();
      }

      public void onConsentFormOpened()
      {
      }
    }).withPersonalizedAdsOption().withNonPersonalizedAdsOption().withAdFreeOption().build();
  }

  private void finishCancelled()
  {
    setResult(RESULT_CANCELED, new Intent(this, ATop.class));
    finish();
  }

  private void logChanged()
  {
    ImageUtils.showMessage(getApplicationContext(), "Changed");
  }

  /**
   * The consent container id only arrives here when setupViews attached the listener, that is,
   * when the stored status is 0.
   */
  public void onClick(View view)
  {
    switch (view.getId())
    {
    case R.id.native_ad_body:
      handleBack();
      return;
    case R.id.native_ad_call_to_action:
      showWebPage();
      return;
    case R.id.native_ad_close:
      openMarketPage();
      return;
    case R.id.native_ad_fb_choices_container:
      showConsentInfo();
      return;
    case R.id.native_ad_icon_fl:
      shareApp();
      return;
    case R.id.native_ad_media_fl:
      Uri uri = Uri.parse(getString(com.facebook.R.style.Base_TextAppearance_AppCompat_Widget_ActionBar_Subtitle));
      Intent intent = new Intent("android.intent.action.VIEW", uri);
      startActivity(intent);
      return;
    default:
      return;
    }
  }

  /**
   * setContentView must run before setupViews and the banner lookup, since both use findViewById;
   * the banner must exist in the layout because onPause, onResume and onDestroy call it without a
   * null check.
   */
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_tsmain2);
    setupViews();
    AdInitHelper.onActivityCreated(this);
    this.mAdBannerView = ((TSBannerAdViewEx)findViewById(TSResourceUtil.getId(this, "ad_banner_id")));
  }

  protected void onDestroy()
  {
    this.mAdBannerView.onDestroy();
    super.onDestroy();
  }

  /**
   * Back is routed through handleBack so an open web page is closed before the activity finishes.
   */
  public boolean onKeyDown(int keyCode, KeyEvent event)
  {
    // Other keys are not consumed.
    if (keyCode == KeyEvent.KEYCODE_BACK)
    {
      handleBack();
      return true;
    }
    return false;
  }

  protected void onPause()
  {
    AdInitHelper.onActivityPaused(this);
    this.mAdBannerView.onPause();
    super.onPause();
  }

  protected void onResume()
  {
    super.onResume();
    AdInitHelper.onActivityResumed(this);
    this.mAdBannerView.onResume();
  }
}
