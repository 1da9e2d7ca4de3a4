package com.ralleno.jinguanjia.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.View;

/**
 * 客户签字板: strokes drawn with a finger go onto a white bitmap the size of the view (600x300
 * until the view has a size).
 */
public class DrawView extends View {

	private Bitmap mBitmap;
	private Canvas mCanvas;
	private Path mPath = new Path();
	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/** Whether any stroke has been drawn. */
	private boolean drawBool = false;

	public DrawView(Context context) {
		super(context);
		mPaint.setColor(Color.BLACK);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(6);
		mPaint.setStrokeCap(Paint.Cap.ROUND);
		mPaint.setStrokeJoin(Paint.Join.ROUND);
		newBitmap(600, 300);
	}

	/** Replaces the bitmap with a white one of the given size, keeping what was drawn. */
	private void newBitmap(int w, int h) {
		Bitmap old = mBitmap;
		mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		mBitmap.eraseColor(Color.WHITE);
		mCanvas = new Canvas(mBitmap);
		if (old != null) {
			mCanvas.drawBitmap(old, 0, 0, null);
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (w > 0 && h > 0) {
			newBitmap(w, h);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawBitmap(mBitmap, 0, 0, null);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mPath.reset();
			mPath.moveTo(x, y);
			break;
		case MotionEvent.ACTION_MOVE:
		case MotionEvent.ACTION_UP:
			mPath.lineTo(x, y);
			mCanvas.drawPath(mPath, mPaint);
			drawBool = true;
			invalidate();
			break;
		}
		return true;
	}

	public Bitmap getmBitmap() {
		return mBitmap;
	}

	public boolean getDrawBool() {
		return drawBool;
	}
}
