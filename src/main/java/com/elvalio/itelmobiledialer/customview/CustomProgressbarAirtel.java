/*
 * Plays the progressing_anim drawable as an animated GIF through Glide in this image view as soon
 * as it is inflated from a layout; drawing itself is left to ImageView.
 */
package com.elvalio.itelmobiledialer.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.airteltalk.R;
import com.bumptech.glide.Glide;

public class CustomProgressbarAirtel extends ImageView {
	public CustomProgressbarAirtel(Context context, AttributeSet attrs) 
    {
        super(context, attrs);
        // The animation plays in this view itself, which needs no id.
		Glide.with(context).load(Integer.valueOf(R.drawable.progressing_anim)).asGif().into(this);

    }
 
    @Override
    protected void onDraw(Canvas canvas) 
    {
        super.onDraw(canvas);
    }
}
