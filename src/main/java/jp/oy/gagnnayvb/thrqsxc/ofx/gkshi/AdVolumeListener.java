/*
 * Passes each change of the ad volume switch to AInfo.applyVolume, where a checked switch means
 * muted.
 */
package jp.oy.gagnnayvb.thrqsxc.ofx.gkshi;

import android.widget.CompoundButton;

class AdVolumeListener implements CompoundButton.OnCheckedChangeListener
{
  final AInfo activity;

  AdVolumeListener(AInfo activity)
  {
    this.activity = activity;
  }

  public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
  {
      this.activity.applyVolume(isChecked);
  }
}
