/*
 * Imitates the library's wheel picker as a plain view. Dragging moves the selection by whole row
 * heights from the touch-down position. The selection is clamped into the list, and on an empty
 * list it is 0, so the listener is skipped there.
 */
package com.aigestudio.wheelpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for AigeStudio's WheelPicker (not served to this build): a view holding a list of
 * items and a selected position. It draws the selected item in the middle with its neighbours
 * above and below; dragging up or down moves the selection one item per row height, and when
 * the finger lifts on a new position the listener hears of it. setSelectedItemPosition moves the
 * selection (kept inside the list) without calling the listener.
 */
public class WheelPicker extends View {

   public interface OnItemSelectedListener {
      void onItemSelected(WheelPicker picker, Object data, int position);
   }

   private static final int VISIBLE_ROWS = 5;

   private final List<Object> data = new ArrayList<>();
   private int selected;
   private OnItemSelectedListener listener;
   private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
   private float downY;
   private int downPosition;

   public WheelPicker(Context context) {
      this(context, null);
   }

   public WheelPicker(Context context, AttributeSet attrs) {
      super(context, attrs);
      paint.setTextAlign(Paint.Align.CENTER);
      paint.setTextSize(18 * context.getResources().getDisplayMetrics().scaledDensity);
   }

   public void setData(List data) {
      this.data.clear();
      if (data != null)
         this.data.addAll(data);
      selected = clamp(selected);
      invalidate();
   }

   public void setSelectedItemPosition(int position) {
      selected = clamp(position);
      invalidate();
   }

   public int getCurrentItemPosition() {
      return selected;
   }

   public void setOnItemSelectedListener(OnItemSelectedListener listener) {
      this.listener = listener;
   }

   private int clamp(int position) {
      return Math.max(0, Math.min(position, data.size() - 1));
   }

   private float rowHeight() {
      return paint.getFontSpacing() * 1.5f;
   }

   @Override
   protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
      int height = (int) Math.ceil(rowHeight() * VISIBLE_ROWS) + getPaddingTop() + getPaddingBottom();
      setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
            resolveSize(height, heightMeasureSpec));
   }

   @Override
   protected void onDraw(Canvas canvas) {
      super.onDraw(canvas);
      float row = rowHeight();
      float centreY = getHeight() / 2f - (paint.descent() + paint.ascent()) / 2f;
      for (int offset = -VISIBLE_ROWS / 2; offset <= VISIBLE_ROWS / 2; offset++) {
         int position = selected + offset;
         if (position < 0 || position >= data.size())
            continue;
         paint.setColor(offset == 0 ? Color.BLACK : Color.GRAY);
         canvas.drawText(String.valueOf(data.get(position)), getWidth() / 2f, centreY + offset * row, paint);
      }
   }

   @Override
   public boolean onTouchEvent(MotionEvent event) {
      switch (event.getActionMasked()) {
         case MotionEvent.ACTION_DOWN:
            downY = event.getY();
            downPosition = selected;
            return true;
         case MotionEvent.ACTION_MOVE:
            setSelectedItemPosition(downPosition + Math.round((downY - event.getY()) / rowHeight()));
            return true;
         case MotionEvent.ACTION_UP:
            setSelectedItemPosition(downPosition + Math.round((downY - event.getY()) / rowHeight()));
            if (selected != downPosition && listener != null && !data.isEmpty())
               listener.onItemSelected(this, data.get(selected), selected);
            return true;
         case MotionEvent.ACTION_CANCEL:
            setSelectedItemPosition(downPosition);
            return true;
         default:
            return super.onTouchEvent(event);
      }
   }
}
