/*
 * Checks how AspectRatioImageView sizes a 200 x 100 drawable under each fitMode value. The
 * attributes are built in code and passed to the two-argument constructor, so each case is a
 * single measure call with chosen specs followed by checks of the measured size. The last test
 * also places the view under a FrameLayout in an activity, to exercise targetView together with
 * widthRatio and heightRatio.
 */
package com.Soldeno.LaguLetto;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

	/** A 200 x 100 drawable. */
	private static Drawable wideDrawable() {
		// ColorDrawable reports -1 for both intrinsic sizes, so these overrides supply the 2:1
		// ratio; the colour plays no part.
		return new ColorDrawable(0xff336699) {
			@Override
			public int getIntrinsicWidth() {
				return 200;
			}

			@Override
			public int getIntrinsicHeight() {
				return 100;
			}
		};
	}

	private static AspectRatioImageView inflate(String fitMode) {
		AttributeSet attributes = Robolectric.buildAttributeSet()
			.addAttribute(R.attr.fitMode, fitMode)
			.build();
		AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attributes);
		view.setImageDrawable(wideDrawable());
		return view;
	}

	@Test
	public void fitWidthDerivesTheHeightFromTheWidth() {
		AspectRatioImageView view = inflate("fitWidth");
		// The width is fixed at 300, so the height is 300 * 100 / 200 = 150, well inside the 1000
		// limit.
		view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
			View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
		assertEquals(300, view.getMeasuredWidth());
		assertEquals(150, view.getMeasuredHeight());
	}

	@Test
	public void fitHeightDerivesTheWidthFromTheHeight() {
		AspectRatioImageView view = inflate("fitHeight");
		// The height is fixed at 150, so the width is 150 * 200 / 100 = 300.
		view.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST),
			View.MeasureSpec.makeMeasureSpec(150, View.MeasureSpec.EXACTLY));
		assertEquals(300, view.getMeasuredWidth());
		assertEquals(150, view.getMeasuredHeight());
	}

	@Test
	public void bothFlagsFitInsideTheTargetViewScaledByItsRatios() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		FrameLayout target = new FrameLayout(activity);
		target.setId(R.id.recycler);
		activity.setContentView(target, new FrameLayout.LayoutParams(400, 400));
		AttributeSet attributes = Robolectric.buildAttributeSet()
			.addAttribute(R.attr.fitMode, "fitWidth|fitHeight")
			.addAttribute(R.attr.targetView, "@id/recycler")
			.addAttribute(R.attr.widthRatio, "0.5")
			.addAttribute(R.attr.heightRatio, "0.5")
			.build();
		AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attributes);
		view.setImageDrawable(wideDrawable());
		target.addView(view);
		// Both specs allow up to 400, so any size below that comes from the target and its ratios.
		view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.AT_MOST),
			View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.AT_MOST));
		// The target limits the space to 200 x 200; a 2:1 drawable fills it as 200 x 100.
		assertEquals(200, view.getMeasuredWidth());
		assertEquals(100, view.getMeasuredHeight());
		// With no ancestor of that id the walk ends at the window root and the space stays 400 x 400.
		target.setId(View.NO_ID);
		// Only the target's id changed, so a different result shows that the target is looked up
		// again on every measure, not fixed when the view was created.
		view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.AT_MOST),
			View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.AT_MOST));
		assertEquals(400, view.getMeasuredWidth());
	}
}
