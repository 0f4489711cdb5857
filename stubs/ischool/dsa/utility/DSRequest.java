// Stand-in for the service host's API (the host is not part of this project).
package ischool.dsa.utility;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** A request: <Envelope><Body>content</Body></Envelope>. */
public class DSRequest {
	private final Element envelope;
	private final Element body;
	private final Element content;

	public DSRequest(Element content) {
		Document document = XmlHelper.newDocument();
		envelope = (Element) document.appendChild(document.createElementNS(null, "Envelope"));
		body = XmlUtil.addElement(envelope, "Body");
		this.content = XmlUtil.appendElement(body, content);
	}

	/** The request's content element, e.g. <Request>. */
	public Element getContent() {
		return content;
	}

	public Element getBody() {
		return body;
	}

	/** The whole request document as text. */
	public String getXML() {
		return XmlHelper.convertToString(envelope);
	}
}
