/*
 * Attaches a PuckStateView holder to one puck panel: the title and state labels and the disconnect
 * button are found by id inside the given source view, and the button's debounced clicks call
 * disconnectPuck. Both panels are looked up with the same ids, so source must be the panel view
 * and not the whole layout. unbind may run once; it clears the three fields and removes the
 * listener, and a repeat call throws IllegalStateException.
 */
package dalrilio.smartpuck.fragments;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import dalrilio.smartpuck.R;

public class PairFragment$PuckStateView_ViewBinding implements Unbinder {
  private PairFragment.PuckStateView target;

  private View btnDisconnectPuckView;

  @UiThread
  public PairFragment$PuckStateView_ViewBinding(final PairFragment.PuckStateView target,
      View source) {
    this.target = target;

    View view;
    target.title = Utils.findRequiredViewAsType(source, R.id.tvPuckTitle, "field 'title'", TextView.class);
    view = Utils.findRequiredView(source, R.id.btnDisconnectPuck, "field 'button' and method 'disconnectPuck'");
    target.button = Utils.castView(view, R.id.btnDisconnectPuck, "field 'button'", Button.class);
    // Held separately so unbind can remove the listener after the button field has been cleared.
    btnDisconnectPuckView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.disconnectPuck();
      }
    });
    target.state = Utils.findRequiredViewAsType(source, R.id.tvPuckState, "field 'state'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    PairFragment.PuckStateView target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.title = null;
    target.button = null;
    target.state = null;

    btnDisconnectPuckView.setOnClickListener(null);
    btnDisconnectPuckView = null;
  }
}
