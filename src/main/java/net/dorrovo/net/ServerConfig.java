package net.dorrovo.net;

/**
 * Settings of one HttpSocket connection. In plain mode only the access path is served, and what it
 * serves is the shared file; in the other mode any file named by the request is served.
 */
public class ServerConfig {
    static final int MODE_PLAIN = 0;
    static final int MODE_ENCRYPTED = 1;

    private static final String ACCESS_PATH = "/share.apk";

    protected int mode = MODE_ENCRYPTED;
    protected String sharedPath = "";
    protected boolean directoryListing = false;
    protected int expiresMinutes = 0;

    public static int getPlainMode() {
        return MODE_PLAIN;
    }

    public static String getAccessPath() {
        return ACCESS_PATH;
    }

    public int getMode() {
        return mode;
    }

    public String getSharedPath() {
        return sharedPath;
    }

    public boolean isDirectoryListingEnabled() {
        return directoryListing;
    }

    public int getExpiresMinutes() {
        return expiresMinutes;
    }
}
