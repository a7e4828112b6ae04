// Stand-in for the polidea tree-view-list library's TreeBuilder: fills a TreeStateManager from
// nodes given depth-first with their levels; each node goes under the latest node one level up.
package pl.polidea.treeview;

public class TreeBuilder<T> {

    private final TreeStateManager<T> manager;
    private T lastAdded = null;

    public TreeBuilder(TreeStateManager<T> manager) {
        this.manager = manager;
    }

    /**
     * Adds the node at the level (0 = top level). The level may be at most one deeper than the
     * previous node's.
     */
    public synchronized void sequentiallyAddNextNode(T id, int level) {
        if (level < 0) {
            throw new IllegalArgumentException("Level must not be negative: " + level);
        }
        T parent = lastAdded;
        while (parent != null && manager.getLevel(parent) >= level) {
            parent = manager.getParent(parent);
        }
        int parentLevel = parent == null ? -1 : manager.getLevel(parent);
        if (parentLevel != level - 1) {
            throw new IllegalArgumentException("Node " + id + " at level " + level
                    + " has no parent at level " + (level - 1));
        }
        manager.addChild(parent, id);
        lastAdded = id;
    }
}
