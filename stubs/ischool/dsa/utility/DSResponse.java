// Stand-in for the service host's API (the host is not part of this project).
package ischool.dsa.utility;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** A response: a header and a body, the body holding the content. */
public class DSResponse {
	private final Element header;
	private final Element body;

	public DSResponse() {
		Document document = XmlHelper.newDocument();
		Element envelope = (Element) document.appendChild(document.createElementNS(null, "Envelope"));
		header = XmlUtil.addElement(envelope, "Header");
		body = XmlUtil.addElement(envelope, "Body");
	}

	/** Replaces the body's content with a copy of an element of any document. */
	public void setContent(Element content) {
		body.setTextContent(null);
		if (content != null)
			XmlUtil.appendElement(body, content);
	}

	public Element getHeader() {
		return header;
	}

	public Element getBody() {
		return body;
	}
}
