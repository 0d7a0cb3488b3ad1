/*
 * Shows the row of six modifier cells, with icons, through KeyBoardAdapter in mode 0, so selected
 * cells are highlighted. KeyBoardView calls toggle and clearSelection to keep the highlights in
 * step with its own list of held modifiers, and installs the click listener through setListener.
 * Setting the view to VISIBLE or INVISIBLE plays the top-row enter or exit animation.
 */
package com.quatatec.screensync.demo.widget.keyboard;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.RelativeLayout;

import com.quatatec.screensync.demo.R;

import java.util.ArrayList;

public class KeyboardViewTop extends RelativeLayout {

	private GridView grid;
	Context context;
	private KeyBoardAdapter adapter;
	public static String[] modifierNames = KeyConstants.modifierNames;
	public static int[] modifierCodes = KeyConstants.modifierCodes;

	public KeyboardViewTop(Context context) {
		this(context, null);
	}

	private Animation showAnimation, hideAnimation;

	private void initAnimations() {
		showAnimation = AnimationUtils.loadAnimation(context,R.anim.keyboard_top_enter);
		hideAnimation = AnimationUtils.loadAnimation(context,R.anim.keyboard_top_exit);
	}

	private ArrayList<Keyboard> keyboards;

	private void initKeyboards() {
		keyboards = new ArrayList<Keyboard>();
		// The first and last entries are built without a code, because KeyBoardView treats
		// positions 0 and 5 as control actions rather than modifiers. Positions 1 to 4 carry the
		// codes it sends.
		keyboards.add(new Keyboard(modifierNames[0],
				R.mipmap.keyboard_top_esc));
		keyboards.add(new Keyboard(modifierNames[1],
				R.mipmap.keyboard_top_shift, modifierCodes[1]));
		keyboards.add(new Keyboard(modifierNames[2],
				R.mipmap.keyboard_top_ctrl, modifierCodes[2]));
		keyboards.add(new Keyboard(modifierNames[3],
				R.mipmap.keyboard_top_alt, modifierCodes[3]));
		keyboards.add(new Keyboard(modifierNames[4],
				R.mipmap.keyboard_top_windows, modifierCodes[4]));
		keyboards.add(new Keyboard(modifierNames[5],
				R.mipmap.keyboard_top_keyboard));
	}

	private void setupAdapter() {
		adapter = new KeyBoardAdapter(context, 0, keyboards);
		grid.setAdapter(adapter);
	}

	/**
	 * Empties the adapter's selected positions, which KeyBoardView calls when it clears everything
	 * through position 0.
	 */
	public void clearSelection(){
		adapter.clearSelection();
	}
	
	/**
	 * Returns 1 when pos was selected and is now removed, and 2 when it has just been added. Each
	 * branch also refreshes the grid through the adapter.
	 */
	public int toggle(int pos) {
		if(adapter.getSelectedPositions().contains(pos)){
			adapter.removeSelection(pos);
			return 1;
		}else{
			adapter.addSelection(pos);
			return 2;
		}

	}

	public KeyboardViewTop(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		View rootView = inflate(context, R.layout.keyboard_view_top, null);
		grid = rootView.findViewById(R.id.keyboard_grid_top);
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
		// GONE starts no animation.
		if (visibility == VISIBLE) {
			this.startAnimation(showAnimation);
		} else if (visibility == INVISIBLE) {
			this.startAnimation(hideAnimation);
		}
		super.setVisibility(visibility);
	}
}
