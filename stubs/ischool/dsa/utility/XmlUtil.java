// Stand-in for the service host's API (the host is not part of this project).
package ischool.dsa.utility;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/** Static helpers on DOM elements; a parent may be null where the handlers pass one. */
public class XmlUtil {
	/** A new document whose root element is named name. */
	public static Element createElement(String name) {
		return new XmlHelper(name).getBaseXml();
	}

	public static Element addElement(Element parent, String name) {
		return (Element) parent.appendChild(parent.getOwnerDocument().createElementNS(null, name));
	}

	public static Element addElement(Element parent, String name, String text) {
		Element element = addElement(parent, name);
		element.setTextContent(text);
		return element;
	}

	/** Appends a copy of an element of any document. */
	public static Element appendElement(Element parent, Element element) {
		return (Element) parent.appendChild(parent.getOwnerDocument().importNode(element, true));
	}

	public static Element addCDATASection(Element parent, String name, String text) {
		Element element = addElement(parent, name);
		element.appendChild(parent.getOwnerDocument().createCDATASection(text));
		return element;
	}

	/** The text of the first child named childName, "" when there is none. */
	public static String getElementText(Element parent, String childName) {
		Element child = selectElement(parent, childName);
		return child == null ? "" : child.getTextContent();
	}

	public static Element selectElement(Element parent, String name) {
		List<Element> children = selectElements(parent, name);
		return children.isEmpty() ? null : children.get(0);
	}

	public static List<Element> selectElements(Element parent) {
		return selectElements(parent, null);
	}

	/** The child elements named name (all of them when name is null). */
	public static List<Element> selectElements(Node parent, String name) {
		List<Element> children = new ArrayList<Element>();
		for (Node node = parent == null ? null : parent.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node.getNodeType() == Node.ELEMENT_NODE && (name == null || name.equals(node.getNodeName())))
				children.add((Element) node);
		}
		return children;
	}

	public static Element selectFirstElement(Element parent) {
		return selectElement(parent, null);
	}

	public static Element selectElementByAttribute(Element parent, String name, String attribute, String value,
			boolean ignoreCase) {
		for (Element each : selectElements(parent, name)) {
			String actual = each.getAttribute(attribute);
			if (ignoreCase ? actual.equalsIgnoreCase(value) : actual.equals(value))
				return each;
		}
		return null;
	}
}
