/*
 * Answers one HTTP request per connection and closes the socket afterwards. The request line is
 * parsed, and the headers are read but not used. GET and HEAD of the access path return the shared
 * file, if it is a regular file, as an attachment. Any other path returns the portal page filled
 * in with the access path and version. Other methods get 405, and HEAD gets headers with no body.
 */
package net.dorrovo.net;

import android.content.Context;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.StringTokenizer;

import net.dx.groupshare.R;
import net.talrolor.utils.Logger;

/**
 * Serves a browser on the web port: the app's package at the access path, and for any other path
 * the portal page (res/raw/captiveportal), which links to it.
 */
public class WebHttpSocket extends Thread {
    private static final String TAG = "WebHttpSocket";
    private static final String CRLF = "\r\n";
    private static final String APK_MIME = "application/vnd.android.package-archive";

    private Socket socket;
    private NetUtil settings;
    private String version;
    private Context appContext;

    /**
     * The source argument is not kept; the shared file's path comes from settings.
     */
    public WebHttpSocket(Socket socket, NetUtil settings, String version, ShareDataSource source, Context appContext) {
        this.socket = socket;
        this.settings = settings;
        this.version = version;
        this.appContext = appContext;
    }

    @Override
    public void run() {
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream()), 2048);
            OutputStream out = socket.getOutputStream();
            String requestLine = reader.readLine();
            String line;
            // Header lines are read up to the blank line that ends them. If the client closed
            // early, requestLine is null, the command is empty, and the answer is 405.
            while ((line = reader.readLine()) != null && line.length() > 0) {
                // headers are not used
            }
            StringTokenizer st = new StringTokenizer(requestLine == null ? "" : requestLine);
            String command = st.hasMoreTokens() ? st.nextToken() : "";
            // With no path token the path is "/", which gets the portal. The path is decoded
            // first, so an escaped form of the access path still matches it.
            String path = st.hasMoreTokens() ? URLDecoder.decode(st.nextToken(), "UTF-8") : "/";
            Logger.debug(TAG, "request: " + requestLine);

            if (!command.equals("GET") && !command.equals("HEAD")) {
                writeHead(out, "405 Method Not Allowed", "text/html", 0, "Allow: HEAD, GET");
            } else if (path.equals(ServerConfig.getAccessPath()) && new File(settings.getSharedPath()).isFile()) {
                File apk = new File(settings.getSharedPath());
                writeHead(out, "200 OK", APK_MIME, apk.length(),
                        "Content-Disposition: attachment; filename=\"" + ServerConfig.getAccessPath().substring(1) + "\"");
                if (command.equals("GET")) {
                    FileInputStream in = new FileInputStream(apk);
                    try {
                        copy(in, out);
                    } finally {
                        in.close();
                    }
                }
            } else {
                byte[] page = portalPage();
                // Content-Length is the length of the UTF-8 bytes, not the character count.
                writeHead(out, "200 OK", "text/html; charset=UTF-8", page.length, null);
                if (command.equals("GET")) {
                    out.write(page);
                }
            }
            out.flush();
        } catch (Exception e) {
            Logger.error(TAG, "Error serving web client: " + e.toString());
        } finally {
            try {
                // Runs on every path. Under HTTP/1.0 the close is what ends the response body.
                socket.close();
            } catch (IOException e) {
                Logger.error(TAG, "Error closing socket: " + e.toString());
            }
        }
    }

    private byte[] portalPage() throws IOException {
        InputStream in = appContext.getResources().openRawResource(R.raw.captiveportal);
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try {
            copy(in, buffer);
        } finally {
            in.close();
        }
        // The page is a format template: its first %s gets the access path and its second the
        // version. A stray % would throw, and run would log it without sending a response.
        return String.format(buffer.toString("UTF-8"), ServerConfig.getAccessPath(), version).getBytes("UTF-8");
    }

    private void writeHead(OutputStream out, String status, String type, long length, String extra) throws IOException {
        StringBuilder head = new StringBuilder("HTTP/1.0 ").append(status).append(CRLF)
                .append("Server: WebHttpSocket Server").append(CRLF)
                .append("Content-type: ").append(type).append(CRLF)
                .append("Content-Length: ").append(length).append(CRLF);
        if (extra != null) {
            head.append(extra).append(CRLF);
        }
        // The empty line ends the headers; the body follows.
        head.append(CRLF);
        out.write(head.toString().getBytes("UTF-8"));
    }

    /**
     * Copies in 10240-byte chunks until end of stream and closes neither stream; the callers close
     * them.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] data = new byte[10240];
        int count;
        while ((count = in.read(data)) != -1) {
            out.write(data, 0, count);
        }
    }
}
