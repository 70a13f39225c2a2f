/*
 * Connects a HomeFragment to its inflated layout: the constructor finds each required view by id,
 * checks it against the field's widget type and stores it on the fragment, then routes the vacuum
 * button's debounced clicks to onSetVacuumClicked. unbind undoes this once, clearing every field
 * and the click listener; a second call throws IllegalStateException. The description string
 * passed with each lookup goes into the helper's error message when a view is absent or has the
 * wrong type.
 */
package dalrilio.smartpuck.fragments;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import co.ceryle.segmentedbutton.SegmentedButtonGroup;

import dalrilio.smartpuck.R;

public class HomeFragment_ViewBinding implements Unbinder {
  private HomeFragment target;

  /**
   * Kept apart from the fragment's field so unbind can still remove the click listener after
   * target.btnSetVacuum has been set to null.
   */
  private View btnSetVacuumView;

  @UiThread
  public HomeFragment_ViewBinding(final HomeFragment target, View source) {
    this.target = target;

    View view;
    target.tvVacuumSetting = Utils.findRequiredViewAsType(source, R.id.tvVacuumSetting, "field 'tvVacuumSetting'", TextView.class);
    target.segmentedButtonGroup = Utils.findRequiredViewAsType(source, R.id.sbgHome, "field 'segmentedButtonGroup'", SegmentedButtonGroup.class);
    target.btnSit = Utils.findRequiredViewAsType(source, R.id.btnSit, "field 'btnSit'", Button.class);
    target.sbVacuumSetting = Utils.findRequiredViewAsType(source, R.id.sbVacuumSetting, "field 'sbVacuumSetting'", SeekBar.class);
    target.btnWalk = Utils.findRequiredViewAsType(source, R.id.btnWalk, "field 'btnWalk'", Button.class);
    target.btnSport = Utils.findRequiredViewAsType(source, R.id.btnSport, "field 'btnSport'", Button.class);
    // Looked up once as a plain View because it feeds both the field and the click handler;
    // castView then checks that it is a Button.
    view = Utils.findRequiredView(source, R.id.btnSetVacuum, "field 'btnSetVacuum' and method 'onSetVacuumClicked'");
    target.btnSetVacuum = Utils.castView(view, R.id.btnSetVacuum, "field 'btnSetVacuum'", Button.class);
    btnSetVacuumView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSetVacuumClicked();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    HomeFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvVacuumSetting = null;
    target.segmentedButtonGroup = null;
    target.btnSit = null;
    target.sbVacuumSetting = null;
    target.btnWalk = null;
    target.btnSport = null;
    target.btnSetVacuum = null;

    // The anonymous listener captures target, so clearing it stops the view from keeping the
    // fragment reachable.
    btnSetVacuumView.setOnClickListener(null);
    btnSetVacuumView = null;
  }
}
