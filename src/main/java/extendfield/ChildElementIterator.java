/*
 * Snapshots the direct element children of a parent, in document order, at construction. Text,
 * comment and CDATA nodes are skipped, and later changes to the parent's children do not change
 * what is iterated.
 */
package extendfield;

import java.util.ArrayList;
import java.util.Iterator;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ChildElementIterator implements Iterable<Element> {
	private ArrayList<Element> elements = new ArrayList<Element>();

	public ChildElementIterator(Element parent) {
		NodeList nl = parent.getChildNodes();
		for (int i = 0; i < nl.getLength(); i++) {
			Node eachNode = nl.item(i);
			if (eachNode.getNodeType() == Node.ELEMENT_NODE) {
				elements.add((Element) eachNode);
			}
		}
	}

	@Override
	public Iterator<Element> iterator() {
		return elements.iterator();
	}
}
