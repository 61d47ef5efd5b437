/*
 * Declares responding with an indexed record, reading a reason and code, and sending header and
 * trailer bytes.
 */
package qhs.codec;

public interface Responder {

	void respond(int index, Record record);

	String getReason();

	int getCode();

	void sendHeader(byte[] header, byte[] data) throws Throwable;

	void sendTrailer(byte[] trailer, byte[] tagBuffer) throws Throwable;
}
