// Stand-in for the gujun tag-group library's TagGroup (the app's fork with several checked tags and
// a veto on appended tags): a flow of rounded tag labels followed by an input field. Typing a tag and
// pressing enter (or submitTag()) appends it unless the OnTagChangeListener's onAppend returns
// false; backspace in the empty field deletes the last tag; a tap on a tag goes to the
// OnTagClickListener, or toggles the tag's check when no such listener is set; a tap on the input
// field goes to the OnTagClickListener too (with one set, a first tap does not just focus it).
package me.gujun.android.taggroup;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.InputType;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class TagGroup extends ViewGroup {

    public interface OnTagChangeListener {
        /** A typed tag was appended; return false to take it out again. */
        boolean onAppend(TagGroup tagGroup, String tag);

        /** A tag was deleted from the group. */
        void onDelete(TagGroup tagGroup, String tag);
    }

    public interface OnTagClickListener {
        void onTagClick(String tag);
    }

    private static final int TAG_COLOR = Color.rgb(0x49, 0xC1, 0x20);

    private final EditText mInputTag;
    private final int mHorizontalSpacing;
    private final int mVerticalSpacing;
    private final int mTagPaddingHorizontal;
    private final int mTagPaddingVertical;
    private boolean mAllowRepeats = true;
    private OnTagChangeListener mOnTagChangeListener;
    private OnTagClickListener mOnTagClickListener;

    public TagGroup(Context context) {
        this(context, null);
    }

    public TagGroup(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TagGroup(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mHorizontalSpacing = dp(8);
        mVerticalSpacing = dp(6);
        mTagPaddingHorizontal = dp(12);
        mTagPaddingVertical = dp(4);

        mInputTag = new EditText(context);
        mInputTag.setSingleLine(true);
        mInputTag.setInputType(InputType.TYPE_CLASS_TEXT);
        mInputTag.setImeOptions(EditorInfo.IME_ACTION_DONE);
        mInputTag.setHint("+");
        mInputTag.setMinWidth(dp(80));
        mInputTag.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        mInputTag.setPadding(mTagPaddingHorizontal, mTagPaddingVertical, mTagPaddingHorizontal, mTagPaddingVertical);
        GradientDrawable inputBackground = new GradientDrawable();
        inputBackground.setCornerRadius(dp(14));
        inputBackground.setStroke(dp(1), Color.GRAY, dp(4), dp(3));
        mInputTag.setBackground(inputBackground);
        mInputTag.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean enter = event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                        && event.getAction() == KeyEvent.ACTION_DOWN;
                if (actionId == EditorInfo.IME_ACTION_DONE || enter) {
                    submitTag();
                    return true;
                }
                return false;
            }
        });
        mInputTag.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN
                        && mInputTag.getText().length() == 0) {
                    int count = getTagCount();
                    if (count > 0) {
                        deleteTag(getTagAt(count - 1));
                        return true;
                    }
                }
                return false;
            }
        });
        // The input tag is a tag of the group too: a tap on it goes to the OnTagClickListener.
        mInputTag.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnTagClickListener != null) {
                    mOnTagClickListener.onTagClick(mInputTag.getText().toString());
                }
            }
        });
        addView(mInputTag);
    }

    public void setOnTagChangeListener(OnTagChangeListener listener) {
        mOnTagChangeListener = listener;
    }

    /** With a listener set, a tap on the input field is a tag click rather than a tap to type. */
    public void setOnTagClickListener(OnTagClickListener listener) {
        mOnTagClickListener = listener;
        mInputTag.setFocusableInTouchMode(listener == null);
    }

    /** With false, a tag equal to one already in the group is not added again. */
    public void setAllowRepeats(boolean allowRepeats) {
        mAllowRepeats = allowRepeats;
    }

    /** Replaces the tags of the group; all start unchecked. */
    public void setTags(List<String> tags) {
        removeTags();
        if (tags != null) {
            for (String tag : tags) {
                if (tag != null && (mAllowRepeats || indexOfTag(tag) < 0)) {
                    appendTag(tag);
                }
            }
        }
    }

    /** The texts of the tags, in order, without the text being typed. */
    public String[] getTags() {
        int count = getTagCount();
        String[] tags = new String[count];
        for (int i = 0; i < count; i++) {
            tags[i] = getTagAt(i).getText().toString();
        }
        return tags;
    }

    /** Checks the first tag with this text. */
    public void setCheckedTag(String tag) {
        int index = indexOfTag(tag);
        if (index >= 0) {
            getTagAt(index).setChecked(true);
        }
    }

    /** Checks the tag at this position. */
    public void setCheckedTag(int index) {
        if (index >= 0 && index < getTagCount()) {
            getTagAt(index).setChecked(true);
        }
    }

    /** The positions of the checked tags, in order. */
    public List<Integer> getCheckedTagIndices() {
        List<Integer> indices = new ArrayList<Integer>();
        for (int i = 0; i < getTagCount(); i++) {
            if (getTagAt(i).isChecked()) {
                indices.add(i);
            }
        }
        return indices;
    }

    /** Appends the text being typed as a tag (see OnTagChangeListener.onAppend) and clears the field. */
    public void submitTag() {
        String text = mInputTag.getText().toString().trim();
        mInputTag.setText("");
        if (text.length() == 0 || (!mAllowRepeats && indexOfTag(text) >= 0)) {
            return;
        }
        TagView tagView = appendTag(text);
        if (mOnTagChangeListener != null && !mOnTagChangeListener.onAppend(this, text)) {
            removeView(tagView);
        }
    }

    private TagView appendTag(String tag) {
        TagView tagView = new TagView(getContext(), tag);
        addView(tagView, getTagCount());
        return tagView;
    }

    private void deleteTag(TagView tagView) {
        String tag = tagView.getText().toString();
        removeView(tagView);
        if (mOnTagChangeListener != null) {
            mOnTagChangeListener.onDelete(this, tag);
        }
    }

    private void removeTags() {
        for (int i = getTagCount() - 1; i >= 0; i--) {
            removeViewAt(i);
        }
    }

    private int indexOfTag(String tag) {
        for (int i = 0; i < getTagCount(); i++) {
            if (getTagAt(i).getText().toString().equals(tag)) {
                return i;
            }
        }
        return -1;
    }

    /** The tags come first among the children; the input field is always the last child. */
    private int getTagCount() {
        return getChildCount() - 1;
    }

    private TagView getTagAt(int index) {
        return (TagView) getChildAt(index);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int maxRowWidth = widthMode == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE
                : widthSize - getPaddingLeft() - getPaddingRight();

        int childWidthSpec = widthMode == MeasureSpec.UNSPECIFIED
                ? MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
                : MeasureSpec.makeMeasureSpec(Math.max(0, maxRowWidth), MeasureSpec.AT_MOST);
        int childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);

        int width = 0;
        int height = 0;
        int rowWidth = 0;
        int rowHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            child.measure(childWidthSpec, childHeightSpec);
            int childWidth = child.getMeasuredWidth();
            int childHeight = child.getMeasuredHeight();
            if (rowWidth > 0 && rowWidth + mHorizontalSpacing + childWidth > maxRowWidth) {
                width = Math.max(width, rowWidth);
                height += rowHeight + mVerticalSpacing;
                rowWidth = 0;
                rowHeight = 0;
            }
            rowWidth += (rowWidth > 0 ? mHorizontalSpacing : 0) + childWidth;
            rowHeight = Math.max(rowHeight, childHeight);
        }
        width = Math.max(width, rowWidth) + getPaddingLeft() + getPaddingRight();
        height += rowHeight + getPaddingTop() + getPaddingBottom();

        setMeasuredDimension(widthMode == MeasureSpec.EXACTLY ? widthSize : resolveSize(width, widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int left = getPaddingLeft();
        int right = r - l - getPaddingRight();
        int x = left;
        int y = getPaddingTop();
        int rowHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            int childWidth = child.getMeasuredWidth();
            int childHeight = child.getMeasuredHeight();
            if (x > left && x + childWidth > right) {
                x = left;
                y += rowHeight + mVerticalSpacing;
                rowHeight = 0;
            }
            child.layout(x, y, x + childWidth, y + childHeight);
            x += childWidth + mHorizontalSpacing;
            rowHeight = Math.max(rowHeight, childHeight);
        }
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics());
    }

    /** One tag: a rounded label, filled while checked. */
    class TagView extends TextView {
        private boolean mChecked;
        private final GradientDrawable mBackground = new GradientDrawable();

        TagView(Context context, String text) {
            super(context);
            setText(text);
            setMaxLines(1);
            setEllipsize(TextUtils.TruncateAt.END);
            setGravity(Gravity.CENTER);
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            setPadding(mTagPaddingHorizontal, mTagPaddingVertical, mTagPaddingHorizontal, mTagPaddingVertical);
            mBackground.setCornerRadius(dp(14));
            setBackground(mBackground);
            setClickable(true);
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mOnTagClickListener != null) {
                        mOnTagClickListener.onTagClick(getText().toString());
                    } else {
                        setChecked(!mChecked);
                    }
                }
            });
            refresh();
        }

        boolean isChecked() {
            return mChecked;
        }

        void setChecked(boolean checked) {
            mChecked = checked;
            refresh();
        }

        private void refresh() {
            mBackground.setStroke(dp(1), TAG_COLOR);
            mBackground.setColor(mChecked ? TAG_COLOR : Color.WHITE);
            setTextColor(mChecked ? Color.WHITE : TAG_COLOR);
            setSelected(mChecked);
        }
    }
}
