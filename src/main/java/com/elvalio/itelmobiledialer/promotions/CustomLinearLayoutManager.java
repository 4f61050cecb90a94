/*
 * Sizes a RecyclerView to its content by measuring every adapter item itself. onMeasure walks all
 * positions and calls measureChild. measureChild takes a view from the Recycler, binds and
 * measures it, writes its margin-inclusive size into the shared dimensions array and hands the
 * view back. Sizes add up along the orientation axis, the cross axis comes from item 0, and an
 * EXACTLY spec on either axis replaces the computed value.
 */
package com.elvalio.itelmobiledialer.promotions;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;

public class CustomLinearLayoutManager extends LinearLayoutManager {

    /**
     * Output buffer reused for every child: [0] holds width and [1] holds height, both including
     * margins. Each measureChild call overwrites it, so onMeasure reads it straight after the
     * call.
     */
    private int[] dimensions = new int[2];

    public CustomLinearLayoutManager(final Context context) {
        super(context);
    }

    public CustomLinearLayoutManager(final Context context, final int orientation, final boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    @Override
    public void onMeasure(
            final RecyclerView.Recycler recycler,
            final RecyclerView.State state,
            final int widthSpec,
            final int heightSpec) {
        int width;
        int height;
        final int widthMode = MeasureSpec.getMode(widthSpec);
        final int heightMode = MeasureSpec.getMode(heightSpec);
        final int widthSize = MeasureSpec.getSize(widthSpec);
        final int heightSize = MeasureSpec.getSize(heightSpec);
        width = 0;
        height = 0;

        // Every item is bound and measured on each pass, so the cost grows with the item count.
        // With no items the size stays 0 x 0 unless a spec is EXACTLY. Example, horizontal with
        // item widths 100, 120 and 80 px: the width ends at 300 and the height is item 0's height.
        for (int i = 0; i < getItemCount(); i++) {
            if (getOrientation() == HORIZONTAL) {
                measureChild(recycler, i, MeasureSpec.makeMeasureSpec(i, MeasureSpec.UNSPECIFIED), heightSpec, dimensions);
                width += dimensions[0];
                if (i == 0) {
                    // Only the first item decides the height.
                    height = dimensions[1];
                }
            } else {
                measureChild(recycler, i, widthSpec, MeasureSpec.makeMeasureSpec(i, MeasureSpec.UNSPECIFIED), dimensions);
                height += dimensions[1];
                if (i == 0) {
                    // Only the first item decides the width.
                    width = dimensions[0];
                }
            }
        }

        // AT_MOST and UNSPECIFIED keep the content size, even when it is larger than the AT_MOST
        // limit; only EXACTLY takes the parent's size.
        switch (widthMode) {
            case MeasureSpec.EXACTLY:
                width = widthSize;
            default:
                break;
        }

        switch (heightMode) {
            case MeasureSpec.EXACTLY:
                height = heightSize;
            default:
                break;
        }

        setMeasuredDimension(width, height);
    }

    private void measureChild(
            final RecyclerView.Recycler recycler,
            final int position,
            final int widthSpec,
            final int heightSpec,
            final int[] dimensions) {
        // The view is bound before measuring so its size reflects this position's data, and
        // recycleView returns it afterwards so the later layout pass can reuse it.
        final View child = recycler.getViewForPosition(position);
        recycler.bindViewToPosition(child, position);

        if (child != null) {
            final RecyclerView.LayoutParams param = (RecyclerView.LayoutParams) child.getLayoutParams();
            // getChildMeasureSpec subtracts the manager's padding from the parent spec and
            // combines the result with the child's layout size (fixed, MATCH_PARENT or
            // WRAP_CONTENT).
            final int childWidthSpec = ViewGroup.getChildMeasureSpec(
                    widthSpec,
                    getPaddingLeft() + getPaddingRight(),
                    param.width);
            final int childHeightSpec = ViewGroup.getChildMeasureSpec(
                    heightSpec,
                    getPaddingTop() + getPaddingBottom(),
                    param.height);

            child.measure(childWidthSpec, childHeightSpec);
            dimensions[0] = child.getMeasuredWidth() + param.leftMargin + param.rightMargin;
            dimensions[1] = child.getMeasuredHeight() + param.bottomMargin + param.topMargin;

            recycler.recycleView(child);
        }
    }
}
