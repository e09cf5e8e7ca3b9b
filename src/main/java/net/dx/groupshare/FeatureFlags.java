/*
 * Holds the app-wide compile-time DEBUG constant, set to true.
 */
package net.dx.groupshare;

public final class FeatureFlags {

    public static final boolean DEBUG = true;

}
