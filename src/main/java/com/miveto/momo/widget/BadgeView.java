/*
 * Puts a small red rounded count label on top of another view. The constructor styles the label
 * and then takes the target out of its parent. It puts a new FrameLayout in the target's place, at
 * the same child index and with the same layout params, so the parent's layout does not change.
 * The FrameLayout holds the target, stretched to fill it, with the label above it. The label
 * starts hidden; show and hide toggle it. setBadgePosition places it with FrameLayout gravity, and
 * its colour can be changed later through the kept drawable.
 */
package com.miveto.momo.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * 角标：盖在target上的圆角TextView，target在其父布局中被包进一个FrameLayout
 */
public class BadgeView extends TextView {
	// position: 1左上 2右上 3左下 4右下 5居中
	private static final int[] GRAVITIES = { Gravity.LEFT | Gravity.TOP, Gravity.RIGHT | Gravity.TOP,
			Gravity.LEFT | Gravity.BOTTOM, Gravity.RIGHT | Gravity.BOTTOM, Gravity.CENTER };

	/**
	 * Kept as a field so that setBadgeBackgroundColor recolours the same drawable that was set as
	 * the background.
	 */
	private GradientDrawable background = new GradientDrawable();

	public BadgeView(Context context, View target) {
		super(context);
		float density = getResources().getDisplayMetrics().density;
		// 9 dp is half the 18 dp minimum width, so a label with one character gets fully rounded
		// ends; longer text stretches it into a pill.
		background.setCornerRadius(9 * density);
		background.setColor(Color.RED);
		setBackgroundDrawable(background);
		setTextColor(Color.WHITE);
		setTypeface(Typeface.DEFAULT_BOLD);
		setGravity(Gravity.CENTER);
		setMinWidth((int) (18 * density));
		setPadding((int) (5 * density), 0, (int) (5 * density), 0);
		setVisibility(View.GONE);

		// The target must already be attached to a ViewGroup; if it is not, getParent returns null
		// and the next line throws NullPointerException.
		ViewGroup parent = (ViewGroup) target.getParent();
		int index = parent.indexOfChild(target);
		ViewGroup.LayoutParams lp = target.getLayoutParams();
		// The target is removed before it is added to the container, because a view can have only
		// one parent at a time.
		parent.removeView(target);
		FrameLayout container = new FrameLayout(context);
		container.addView(target, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		// Added after the target, so the label draws above it.
		container.addView(this);
		parent.addView(container, index, lp);
		setBadgePosition(2);
	}

	public void setBadgePosition(int position) {
		int margin = (int) (5 * getResources().getDisplayMetrics().density);
		// position is 1-based. For example, 2 reads GRAVITIES[1], which is RIGHT|TOP, and the 5 dp
		// margin keeps the label inset from those edges. Any value outside 1..5 throws
		// ArrayIndexOutOfBoundsException.
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, GRAVITIES[position - 1]);
		lp.setMargins(margin, margin, margin, margin);
		setLayoutParams(lp);
	}

	public void setBadgeBackgroundColor(int color) {
		background.setColor(color);
	}

	public void show() {
		setVisibility(View.VISIBLE);
	}

	public void hide() {
		setVisibility(View.GONE);
	}
}
