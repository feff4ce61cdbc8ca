/*
 * Builds the flat node-set of a DOM subtree once, at construction, for a canonicalization
 * transform to iterate. The order is each node, then its attributes, then its children
 * recursively, which is document order. Comment nodes are dropped when asked.
 */
package it.sellatec.ellips.capi.xml;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.crypto.NodeSetData;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * The node-set of a DOM subtree: the root, its attributes and all its descendants with theirs.
 */
public class DOMSubTreeData implements NodeSetData<Node> {

	private final List<Node> nodes = new ArrayList<Node>();
	private final boolean excludeComments;

	public DOMSubTreeData(Node root, boolean excludeComments) {
		this.excludeComments = excludeComments;
		collect(root);
	}

	private void collect(Node node) {
		// A skipped comment node has no children, so nothing else is lost.
		if (excludeComments && node.getNodeType() == Node.COMMENT_NODE) {
			return;
		}
		nodes.add(node);
		// Only elements return a non-null attribute map. For text and other nodes this adds
		// nothing.
		NamedNodeMap attributes = node.getAttributes();
		if (attributes != null) {
			for (int i = 0; i < attributes.getLength(); i++) {
				nodes.add(attributes.item(i));
			}
		}
		for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
			collect(child);
		}
	}

	@Override
	public Iterator<Node> iterator() {
		return nodes.iterator();
	}
}
