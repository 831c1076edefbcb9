package com.draratro.pwsmanager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

import com.draratro.pwsmanager.easing.Cubic;
import com.draratro.pwsmanager.easing.Easing;

/**
 * Photo view with pinch and double-tap zoom and dragging while zoomed. The image is fitted into
 * the view (never enlarged) by a base matrix; the user's zoom and pan live in a second matrix.
 * Gestures that the activity acts on are left in a touch mode it polls through TouchMode():
 * 0 fling left, 1 fling right, 2 fling left at the right edge of a zoomed image, 3 fling right
 * at its left edge, 4 single tap; -1 (set again by setDefaultTouchMode) means nothing pending.
 */
public class TouchImageView extends ImageView
{
	static final float MAX_ZOOM = 4f;
	static final float DOUBLE_TAP_ZOOM = 2f;
	static final float ZOOM_DURATION = 300f;
	static final long FRAME_DELAY = 16;

	private Matrix mBaseMatrix = new Matrix();
	private Matrix mSuppMatrix = new Matrix();
	private Matrix mDisplayMatrix = new Matrix();
	private float[] mMatrixValues = new float[9];
	private Easing mEasing = new Cubic();

	private ScaleGestureDetector mScaleDetector;
	private GestureDetector mGestureDetector;
	private boolean mScaleEnabled = true;
	private boolean mDoubleTapToZoomEnabled = true;
	private int mTouchMode = -1;

