/*
 * Draws a grey triangle pointer whose tip is at the view's centre and whose 50 px base lies along
 * the bottom edge, shifted sideways by half the anchor view's width.
 */
package com.midavel.android.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

public class PopupAngle extends View {

	Paint paint = new Paint( Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG );
	View anchor = null;
	public String position = "left";
	
	public PopupAngle(Context context, View anchor){
		super(context);
		this.anchor = anchor;
	}

	@Override
	public void onDraw( Canvas canvas ) {
		super.onDraw( canvas );

		int halfWidth = Math.round( getWidth() / 2 );
		int halfHeight = Math.round( getHeight() / 2 );
		int offset = Math.round(this.anchor.getWidth());
		if(position.equalsIgnoreCase("right"))
			offset = -offset;

		// Example: a 100 px wide view and a 40 px anchor put the tip at x = 30 for "left" and x =
		// 70 for "right", with the base spanning 5 to 55 or 45 to 95.
		offset = offset / 2;

		Path wallpath = new Path();
		wallpath.moveTo( halfWidth-offset, halfHeight );
		// The base extends 2 px past the bottom edge.
		wallpath.lineTo( halfWidth + 25 - offset, halfHeight*2 + 2 );
		wallpath.lineTo( halfWidth - 25 - offset, halfHeight*2 + 2 );
		wallpath.lineTo( halfWidth - offset, halfHeight );

		paint.setColor( Color.rgb( 153, 153, 153 ) ); // Angle color

		wallpath.close();

		canvas.drawPath( wallpath, paint );
	}
}
