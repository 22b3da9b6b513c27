package com.obvivio.cloud.sql;

import com.obvivio.cloud.error.AdapterException;

/**
 * A node of a tree index (see TreeIndex): links to its left and right children and to its parent,
 * and the height of the subtree under the node (1 for a leaf; -2 once the node is reset out of its
 * tree).
 */
abstract class Node extends Cell {

	int height;

	/** Clears the links so that the node can be used again. */
	abstract void reset();

	abstract Node getLeft() throws AdapterException;

	abstract void setLeft(Node value) throws AdapterException;

	abstract boolean isLeft(Node value) throws AdapterException;

	abstract boolean isRight(Node value) throws AdapterException;

	abstract Node getRight() throws AdapterException;

	abstract void setRight(Node value) throws AdapterException;

	/** Returns the parent node, null for the root. */
	abstract Node getParent() throws AdapterException;

	/** Returns whether the node has no parent. */
	abstract boolean hasNoParent();

	abstract void setParent(Node value) throws AdapterException;

	abstract void setHeight(int value) throws AdapterException;

	/** Returns whether the node is the root or the left child of its parent. */
	abstract boolean isRootOrLeftChild() throws AdapterException;

	/** Returns whether the given node is this node. */
	abstract boolean isSelf(Node node);
}
