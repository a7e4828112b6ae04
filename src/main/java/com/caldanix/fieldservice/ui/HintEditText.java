/*
 * An EditText that pops up its hint as a short toast when it gains focus while it already holds
 * text. Android only shows the hint when the field is empty, so the toast keeps the label visible.
 */
package com.caldanix.fieldservice.ui;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.Toast;

public class HintEditText extends EditText {
    Context mContext;

    public HintEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    public HintEditText(Context context) {
        super(context);
        mContext = context;
    }

    public HintEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        try
        {
            if (focused)
            {
                // The toast appears only when both the current text and the hint are non-empty.
                if(getText() != null && getText().length() > 0 && getHint() != null && getHint().length() > 0)
                {
                    Toast.makeText(mContext, getHint(), Toast.LENGTH_SHORT).show();
                }
            }
        }
        catch(Exception e)
        {
            // Ignore
        }

        // The superclass call runs after the try block, so focus handling proceeds even if the
        // toast fails.
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
    }
}
