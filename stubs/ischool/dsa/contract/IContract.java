// Stand-in for the service host's API (the host is not part of this project).
package ischool.dsa.contract;

import ischool.dsa.interfaces.core.IService;

/** The contract that a service belongs to: its other services, by name. */
public interface IContract {
	IService getService(String name);
}
