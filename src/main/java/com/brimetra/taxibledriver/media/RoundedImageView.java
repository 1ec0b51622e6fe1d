/*
 * The constructor reads the corner radius, border width and colour, and the two flags from the XML
 * attributes into fields, and sets the border paint to a stroke. forma builds the clip or border
 * path from the view's current size, so it is rebuilt on each draw and follows resizing. draw
 * clips everything, background included, only when fondoRedondo is set. onDraw always clips the
 * image content, then strokes the border outside that clip.
 */
package com.brimetra.taxibledriver.media;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.brimetra.taxibledriver.R;

/**
 * An ImageView clipped to a rounded rectangle, or to an oval with is_oval, with an optional border.
 * With round_background the background is clipped too. Without attributes it draws as a plain
 * ImageView.
 */
public class RoundedImageView extends ImageView {
	
	private float radio;
	private float anchoBorde;
	private boolean fondoRedondo;
	private boolean oval;
	private final Paint pincelBorde = new Paint(Paint.ANTI_ALIAS_FLAG);
	
	public RoundedImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The attribute array is recycled right after reading, so nothing may read it after the
		// constructor.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RoundedImageView);
		radio = a.getDimension(R.styleable.RoundedImageView_corner_radius, 0);
		anchoBorde = a.getDimension(R.styleable.RoundedImageView_border_width, 0);
		pincelBorde.setColor(a.getColor(R.styleable.RoundedImageView_border_color, Color.BLACK));
		fondoRedondo = a.getBoolean(R.styleable.RoundedImageView_round_background, false);
		oval = a.getBoolean(R.styleable.RoundedImageView_is_oval, false);
		a.recycle();
		pincelBorde.setStyle(Paint.Style.STROKE);
		// A width of 0 means no border: onDraw checks it before stroking.
		pincelBorde.setStrokeWidth(anchoBorde);
	}
	
	/**
	 * The rectangle is the view inset by margen on every side. With is_oval set, the radius is
	 * ignored and the shape is the oval inside that rectangle.
	 */
	private Path forma(float margen) {
		RectF rect = new RectF(margen, margen, getWidth() - margen, getHeight() - margen);
		Path path = new Path();
		if (oval) path.addOval(rect, Path.Direction.CW);
		else path.addRoundRect(rect, radio, radio, Path.Direction.CW);
		return path;
	}
	
	@Override
	public void draw(Canvas canvas) {
		if (!fondoRedondo) {
			super.draw(canvas);
			return;
		}
		// draw is what paints the background, so clipping here rounds it as well. onDraw alone
		// only reaches the image content.
		canvas.save();
		canvas.clipPath(forma(0));
		super.draw(canvas);
		canvas.restore();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		canvas.save();
		canvas.clipPath(forma(0));
		super.onDraw(canvas);
		canvas.restore();
		// The border is drawn after restore, so the clip does not cut it.
		if (anchoBorde > 0) {
			// A stroke is centred on its path, so an inset of half the width keeps the whole
			// border inside the view. With width 4 the path runs 2 px in from each edge, and the
			// stroke covers 0 to 4 px.
			canvas.drawPath(forma(anchoBorde / 2), pincelBorde);
		}
	}
	
}
