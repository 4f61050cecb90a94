/*
 * A LinearLayout that acts as a Checkable. setChecked stores the flag, refreshes the drawable
 * state so state_checked selectors match, and pushes the same value to each direct child that is
 * itself Checkable.
 */
package com.elvalio.itelmobiledialer.customview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;
import android.widget.LinearLayout;

public class CheckedLinearLayout extends LinearLayout implements Checkable {
    private static final int[] checkedStateSet = new int[]{android.R.attr.state_checked};
    private boolean checked = false;

    public CheckedLinearLayout(Context context) {
        super(context);
    }

    public CheckedLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @SuppressLint({"NewApi"})
    public CheckedLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public boolean isChecked() {
        return this.checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
        refreshDrawableState();
        int c = getChildCount();
        // Only direct children are updated; views nested deeper change only if a child passes the
        // value on.
        for (int i = 0; i < c; i++) {
            View v = getChildAt(i);
            if (v instanceof Checkable) {
                ((Checkable) v).setChecked(checked);
            }
        }
    }

    protected int[] onCreateDrawableState(int extraSpace) {
        // One extra slot is reserved so state_checked can be merged into the returned array.
        int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (isChecked()) {
            mergeDrawableStates(drawableState, checkedStateSet);
        }
        return drawableState;
    }

    public void toggle() {
        setChecked(!this.checked);
    }
}
