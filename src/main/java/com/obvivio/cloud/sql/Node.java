package com.obvivio.cloud.sql;

import com.obvivio.cloud.error.AdapterException;

/**
 * A node of a tree index (see TreeIndex): links to its left and right children and to its parent
 * (the extra link), and a code that holds the height of the subtree under the node (1 for a
 * leaf; -2 once the node is reset out of its tree).
 */
abstract class Node extends Cell {

	int code;

	/** Clears the links so that the node can be used again. */
	abstract void reset();

	abstract Node getLeft() throws AdapterException;

	abstract void setLeft(Node value) throws AdapterException;

	abstract boolean isLeft(Node value) throws AdapterException;

	abstract boolean isRight(Node value) throws AdapterException;

	abstract Node getRight() throws AdapterException;

	abstract void setRight(Node value) throws AdapterException;

	/** Returns the parent node, null for the root. */
	abstract Node getExtra() throws AdapterException;

	/** Returns whether the node has no parent. */
	abstract boolean hasNoExtra();

	abstract void setExtra(Node value) throws AdapterException;

	abstract void setCode(int value) throws AdapterException;

	/** Returns whether the node is the root or the left child of its parent. */
	abstract boolean isResolved() throws AdapterException;

	/** Returns whether the given node is this node. */
	abstract boolean isSelf(Node status);
}
