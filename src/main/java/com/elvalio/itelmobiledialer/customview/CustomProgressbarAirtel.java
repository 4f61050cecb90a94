package com.elvalio.itelmobiledialer.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.airteltalk.R;
import com.bumptech.glide.i;

public class CustomProgressbarAirtel extends ImageView {
	public CustomProgressbarAirtel(Context context, AttributeSet attrs) 
    {
        super(context, attrs);
        // findViewById checks a view's own id first, so this finds the view itself when it has an
        // id.
        ImageView gifImageView = (ImageView) findViewById(getId());
		i.b(context).a(Integer.valueOf(R.drawable.progressing_anim)).h().a(gifImageView);

    }
 
    @Override
    protected void onDraw(Canvas canvas) 
    {
        super.onDraw(canvas);
    }
}
