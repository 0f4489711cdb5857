// Stand-in for the service host's API (the host is not part of this project).
package ischool.dsa.interfaces;

import org.w3c.dom.Element;

/** The resources of a service's definition, by name; null when the service has no such one. */
public interface IResourceProvider {
	Element get(String name);
}
