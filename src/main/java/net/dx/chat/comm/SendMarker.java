/*
 * Declares an empty interface with no methods or constants.
 */
package net.dx.chat.comm;

public interface SendMarker {
}
