/*
 * Fills a PuckPressureView's title and value text views with views found by id under the given
 * root view, and later clears them. The constructor does the lookups and unbind releases them. The
 * stored target reference guards the pair so that each binding can be cleared only once.
 */
package dalrilio.smartpuck.fragments;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import dalrilio.smartpuck.R;

public class HomeFragment$PuckPressureView_ViewBinding implements Unbinder {
  private HomeFragment.PuckPressureView target;

  @UiThread
  public HomeFragment$PuckPressureView_ViewBinding(HomeFragment.PuckPressureView target,
      View source) {
    this.target = target;

    target.title = Utils.findRequiredViewAsType(source, R.id.tvPressureTitle, "field 'title'", TextView.class);
    target.state = Utils.findRequiredViewAsType(source, R.id.tvPressureValue, "field 'state'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    HomeFragment.PuckPressureView target = this.target;
    // A second unbind finds target already null and throws, so the views are never released twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.title = null;
    target.state = null;
  }
}
