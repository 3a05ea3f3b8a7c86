/*
 * ImageView that clips all drawing to the circle inscribed in its bounds before the image is
 * drawn.
 */
package com.melvavel.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/** 圆形显示图片的ImageView */
public class ImgCricleView extends ImageView {

	/**
	 * Reused on every frame so onDraw allocates nothing.
	 */
	private Path path = new Path();

	public ImgCricleView(Context context) {
		super(context);
	}

	public ImgCricleView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ImgCricleView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// 只在内切圆内绘制
		path.reset();
		// The radius is half the shorter side. Example: a 100x60 view gets a circle of radius 30
		// centered at (50, 30).
		path.addCircle(getWidth() / 2f, getHeight() / 2f,
				Math.min(getWidth(), getHeight()) / 2f, Path.Direction.CW);
		// The clip is set before super.onDraw, so the image itself gets cut to the circle.
		canvas.clipPath(path);
		super.onDraw(canvas);
	}
}
