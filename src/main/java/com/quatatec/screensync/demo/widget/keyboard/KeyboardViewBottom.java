/*
 * Shows the function keys in a horizontally scrolling grid, using KeyBoardAdapter in mode 1. The
 * constructor inflates the layout, loads the enter and exit animations, builds one Keyboard for
 * each KeyConstants key entry, then attaches the adapter and sizes the grid for the current
 * orientation. Clicks go to whatever listener setListener installs. Setting the view to VISIBLE or
 * INVISIBLE plays the matching animation.
 */
package com.quatatec.screensync.demo.widget.keyboard;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.HorizontalScrollView;

import com.quatatec.screensync.demo.R;

import java.util.ArrayList;

public class KeyboardViewBottom extends HorizontalScrollView {

	private GridView grid;
	Context context;
	private KeyBoardAdapter adapter;
	public static String[] keyNames = KeyConstants.keyNames;
	public static int[] keyCodes = KeyConstants.keyCodes;

	private ArrayList<Keyboard> keyboards;
	private Animation showAnimation;
	private Animation hideAnimation;

	private void initAnimations() {
		showAnimation = AnimationUtils.loadAnimation(context, R.anim.keyboard_enter);
		hideAnimation = AnimationUtils.loadAnimation(context, R.anim.keyboard_exit);
	}

	private void initKeyboards() {
		keyboards = new ArrayList<Keyboard>();
		for (int i = 0; i < keyNames.length; i++) {
			// An icon of 0 makes the adapter show the key name as text.
			keyboards.add(new Keyboard(keyNames[i], 0, keyCodes[i]));
		}
	}

	private void setupAdapter() {
		adapter = new KeyBoardAdapter(context, 1, keyboards);
		grid.setAdapter(adapter);
		// An orientation that is neither portrait nor landscape leaves the grid at its inflated
		// layout.
		int orientation = getResources().getConfiguration().orientation;
		if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			setupLayout(5);
		} else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			setupLayout(10);
		}
	}

	private void setupLayout(int numColumns) {
		DisplayMetrics metrics = new DisplayMetrics();

		((Activity) context).getWindowManager().getDefaultDisplay()
				.getMetrics(metrics);

		// The grid spans 13 columns, each one screen width divided by numColumns, so it is wider
		// than the screen and scrolls. For example, a 1080 px portrait screen with 5 columns gives
		// 216 px columns and a 2808 px wide grid.
		FrameLayout.LayoutParams params = new LayoutParams(
				metrics.widthPixels * 13 / numColumns,
				LayoutParams.WRAP_CONTENT);
		grid.setLayoutParams(params);
		grid.setColumnWidth(metrics.widthPixels / numColumns);
		grid.setStretchMode(GridView.NO_STRETCH);
		// Thirteen columns lay the 39 keys out in exactly three rows.
		grid.setNumColumns(13);
		grid.setHorizontalSpacing(1);
		grid.setVerticalSpacing(1);

	}

	public KeyboardViewBottom(Context context) {
		this(context, null);
	}

	public KeyboardViewBottom(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		View rootView = inflate(context, R.layout.keyboard_view_bottom, null);
		grid = rootView.findViewById(R.id.keyboard_grid_bottom);
		addView(rootView);
		initAnimations();
		initKeyboards();
		setupAdapter();
	}

	public void setListener(AdapterView.OnItemClickListener listener) {
		grid.setOnItemClickListener(listener);
	}

	@Override
	public void setVisibility(int visibility) {
		// GONE starts no animation and simply hides the view.
		if (visibility == VISIBLE) {
			this.startAnimation(showAnimation);
		} else if (visibility == INVISIBLE) {
			this.startAnimation(hideAnimation);
		}
		super.setVisibility(visibility);
	}
}
