// Stand-in for the cardsui library's CardUI: the home screen's card list. A ListView (from layout
// R$layout.cards_view, id R$id.listView) shows one row per CardStack with an optional header view;
// stacks added or cleared take effect on refresh(). When swipeable, a stack can be swiped away.
package com.nordavo.cardsui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.nordavo.cardsui.R$id;
import com.nordavo.cardsui.R$layout;
import com.nordavo.cardsui.objects.CardStack;

import java.util.ArrayList;
import java.util.List;

public class CardUI extends FrameLayout {

    /** Stacks as added since the last clearCards; shown on the next refresh. */
    private final List<CardStack> pendingStacks = new ArrayList<CardStack>();
    /** Stacks the list currently shows. */
    private List<CardStack> shownStacks = new ArrayList<CardStack>();
    private ListView listView;
    private View header;
    private boolean swipeable = false;
    private StackAdapter adapter;
    /** Bumped on every refresh so rows built before it are rebuilt. */
    private int generation = 0;

    public CardUI(Context context) {
        super(context);
        init(context);
    }

    public CardUI(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CardUI(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater.from(context).inflate(R$layout.cards_view, this, true);
        listView = (ListView) findViewById(R$id.listView);
        if (listView == null) {
            listView = new ListView(context);
            addView(listView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
        listView.setDividerHeight(0);
        adapter = new StackAdapter();
        listView.setAdapter(adapter);
    }

    public void addStack(CardStack stack) {
        pendingStacks.add(stack);
    }

    public void clearCards() {
        pendingStacks.clear();
    }

    /** Shows the stacks added so far, rebuilding every card view. */
    public void refresh() {
        shownStacks = new ArrayList<CardStack>(pendingStacks);
        generation++;
        adapter.notifyDataSetChanged();
    }

    /** Puts the view above the first stack, replacing an earlier header. */
    public void setHeader(View header) {
        if (this.header != null) {
            listView.removeHeaderView(this.header);
        }
        this.header = header;
        if (header != null) {
            listView.addHeaderView(header, null, false);
        }
    }

    public void setSwipeable(boolean swipeable) {
        this.swipeable = swipeable;
    }

    /** The scrolling list that holds the header and the stacks. */
    public ListView getScrollView() {
        return listView;
    }

    private void dismissStack(CardStack stack) {
        pendingStacks.remove(stack);
        shownStacks.remove(stack);
        generation++;
        adapter.notifyDataSetChanged();
    }

    private class StackAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return shownStacks.size();
        }

        @Override
        public Object getItem(int position) {
            return shownStacks.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            CardStack stack = shownStacks.get(position);
            if (convertView instanceof SwipeFrame) {
                SwipeFrame old = (SwipeFrame) convertView;
                if (old.stack == stack && old.generation == generation) {
                    return old;
                }
            }
            SwipeFrame frame = new SwipeFrame(getContext(), stack, generation);
            frame.addView(stack.getView(getContext()), new LayoutParams(LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT));
            return frame;
        }
    }

    /**
     * Row holding one stack. While the list is swipeable it takes over horizontal drags, moves the
     * stack with the finger, and dismisses it when released past a third of its width.
     */
    private class SwipeFrame extends FrameLayout {
        final CardStack stack;
        final int generation;
        private final int touchSlop;
        private float downX;
        private float downY;
        private boolean dragging;

        SwipeFrame(Context context, CardStack stack, int generation) {
            super(context);
            this.stack = stack;
            this.generation = generation;
            this.touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev) {
            if (!swipeable) {
                return false;
            }
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downX = ev.getRawX();
                    downY = ev.getRawY();
                    dragging = false;
                    break;
                case MotionEvent.ACTION_MOVE:
                    float dx = ev.getRawX() - downX;
                    float dy = ev.getRawY() - downY;
                    if (Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy) * 2) {
                        dragging = true;
                        getParent().requestDisallowInterceptTouchEvent(true);
                    }
                    break;
                default:
                    break;
            }
            return dragging;
        }

        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            if (!swipeable) {
                return super.onTouchEvent(ev);
            }
            View child = getChildCount() > 0 ? getChildAt(0) : null;
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downX = ev.getRawX();
                    downY = ev.getRawY();
                    return true;
                case MotionEvent.ACTION_MOVE:
                    float dx = ev.getRawX() - downX;
                    if (!dragging && Math.abs(dx) > touchSlop) {
                        dragging = true;
                        getParent().requestDisallowInterceptTouchEvent(true);
                    }
                    if (dragging && child != null) {
                        child.setTranslationX(dx);
                        float width = Math.max(1, getWidth());
                        child.setAlpha(Math.max(0f, 1f - Math.abs(dx) / width));
                    }
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    boolean dismiss = dragging && ev.getActionMasked() == MotionEvent.ACTION_UP
                            && Math.abs(ev.getRawX() - downX) > getWidth() / 3f;
                    dragging = false;
                    if (child != null) {
                        child.setTranslationX(0);
                        child.setAlpha(1f);
                    }
                    if (dismiss) {
                        dismissStack(stack);
                    }
                    return true;
                default:
                    return super.onTouchEvent(ev);
            }
        }
    }
}
