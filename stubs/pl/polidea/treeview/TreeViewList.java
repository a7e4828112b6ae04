// Stand-in for the polidea tree-view-list library's TreeViewList: a ListView for an
// AbstractTreeViewAdapter that passes item clicks to the adapter and hands it the collapsible
// setting and the expanded/collapsed indicator drawables.
package pl.polidea.treeview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

public class TreeViewList extends ListView {

    private AbstractTreeViewAdapter<?> treeAdapter;
    private boolean collapsible = true;
    private Drawable collapsedDrawable;
    private Drawable expandedDrawable;

    public TreeViewList(Context context) {
        super(context);
    }

    public TreeViewList(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TreeViewList(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (adapter instanceof AbstractTreeViewAdapter) {
            treeAdapter = (AbstractTreeViewAdapter<?>) adapter;
            treeAdapter.setCollapsible(collapsible);
            treeAdapter.setCollapsedDrawable(collapsedDrawable);
            treeAdapter.setExpandedDrawable(expandedDrawable);
            setOnItemClickListener(new OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    int index = position - getHeaderViewsCount();
                    if (treeAdapter != null && index >= 0 && index < treeAdapter.getCount()) {
                        treeAdapter.handleItemClick(view, treeAdapter.getTreeId(index));
                    }
                }
            });
        } else {
            treeAdapter = null;
        }
        super.setAdapter(adapter);
    }

    /** Whether clicking a node with children expands and collapses it. */
    public void setCollapsible(boolean collapsible) {
        this.collapsible = collapsible;
        if (treeAdapter != null) {
            treeAdapter.setCollapsible(collapsible);
        }
    }

    /** Indicator of a node whose children are hidden. */
    public void setCollapsedDrawable(Drawable collapsedDrawable) {
        this.collapsedDrawable = collapsedDrawable;
        if (treeAdapter != null) {
            treeAdapter.setCollapsedDrawable(collapsedDrawable);
        }
    }

    /** Indicator of a node whose children are shown. */
    public void setExpandedDrawable(Drawable expandedDrawable) {
        this.expandedDrawable = expandedDrawable;
        if (treeAdapter != null) {
            treeAdapter.setExpandedDrawable(expandedDrawable);
        }
    }
}
