// Stand-in for the service host's API (the host is not part of this project).
package ischool.dsa.interfaces.core;

import org.w3c.dom.Element;

/** A service of the contract: its definition and the handler that runs it. */
public interface IService {
	IServiceHandler getServiceHandler();

	Element getDefinition();
}
