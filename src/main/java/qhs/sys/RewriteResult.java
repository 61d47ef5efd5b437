/*
 * Possible outcomes of a rewrite, including temporary and permanent redirects.
 */
package qhs.sys;

public enum RewriteResult
{
	RESOURCE_URL,
	NO_PUSHING,
	CLOSE_CONNECTION,
	TEMPERARY_REDIRECTED_URL,
	PERMANENT_REDIRECTED_URL,
}
