/*
 * Shows two album images side by side and turns a horizontal fling into an animation. The
 * animation moves and scales one image onto the other's place while the other fades, then
 * broadcasts which way the user swiped. Touch events pass through onTouchEvent to a
 * GestureDetector, whose onFling picks the direction from the raw x positions. The isOnAnimation
 * flag is shared by the fling listener, both animation methods, the animation listener and
 * setEnableSwipe, and it blocks a new swipe while one runs. Both images must be set before a
 * fling, and setScreenWidth is needed for leftToRightAnimation.
 */
package com.draratro.pwsmanager.albumart;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class AlbumArtLayout extends RelativeLayout {

	Animation alphaAnimation;
	Animation scaleAnimation;
	Animation translateAnimation;

	ImageView rightImage;
	ImageView leftImage;
	Handler animationHandler = new Handler();
	/**
	 * Read only by leftToRightAnimation to find the right image's margin from the screen's right
	 * edge; it stays 0 until setScreenWidth is called.
	 */
	float screenWidth;
	float scaleX = 0;
	float scaleY = 0;
	AnimationSet animationSet;
	public static final String BROADCAST_ALBUM_ART = "com.draratro.pwsmanager.albumart";
	boolean isOnAnimation = false;
	/**
	 * Written by each animation method and read later by its delayed broadcast runnable.
	 */
	boolean isNextAudio = false;
	String fragmentType;
	/**
	 * A single intent is reused for every broadcast, so each putExtra overwrites the value left by
	 * the previous call.
	 */
	Intent albumArtIntent;

	public AlbumArtLayout(Context context, AttributeSet attrs) {

		super(context, attrs);
		Log.i(AlbumArtLayout.class.getSimpleName(), "init AlbumArtLayout");
		setFocusable(true);
		albumArtIntent = new Intent(BROADCAST_ALBUM_ART);
		// Field initializers run before this body, so simpleOnGestureListener is already assigned
		// here.
		mGestureDetector = new GestureDetector(getContext(),
				simpleOnGestureListener, null, true);
	}

	public void setFragmentType(String fragmentType) {
		this.fragmentType = fragmentType;
	}

	public void setScreenWidth(float screenWidth) {
		this.screenWidth = screenWidth;
	}

	/**
	 * A non-clickable image does not consume touches, so they reach this layout's onTouchEvent.
	 */
	public void setRightImage(ImageView imgRight) {
		this.rightImage = imgRight;
		this.rightImage.setFocusable(false);
		this.rightImage.setClickable(false);
	}

	public void setLeftImage(ImageView imgLeft) {
		this.leftImage = imgLeft;
		this.leftImage.setFocusable(false);
		this.leftImage.setClickable(false);

	}

	/**
	 * The given view is adopted only when no right image is stored yet; otherwise the bitmap goes
	 * to the stored view and imgRight is ignored.
	 */
	public void setRightImageBimap(ImageView imgRight, Bitmap bmRight) {
		if (this.rightImage == null) {
			this.rightImage = imgRight;
		}

		this.rightImage.setImageBitmap(bmRight);
	}

	public void setLeftImageBimap(ImageView imgLeft, Bitmap bmLeft) {
		if (this.leftImage == null) {
			this.leftImage = imgLeft;
		}
		this.leftImage.setImageBitmap(bmLeft);
	}

	/** The gesture detector for swipe gestures. */
	private GestureDetector mGestureDetector;

	/**
	 * Disabling swipe sets the same flag that a running animation sets, so onFling and both
	 * animation methods then do nothing.
	 */
	public void setEnableSwipe(boolean enable) {

		isOnAnimation = !enable;

	}

	/**
	 * Feeds touch events to the gesture detector and schedules the playback
	 * broadcast once the finger is lifted.
	 *
	 * @param event
	 *            The touch screen event being processed.
	 *
	 * @return Always true.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Every event goes to the detector first so that flings are recognised; returning true
		// keeps the later events of the gesture coming to this view.
		mGestureDetector.onTouchEvent(event);
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Remove the previously posted message
			removeCallbacks(requestPlayback);

			break;

		case MotionEvent.ACTION_UP:
			// Request playback two seconds after the finger is lifted
			postDelayed(requestPlayback, 2000);
			break;

		default:
			break;
		}

		return true;

	}

	GestureDetector.SimpleOnGestureListener simpleOnGestureListener = new GestureDetector.SimpleOnGestureListener() {

		@Override
		public boolean onFling(final MotionEvent e1, final MotionEvent e2,
				final float velocityX, final float velocityY) {

			if (!isOnAnimation) {

				// A finger that ends further right than it began means a left-to-right swipe;
				// equal x counts as right-to-left.
				if (e1.getRawX() < e2.getRawX()) {
					leftToRightAnimation();
				} else {
					rightToLeftAnimation();
				}

				return true;
			} else {
				return false;
			}

		}

	};

	public void leftToRightAnimation() {

		if (!isOnAnimation) {

			isNextAudio = false;
			animationSet = new AnimationSet(true);

			animationSet.reset();

			alphaAnimation = new AlphaAnimation(1, 0.0f);

			alphaAnimation.setDuration(245);
			// The right image fades over 245 ms while the left image moves onto its place.
			rightImage.setAnimation(alphaAnimation);

			Runnable runnable = new Runnable() {
				@Override
				public void run() {

					albumArtIntent.putExtra("isnextaudio", isNextAudio);
					albumArtIntent.putExtra("playaudio", false);
					getContext().sendBroadcast(albumArtIntent);

				}

			};

			// The broadcast fires at 250 ms, just after the fade ends.
			postDelayed(runnable, 250);

			// The width difference is halved in int before the conversion to float, so widths 300
			// and 200 give 50.
			float yDistance = (leftImage.getWidth() - rightImage.getWidth()) / 2;

			// The x shift is the right image's left edge minus its right margin: a left edge of
			// 400, width 200 and screen width 720 give a margin of 120 and a shift of 280.
			TranslateAnimation moveLeftToRight = new TranslateAnimation(0,
					rightImage.getLeft()
							- (screenWidth - (rightImage.getLeft() + rightImage
									.getWidth())), 0, yDistance);

			moveLeftToRight.setDuration(280);
			moveLeftToRight.setFillAfter(true);

			// Scales the left image to the right image's size; widths 200 over 300 give about
			// 0.67.
			scaleX = ((float) rightImage.getWidth()) / leftImage.getWidth();
			scaleY = ((float) rightImage.getHeight()) / leftImage.getHeight();

			scaleAnimation = new ScaleAnimation(1, scaleX, 1, scaleY);
			scaleAnimation.setFillAfter(true);
			scaleAnimation.setDuration(280);
			animationSet.addAnimation(scaleAnimation);

			animationSet.addAnimation(moveLeftToRight);

			animationSet.setAnimationListener(aniListener);
			leftImage.startAnimation(animationSet);
			isOnAnimation = true;

			// After 280 ms the left image drops its fill-after transform and returns to its layout
			// position, and swipes are allowed again.
			animationHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					leftImage.clearAnimation();
					isOnAnimation = false;
				}
			}, 280);
		}
	}

	public void rightToLeftAnimation() {

		if (!isOnAnimation) {

			isNextAudio = true;
			animationSet = new AnimationSet(true);
			animationSet.reset();

			alphaAnimation = new AlphaAnimation(1, 0.0f);
			alphaAnimation.setDuration(245);
			leftImage.setAnimation(alphaAnimation);

			Runnable runnable = new Runnable() {
				@Override
				public void run() {

					albumArtIntent.putExtra("isnextaudio", isNextAudio);
					albumArtIntent.putExtra("playaudio", false);
					getContext().sendBroadcast(albumArtIntent);

				}
			};

			postDelayed(runnable, 250);

			float yDistance = (leftImage.getWidth() - rightImage.getWidth()) / 2;

			// The shift is the gap between the two left edges: edges at 20 and 400 give -380.
			float xDistance = -(rightImage.getLeft() - leftImage.getLeft());

			TranslateAnimation moveRightToLeft = new TranslateAnimation(0,
					xDistance, 0, -yDistance);

			moveRightToLeft.setDuration(280);
			moveRightToLeft.setFillAfter(true);

			scaleX = ((float) leftImage.getWidth()) / rightImage.getWidth();

			// The width ratio serves both axes, so height scales by the same factor as width.
			scaleAnimation = new ScaleAnimation(1, scaleX, 1, scaleX);
			scaleAnimation.setFillAfter(true);
			scaleAnimation.setDuration(280);

			animationSet.addAnimation(scaleAnimation);

			animationSet.addAnimation(moveRightToLeft);

			animationSet.setAnimationListener(aniListener);
			rightImage.startAnimation(animationSet);
			isOnAnimation = true;

			animationHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					rightImage.clearAnimation();
					isOnAnimation = false;
				}
			}, 280);
		}
	}

	/**
	 * Either this end callback or the 280 ms handler post clears the flag, whichever runs first.
	 */
	Animation.AnimationListener aniListener = new Animation.AnimationListener() {

		@Override
		public void onAnimationStart(Animation animation) {

		}

		@Override
		public void onAnimationRepeat(Animation animation) {

		}

		@Override
		public void onAnimationEnd(Animation animation) {
			isOnAnimation = false;
		}
	};

	/**
	 * Because the intent is shared, isnextaudio still carries the last swipe's direction, or is
	 * absent if no swipe has happened yet.
	 */
	Runnable requestPlayback = new Runnable() {

		@Override
		public void run() {
			albumArtIntent.putExtra("playaudio", true);
			getContext().sendBroadcast(albumArtIntent);
		}
	};
}
