/*
 * Shows a cycle of three drawables in an ImageSwitcher that the user pages through by swiping
 * horizontally. The touch listener stores the x position on finger down and on finger up.
 * changePicture compares the two positions, moves curIndex with wrap-around and picks slide
 * animations that match the direction. makeView supplies the ImageViews the switcher alternates
 * between.
 */
package com.caldetro.krungsiam;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.ViewSwitcher;

public class PictureActivity extends FragmentActivity implements
		ViewSwitcher.ViewFactory {
	/**
	 * Array order is swipe order; curIndex always indexes into this array.
	 */
	Integer[] imageList = { R.drawable.ic_home, R.drawable.ic_action_share, R.drawable.default_menu }; // image
																									// list
	int curIndex = 0;

	/**
	 * Minimum horizontal travel, in the touch event's pixel units, for a swipe to count. For
	 * example, down at 100 and up at 180 is 80, which exceeds 50.
	 */
	private static final int DIFF_X = 50; // difference left right to action
											// slide

	int downX, upX; // capture finger touch left and right

	private ImageSwitcher images;

	private final FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
			FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.picture);

		setTitle("Pad Thai");

		images = (ImageSwitcher) findViewById(R.id.images);
		// The factory must be set before the first setImageResource, because the switcher builds
		// its child views from makeView.
		images.setFactory(this);
		images.setInAnimation(AnimationUtils.loadAnimation(this,
				android.R.anim.fade_in));
		images.setOutAnimation(AnimationUtils.loadAnimation(this,
				android.R.anim.fade_out));
		images.setImageResource(imageList[0]);

		images.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean eventConsumed = false; // if event is consumed

				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					// down finger
					downX = (int) event.getX();
					// ACTION_DOWN has to be consumed, otherwise the view stops delivering the
					// later ACTION_UP for this gesture.
					eventConsumed = true;
				} else {
					if (event.getAction() == MotionEvent.ACTION_UP) {
						upX = (int) event.getX();
						eventConsumed = changePicture();
						// up finger
					}
				}
				return eventConsumed;
			}
		});
	}

	// cycle change picture
	private boolean changePicture() {
		boolean eventConsumed = true;
		// A rightward swipe goes to the previous image. From index 0, curIndex becomes -1 and
		// wraps to 2, the last image.
		if (upX - downX > DIFF_X) {
			curIndex--;
			if (curIndex < 0) {
				curIndex = imageList.length - 1;
			}
			// The fade animations from onCreate are replaced on every swipe, so the slide
			// direction always matches the gesture.
			images.setInAnimation(AnimationUtils.loadAnimation(this,
					android.R.anim.slide_in_left));
			images.setOutAnimation(AnimationUtils.loadAnimation(this,
					android.R.anim.slide_out_right));
			images.setImageResource(imageList[curIndex]);
		} else {
			if (downX - upX > DIFF_X) {
				curIndex++;
				// A leftward swipe goes to the next image. From index 2, curIndex reaches 3 and
				// wraps to 0.
				if (curIndex >= imageList.length) {
					curIndex = 0;
				}
				images.setInAnimation(AnimationUtils.loadAnimation(this,
						R.anim.slide_in_right));
				images.setOutAnimation(AnimationUtils.loadAnimation(this,
						R.anim.slide_out_left));
				images.setImageResource(imageList[curIndex]);
			} else {
				// Travel of 50 or less either way changes nothing and leaves the event unconsumed.
				eventConsumed = false;
			}
		}
		return eventConsumed;
	}

	@Override
	public View makeView() {
		ImageView iView = new ImageView(this);
		// FIT_CENTER scales the whole image to fit while keeping its aspect ratio. The black
		// background fills the uncovered bands.
		iView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		iView.setLayoutParams(lp);
		iView.setBackgroundColor(Color.BLACK);
		return iView;
	}
}
