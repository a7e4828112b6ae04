// Stand-in for the polidea tree-view-list library's TreeNodeInfo: a snapshot of one tree node's
// state (its id, depth, whether it has children and whether they are shown).
package pl.polidea.treeview;

public class TreeNodeInfo<T> {

    private final T id;
    private final int level;
    private final boolean withChildren;
    private final boolean visible;
    private final boolean expanded;

    public TreeNodeInfo(T id, int level, boolean withChildren, boolean visible, boolean expanded) {
        this.id = id;
        this.level = level;
        this.withChildren = withChildren;
        this.visible = visible;
        this.expanded = expanded;
    }

    public T getId() {
        return id;
    }

    /** 0 for top-level nodes. */
    public int getLevel() {
        return level;
    }

    public boolean isWithChildren() {
        return withChildren;
    }

    public boolean isVisible() {
        return visible;
    }

    /** Whether the node's children are shown. */
    public boolean isExpanded() {
        return expanded;
    }
}
