/*
 * Binds a StatusView's title, image and toggle button to views found by id under the given root,
 * and clears them again on unbind. The constructor must run first. Unbind nulls the stored target
 * before clearing the fields, so a repeated call throws instead of touching the views again.
 */
package dalrilio.smartpuck.fragments;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import dalrilio.smartpuck.R;

public class HomeFragment$StatusView_ViewBinding implements Unbinder {
  private HomeFragment.StatusView target;

  @UiThread
  public HomeFragment$StatusView_ViewBinding(HomeFragment.StatusView target, View source) {
    this.target = target;

    // Each lookup is required, so ButterKnife throws if an id is absent under source rather than
    // leaving the field null.
    target.title = Utils.findRequiredViewAsType(source, R.id.tvHomeBtnTitle, "field 'title'", TextView.class);
    target.imageView = Utils.findRequiredViewAsType(source, R.id.ivHomeBtnImage, "field 'imageView'", ImageView.class);
    target.btnToggleStatus = Utils.findRequiredViewAsType(source, R.id.btnToggleStatus, "field 'btnToggleStatus'", Button.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    HomeFragment.StatusView target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.title = null;
    target.imageView = null;
    target.btnToggleStatus = null;
  }
}
