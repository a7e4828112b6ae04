// Stand-in for the polidea tree-view-list library's InMemoryTreeStateManager: a TreeStateManager
// that keeps the whole tree in memory. New nodes start expanded.
package pl.polidea.treeview;

import android.database.DataSetObserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InMemoryTreeStateManager<T> implements TreeStateManager<T> {

    private static class Node<T> {
        final T id;
        final Node<T> parent;
        final int level;
        final List<Node<T>> children = new ArrayList<Node<T>>();
        boolean expanded = true;

        Node(T id, Node<T> parent, int level) {
            this.id = id;
            this.parent = parent;
            this.level = level;
        }
    }

    private final Node<T> root = new Node<T>(null, null, -1);
    private final Map<T, Node<T>> nodes = new HashMap<T, Node<T>>();
    private final List<DataSetObserver> observers = new ArrayList<DataSetObserver>();
    private List<T> visibleCache = null;

    public InMemoryTreeStateManager() {
    }

    private Node<T> nodeOf(T id) {
        if (id == null) {
            return root;
        }
        Node<T> node = nodes.get(id);
        if (node == null) {
            // An id that is not in the tree throws IllegalArgumentException in this stub, unlike
            // the tree-view-list library, which throws its own NodeNotInTreeException.
            throw new IllegalArgumentException("Node " + id + " is not in the tree");
        }
        return node;
    }

    private boolean isVisible(Node<T> node) {
        for (Node<T> p = node.parent; p != null; p = p.parent) {
            if (!p.expanded) {
                return false;
            }
        }
        return true;
    }

    @Override
    public synchronized TreeNodeInfo<T> getNodeInfo(T id) {
        Node<T> node = nodeOf(id);
        return new TreeNodeInfo<T>(id, node.level, !node.children.isEmpty(), isVisible(node), node.expanded);
    }

    @Override
    public synchronized T getParent(T id) {
        Node<T> parent = nodeOf(id).parent;
        return parent == null ? null : parent.id;
    }

    @Override
    public synchronized int getLevel(T id) {
        return nodeOf(id).level;
    }

    @Override
    public synchronized T getNextSibling(T id) {
        Node<T> node = nodeOf(id);
        if (node.parent == null) {
            return null;
        }
        List<Node<T>> siblings = node.parent.children;
        int index = siblings.indexOf(node);
        return index >= 0 && index + 1 < siblings.size() ? siblings.get(index + 1).id : null;
    }

    @Override
    public synchronized void addChild(T parent, T child) {
        if (child == null) {
            throw new IllegalArgumentException("A node id must not be null");
        }
        if (nodes.containsKey(child)) {
            // Adding an id that is already in the tree throws IllegalArgumentException in this
            // stub, unlike the library, which throws its own NodeAlreadyInTreeException.
            throw new IllegalArgumentException("Node " + child + " is already in the tree");
        }
        Node<T> parentNode = nodeOf(parent);
        Node<T> node = new Node<T>(child, parentNode, parentNode.level + 1);
        parentNode.children.add(node);
        nodes.put(child, node);
        changed();
    }

    @Override
    public synchronized void expandDirectChildren(T id) {
        Node<T> node = nodeOf(id);
        if (!node.expanded) {
            node.expanded = true;
            changed();
        }
    }

    /** A null id names no node, so nothing is collapsed. */
    @Override
    public synchronized void collapseChildren(T id) {
        if (id == null) {
            return;
        }
        collapse(nodeOf(id));
        changed();
    }

    private void collapse(Node<T> node) {
        node.expanded = false;
        for (Node<T> child : node.children) {
            collapse(child);
        }
    }

    @Override
    public synchronized List<T> getVisibleList() {
        if (visibleCache == null) {
            List<T> list = new ArrayList<T>();
            addVisible(root, list);
            visibleCache = list;
        }
        return new ArrayList<T>(visibleCache);
    }

    private void addVisible(Node<T> node, List<T> list) {
        if (!node.expanded) {
            return;
        }
        for (Node<T> child : node.children) {
            list.add(child.id);
            addVisible(child, list);
        }
    }

    @Override
    public synchronized int getVisibleCount() {
        if (visibleCache == null) {
            getVisibleList();
        }
        return visibleCache.size();
    }

    @Override
    public synchronized void registerDataSetObserver(DataSetObserver observer) {
        if (!observers.contains(observer)) {
            observers.add(observer);
        }
    }

    private void changed() {
        visibleCache = null;
        for (DataSetObserver observer : new ArrayList<DataSetObserver>(observers)) {
            observer.onChanged();
        }
    }
}
