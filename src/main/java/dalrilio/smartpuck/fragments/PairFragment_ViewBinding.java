/*
 * Attaches a PairFragment to its layout: btnScan and lvAvailableDevices are found by id and stored
 * on the fragment. btnScan's debounced clicks call onScanClick, and btnReset gets only a click
 * listener that calls onResetClick, with no fragment field. unbind may run once; it clears both
 * fields and both listeners, and a second call throws IllegalStateException.
 */
package dalrilio.smartpuck.fragments;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import dalrilio.smartpuck.R;

public class PairFragment_ViewBinding implements Unbinder {
  private PairFragment target;

  /**
   * Views that carry listeners are kept here so unbind can detach them; btnResetView is the only
   * reference held to the reset button.
   */
  private View btnScanView;
  private View btnResetView;

  @UiThread
  public PairFragment_ViewBinding(final PairFragment target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.btnScan, "field 'btnScan' and method 'onScanClick'");
    target.btnScan = Utils.castView(view, R.id.btnScan, "field 'btnScan'", Button.class);
    btnScanView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onScanClick();
      }
    });
    target.lvAvailableDevices = Utils.findRequiredViewAsType(source, R.id.lvAvailableDevices, "field 'lvAvailableDevices'", ListView.class);
    // The description names only the method because no fragment field receives this view.
    view = Utils.findRequiredView(source, R.id.btnReset, "method 'onResetClick'");
    btnResetView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onResetClick();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    PairFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.btnScan = null;
    target.lvAvailableDevices = null;

    btnScanView.setOnClickListener(null);
    btnScanView = null;
    btnResetView.setOnClickListener(null);
    btnResetView = null;
  }
}
