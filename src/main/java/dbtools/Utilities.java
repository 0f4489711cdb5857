/*
 * Static helpers for reading DOM elements. GetFirstElementChild returns the first direct child
 * that is an element, or null. GetInnerXml joins the serialized element children and the CDATA
 * text of an element, and gives "" for null.
 */
package dbtools;

import ischool.dsa.utility.XmlHelper;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class Utilities {
	private static Element GetFirstElementChild(Element each) {
		if (each == null)
			return null;

		for (int i = 0; i < each.getChildNodes().getLength(); i++) {
			Node child = each.getChildNodes().item(i);
			if (child.getNodeType() == Node.ELEMENT_NODE)
				return (Element) child;
		}

		return null;
	}

	private static String GetInnerXml(Element each) {
		StringBuilder builder = new StringBuilder();

		if (each == null)
			return "";

		// Plain text and comment children are skipped, so only element markup and CDATA content
		// reach the result.
		for (int i = 0; i < each.getChildNodes().getLength(); i++) {
			Node child = each.getChildNodes().item(i);
			if (child.getNodeType() == Node.ELEMENT_NODE)
				builder.append(XmlHelper.convertToString((Element) child));
			else if (child.getNodeType() == Node.CDATA_SECTION_NODE)
				builder.append(child.getTextContent());
		}

		return builder.toString();
	}
}
