/*
 * Binds the presets fragment's side label and segmented button group from its inflated view, and
 * clears both fields on unbind; the constructor must run before the fragment uses either field.
 */
package dalrilio.smartpuck.fragments;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import co.ceryle.segmentedbutton.SegmentedButtonGroup;

import dalrilio.smartpuck.R;

public class PresetsFragment_ViewBinding implements Unbinder {
  private PresetsFragment target;

  @UiThread
  public PresetsFragment_ViewBinding(PresetsFragment target, View source) {
    this.target = target;

    target.tvPresetSide = Utils.findRequiredViewAsType(source, R.id.tvPresetSide, "field 'tvPresetSide'", TextView.class);
    target.segmentedButtonGroup = Utils.findRequiredViewAsType(source, R.id.sbgPresets, "field 'segmentedButtonGroup'", SegmentedButtonGroup.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    PresetsFragment target = this.target;
    // Unbinding twice throws, because the first call sets target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvPresetSide = null;
    target.segmentedButtonGroup = null;
  }
}
