package co.ceryle.segmentedbutton;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the SegmentedButton library's group, which no registry serves: a horizontal row
 * whose child views are the segments. A tap selects a segment and reports its position; the
 * selected segment gets a filled background, the others none.
 */
public class SegmentedButtonGroup extends LinearLayout {

    public interface OnClickedButtonPosition {
        void onClickedButtonPosition(int position);
    }

    private static final int SELECTED_COLOR = 0xFF1976D2;

    private OnClickedButtonPosition onClickedButtonPosition;

    public SegmentedButtonGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        for (int i = 0; i < getChildCount(); i++) {
            final int position = i;
            getChildAt(i).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    setPosition(position, true);
                    if (onClickedButtonPosition != null) {
                        onClickedButtonPosition.onClickedButtonPosition(position);
                    }
                }
            });
        }
        setPosition(0, false);
    }

    public void setOnClickedButtonPosition(OnClickedButtonPosition onClickedButtonPosition) {
        this.onClickedButtonPosition = onClickedButtonPosition;
    }

    /**
     * Selects a segment without calling the listener; animate is accepted and not used.
     */
    public void setPosition(int position, boolean animate) {
        for (int i = 0; i < getChildCount(); i++) {
            View segment = getChildAt(i);
            segment.setSelected(i == position);
            Util.setBackground(segment, i == position ? new ColorDrawable(SELECTED_COLOR) : null);
        }
    }
}
