/*
 * Declares read access to a name, its byte form and a value string.
 */
package qhs.codec;

public interface Record {

	String getName();

	byte[] getBytes();

	String getValue();

}
