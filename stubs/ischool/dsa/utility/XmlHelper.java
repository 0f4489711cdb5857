// Stand-in for the service host's API (the host is not part of this project).
package ischool.dsa.utility;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Works on a base element (or, for new XmlHelper(), on a new document); paths are XPath relative
 * to the base, "." being the base itself.
 */
public class XmlHelper {
	private final Node base;

	public XmlHelper() {
		base = newDocument();
	}

	public XmlHelper(String rootName) {
		Document document = newDocument();
		base = document.appendChild(document.createElementNS(null, rootName));
	}

	public XmlHelper(Element element) {
		base = element;
	}

	public Element getElement(String path) {
		List<Element> elements = getElements(path);
		return elements.isEmpty() ? null : elements.get(0);
	}

	public List<Element> getElements(String path) {
		List<Element> elements = new ArrayList<Element>();
		try {
			NodeList nodes = (NodeList) XPathFactory.newInstance().newXPath().evaluate(path, base, XPathConstants.NODESET);
			for (int i = 0; i < nodes.getLength(); i++) {
				if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE)
					elements.add((Element) nodes.item(i));
			}
		} catch (Exception ex) {
			throw new IllegalArgumentException("XPath " + path, ex);
		}
		return elements;
	}

	public List<XmlHelper> getAsHelpers(String path) {
		List<XmlHelper> helpers = new ArrayList<XmlHelper>();
		for (Element each : getElements(path))
			helpers.add(new XmlHelper(each));
		return helpers;
	}

	public boolean hasElement(String path) {
		return getElement(path) != null;
	}

	public String getElementText(String path) {
		Element element = getElement(path);
		return element == null ? "" : element.getTextContent();
	}

	public String getAttribute(String name) {
		return getBaseXml().getAttribute(name);
	}

	public Element getFirstElement() {
		List<Element> children = XmlUtil.selectElements(base, null);
		return children.isEmpty() ? null : children.get(0);
	}

	public Element getBaseXml() {
		return base instanceof Document ? ((Document) base).getDocumentElement() : (Element) base;
	}

	public Element addElement(String name) {
		return addElement(".", name);
	}

	public Element addElement(String path, String name) {
		return addElement(path, name, null);
	}

	/** A document holds one root: adding under a document that already has it returns the root. */
	public Element addElement(String path, String name, String text) {
		Node parent = path.equals(".") ? base : getElement(path);
		if (parent instanceof Document && ((Document) parent).getDocumentElement() != null)
			return ((Document) parent).getDocumentElement();
		Element element = (Element) parent.appendChild(document().createElementNS(null, name));
		if (text != null)
			element.setTextContent(text);
		return element;
	}

	public Element addElement(Element element) {
		return (Element) base.appendChild(document().importNode(element, true));
	}

	public void addElements(NodeList nodes) {
		for (int i = 0; i < nodes.getLength(); i++)
			base.appendChild(document().importNode(nodes.item(i), true));
	}

	public void setAttribute(String path, String name, String value) {
		(path.equals(".") ? getBaseXml() : getElement(path)).setAttribute(name, value);
	}

	public void setText(String text) {
		getBaseXml().setTextContent(text);
	}

	public void setCDATASection(String path, String text) {
		getElement(path).appendChild(document().createCDATASection(text));
	}

	public String toString(boolean indent) {
		return convertToString(getBaseXml(), indent);
	}

	/** The root element of the text, or null when the text is not well-formed XML. */
	public static Element parseXml(String xml) {
		if (xml == null)
			return null;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
		} catch (Exception ex) {
			return null;
		}
	}

	public static String convertToString(Element element) {
		return convertToString(element, false);
	}

	public static String convertToString(Element element, boolean indent) {
		try {
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			transformer.setOutputProperty(OutputKeys.INDENT, indent ? "yes" : "no");
			StringWriter writer = new StringWriter();
			transformer.transform(new DOMSource(element), new StreamResult(writer));
			return writer.toString();
		} catch (Exception ex) {
			throw new IllegalStateException(ex);
		}
	}

	private Document document() {
		return base instanceof Document ? (Document) base : base.getOwnerDocument();
	}

	static Document newDocument() {
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		} catch (Exception ex) {
			throw new IllegalStateException(ex);
		}
	}
}
