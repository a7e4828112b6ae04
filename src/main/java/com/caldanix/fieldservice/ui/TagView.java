/*
 * A Chip that carries a string tag. Whenever its selection is toggled, it passes its text, that
 * tag and the new state to a TagChangedListener.
 */
package com.caldanix.fieldservice.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class TagView extends Chip implements Chip.OnSelectClickListener {

	TagChangedListener listener;
	String tag = new String();
	
	public TagView(Context ctx) {
		super(ctx);
		setOnSelectClickListener(this);
	}
	
	public TagView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnSelectClickListener(this);
	}
	
	@Override
	public void onSelectClick(View view, boolean isSelected) {
		// Toggles before a listener is set are not reported.
		if (listener != null) {
			listener.onTagChanaged(getChipText(), tag, isSelected);
		}
	}
	
	public void setOnTagChangedListener(TagChangedListener listener) {
		this.listener = listener;
	}
	
	@Override
	public String getTag() {
		return tag;
	}
	
	public void setTag(String value) {
		tag = value;
	}
	
	public interface TagChangedListener {
		public void onTagChanaged(String name, String tag, boolean checked);
	}

	public void setColor(int colorIndex) {
		// Indices 0 to 4 each select a fixed color; any other index keeps the current color but
		// still redraws.
		switch(colorIndex) {
			case 0:
				changeSelectedBackgroundColor(0xffffa000);
				break;
			case 1:
				changeSelectedBackgroundColor(0xffe53935);
				break;
			case 2:
				changeSelectedBackgroundColor(0xff3949ab);
				break;
			case 3:
				changeSelectedBackgroundColor(0xff388e3c);
				break;
			case 4:
				changeSelectedBackgroundColor(0xff6a1b9a);
				break;
		}
		invalidate();
	}
}
