/*
 * Constant name and version strings for the server.
 */
package qhs.sys;

public class ServerVersion
{
	public static final String name = "qhs";
	public static final String version = "3.0";
}
