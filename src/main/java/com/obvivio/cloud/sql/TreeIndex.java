package com.obvivio.cloud.sql;

import com.obvivio.cloud.error.AdapterException;

/**
 * An in-memory AVL tree index on one column of a local table. Its nodes are the rows' cells for
 * that column; a node's height is that of its subtree. Rows with equal keys are kept in
 * insertion order.
 */
final class TreeIndex {

	/** Expression opcode of the equality comparison. */
	static final int OP_EQUAL = 21;

	/** The indexed column. */
	private final int column;

	private Node root;

	TreeIndex(int column) {
		this.column = column;
	}

	/**
	 * Drops all nodes.
	 */
	void clear() {
		root = null;
	}

	/**
	 * Adds the node of a row.
	 */
	void insert(Node n) throws AdapterException {
		n.setLeft(null);
		n.setRight(null);
		n.setParent(null);
		n.setHeight(1);
		if (root == null) {
			root = n;
			return;
		}
		Object key = keyOf(n);
		Node p = root;
		while (true) {
			// equal keys go right, after the rows already there
			boolean left = compare(key, keyOf(p)) < 0;
			Node next = left ? p.getLeft() : p.getRight();
			if (next == null) {
				if (left) {
					p.setLeft(n);
				} else {
					p.setRight(n);
				}
				n.setParent(p);
				break;
			}
			p = next;
		}
		while (p != null) {
			Node parent = p.getParent();
			rebalance(p);
			p = parent;
		}
	}

	/**
	 * Finds the rows whose indexed column compares to the key by the given Expression opcode;
	 * only equality (OP_EQUAL) is used. A null key matches no row.
	 */
	Matches find(Session session, Object key, int op) throws AdapterException {
		Node found = null;
		if (key != null) {
			for (Node x = root; x != null;) {
				int c = compare(key, keyOf(x));
				if (c <= 0) {
					if (c == 0) {
						found = x;
					}
					x = x.getLeft();
				} else {
					x = x.getRight();
				}
			}
		}
		return new Matches(found);
	}

	private Object keyOf(Node n) {
		return n.row.values[column];
	}

	private static int height(Node n) {
		return n == null ? 0 : n.height;
	}

	private static void update(Node n) throws AdapterException {
		n.setHeight(1 + Math.max(height(n.getLeft()), height(n.getRight())));
	}

	private void rebalance(Node n) throws AdapterException {
		update(n);
		int balance = height(n.getLeft()) - height(n.getRight());
		if (balance > 1) {
			Node l = n.getLeft();
			if (height(l.getLeft()) < height(l.getRight())) {
				rotateLeft(l);
			}
			rotateRight(n);
		} else if (balance < -1) {
			Node r = n.getRight();
			if (height(r.getRight()) < height(r.getLeft())) {
				rotateRight(r);
			}
			rotateLeft(n);
		}
	}

	private void rotateRight(Node x) throws AdapterException {
		Node y = x.getLeft();
		Node parent = x.getParent();
		replace(parent, x, y);
		x.setLeft(y.getRight());
		if (y.getRight() != null) {
			y.getRight().setParent(x);
		}
		y.setRight(x);
		x.setParent(y);
		update(x);
		update(y);
	}

	private void rotateLeft(Node x) throws AdapterException {
		Node y = x.getRight();
		Node parent = x.getParent();
		replace(parent, x, y);
		x.setRight(y.getLeft());
		if (y.getLeft() != null) {
			y.getLeft().setParent(x);
		}
		y.setLeft(x);
		x.setParent(y);
		update(x);
		update(y);
	}

	/** Puts y where x hangs under parent (or at the root). */
	private void replace(Node parent, Node x, Node y) throws AdapterException {
		if (parent == null) {
			root = y;
		} else if (parent.isLeft(x)) {
			parent.setLeft(y);
		} else {
			parent.setRight(y);
		}
		y.setParent(parent);
	}

	/**
	 * Orders keys: null first; numbers by value, dates by time, other values of one class by
	 * their natural order, the rest by their strings.
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	static int compare(Object a, Object b) {
		if (a == null || b == null) {
			return a == null ? (b == null ? 0 : -1) : 1;
		}
		if (a instanceof Number && b instanceof Number && a.getClass() != b.getClass()) {
			return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
		}
		if (a instanceof java.util.Date && b instanceof java.util.Date) {
			return Long.compare(((java.util.Date) a).getTime(), ((java.util.Date) b).getTime());
		}
		if (a.getClass() == b.getClass() && a instanceof Comparable) {
			return ((Comparable) a).compareTo(b);
		}
		return a.toString().compareTo(b.toString());
	}

	/**
	 * The rows found by a search, from the first in index order.
	 */
	static final class Matches {

		private final Node node;

		Matches(Node first) {
			node = first;
		}

		/**
		 * Returns whether a found row remains.
		 */
		boolean hasNext() {
			return node != null;
		}

		/**
		 * Returns the first row found, or null.
		 */
		Row first() {
			return node == null ? null : node.row;
		}
	}
}
