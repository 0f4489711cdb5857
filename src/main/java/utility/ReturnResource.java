package utility;

import ischool.dsa.interfaces.DocumentService;
import ischool.dsa.utility.XmlHelper;

import org.w3c.dom.Element;

/**
 * Returns the content of the resource whose name is said by the variable WhatToReturn
 * Very useful to use an existing resource as response
 */
public class ReturnResource extends DocumentService {

	@Override
	public void execute() {
		// The text of WhatToReturn is used as the name of a second resource.
		Element emWhatToReturn = resources.get("WhatToReturn");
		String strWhatToReturn = emWhatToReturn.getTextContent();
		Element emToReturn = resources.get(strWhatToReturn);
		XmlHelper hlpToReturn = new XmlHelper(emToReturn);
		// Only the first element inside the named resource becomes the response; if it has none,
		// the response is left unchanged.
		if (hlpToReturn.getFirstElement() != null) {
			response.setContent(hlpToReturn.getFirstElement());
		}
	}
}
