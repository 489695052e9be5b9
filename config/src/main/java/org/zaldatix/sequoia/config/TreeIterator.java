package org.zaldatix.sequoia.config;

import java.util.Iterator;

/**
 *
 * This class abstracts away the handling of turning a tree into an Iterator. The tree must provide following behavior:
 *
 * (1) node of the tree is represented by a template
 * (2) the node's children are presented in an iterator
 * (3) given a child, a subtree iterator over that subtree is available
 * (4) the tree is known ahead of time not to repeat subtrees, thus guaranteeing that no spanning tree requiring
 *    deduplication is ever retured
 *
 * If given a tree that has no repeated subtrees, it will recurisivly provide the complete tree.
 * For trees with this property, the returned iterator will not provide duplicates (nodes within the tree).
 *
 *
 **/

public abstract class TreeIterator<E> extends AbstractIterator<E> {

	private final E node;
	private Iterator<E> kids;
	private TreeIterator<E> kiderator;

	public TreeIterator(E node) {
		this.node = node;
		// The node itself is yielded before any of its descendants.
		setFirstElement(node);
	}

	@Override
	protected E getNext() {
		// Children are fetched once, on the first call after the node itself. A null from
		// getChildren marks a leaf and ends this subtree.
		if(kids == null) {
			kids = getChildren();
			// base case:
			if(kids == null) {
				return null;
			}
		}
		// Moves past exhausted or empty child subtrees. Each child's subtree is drained completely
		// before the next child is taken.
		while(kiderator == null || !kiderator.hasNext()) {
			if(kids.hasNext()) {
				kiderator = getChildSubtree(kids.next());
			} else {
				return null;
			}
		}
		return kiderator.next();
	}

	protected E getNode() {
		return node;
	}

	protected abstract Iterator<E> getChildren();

	protected abstract TreeIterator<E> getChildSubtree(E node);

}