	public TouchImageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
		mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
		mGestureDetector = new GestureDetector(context, new GestureListener());
	}

	@Override
	public void setImageBitmap(Bitmap bm)
	{
		super.setImageBitmap(bm);
		resetMatrix();
	}

	@Override
	public void setImageResource(int resId)
	{
		super.setImageResource(resId);
		resetMatrix();
	}

	/**
	 * Drops the shown image (its bitmap may be recycled by the caller) and the zoom.
	 */
	public void clear()
	{
		super.setImageDrawable(null);
		resetMatrix();
	}

	public void setScaleEnabled(boolean value)
	{
		mScaleEnabled = value;
	}

	public void setDoubleTapToZoomEnabled(boolean value)
	{
		mDoubleTapToZoomEnabled = value;
	}

	public int TouchMode()
	{
		return mTouchMode;
	}

	public void setDefaultTouchMode()
	{
		mTouchMode = -1;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		super.onLayout(changed, left, top, right, bottom);
		if (changed) {
			computeBaseMatrix();
			center();
			applyMatrix();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if (getDrawable() == null)
			return super.onTouchEvent(event);
		if (mScaleEnabled)
			mScaleDetector.onTouchEvent(event);
		if (!mScaleDetector.isInProgress())
			mGestureDetector.onTouchEvent(event);
		return true;
	}

	private void resetMatrix()
	{
		mSuppMatrix.reset();
		computeBaseMatrix();
		applyMatrix();
	}

	/**
	 * Centers the drawable in the view, shrunk to fit when larger than the view.
	 */
	private void computeBaseMatrix()
	{
		mBaseMatrix.reset();
		Drawable d = getDrawable();
		float viewWidth = getWidth();
		float viewHeight = getHeight();
		if (d == null || viewWidth <= 0 || viewHeight <= 0)
			return;
		float w = d.getIntrinsicWidth();
		float h = d.getIntrinsicHeight();
		if (w <= 0 || h <= 0)
			return;
		float scale = Math.min(1f, Math.min(viewWidth / w, viewHeight / h));
		mBaseMatrix.postScale(scale, scale);
		mBaseMatrix.postTranslate((viewWidth - w * scale) / 2f, (viewHeight - h * scale) / 2f);
	}

	private void applyMatrix()
	{
		mDisplayMatrix.set(mBaseMatrix);
		mDisplayMatrix.postConcat(mSuppMatrix);
		setImageMatrix(mDisplayMatrix);
	}

	private float getScale()
	{
		mSuppMatrix.getValues(mMatrixValues);
		return mMatrixValues[Matrix.MSCALE_X];
	}

	/**
	 * Above the fitted size; the small margin absorbs float error after zooming back to 1.
	 */
	private boolean isZoomed()
	{
		return getScale() > 1.01f;
	}

	private RectF getBitmapRect()
	{
		Drawable d = getDrawable();
		if (d == null)
			return null;
		mDisplayMatrix.set(mBaseMatrix);
		mDisplayMatrix.postConcat(mSuppMatrix);
		RectF rect = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		mDisplayMatrix.mapRect(rect);
		return rect;
	}

	/**
	 * Keeps the image on screen: centered along an axis where it is smaller than the view,
	 * otherwise with no gap between its edge and the view's.
	 */
	private void center()
	{
		RectF rect = getBitmapRect();
		if (rect == null)
			return;
		float viewWidth = getWidth();
		float viewHeight = getHeight();
		float deltaX = 0, deltaY = 0;
		if (rect.width() < viewWidth)
			deltaX = (viewWidth - rect.width()) / 2f - rect.left;
		else if (rect.left > 0)
			deltaX = -rect.left;
		else if (rect.right < viewWidth)
			deltaX = viewWidth - rect.right;
		if (rect.height() < viewHeight)
			deltaY = (viewHeight - rect.height()) / 2f - rect.top;
		else if (rect.top > 0)
			deltaY = -rect.top;
		else if (rect.bottom < viewHeight)
			deltaY = viewHeight - rect.bottom;
		mSuppMatrix.postTranslate(deltaX, deltaY);
	}

	private void zoomTo(float scale, float centerX, float centerY)
	{
		scale = Math.max(1f, Math.min(MAX_ZOOM, scale));
		float deltaScale = scale / getScale();
		mSuppMatrix.postScale(deltaScale, deltaScale, centerX, centerY);
		center();
		applyMatrix();
	}

	/**
	 * Zooms to scale around the point over durationMs, along the cubic ease-out curve.
	 */
	private void zoomTo(final float scale, final float centerX, final float centerY, final float durationMs)
	{
		final long startTime = SystemClock.uptimeMillis();
		final float oldScale = getScale();
		final float deltaScale = scale - oldScale;
		post(new Runnable()
		{
			@Override
			public void run()
			{
				float currentMs = Math.min(durationMs, SystemClock.uptimeMillis() - startTime);
				float target = (float) mEasing.easeOut(currentMs, oldScale, deltaScale, durationMs);
				zoomTo(target, centerX, centerY);
				if (currentMs < durationMs)
					postDelayed(this, FRAME_DELAY);
			}
		});
	}

	private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener
	{
		@Override
		public boolean onScale(ScaleGestureDetector detector)
		{
			zoomTo(getScale() * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
			return true;
		}
	}

	private class GestureListener extends GestureDetector.SimpleOnGestureListener
	{
		@Override
		public boolean onDown(MotionEvent e)
		{
			return true;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e)
		{
			mTouchMode = 4;
			return true;
		}

		@Override
		public boolean onDoubleTap(MotionEvent e)
		{
			if (!mDoubleTapToZoomEnabled)
				return false;
			float target = isZoomed() ? 1f : DOUBLE_TAP_ZOOM;
			zoomTo(target, e.getX(), e.getY(), ZOOM_DURATION);
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
		{
			if (!isZoomed())
				return false;
			mSuppMatrix.postTranslate(-distanceX, -distanceY);
			center();
			applyMatrix();
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
		{
			if (e1 == null || e1.getPointerCount() > 1 || e2.getPointerCount() > 1)
				return false;
			if (Math.abs(velocityX) <= Math.abs(velocityY))
				return false;
			if (!isZoomed()) {
				mTouchMode = (velocityX < 0) ? 0 : 1;
				return true;
			}
			RectF rect = getBitmapRect();
			if (velocityX < 0 && rect.right <= getWidth() + 1f) {
				mTouchMode = 2;
				return true;
			}
			if (velocityX > 0 && rect.left >= -1f) {
				mTouchMode = 3;
				return true;
			}
			return false;
		}
	}
}
