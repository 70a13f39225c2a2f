/*
 * Wires one preset button view to its layout: the constructor finds the title and value text views
 * under the given source view and stores them on the target, then attaches a debounced click
 * listener on the set-preset button that calls setPreset. unbind undoes this, clearing both fields
 * and the listener.
 */
package dalrilio.smartpuck.fragments;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import dalrilio.smartpuck.R;

public class PresetsFragment$PresetButtonView_ViewBinding implements Unbinder {
  private PresetsFragment.PresetButtonView target;

  private View view2131558609;

  @UiThread
  public PresetsFragment$PresetButtonView_ViewBinding(final PresetsFragment.PresetButtonView target,
      View source) {
    this.target = target;

    View view;
    target.title = Utils.findRequiredViewAsType(source, R.id.tvPresetTitle, "field 'title'", TextView.class);
    target.value = Utils.findRequiredViewAsType(source, R.id.tvPresetValue, "field 'value'", TextView.class);
    view = Utils.findRequiredView(source, R.id.btnSetPreset, "method 'setPreset'");
    view2131558609 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.setPreset();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    PresetsFragment.PresetButtonView target = this.target;
    // A second unbind call throws, since the first one already set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.title = null;
    target.value = null;

    view2131558609.setOnClickListener(null);
    view2131558609 = null;
  }
}
