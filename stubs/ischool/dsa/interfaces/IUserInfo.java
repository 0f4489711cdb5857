// Stand-in for the service host's API (the host is not part of this project).
package ischool.dsa.interfaces;

import java.util.Properties;

/** The signed-in user: a name and string properties such as TeacherID or LoginType. */
public interface IUserInfo {
	String getUserName();

	Properties getProperties();
}
