/*
 * Builds an HTML page that lists one directory's entries by name, each linked under the requested
 * path. A ".." link appears for every path except "/". Directories get a trailing slash in both
 * the link and the label.
 */
package net.dorrovo.net;

import android.text.TextUtils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Arrays;

/**
 * An HTML index of one directory, each entry linked under the requested path.
 */
public class DirectoryListing {

    public static String buildHtml(String dirPath, String requestPath, String host)
            throws UnsupportedEncodingException {
        // A trailing slash is added so that names join as a child path: "/docs" and "a.txt" give
        // "/docs/a.txt".
        String base = requestPath.endsWith("/") ? requestPath : requestPath + "/";
        StringBuilder html = new StringBuilder();
        html.append("<HTML><HEAD><meta charset=\"UTF-8\"><title>").append(TextUtils.htmlEncode(requestPath))
                .append("</title></HEAD><BODY><h1>").append(TextUtils.htmlEncode(requestPath)).append("</h1><ul>");
        if (!"/".equals(base)) {
            html.append("<li><a href=\"../\">..</a></li>");
        }
        // list() returns null when dirPath is not a readable directory, and the page then has an
        // empty list.
        String[] names = new File(dirPath).list();
        if (names != null) {
            Arrays.sort(names);
            for (String name : names) {
                String suffix = new File(dirPath, name).isDirectory() ? "/" : "";
                // URLEncoder writes a space as "+", which a path would read as a literal plus, so
                // it becomes "%20": "my file" gives "my%20file".
                html.append("<li><a href=\"").append(TextUtils.htmlEncode(base)).append(URLEncoder.encode(name, "UTF-8").replace("+", "%20"))
                        .append(suffix).append("\">").append(TextUtils.htmlEncode(name)).append(suffix).append("</a></li>");
            }
        }
        html.append("</ul><hr><ADDRESS>").append(TextUtils.htmlEncode(String.valueOf(host)))
                .append("</ADDRESS></BODY></HTML>");
        return html.toString();
    }
}
