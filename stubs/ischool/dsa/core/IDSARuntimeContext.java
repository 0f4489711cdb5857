// Stand-in for the service host's API (the host is not part of this project).
package ischool.dsa.core;

import org.w3c.dom.Element;

/** The context of one call: the application's URL and the service definition being run. */
public interface IDSARuntimeContext {
	String getApplicationUrl();

	void setServiceDefinition(Element definition);
}
