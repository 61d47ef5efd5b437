/*
 * Outcome codes for a push: OK or a kind of failure.
 */
package qhs.sys;

public enum PushResult
{
	OK,
	NO_PUSHING_1,
	NO_PUSHING_2,
	INVALID_URL,
	SOCKET_ERROR,
	CLOSED_CONNECTION,
	THROWED_EXCEPTION,
	UNKNOWN_ERROR,
}
