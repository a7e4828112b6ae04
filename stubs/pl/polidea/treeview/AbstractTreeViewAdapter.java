// Stand-in for the polidea tree-view-list library's AbstractTreeViewAdapter: lists the shown nodes
// of a TreeStateManager, each row indented by its level with an expand/collapse indicator in front
// of the view the subclass builds; clicking a node with children expands or collapses it.
package pl.polidea.treeview;

import android.app.Activity;
import android.database.DataSetObserver;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

public abstract class AbstractTreeViewAdapter<T> extends BaseAdapter {

    private final Activity activity;
    private final TreeStateManager<T> treeStateManager;
    private final int numberOfLevels;
    private boolean collapsible = true;
    private Drawable collapsedDrawable;
    private Drawable expandedDrawable;
    private int indentWidth;

    public AbstractTreeViewAdapter(Activity activity, TreeStateManager<T> treeStateManager, int numberOfLevels) {
        this.activity = activity;
        this.treeStateManager = treeStateManager;
        this.numberOfLevels = Math.max(1, numberOfLevels);
        this.indentWidth = (int) (20 * activity.getResources().getDisplayMetrics().density);
        treeStateManager.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }
        });
    }

    public Activity getActivity() {
        return activity;
    }

    public TreeStateManager<T> getManager() {
        return treeStateManager;
    }

    /** Builds the content view of a row. */
    public abstract View getNewChildView(TreeNodeInfo<T> treeNodeInfo);

    /** Rebinds a content view built earlier to another node; returns the view to show. */
    public abstract View updateView(View view, TreeNodeInfo<T> treeNodeInfo);

    /** Background of a row; null for none. */
    public Drawable getBackgroundDrawable(TreeNodeInfo<T> treeNodeInfo) {
        return null;
    }

    /** Expands or collapses a node with children; other nodes are left alone. */
    @SuppressWarnings("unchecked")
    public void handleItemClick(View view, Object id) {
        TreeNodeInfo<T> info = treeStateManager.getNodeInfo((T) id);
        if (!info.isWithChildren() || !collapsible) {
            return;
        }
        if (info.isExpanded()) {
            treeStateManager.collapseChildren((T) id);
        } else {
            treeStateManager.expandDirectChildren((T) id);
        }
    }

    /** Id of the node shown at the position. */
    public T getTreeId(int position) {
        return treeStateManager.getVisibleList().get(position);
    }

    @Override
    public int getCount() {
        return treeStateManager.getVisibleCount();
    }

    @Override
    public Object getItem(int position) {
        return getTreeId(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return numberOfLevels;
    }

    @Override
    public int getItemViewType(int position) {
        int level = treeStateManager.getLevel(getTreeId(position));
        return Math.max(0, Math.min(numberOfLevels - 1, level));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TreeNodeInfo<T> info = treeStateManager.getNodeInfo(getTreeId(position));
        Row row;
        if (convertView instanceof Row) {
            row = (Row) convertView;
            View old = row.content.getChildCount() > 0 ? row.content.getChildAt(0) : null;
            View updated = old == null ? getNewChildView(info) : updateView(old, info);
            row.setChild(updated);
        } else {
            row = new Row(activity, indentWidth);
            row.setChild(getNewChildView(info));
        }
        bind(row, info);
        return row;
    }

    void setCollapsible(boolean collapsible) {
        this.collapsible = collapsible;
        notifyDataSetChanged();
    }

    void setCollapsedDrawable(Drawable drawable) {
        this.collapsedDrawable = drawable;
        notifyDataSetChanged();
    }

    void setExpandedDrawable(Drawable drawable) {
        this.expandedDrawable = drawable;
        notifyDataSetChanged();
    }

    /** Indents the row by the node's level and sets its indicator and background. */
    private void bind(Row row, TreeNodeInfo<T> info) {
        row.setPadding(indentWidth * info.getLevel(), 0, 0, 0);
        Drawable icon = null;
        if (info.isWithChildren() && collapsible) {
            icon = info.isExpanded() ? expandedDrawable : collapsedDrawable;
        }
        row.indicator.setImageDrawable(icon);
        row.setBackground(getBackgroundDrawable(info));
    }

    /** One list row: indicator and content. */
    private static class Row extends LinearLayout {
        final ImageView indicator;
        final FrameLayout content;

        Row(Activity activity, int indicatorWidth) {
            super(activity);
            setOrientation(HORIZONTAL);
            setGravity(Gravity.CENTER_VERTICAL);
            indicator = new ImageView(activity);
            indicator.setScaleType(ImageView.ScaleType.CENTER);
            addView(indicator, new LayoutParams(indicatorWidth, LayoutParams.WRAP_CONTENT));
            content = new FrameLayout(activity);
            addView(content, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        }

        void setChild(View child) {
            if (content.getChildCount() > 0 && content.getChildAt(0) == child) {
                return;
            }
            content.removeAllViews();
            if (child != null) {
                if (child.getParent() instanceof ViewGroup) {
                    ((ViewGroup) child.getParent()).removeView(child);
                }
                content.addView(child, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT));
            }
        }
    }
}
