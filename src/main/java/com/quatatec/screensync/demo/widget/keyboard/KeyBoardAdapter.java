/*
 * Supplies the cells for the key grids, turning each Keyboard entry into a recycled grid_item view
 * that holds a text label and an icon. Mode 1 gives every cell the keyboard background. Any other
 * mode colours each cell by whether its position is in selectedPositions, which the add and remove
 * methods change. Entries with an empty name become blank, transparent cells. Entries with a
 * nonzero icon resource show only the icon, and all others show their name as text.
 */
package com.quatatec.screensync.demo.widget.keyboard;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quatatec.screensync.demo.R;

import java.util.ArrayList;
import java.util.List;

public class KeyBoardAdapter extends BaseAdapter {

	private Context context;
	private ArrayList<Keyboard> keyboards;
	private int mode;
	/**
	 * Positions listed here are highlighted in non-1 modes. KeyboardViewTop.toggle checks contains
	 * before adding, so that path never stores duplicates.
	 */
	private  List<Integer>  selectedPositions=new ArrayList<>();

	 KeyBoardAdapter(Context context, int mode, ArrayList<Keyboard> keyboards) {
		this.context = context;
		this.mode = mode;
		this.keyboards = keyboards;

	}

	public void clearSelection(){
		selectedPositions.clear();
	}

	public void addSelection(int pos) {
		selectedPositions.add(pos);
		notifyDataSetChanged();
	}

	public void removeSelection(int pos) {
		// The cast makes List.remove(Object) drop the value instead of the element at index pos.
		// For example, on [3, 5], removeSelection(5) removes the 5, where remove(5) would be out
		// of range.
		selectedPositions.remove((Integer)pos);
		notifyDataSetChanged();
	}

	public List<Integer> getSelectedPositions() {
		return selectedPositions;
	}

	@Override
	public int getCount() {
		return keyboards.size();
	}

	@Override
	public Object getItem(int i) {
		return keyboards.get(i);
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	@Override
	public View getView(int i, View view, ViewGroup viewGroup) {
		ViewHolder holder = null;
		// A null view means nothing can be reused: inflate a new cell and keep its holder in the
		// tag. Recycled cells get their holder back from the tag.
		if (view == null) {
			view = View.inflate(context, R.layout.grid_item, null);
			holder = new ViewHolder();
			holder.text = view.findViewById(R.id.keyboard_text);
			holder.icon = view.findViewById(R.id.keyboard_icon);

			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();

		}
		Keyboard kb = keyboards.get(i);
		// KeyboardViewBottom builds its adapter with mode 1, and KeyboardViewTop builds its
		// adapter with mode 0.
		if (mode == 1) {
			holder.text.setBackgroundResource(R.drawable.keyboard_bg);
		} else {
		if (selectedPositions.contains(i)){
			holder.text.setBackgroundResource(R.color.enable_btn_bg);
		}else{
			holder.text.setBackgroundResource(R.color.disable_btn_bg);
		}
		}
		// This check runs after the background is set, so blank spacer cells always end up
		// transparent, whatever the mode or selection.
		if (kb.getName().isEmpty()) {
			holder.icon.setVisibility(View.INVISIBLE);
			holder.text.setText("");
			holder.text.setBackgroundColor(Color.TRANSPARENT);
			
		} else if (kb.getIconRes() != 0) {
			// An icon resource of 0 means no icon. The bottom keys are all built with 0, so they
			// show text.
			holder.icon.setVisibility(View.VISIBLE);
			holder.icon.setImageResource(kb.getIconRes());
			holder.text.setText("");
		} else {
			holder.icon.setVisibility(View.INVISIBLE);
			holder.text.setText(kb.getName());
			
		}
		
		return view;
	}

	public class ViewHolder {
		TextView text;
		ImageView icon;

	}

}
