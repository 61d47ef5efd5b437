/*
 * Declares no members, so implementing it only tags a type.
 */
package qhs.codec;

public interface Marker {
}
