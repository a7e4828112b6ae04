// Stand-in for the polidea tree-view-list library's TreeStateManager: the tree behind a
// TreeViewList - its nodes, which are expanded, and the list of nodes currently shown. A null id
// stands for the invisible root above the top-level nodes where a parent is meant.
package pl.polidea.treeview;

import android.database.DataSetObserver;

import java.util.List;

public interface TreeStateManager<T> {

    TreeNodeInfo<T> getNodeInfo(T id);

    /** Parent of the node; null for a top-level node. */
    T getParent(T id);

    /** 0 for top-level nodes. */
    int getLevel(T id);

    /** The next node with the same parent, or null after the last one. */
    T getNextSibling(T id);

    /** Appends the child under the parent (null: at top level). */
    void addChild(T parent, T child);

    /** Shows the node's direct children. */
    void expandDirectChildren(T id);

    /** Hides everything below the node; expanding it again shows only its direct children. */
    void collapseChildren(T id);

    /** The shown nodes in display order. */
    List<T> getVisibleList();

    int getVisibleCount();

    void registerDataSetObserver(DataSetObserver observer);
}
