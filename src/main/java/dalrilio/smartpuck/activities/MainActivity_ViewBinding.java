/*
 * Takes the logo image view and the title text view from the given root view and stores them in
 * the activity's fields, and unbind clears both fields along with its own reference to the
 * activity.
 */
package dalrilio.smartpuck.activities;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import dalrilio.smartpuck.R;

/**
 * Binds the title bar's logo and title of a MainActivity; unbind may run only once.
 */
public class MainActivity_ViewBinding implements Unbinder {
  private MainActivity target;

  @UiThread
  public MainActivity_ViewBinding(MainActivity target, View source) {
    this.target = target;

    // findRequiredViewAsType fails at bind time if either id is missing from source or has another
    // view type, so the layout must hold both views; the quoted field name goes into that error.
    target.ivLogo = Utils.findRequiredViewAsType(source, R.id.ivLogo, "field 'ivLogo'", ImageView.class);
    target.tvTitle = Utils.findRequiredViewAsType(source, R.id.tvTitle, "field 'tvTitle'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    MainActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The reference is cleared before the fields, so any later unbind hits the null check above
    // and throws.
    this.target = null;

    target.ivLogo = null;
    target.tvTitle = null;
  }
}
