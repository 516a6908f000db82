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

/**
 * Post-save screen for sharing the image at the URI passed in the launching intent, with an
 * optional rating prompt.
 */
public class ASave extends Activity implements View.OnClickListener
{
  private final boolean enabledByDefault;
  private String imageUri;
  private final boolean disabledByDefault;
  private boolean showRatingDialog;

  public ASave()
  {
    this.enabledByDefault = true;
    this.disabledByDefault = false;
    this.showRatingDialog = false;
  }

  private Intent addShareExtras(Intent paramIntent)
  {
    paramIntent.setType("text/plain");
    paramIntent.putExtra("android.intent.extra.TEXT", getString(R.style.Base_TextAppearance_AppCompat_Widget_ActionMode_Title));
    paramIntent.setType("image/*");
    paramIntent.putExtra("android.intent.extra.STREAM", Uri.parse(this.imageUri));
    paramIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    paramIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
    // setFlags replaces the two URI grant flags added above.
    paramIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    return paramIntent;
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

  private void saveRatingShown(Boolean paramBoolean)
  {
    try
    {
      SharedPreferences.Editor localEditor = PreferenceManager.getDefaultSharedPreferences(this).edit();
      localEditor.putBoolean(getString(R.style.RtlOverlay_Widget_AppCompat_Search_DropDown_Text), paramBoolean.booleanValue());
      localEditor.apply();
      return;
    }
    catch (Exception localException)
    {
    }
  }

  private void shareToApp(String paramString)
  {
    Intent localIntent1 = addShareExtras(new Intent("android.intent.action.SEND"));
    // Each share target is matched by a substring of its activity class name, such as ".line.".
    List<ResolveInfo> localList = getPackageManager().queryIntentActivities(localIntent1, 0);
    int i = localList.size();
    for (int j = 0; j < i; j++)
    {
      ResolveInfo localResolveInfo = localList.get(j);
      // If the first match fails to start, later matches are tried; a toast shows only when none
      // starts.
      if (localResolveInfo.activityInfo.name.contains(paramString))
      {
        ActivityInfo localActivityInfo = localResolveInfo.activityInfo;
        localIntent1.setComponent(new ComponentName(localActivityInfo.applicationInfo.packageName, localActivityInfo.name));
        try
        {
          startActivity(localIntent1);
          return;
        }
        catch (Exception localException)
        {
        }
      }
    }
    ImageUtils.showMessage(getApplicationContext(), getString(R.style.Base_Widget_AppCompat_PopupMenu_Overflow));
  }

  private void showRatingDialog()
  {
    AlertDialog.Builder localBuilder;
    // API 14 is where DeviceDefault themes exist.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
      localBuilder = new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_DeviceDefault_Dialog));
    else
      localBuilder = new AlertDialog.Builder(this);
    localBuilder.setTitle(getString(R.style.Base_V26_Theme_AppCompat_Light));
    localBuilder.setMessage(getString(R.style.Base_V26_Theme_AppCompat));
    DialogInterface.OnClickListener local1 = new DialogInterface.OnClickListener()
    {
      public void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt)
      {
        // Both rate and no store false under the same key; the neutral button stores nothing.
        ASave.this.saveRatingShown(Boolean.valueOf(false));
        ASave.this.openMarketPage();
      }
    };
    localBuilder.setPositiveButton(getString(R.style.Base_V23_Theme_AppCompat_Light), local1);
    localBuilder.setNeutralButton(getString(R.style.Base_V22_Theme_AppCompat_Light), null);
    localBuilder.setNegativeButton(getString(R.style.Base_V23_Theme_AppCompat), new DialogInterface.OnClickListener()
    {
      public void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt)
      {
        ASave.this.saveRatingShown(Boolean.valueOf(false));
      }
    });
    localBuilder.create();
    localBuilder.show();
  }

  private void incrementLaunchCount()
  {
    try
    {
      SharedPreferences localSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      // Missing count starts at 0, so the first run stores 1.
      int i = 1 + localSharedPreferences.getInt(getString(R.style.TextAppearance_AppCompat_SearchResult_Subtitle), 0);
      localEditor.putInt(getString(R.style.TextAppearance_AppCompat_SearchResult_Subtitle), i);
      localEditor.apply();
      return;
    }
    catch (Exception localException)
    {
    }
  }

  private void shareImage()
  {
    Intent localIntent = new Intent();
    localIntent.setAction("android.intent.action.SEND");
    localIntent.setType("image/*");
    localIntent.putExtra("android.intent.extra.STREAM", Uri.parse(this.imageUri));
    localIntent.putExtra("android.intent.extra.TEXT", "by " + getString(R.style.Base_TextAppearance_AppCompat_Widget_ActionMode_Title) + " (Android App)");
    localIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    localIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
    // setFlags replaces the two URI grant flags added above.
    localIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    try
    {
      startActivity(localIntent);
      return;
    }
    catch (Exception localException)
    {
      ImageUtils.showMessage(getApplicationContext(), getString(R.style.RtlOverlay_Widget_AppCompat_Search_DropDown_Icon2));
    }
  }

  private boolean openMarketPage()
  {
    try
    {
      Intent localIntent = new Intent("android.intent.action.VIEW", Uri.parse(new StringBuilder().append("market://details?id=").append(getPackageName()).toString()));
      startActivity(localIntent);
      return true;
    }
    catch (Exception localException)
    {
    }
    return false;
  }

  public void onClick(View paramView)
  {
    switch (paramView.getId())
    {
    // Both ids only finish without a result; tabMode and title_template finish with RESULT_OK.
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

  protected void onCreate(Bundle paramBundle)
  {
    // Set before super.onCreate.
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    super.onCreate(paramBundle);
    setContentView(com.app.ads.sdk.R.layout.activity_web_game);
    ActivityHelper.getInstance().register(this);
    // Throws if the launching intent carries no extras.
    this.imageUri = getIntent().getExtras().getString("SEND_IMAGE_URI");
    this.showRatingDialog = getIntent().getBooleanExtra("SEND_AKE_RATING", false);
    incrementLaunchCount();
    // The prompt shows only when the caller sets SEND_AKE_RATING; launch count is stored but not
    // checked here.
    if (this.showRatingDialog)
      showRatingDialog();
    setupClickListeners();
  }

  protected void onDestroy()
  {
    super.onDestroy();
    System.gc();
  }

  public boolean onKeyDown(int paramInt, KeyEvent paramKeyEvent)
  {
    if (paramInt == KeyEvent.KEYCODE_BACK)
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
