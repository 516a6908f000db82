/*
 * A share screen for one image whose URI arrives in the launching intent, with an optional rating
 * prompt. onCreate reads the extras, bumps a launch counter in default shared preferences, shows
 * the rating dialog when asked, and then wires the buttons. onClick either sends the image to an
 * app found by a substring of its activity class name, opens the generic send action, or finishes
 * with or without RESULT_OK. Both share paths read imageUri, so it must be set in onCreate before
 * any click.
 */
package jp.oy.gagnnayvb.thrqsxc.ofx.gkshi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import com.a.ail.wwz.ActivityHelper;
import com.facebook.R;

import java.util.List;

public class ASave extends Activity implements View.OnClickListener
{
  private final boolean enabledByDefault;
  private String imageUri;
  private final boolean disabledByDefault;
  /**
   * Set from the "SEND_AKE_RATING" extra; when true, onCreate shows the rating dialog.
   */
  private boolean showRatingDialog;

  public ASave()
  {
    this.enabledByDefault = true;
    this.disabledByDefault = false;
    this.showRatingDialog = false;
  }

  private Intent addShareExtras(Intent intent)
  {
    intent.setType("text/plain");
    intent.putExtra("android.intent.extra.TEXT", getString(R.style.Base_TextAppearance_AppCompat_Widget_ActionMode_Title));
    intent.setType("image/*");
    intent.putExtra("android.intent.extra.STREAM", Uri.parse(this.imageUri));
    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    return intent;
  }

  private void setupClickListeners()
  {
    findViewById(R.id.title_template).setOnClickListener(this);
    findViewById(R.id.time).setOnClickListener(this);
    findViewById(R.id.tag_transition_group).setOnClickListener(this);
    findViewById(com.app.ads.sdk.R.id.start).setOnClickListener(this);
    findViewById(R.id.submenuarrow).setOnClickListener(this);
    findViewById(R.id.status_bar_latest_event_content).setOnClickListener(this);
    findViewById(R.id.submit_area).setOnClickListener(this);
    findViewById(com.app.ads.sdk.R.id.star_title_re).setOnClickListener(this);
    findViewById(R.id.tabMode).setOnClickListener(this);
  }

  private void saveRatingShown(Boolean shown)
  {
    try
    {
      SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
      editor.putBoolean(getString(R.style.RtlOverlay_Widget_AppCompat_Search_DropDown_Text), shown.booleanValue());
      editor.apply();
      return;
    }
    catch (Exception e)
    {
    }
  }

  /**
   * Picks activities that accept the send intent, tries each one whose class name contains
   * namePart (for example ".twitter."), and returns on the first successful start. A failing start
   * moves on to the next match. With no match, or when every match fails, a message is shown.
   */
  private void shareToApp(String namePart)
  {
    Intent intent = addShareExtras(new Intent("android.intent.action.SEND"));
    List<ResolveInfo> matches = getPackageManager().queryIntentActivities(intent, 0);
    int count = matches.size();
    for (int j = 0; j < count; j++)
    {
      ResolveInfo resolveInfo = matches.get(j);
      if (resolveInfo.activityInfo.name.contains(namePart))
      {
        ActivityInfo activityInfo = resolveInfo.activityInfo;
        intent.setComponent(new ComponentName(activityInfo.applicationInfo.packageName, activityInfo.name));
        try
        {
          startActivity(intent);
          return;
        }
        catch (Exception e)
        {
        }
      }
    }
    ImageUtils.showMessage(getApplicationContext(), getString(R.style.Base_Widget_AppCompat_PopupMenu_Overflow));
  }

