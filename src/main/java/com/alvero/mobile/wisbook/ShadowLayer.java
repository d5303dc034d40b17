/*
 * Draws only a soft shadow: the paint has a blur radius equal to padding, no offset and a
 * translucent black color, while the rectangle it draws, inset by padding, is fully transparent.
 */
package com.alvero.mobile.wisbook;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import java.lang.reflect.Method;

class ShadowLayer extends View {
	private Paint p=new Paint();
	private int padding=MyApp.getPixelsFromDPs(6);
	
	public ShadowLayer(Context context) {
		super(context);
		try {
			// A software layer is needed because shape shadows from Paint are not drawn with
			// hardware acceleration; where setLayerType does not exist, getMethod throws and the
			// exception is ignored.
			Method m=View.class.getMethod("setLayerType", new Class[] { int.class, Paint.class });
			if (m!=null) setLayerType(LAYER_TYPE_SOFTWARE, null);
		}
		catch (Exception e) {
		}
		p.setShadowLayer(padding, 0, 0, 0x66000000);
	}

	@Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w=this.getMeasuredWidth();
        int h=this.getMeasuredHeight(); 
        p.setColor(0x00000000);
        canvas.drawRect(padding, padding, w-padding, h-padding, p);
    }
}
