package jp.oy.gagnnayvb.thrqsxc.ofx.gkshi;

import android.widget.CompoundButton;

/**
 * Routes a switch change to applyVolume, which mutes or unmutes ads and saves the choice.
 */
class AdVolumeListener implements CompoundButton.OnCheckedChangeListener
{
  final AInfo activity;

  AdVolumeListener(AInfo paramAInfo)
  {
    this.activity = paramAInfo;
  }

  public void onCheckedChanged(CompoundButton paramCompoundButton, boolean paramBoolean)
  {
      this.activity.applyVolume(paramBoolean);
  }
}