  /**
   * Both the rate and the decline buttons save false under the rating key, and rate also opens the
   * store page. The neutral button has no listener, so it only dismisses the dialog and leaves the
   * preference unchanged.
   */
  private void showRatingDialog()
  {
    AlertDialog.Builder builder;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
      builder = new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_DeviceDefault_Dialog));
    else
      builder = new AlertDialog.Builder(this);
    builder.setTitle(getString(R.style.Base_V26_Theme_AppCompat_Light));
    builder.setMessage(getString(R.style.Base_V26_Theme_AppCompat));
    DialogInterface.OnClickListener rateListener = new DialogInterface.OnClickListener()
    {
      public void onClick(DialogInterface dialog, int which)
      {
        ASave.this.saveRatingShown(Boolean.valueOf(false));
        ASave.this.openMarketPage();
      }
    };
    builder.setPositiveButton(getString(R.style.Base_V23_Theme_AppCompat_Light), rateListener);
    builder.setNeutralButton(getString(R.style.Base_V22_Theme_AppCompat_Light), null);
    builder.setNegativeButton(getString(R.style.Base_V23_Theme_AppCompat), new DialogInterface.OnClickListener()
    {
      public void onClick(DialogInterface dialog, int which)
      {
        ASave.this.saveRatingShown(Boolean.valueOf(false));
      }
    });
    builder.create();
    builder.show();
  }

  /**
   * Reads the stored count with default 0 and adds one, so the first launch stores 1; any
   * exception leaves the count unchanged.
   */
  private void incrementLaunchCount()
  {
    try
    {
      SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
      SharedPreferences.Editor editor = prefs.edit();
      int count = 1 + prefs.getInt(getString(R.style.TextAppearance_AppCompat_SearchResult_Subtitle), 0);
      editor.putInt(getString(R.style.TextAppearance_AppCompat_SearchResult_Subtitle), count);
      editor.apply();
      return;
    }
    catch (Exception e)
    {
    }
  }

  /**
   * Sends the image with text "by " + app string + " (Android App)" through the general send
   * action; if no activity starts, a message is shown.
   */
  private void shareImage()
  {
    Intent intent = new Intent();
    intent.setAction("android.intent.action.SEND");
    intent.setType("image/*");
    intent.putExtra("android.intent.extra.STREAM", Uri.parse(this.imageUri));
    intent.putExtra("android.intent.extra.TEXT", "by " + getString(R.style.Base_TextAppearance_AppCompat_Widget_ActionMode_Title) + " (Android App)");
    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    try
    {
      startActivity(intent);
      return;
    }
    catch (Exception e)
    {
      ImageUtils.showMessage(getApplicationContext(), getString(R.style.RtlOverlay_Widget_AppCompat_Search_DropDown_Icon2));
    }
  }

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
   * star_title_re and time finish without setting a result. tabMode and title_template return
   * RESULT_OK with an empty intent.
   */
  public void onClick(View view)
  {
    switch (view.getId())
    {
    case com.app.ads.sdk.R.id.star_title_re:
    case R.id.time:
      finish();
      return;
    case com.app.ads.sdk.R.id.start:
      shareToApp(".facebook.");
      return;
    case R.id.status_bar_latest_event_content:
      shareToApp(".instagram.");
      return;
    case R.id.submenuarrow:
      shareToApp(".line.");
      return;
    case R.id.submit_area:
      shareImage();
      return;
    case R.id.tabMode:
    case R.id.title_template:
      setResult(RESULT_OK, new Intent());
      finish();
      return;
    case R.id.tag_transition_group:
      shareToApp(".twitter.");
      return;
    default:
      return;
    }
  }

  /**
   * Full screen is requested through window flags before the content view is created.
   */
  protected void onCreate(Bundle savedInstanceState)
  {
    // Set before super.onCreate.
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    super.onCreate(savedInstanceState);
    setContentView(com.app.ads.sdk.R.layout.activity_web_game);
    ActivityHelper.getInstance().register(this);
    // getExtras is dereferenced directly, so the launching intent must carry extras; a missing URI
    // leaves imageUri null.
    this.imageUri = getIntent().getExtras().getString("SEND_IMAGE_URI");
    this.showRatingDialog = getIntent().getBooleanExtra("SEND_AKE_RATING", false);
    incrementLaunchCount();
    if (this.showRatingDialog)
      showRatingDialog();
    setupClickListeners();
  }

  protected void onDestroy()
  {
    super.onDestroy();
    System.gc();
  }

  /**
   * Back finishes without setting a result, the same as star_title_re and time.
   */
  public boolean onKeyDown(int keyCode, KeyEvent event)
  {
    if (keyCode == KeyEvent.KEYCODE_BACK)
    {
      finish();
      return true;
    }
    return false;
  }

  protected void onPause()
  {
    super.onPause();
  }

  protected void onResume()
  {
    super.onResume();
  }
}
