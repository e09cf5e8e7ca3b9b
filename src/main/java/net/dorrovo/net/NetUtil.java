package net.dorrovo.net;

/**
 * The file server's ports, and the settings of one connection accepted on one of them. The main
 * port serves shared files to the app on other phones; the AP and web ports serve only this app's
 * package, at the access path, to phones that don't have it yet.
 */
public class NetUtil extends ServerConfig {
    private static final int MAIN_PORT = 27249;
    private static final int AP_PORT = 27250;
    private static final int WEB_PORT = 27251;
    private static final int BACKLOG = 50;

    public NetUtil(int port) {
        mode = (port == MAIN_PORT) ? MODE_ENCRYPTED : MODE_PLAIN;
    }

    public void setAppPath(String apkPath) {
        sharedPath = apkPath;
    }

    public static int getMainPort() {
        return MAIN_PORT;
    }

    public static int getApPort() {
        return AP_PORT;
    }

    public static int getWebPort() {
        return WEB_PORT;
    }

    public static int getBacklog() {
        return BACKLOG;
    }

    /**
     * The port that peers fetch shared files from.
     */
    public static int getHttpPort() {
        return MAIN_PORT;
    }

    public static int getPort() {
        return MAIN_PORT;
    }
}
