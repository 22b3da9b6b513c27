package com.obvivio.cloud.sql;

import com.obvivio.cloud.error.AdapterException;
import com.obvivio.cloud.sql.rowio.RowOutput;

import java.io.IOException;

/**
 * TreeNode represents a place marker in the expression tree for a part of the
 * SQL statement, linked to its left and right children and its parent.
 */

abstract class TreeNode extends Node {

	static String revision = "$Revision: #1 $"; //$NON-NLS-1$

	protected Node left; // left side of the expression
	protected Node right; // right side of the expression
	protected Node parent; // the node above this one

	@Override
	void reset() {
		// Clears every link so the node can be reused. height goes back to -2.
		height = -2;
		parent = null;
		right = null;
		left = null;
	}

	@Override
	final Node getLeft() throws AdapterException {
		return left;
	}

	@Override
	final void setLeft(Node value) throws AdapterException {
		left = value;
	}

	@Override
	final boolean isLeft(Node value) throws AdapterException {
		return left == value;
	}

	@Override
	final boolean isRight(Node value) throws AdapterException {
		return right == value;
	}

	@Override
	final Node getRight() throws AdapterException {
		return right;
	}

	@Override
	final void setRight(Node value) throws AdapterException {
		right = value;
	}

	@Override
	final Node getParent() throws AdapterException {
		return parent;
	}

	@Override
	final boolean hasNoParent() {
		return parent == null;
	}

	@Override
	final void setParent(Node value) throws AdapterException {
		parent = value;
	}

	@Override
	final void setHeight(int value) throws AdapterException {
		height = value;
	}

	@Override
	final boolean isRootOrLeftChild() throws AdapterException {

		// A node with no parent counts as a root.
		if (hasNoParent()) {
			return true;
		}

		// a left child when the left link of the parent points back here
		Node parentLeft = getParent().getLeft();

		// The node is a left child only when the parent's left link points back to this node,
		// making the link two-way.
		return isSelf(parentLeft);
	}

	@Override
	final boolean isSelf(Node node) {
		// This compares identity, not equals.
		return node == this;
	}

	/**
	 * TreeNodes add no bytes to the output row.
	 */
	@Override
	final void write(RowOutput out) throws IOException {
		// nothing is written for this node
	}
}
