/*
 * Declares an empty class with no fields or methods.
 */
package net.dx.cye.transmission.custom;

public class Placeholder {
}
