/*
 * Uses a Spinner as a button that shows a single text. Each setText swaps in a one-item adapter,
 * getText reads that item back, and touches become clicks instead of opening the list.
 */
package com.caldanix.fieldservice.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.caldanix.fieldservice.R;

@SuppressLint("NewApi")
public class SpinnerButton extends Spinner {
	View.OnClickListener listener;

	public SpinnerButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setText("");
	}

    public void setText(String text, int idx) {
        setAdapter(new ArrayAdapter<String>(getContext(), R.layout.spinneritem, new String[]{text}));
    }
    public String getText() {
        ArrayAdapter<String> mAdapter = (ArrayAdapter<String>) getAdapter();
        // Returns item 0 of whichever one-item adapter was set last; the constructor sets an empty
        // string.
        return mAdapter.getItem(0);
    }

    public void setText(String text) {
		setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, new String[]{text}));
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_UP) {
			if (isEnabled()) {
				if (listener != null) {
					listener.onClick(this);
				}
			}
		}
		// Every touch is consumed and super is never called, so the dropdown never opens; only a
		// release on an enabled view fires the listener.
		return true;
	}
	@Override
	public void setOnClickListener(View.OnClickListener l) {
		// Kept here and called from onTouchEvent; the superclass method is not called.
		listener = l;
	}
}
