/*
 * Receives each name and each value as a char buffer and a length, and returns a boolean.
 */
package qhs.interfaces;

public interface UFormDataListener {

    boolean gotName(char[] buffer, int length);

    boolean gotValue(char[] buffer, int length);

}
