// Stand-in for the service host's user-defined-table engine (not part of this project).
package ischool.udt;

public interface IDMLEngine {
	/** Swaps each $name for the table registered for it; unregistered names stay as they are. */
	String replaceSQL(String sql);
}
