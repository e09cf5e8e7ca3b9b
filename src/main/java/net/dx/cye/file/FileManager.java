package net.dx.cye.file;

import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import net.daltarix.utils.ImageFetcher;
import net.dx.cye.bean.ShareInfoBean;
import net.dx.frameworks.imagecache.ImageRequest;
import net.dx.groupshare.CrashApplication;
import net.talrolor.utils.FileUtil.FILE_TYPE;
import net.talrolor.utils.Logger;

/**
 * Serves thumbnails of this device's shared files to the peers on TCP 27248, and builds the
 * URLs under which the peers' files are shown: http://ip:27248/path for a thumbnail, with
 * ?kind=10 for the picture itself, which is served only for a photo in this phone's share.
 */
public class FileManager {

    public static final String TAG = FileManager.class.getSimpleName();
    static final int PORT = 27248;
    /** The kind that asks for the file itself rather than its thumbnail. */
    static final int KIND_FULL = 10;
    private static FileManager instance;

    ServerSocket serverSocket;
    private ServerThread serverThread;

    public static synchronized FileManager getInstance() {
        if (instance == null) {
            instance = new FileManager();
        }
        return instance;
    }

    public void init() {
        if (serverThread == null) {
            serverThread = new ServerThread(this);
            serverThread.start();
        }
    }

    public void release() {
        try {
            if (serverSocket != null) {
                serverSocket.close();
            }
        } catch (IOException e) {
            Logger.warn(TAG, e.toString());
        }
        serverSocket = null;
        serverThread = null;
    }

    /** Accepts until the socket is closed; each request is answered on its own thread. */
    void serveSocket(ServerSocket socket) {
        while (!socket.isClosed()) {
            try {
                final Socket client = socket.accept();
                new Thread() {
                    public void run() {
                        answer(client);
                    }
                }.start();
            } catch (IOException e) {
                Logger.warn(TAG, e.toString());
            }
        }
    }

    private void answer(Socket client) {
        try {
            InputStream in = client.getInputStream();
            StringBuilder line = new StringBuilder();
            int c;
            while ((c = in.read()) != -1 && c != '\n') {
                line.append((char) c);
            }
            // "GET /path?kind=n HTTP/1.1"
            String[] parts = line.toString().trim().split(" ");
            byte[] body = null;
            if (parts.length >= 2) {
                Uri uri = Uri.parse("http://localhost" + parts[1]);
                String path = uri.getPath();
                String kind = uri.getQueryParameter("kind");
                if (String.valueOf(KIND_FULL).equals(kind)) {
                    ShareInfoBean share = CrashApplication.getInstance().getLocalUser().getShareInfoBean();
                    if (share != null && share.getFileInfoBeanByPath(path, share.getFileList(FILE_TYPE.PHOTO)) != null) {// only a photo this phone shares
                        body = readFile(new File(path));
                    }
                } else {
                    ImageRequest request = new ImageRequest();
                    request.url = path;
                    body = new ImageFetcher(CrashApplication.getInstance()).load(request);
                }
            }
            OutputStream out = client.getOutputStream();
            if (body == null) {
                out.write("HTTP/1.0 404 Not Found\r\nContent-Length: 0\r\n\r\n".getBytes());
            } else {
                out.write(("HTTP/1.0 200 OK\r\nContent-Length: " + body.length + "\r\n\r\n").getBytes());
                out.write(body);
            }
            out.flush();
        } catch (Exception e) {
            Logger.warn(TAG, e.toString());
        } finally {
            try {
                client.close();
            } catch (IOException e) {
            }
        }
    }

    private static byte[] readFile(File file) throws IOException {
        if (!file.isFile()) {
            return null;
        }
        byte[] data = new byte[(int) file.length()];
        FileInputStream in = new FileInputStream(file);
        try {
            int off = 0;
            int n;
            while (off < data.length && (n = in.read(data, off, data.length - off)) > 0) {
                off += n;
            }
        } finally {
            in.close();
        }
        return data;
    }

    /** The thumbnail URL of a file on the peer at ip. */
    public static String getFileUrl(String ip, String filePath) {
        return "http://" + ip + ":" + PORT + Uri.encode(filePath, "/");
    }

    /** With kind 10 the URL gives the file itself, else its thumbnail. */
    public static String getFileUrl(String ip, String filePath, int kind) {
        return getFileUrl(ip, filePath) + "?kind=" + kind;
    }

    public static String buildThumbnailUrl(String ip, String filePath) {
        return getFileUrl(ip, filePath);
    }

    public static String buildRemotePath(String ip, String filePath) {
        return getFileUrl(ip, filePath);
    }

    public static String buildRemotePath(String ip, String filePath, int fileType) {
        return getFileUrl(ip, filePath);
    }

    public static String getRemoteFilePath(String ip, String filePath) {
        return getFileUrl(ip, filePath);
    }

    /** The plain http://ip:port/path of a viewer URL, which FileDownloader fetches; a local path stays. */
    public static String resolvePath(String pathOrUrl) {
        if (!pathOrUrl.startsWith("http")) {
            return pathOrUrl;
        }
        Uri uri = Uri.parse(pathOrUrl);
        return "http://" + uri.getHost() + ":" + uri.getPort() + uri.getPath();
    }
}
