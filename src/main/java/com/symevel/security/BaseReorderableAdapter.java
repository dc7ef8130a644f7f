package com.symevel.security;

import android.content.ClipData;
import android.view.DragEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * A list adapter whose rows the user reorders: a long press drags a row, and dropping it on
 * another row moves it to that row's place.
 */
public abstract class BaseReorderableAdapter extends BaseAdapter {

	/**
	 * Called only when there is no recycled view to reuse.
	 */
	protected abstract View createView(ViewGroup parent, int viewType);

	protected abstract void bindView(View view, int position);

	/**
	 * Moves the row at adapter position from to the place of the row at position to.
	 */
	protected abstract void move(int from, int to);

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Listeners are set again on every bind, so a recycled row carries the position it shows
		// now.
		View view = convertView != null ? convertView : createView(parent, getItemViewType(position));
		bindView(view, position);
		view.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// The dragged row's position travels as clip text, and the drop target parses it
				// back.
				ClipData data = ClipData.newPlainText("position", String.valueOf(position));
				return v.startDrag(data, new View.DragShadowBuilder(v), null, 0);
			}
		});
		view.setOnDragListener(new View.OnDragListener() {
			@Override
			public boolean onDrag(View v, DragEvent event) {
				// Returning true for every event keeps this row receiving the drag, including its
				// ACTION_DROP.
				if (event.getAction() == DragEvent.ACTION_DROP)
					move(Integer.parseInt(event.getClipData().getItemAt(0).getText().toString()), position);
				return true;
			}
		});
		return view;
	}
}
