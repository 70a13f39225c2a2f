/*
 * Static helpers that build and install view backgrounds and divider drawables for the segmented
 * button. Each public helper picks between the pre-Lollipop and Lollipop view APIs. Dividers
 * become flat rounded rectangles, and press feedback becomes a ripple on newer versions or a
 * state-list selector on older ones.
 */
package co.ceryle.segmentedbutton;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.view.View;
import android.widget.LinearLayout;

class Util {

    private static GradientDrawable getGradientDrawable(int colorCode, int cornerRadius, int width) {
        // Both gradient stops use the same color, so the drawable paints one solid fill despite
        // being a gradient.
        GradientDrawable drawable =
                new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[]{colorCode, colorCode});
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setCornerRadius(cornerRadius);
        // Only the intrinsic width is fixed; the intrinsic height is 0.
        drawable.setSize(width, 0);
        return drawable;
    }

    @TargetApi(21)
    private static Drawable getPressedColorRippleDrawable(int color) {
        // No content drawable is given, so only the ripple itself shows, bounded by the default
        // ShapeDrawable mask.
        return new RippleDrawable(getPressedColorSelector(color), null, new ShapeDrawable());
    }

    private static ColorStateList getPressedColorSelector(int color) {
        // The single empty state set matches every state, so the ripple always uses this color.
        return new ColorStateList(new int[][]{new int[]{}}, new int[]{color});
    }

    private static StateListDrawable getStateListDrawable(int pressedColor) {
        StateListDrawable selector = new StateListDrawable();
        // There is no default entry, so in any state other than pressed, focused or activated the
        // selector draws nothing.
        selector.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(pressedColor));
        selector.addState(new int[]{android.R.attr.state_focused}, new ColorDrawable(pressedColor));
        selector.addState(new int[]{android.R.attr.state_activated}, new ColorDrawable(pressedColor));
        return selector;
    }

    static void roundDivider(LinearLayout layout, int colorCode, int cornerRadius, int width,
                             Drawable divider) {
        GradientDrawable drawable = null;
        // Three cases: null builds a new rectangle; a non-gradient divider is installed unchanged
        // and ignores color, radius and width; a gradient divider is changed in place, and a width
        // or radius of 0 keeps that drawable's own value.
        if (divider == null)
            drawable = getGradientDrawable(colorCode, cornerRadius, width);
        else if (!(divider instanceof GradientDrawable)) {
            layout.setDividerDrawable(divider);
            return;
        } else {
            drawable = (GradientDrawable) divider;
            if (width != 0)
                drawable.setSize(width, 0);
            if (cornerRadius != 0)
                drawable.setCornerRadius(cornerRadius);
        }
        layout.setDividerDrawable(drawable);
    }

    @SuppressWarnings("deprecation")
    static void setBackground(View view, Drawable drawable) {
        // setBackground is not available on the oldest versions, so the deprecated call is used
        // below Lollipop.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            view.setBackgroundDrawable(drawable);
        else
            view.setBackground(drawable);
    }

    static void setRipple(View view, int color) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            view.setBackgroundDrawable(getStateListDrawable(color));
        else
            view.setBackground(getPressedColorRippleDrawable(color));
    }

    static void setSelectableItemBackground(Context context, View view) {
        TypedArray attrs = context.obtainStyledAttributes(new int[]{android.R.attr.selectableItemBackground});
        Drawable drawable = attrs.getDrawable(0);
        // The array is recycled once the drawable has been read, before the drawable is applied to
        // the view.
        attrs.recycle();
        Util.setBackground(view, drawable);
    }
}
