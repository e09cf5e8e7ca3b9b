/*
 * Downloads a file over HTTP into AppConfig.NET_DOWNLOAD_DIR and reports progress to a
 * caller-supplied listener. download rewrites the URL to use NetUtil.getPort(), percent-encodes
 * each path segment through getEncodedUrl, and sends the encoded path in a File_Addr header. Bytes
 * go to a ".temp" file that is renamed to the final name only after the stream ends, and the file
 * is then handed to ImageUtils.scanMediaFile. IOExceptions trigger recursive retries, and a
 * volatile cancel flag set from another thread stops the copy loop between reads.
 */
package net.talrolor.utils;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import net.dx.cye.config.AppConfig;
import net.dorrovo.net.NetUtil;
import net.dorrovo.net.XorCodec;

public class FileDownloader {

    /**
     * Result codes returned by download: RESULT_CACHED on success, RESULT_CANCELLED when the
     * target file already exists, RESULT_FAILED_IO when cancelled mid-copy, RESULT_FAILED on other
     * errors or after retries run out.
     */
    public static final int RESULT_CANCELLED = -2;
    public static final int RESULT_FAILED = -1;
    public static final int RESULT_OK = 0;
    public static final int RESULT_PENDING = 1;
    public static final int RESULT_CACHED = 2;
    
    public static final int RESULT_FAILED_IO = -3;
    private static String TAG = FileDownloader.class.getSimpleName();
    private Context context;
    /**
     * Volatile so that setCancelled from another thread is seen by the copy loop. It is reset only
     * in the constructor, so once set to true, every later download on this object stops after its
     * first read until setCancelled(false) is called.
     */
    private volatile boolean cancelled;

    /**
     * Creates the download directory, including missing parents, if it does not exist, so later
     * FileOutputStream calls have a parent folder.
     */
    public FileDownloader(Context ctx) {
        this.context = ctx;
        File appRoot = new File(AppConfig.NET_DOWNLOAD_DIR);
        if (!appRoot.exists() && !appRoot.isDirectory()) {
            appRoot.mkdirs();
        }
        cancelled = false;
    }

    /**
     * Synchronized, so one object runs one download at a time; the retry calls itself recursively
     * and re-enters the same lock. The listener is called only when the server reports a positive
     * content length.
     */
    public synchronized int download(String downloadUrl, int trytimes, ProgressListener pl) {
        URL url = null;
        HttpURLConnection connection = null;
        InputStream input = null;
        OutputStream output = null;
        try {
            Log.d(TAG, "开始->" + downloadUrl);

            String fileName = getFileName(downloadUrl);

            byte[] buffer = new byte[1024];
            url = new URL(downloadUrl);

            // Keeps the original host and path but replaces the scheme with http and the port with
            // NetUtil.getPort(); any query string is dropped because only getPath is used.
            String encodedUrl = "http://" + url.getHost() + ":" + NetUtil.getPort() + url.getPath();
            URL c_url = new URL(getEncodedUrl(encodedUrl));

            // A leftover temp file from an earlier attempt is deleted so the new stream starts
            // from zero bytes.
            File tmpFile = new File(AppConfig.NET_DOWNLOAD_DIR, fileName + ".temp");
            File mFile = new File(AppConfig.NET_DOWNLOAD_DIR, fileName);
            if (tmpFile.exists()) {
                tmpFile.delete();
            }
            // the file is already there
            if (mFile.exists()) {
                return RESULT_CANCELLED;
            }

            output = new FileOutputStream(tmpFile);

            connection = (HttpURLConnection) c_url.openConnection();
            connection.setConnectTimeout(30 * 1000);
            
            connection.setRequestProperty("File_Addr", XorCodec.xorEncode(c_url.getPath()));
            
            connection.setRequestMethod("GET");
            connection.connect();

            input = connection.getInputStream();
            int contentLength = connection.getContentLength();
            int downloadSize = 0;
            Log.d(TAG, "正在下载->" + downloadUrl);
            // The cancel flag is checked after each read of up to 1024 bytes, so a cancel takes
            // effect at the next chunk and the partial temp file is left in place.
            for (int len; ((len = input.read(buffer)) != -1);) {
                if (cancelled) {
                    if (output != null) {
                        output.close();
                    }
                    if (input != null) {
                        input.close();
                    }
                    if (connection != null) {
                        connection.disconnect();
                    }
                    return RESULT_FAILED_IO;
                }
                downloadSize += len;
                // The long multiplier avoids int overflow on large files: 512 of 2048 bytes gives
                // 512*100/2048 = 25 percent.
                if (contentLength > 0) {
                    pl.onProgress((int) (downloadSize * 100L / contentLength));
                }
                output.write(buffer, 0, len);
            }

            // Renaming only after the loop ends means a file with the final name appears only when
            // the stream is complete, which the earlier exists() check relies on.
            if (tmpFile.exists()) {
                tmpFile.renameTo(mFile);
            }
            
            ImageUtils.scanMediaFile(context, mFile, fileName);
            Log.d(TAG, "下载结束->" + downloadUrl);

            return RESULT_CACHED;
        } catch (IOException io) {
            io.printStackTrace();
            // Called first with trytimes 0, this allows up to three retries (counts 1, 2, 3)
            // before returning RESULT_FAILED; other exception types fail at once without a retry.
            if (trytimes < 3) {
                int count = trytimes + 1;
                Log.d(TAG, "Error in downloadFile " + downloadUrl + " reconnect count->" + count);
                return download(downloadUrl, count, pl);
            }
            return RESULT_FAILED;
            
        } catch (Exception e) {
            Log.d(TAG, "Error in downloadFile - " + downloadUrl + " : " + e);
            return RESULT_FAILED;
        } finally {
            // Runs after every return above, including the cancel path that already closed these
            // streams; close errors are ignored.
            try {
                if (output != null) {
                    output.close();
                }
                if (input != null) {
                    input.close();
                }
            } catch (IOException e1) {
            }

            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private String getFileName(String urls) {
        return urls.substring(urls.lastIndexOf("/") + 1);
    }

    /**
     * The value stays in effect across downloads until it is set again.
     */
    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    public interface ProgressListener {
        void onProgress(int percent);
    }

    /**
     * Splits the URL's path on File.separator, which is "/" on Android, URL-encodes each segment
     * as UTF-8 and joins them again. A leading "/" yields an empty first segment, so "/dl/my
     * file.apk" becomes "/dl/my+file.apk", because URLEncoder turns spaces into "+".
     */
    private String getEncodedUrl(String url) {
        String mp = "";
        URL mURL = null;

        try {
            mURL = new URL(url);
        } catch (MalformedURLException e) {
            Log.d(TAG, "getEncodedUrlPath(): " + e.toString());
            Log.logException(e);
        }
        
        System.out.println(mURL.getFile());
        for (int i = 0; i < mURL.getFile().split(File.separator).length; i++) {
            String s = mURL.getFile().split(File.separator)[i];
            String finalPath = null;
            try {
                finalPath = java.net.URLEncoder.encode(s, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                Log.d(TAG, "getEncodedUrlPath(): " + e.toString());
                Log.logException(e);
            }
            if (i == 0) {
                mp += finalPath;
            } else {
                mp += File.separator + finalPath;
            }
        }
        String mp2 = String.format("%s://%s%s", mURL.getProtocol(), mURL.getAuthority(), mp);
        
        Log.log(TAG, "encryption encodeUrl: " + mp2);
        return mp2;
    }
}
