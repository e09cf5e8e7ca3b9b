/*
 * Serves one HTTP/1.0 request per accepted socket on its own thread, returning a file, optional
 * byte range, directory listing or error page, and reports the transfer to an upload callback. The
 * constructor grabs the socket streams and seeds a ShareData record, then run calls handleRequest,
 * which parses the request line and headers, resolves the target path, builds a status line and an
 * ordered header map, and writes headers then body. Requests carrying a Client_Id: header are
 * treated as upload tasks: their headers fill ShareData, the callback refreshes the task, and
 * copyStream or copyRange feed updateProgress while bytes are written. After the socket closes,
 * the final status (finished, canceled or failed) is chosen from bytesSent, contentLength, the
 * stop flag and any error.
 */
package net.dorrovo.net;

import android.content.Context;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.URLDecoder;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.talrolor.utils.DateUtil;
import net.talrolor.utils.Logger;
import net.dx.cye.bean.ShareData;

/**
 * Each instance handles exactly one connection; the socket is closed at the end of handleRequest,
 * so a new instance is needed per request.
 */
public class HttpSocket extends Thread
{    
    public static final String ENCRYPT_KEY = "A1B2C3E4E5F6GH";
        
    private static final String TAG = "HttpSocket";
    
    private static final String IF_MODIFIED_SINCE = "If-Modified-Since:";
    private static final String RANGE_HEADER = "RANGE:";
    private static final String DATE_PATTERN = "EEE, dd MMM yyyy HH:mm:ss z";
    private static final String CRLF = "\r\n";
    private static final String CLIENT_ID_HEADER = "Client_Id:";
    private static final String TASK_NAME_HEADER = "Task_Name:";
    private static final String TASK_ID_HEADER = "Task_Id:";
    private static final String OBJ_ID_HEADER = "Obj_Id:";
    private static final String SERVER_TAG_HEADER = "Server_Tag:";
    private static final String FILE_MD5_HEADER = "File_Md5:";
    private static final String FILE_ADDR_HEADER = "File_Addr:";
    /**
     * Computed once at class load by passing ENCRYPT_KEY through XorCodec.xorDecode; outside plain
     * mode a request path ending in this string has it stripped and is used directly, otherwise
     * the path comes from the File_Addr: header.
     */
    public static final String ENCRYPTED_KEY = XorCodec.xorDecode(ENCRYPT_KEY);
    
    
    /**
     * Called from this class as follows: startUpload from startUploading, onSpeedUpdate and
     * onProgressUpdate from updateProgress, onStatusChanged from notifyStatus, finishUpload only
     * for canceled or failed transfers, and refreshTask with the task id as its single extra
     * string, its result replacing shareData.
     */
    public interface UploadCallback {
        void startUpload(ShareData shareData);
        void onSpeedUpdate(ShareData shareData, float Bps);
        void onProgressUpdate(ShareData shareData, long progress, long length);
        void onStatusChanged(ShareData shareData, EUploadStatus status);
        void finishUpload(ShareData shareData);
        ShareData refreshTask(ShareData shareData, String... strings);
    }


    public enum EUploadStatus{    
        STAT_PENDING,
        STAT_UPLOADING,
        STAT_CANCELED,
        STAT_FAILED,
        STAT_FINISHED,
        STAT_PASSIVE_CANCEL,
    }
    
    /**
     * Lookup keys are lowercase extensions without the dot; getMimeType falls back to
     * application/octet-stream for anything not listed.
     */
    private static Map<String, String> MIME_TYPES = new HashMap<String, String>();    
    
    static {    
        MIME_TYPES.put("htm", "text/html");
        MIME_TYPES.put("css", "text/css");  
        MIME_TYPES.put("html", "text/html");  
        MIME_TYPES.put("xhtml", "text/xhtml");  
        MIME_TYPES.put("txt", "text/plain");
        MIME_TYPES.put("pdf", "application/pdf");      
        MIME_TYPES.put("jpg", "image/jpeg"); 
        MIME_TYPES.put("gif", "image/gif");  
        MIME_TYPES.put("png", "image/png");
        MIME_TYPES.put("svg", "image/svg+xml");
        
    }
    
    private ServerConfig settings;
    private Socket socket;
    private String host = null;
    private String errorMessage = "Internal Server Error";
    /**
     * Used both to format Date, Last-Modified and Expires and to parse If-Modified-Since, so both
     * sides must use this exact pattern in US English.
     */
    private DateFormat dateFormat = new SimpleDateFormat(DATE_PATTERN, Locale.US);
    /**
     * A fresh UUID per connection that serves as the default task id until a Task_Id: header
     * overrides it.
     */
    private String sessionId = "";   
    private UploadCallback callback;
    private OutputStream outputStream;
    private BufferedReader reader; 
    
    private ShareData shareData;
    /**
     * Byte count the transfer is measured against: the file's available size, narrowed to the
     * range length when a ranged upload starts.
     */
    private long contentLength = 0;   
    private long bytesSent = 0;    
    /**
     * Byte total and time of the last progress report, used by updateProgress to compute speed
     * over the interval since that report.
     */
    private long lastProgressBytes = 0;
    private long lastProgressTime = 0;    
    /**
     * Set only by startUploading; gates progress reporting and the final status notification.
     */
    private boolean uploading = false;
    
   
    public HttpSocket(Socket socket, ServerConfig settings, String ip, 
                    UploadCallback callback, Context appContext) {    
        
        this.sessionId = UUID.randomUUID().toString();
        this.settings = settings;
        this.socket = socket;  
        this.host = ip;
        // If getting either stream fails the error is only logged, leaving the stream null for
        // handleRequest.
        try {
            this.outputStream = socket.getOutputStream();
            this.reader = new BufferedReader(new InputStreamReader(socket.getInputStream()), 2048);
        } catch (IOException e) {          
            Logger.error(TAG, "Error getOutputStream or getInputStream: " + e.toString());
        }
        this.callback = callback;
        // Starts every connection as a pending upload keyed by the session id; handleRequest may
        // overwrite the id, name and other fields from request headers.
        shareData = new ShareData(null);
        shareData.curStatus = ShareData.EStatusSd.UPLOAD;
        shareData.status = ShareData.EStatusSd.STAT_NEEDS_UPLOAD;
        shareData.id = sessionId;        
    }
    
    /**
     * Thread.run with no target does nothing, so the real work is handleRequest on this thread.
     */
    @Override
    public void run() {
        super.run();
        handleRequest();
    }    
   
    /*
     * Handles the request from the client
     */
    private void handleRequest() 
    {
        String httpCommand = "";        
        
        Map<String, String> requestHeaders = new HashMap<String, String>();
        Map<String, String> responseHeaders = new LinkedHashMap<String, String>();        
        String statusLine = null;
        String error = null;        
        FileInputStream fis = null;
        String output = null;
        String fileGet = "";
        // isPassword reflects the plain-mode path check and stays true in the other mode; isHeader
        // drives the header-reading loop.
        boolean isPassword = true, isFile = false, isDir = false,
                isHeader = true, isNotModified = false;
        // whether a response body (file data or entity) is written after the headers
        boolean sendBody = true;
        // Byte range bounds, both inclusive, filled from the RANGE: header and later passed to
        // copyRange.
        long rangStart = 0;
        long rangEnd = 0;          
        
        Logger.debug(TAG, "ClientSocket---------------Start");        
              
        try 
        {
            String httpRequest = reader.readLine();          
            StringTokenizer st = new StringTokenizer(httpRequest);
            int nextTokenSize = st.countTokens();
            // The first token is the method, the last (the protocol version) is skipped, and the
            // middle ones are rejoined with single spaces, so "GET /a b.txt HTTP/1.1" gives
            // fileGet "/a b.txt"; with only two tokens the path is the last token and is skipped,
            // leaving fileGet empty.
            for (int i = 0; i < nextTokenSize; i++) 
            {   
                String nextToken = st.nextToken();     
                Logger.debug(TAG, "nextToken: " + nextToken );
                if (i == 0) {
                    httpCommand = nextToken;
                } else if (i == (nextTokenSize - 1)) {
                    continue;
                } else if (i == 1) {
                    fileGet += nextToken;
                } else {
                    fileGet += " " + nextToken;
                }
            }            
            
            isHeader = true;
            while (isHeader) 
            {   
                String headerLine = null;
                try {
                    headerLine = reader.readLine();
                } catch (IOException ioe) {
                    Logger.error(TAG, "Error readLine: " + ioe.toString());
                    statusLine = "500 Internal Server Error";
                    error = errorMessage;
                }
                
                // readLine strips line terminators, so the blank line ending the header block
                // arrives as an empty string.
                if (headerLine.equals("\r\n") || headerLine.equals(""))
                    isHeader = false;
                else {
                    // Headers are split at the first space, so keys keep their trailing colon (for
                    // example "Client_Id:"), which is why every header constant ends with a colon;
                    // lookups are exact and case-sensitive.
                    int idx = headerLine.indexOf(" ");
                    if (idx >= 1) {
                        String key = headerLine.substring(0, idx);
                        String value = headerLine.substring(idx + 1);
                        requestHeaders.put(key, value);
                        Logger.debug(TAG, "headerLine: " + headerLine + "\t idx:" + idx
                                        + "\t substring(0, idx): " + key
                                        + "\t substring(idx + 1): " + value );
                    } else {
                        Logger.debug(TAG, "headerLine: " + headerLine );
                    }
                }
            }
            // outside plain mode the requested path is encrypted
            if (settings.getMode() != ServerConfig.getPlainMode())
            {
                if (fileGet.endsWith(ENCRYPTED_KEY)) {
                    fileGet = fileGet.substring(0, fileGet.length() - ENCRYPTED_KEY.length());
                } else {
                    // Without the suffix marker the path is taken from the File_Addr: header and
                    // passed through XorCodec.xorDecode.
                    fileGet = requestHeaders.get(FILE_ADDR_HEADER);
                    fileGet = XorCodec.xorDecode(fileGet);
                }                
                Logger.debug(TAG, "decryption fileGet: " + fileGet);
            }
            // fileName is URL-decoded once more than fileGet, so a path sent as "%2520" becomes
            // "%20" in fileGet and a space in fileName; fileGet is what appears in 404 messages
            // and the listing, fileName is what is opened.
            fileGet = URLDecoder.decode(fileGet, "UTF-8");
            String fileName = URLDecoder.decode(fileGet, "UTF-8");
            Logger.debug(TAG, "httpRequest: " + httpRequest + "\t httpCommand: "
                            + httpCommand + "\t fileGet: " + fileGet + "\t fileName: " + fileName);
            if (settings.getMode() == ServerConfig.getPlainMode())
            {
                // In plain mode only the configured access path is accepted and is mapped onto the
                // shared folder; any other path gets 403 and, through sendBody, no body.
                if (fileName.equals(ServerConfig.getAccessPath())) {
                    isPassword = true;
                    fileName = settings.getSharedPath();
                } else {
                    isPassword = false;
                    statusLine = "403 Forbidden";
                }
            }
            sendBody = isPassword;
                
            shareData.filePath = fileName;
            // Task headers are read only when Client_Id: is present; the same header later selects
            // 206 status, upload tracking and the refreshTask calls.
            if (requestHeaders.containsKey(CLIENT_ID_HEADER)) {
                String clientId = requestHeaders.get(CLIENT_ID_HEADER);
                if (clientId != null) {
                    Logger.debug(TAG, "clientId: " + clientId);
                    shareData.remoteId = clientId;
                }
                String taskName = requestHeaders.get(TASK_NAME_HEADER);
                if (taskName != null) {
                    Logger.debug(TAG, "taskName: " + taskName);
                    // The task name is URL-decoded twice, so "%2520" ends up as a space.
                    String decode = URLDecoder.decode(taskName, "UTF-8");
                    decode = URLDecoder.decode(decode, "UTF-8");
                    Logger.debug(TAG, "decoded taskName: " + decode);
                    shareData.name = decode;
                }
                String taskId = requestHeaders.get(TASK_ID_HEADER);
                if (taskId != null) {
                    Logger.debug(TAG, "taskId: " + taskId);
                    shareData.id = taskId;
                }
                String taskObjId = requestHeaders.get(OBJ_ID_HEADER);
                if (taskObjId != null) {
                    Logger.debug(TAG, "taskObjId: " + taskObjId);
                }
                String taskTag = requestHeaders.get(SERVER_TAG_HEADER);
                if (taskTag != null) {
                    Logger.debug(TAG, "taskTag: " + taskTag);
                    // Boolean.valueOf yields true only for "true" in any letter case; any other
                    // value gives false.
                    shareData.isAddedUploadList = Boolean.valueOf(taskTag);
                }
                String fileMd5 = requestHeaders.get(FILE_MD5_HEADER);
                if (fileMd5 != null) {
                    Logger.debug(TAG, "fileMd5: " + fileMd5);
                    shareData.md5 = fileMd5;
                }
            }
            
            responseHeaders.put("Server:", "HttpSocket Server");
                       
            if (httpCommand.equals("GET") || httpCommand.equals("HEAD")) 
            {
                // A path that exists as a directory sets isDir; an existing non-directory is
                // opened, and fis stays open until the close step after the body is written.
                File myFile = new File(fileName);
                if (myFile.exists() && myFile.isDirectory()) {
                    isDir = true;
                } else if (myFile.exists() && !myFile.isDirectory()) {
                    try {                                                
                        fis = new FileInputStream(myFile);
                        isFile = true;
                    } catch (FileNotFoundException ex) {
                        Logger.error(TAG, "Error ,regular file not found , " + ex.toString());
                    }
                }
                responseHeaders.put("Date:", dateFormat.format(DateUtil.currentTimeMillis()));
                                
                if (sendBody)
                {
                    if (isFile) 
                    {
                        responseHeaders.put("Last-Modified:", dateFormat.format(myFile.lastModified()));
                        // When the client's date is at or after the file's last modification the
                        // response becomes 304 without a body; an unparsable date is ignored and
                        // the full response follows.
                        if (requestHeaders.containsKey(IF_MODIFIED_SINCE)) {
                            try {
                                long ifModifiedSince = dateFormat.parse(requestHeaders.get(IF_MODIFIED_SINCE)).getTime();
                                long lastModify = myFile.lastModified();
                                if (ifModifiedSince >= lastModify)
                                    isNotModified = true;
                            } catch (ParseException ex) {}
                        }
                    } else if (isDir && settings.isDirectoryListingEnabled()) {
                        // A directory gets an HTML listing only when listing is enabled; otherwise
                        // it falls to 404 like a missing path.
                        responseHeaders.put("Content-type:", "text/html");
                        try {
                            output = DirectoryListing.buildHtml(fileName, fileGet, host);                        
                        } catch (UnsupportedEncodingException ex) {
                            Logger.error(TAG, "Error ,entityBody UnsupportedEncodingException , " + ex.toString());
                        }
                        statusLine = "200 OK";
                    } else {
                        error = String.format("Object %s not found", fileGet);
                        statusLine = "404 Not Found";
                    }
                    
                    if (isNotModified) {
                        statusLine = "304 Not Modified";
                        sendBody = false;
                    } else if (isFile) {
                        // Client_Id: requests always get 206, even without a RANGE: header; plain
                        // browser requests get 200 and record the User-Agent from its first "(",
                        // so "Mozilla/5.0 (Linux; Android)" stores "(Linux; Android)".
                        if (requestHeaders.containsKey(CLIENT_ID_HEADER)) {
                            statusLine = "206 Partial Content";
                        } else {
                            statusLine = "200 OK";
                            String remoteName = requestHeaders.get("User-Agent:");
                            int index = remoteName != null ? remoteName.indexOf("(") : -1;
                            if (index != -1)
                                remoteName = remoteName.substring(index);
                            shareData.remoteName = remoteName;
                        }                
                        responseHeaders.put("Content-type:", getMimeType(myFile.getName()));
                        // Expires is now plus the configured minutes, for example 10 minutes adds
                        // 600000 ms.
                        if (settings.getExpiresMinutes() > 0) {
                            responseHeaders.put("Expires:",
                                                dateFormat.format(DateUtil.currentTimeMillis()
                                                        + settings.getExpiresMinutes() * 60 * 1000));
                        }
                    }
                }
                // HEAD keeps every header computed above but drops the body.
                if (httpCommand.equals("HEAD"))
                    sendBody = false;
            } else if (httpCommand.equals("POST")) {
                responseHeaders.put("Allow:", "HEAD, GET");
                statusLine = "405 Method Not Allowed";
                error = "Method Not Allowed";
            } else {
                statusLine = "400 Bad Request";
                error = "Bad Request";
            }
        } catch (Exception e) {
            Logger.error(TAG, "Error readLine: " + e.toString());
            // Any exception during parsing, including one from decoding, ends as a 500 response
            // with the generic message.
            statusLine = "500 Internal Server Error";
            error = errorMessage;
        }
        
        if (error != null) {
            responseHeaders.put("Content-type:", "text/html");
            Logger.error(TAG, "Error Internal Server Error ,error: " + error);
        }
            
        try {
            // The status line always goes out first, before any header, since the headers are only
            // written after Content-Length is settled below.
            outputStream.write(("HTTP/1.0 " + statusLine + CRLF).getBytes());
        } catch (IOException ex) {
            Logger.error(TAG, "Error write status line" + ex.toString());
        }
        
        // An HTML error page is built only when there is neither an open file nor a listing to
        // send, and the error text is HTML-escaped before insertion.
        if (error != null && fis == null && output == null) {
            output = "<HTML><HEAD><title>" + statusLine + "</title></head>" +
                      "<body><h1>" + statusLine + "</h1>" + 
                      "<p>" + TextUtils.htmlEncode(error) + "</p><hr><ADDRESS><a href=\"http://www.google.com/\">" + 
                      "Google.web " + host + "</a></ADDRESS></BODY></HTML>";
        }
        
        if (fis != null) {
            int range = 0;
            try {
                // The file size comes from available() as an int and is the default Content-Length
                // for the whole file.
                range = fis.available();
            } catch (IOException ex) {
                Logger.error(TAG, "Error get available.length , " + ex.toString());
            }
            responseHeaders.put("Content-Length:", String.valueOf(range));
            if (range > 0)
            {
                if (requestHeaders.containsKey(RANGE_HEADER))
                {
                    String request_rang = requestHeaders.get(RANGE_HEADER);
                    Logger.debug(TAG, "Contain---------------request rang: " + request_rang );
                    if (request_rang != null && request_rang.length() > 0) 
                    {                                 
                        // A value like "bytes=100-199" splits into "bytes=100" and "199", and
                        // parseRangeValue strips the non-digits to give 100 and 199; "bytes=100-"
                        // splits into one item, so the end becomes -1.
                        String item[] = request_rang.split("-");
                        rangStart = parseRangeValue(item[0]);
                        // an open-ended range has no end value
                        rangEnd = item.length > 1 ? parseRangeValue(item[1]) : -1;                                
                        
                        // A start that cannot be parsed or lies at or past the file size leaves
                        // the response unranged, so the whole file is sent; "bytes=-500" parses
                        // its start as -1 and takes this path.
                        if (rangStart != -1 && rangStart < range) {                                    
                            responseHeaders.put("Accept-Ranges:", "bytes");
                            // For a 1000-byte file, "bytes=100-" or an end past 999 is clamped to
                            // 999, giving "bytes 100-999/1000" and a Content-Length of 900.
                            if (rangEnd == -1 || rangEnd >= range)
                                rangEnd = range - 1;
                            String valueRange = "bytes " + rangStart + "-" + rangEnd + "/" + Integer.valueOf(range).toString();
                            responseHeaders.put("Content-range:", valueRange);                                
                            responseHeaders.put("Content-Length:", String.valueOf(rangEnd - rangStart + 1));
                            Logger.debug(TAG, "request rang: " + rangStart + " - " + rangEnd );
                        }
                    }
                } else {
                    Logger.debug(TAG, "No contain-------------request rang: ");
                }
            }            
            contentLength = range;
            shareData.length = contentLength;            
            Logger.debug(TAG, "server File available.length: " + range);
        } else if (output != null) {
            responseHeaders.put("Content-Length:", String.valueOf(output.getBytes().length));
        }    
        
        
        try
        {
            // Headers go out in insertion order because responseHeaders is a LinkedHashMap; each
            // key already holds its colon, so the line reads "Key: value".
            for (Map.Entry<String, String> entry : responseHeaders.entrySet()) {
                String tmpStr = entry.getKey() + " " + entry.getValue() + CRLF;
                outputStream.write(tmpStr.getBytes());                
            }                              
            outputStream.write(CRLF.getBytes());
        }
        catch (IOException ex) {
            Logger.error(TAG, "Error write ResponseHeader or CRLF: " + ex.toString());
        }
            
        if (sendBody) 
        {                
            // The callback may replace shareData, so the length measured here is written back onto
            // the returned object.
            if (requestHeaders.containsKey(CLIENT_ID_HEADER)) {
                shareData = callback.refreshTask(shareData, shareData.id);
                shareData.length = contentLength;
            }
        } else if (requestHeaders.containsKey(CLIENT_ID_HEADER)
                   && httpCommand.equals("HEAD")
                   && (contentLength == 0 || error != null)) {
            // A HEAD from a task client for an empty or missing file starts the upload here, since
            // no body step will; with contentLength 0 and no error it later ends as finished.
            shareData = callback.refreshTask(shareData, shareData.id);
            shareData.length = contentLength;
            if (!shareData.isStopUpload)
                startUploading();
        }    

        if (sendBody) 
        {
            // A stop flag already set by refreshTask skips the body entirely, and a transfer that
            // never started is not reported at the end.
            if (fis != null && !shareData.isStopUpload)
            {
                if (requestHeaders.containsKey(CLIENT_ID_HEADER))
                {
                    startUploading();
                    if (responseHeaders.containsKey("Content-range:")) {
                        // For a ranged upload the target becomes the range length, so a request
                        // for bytes 100-199 completes at 100 bytes sent rather than the file size.
                        contentLength = rangEnd - rangStart + 1;
                        shareData.length = contentLength;
                    }
                }
                
                try {
                    if (responseHeaders.containsKey("Content-range:"))
                        copyRange(fis, outputStream, rangStart, rangEnd);
                    else
                        copyStream(fis, outputStream);                                        
                    Logger.debug(TAG, "---------------write---ended--------------");
                } catch (Exception e) {
                    Logger.error(TAG, "ERROR write data , " + e.toString());
                } 
            } else if (output != null) {
                try {
                    outputStream.write(output.getBytes());
                } catch (IOException ex) {
                    Logger.error(TAG, "Error write entityBody: " + ex.toString());
                }
            }    
        }
        
        // Streams close in order file, output, input, socket inside one try, so a failure while
        // closing one skips the remaining closes.
        try {
            if (fis != null) {
                fis.close();
            }
            outputStream.close();
            reader.close();
            socket.close();
        } catch (Exception e) {
            Logger.error(TAG, "ERROR closing socket , " + e.toString());
        }
        
        // Finished requires every expected byte sent, no stop request and no error; only the
        // canceled and failed paths call finishUpload.
        if (uploading) {
            if (bytesSent == contentLength && !shareData.isStopUpload && error == null) {
                notifyStatus(EUploadStatus.STAT_FINISHED);
            } else {
                // A stop with no error counts as canceled; otherwise the error text, if any, is
                // stored in strTag and the status is failed.
                if (shareData.isStopUpload && error == null) {
                    notifyStatus(EUploadStatus.STAT_CANCELED);
                } else {
                    if (error != null)
                        shareData.strTag = error;
                    notifyStatus(EUploadStatus.STAT_FAILED);
                }
                callback.finishUpload(shareData);
            }
        }
        
        Logger.debug(TAG, "ClientSocket---------------End");
    }
    
    /**
     * Must run before any body bytes are copied, because updateProgress ignores counts while
     * uploading is false.
     */
    private void startUploading() {    
        uploading = true;         
        callback.startUpload(shareData);
        notifyStatus(EUploadStatus.STAT_UPLOADING);        
    }
    
	/**
	 * Copies in 10 KB chunks, reporting progress after each write and stopping after the current
	 * chunk once the task's stop flag is set; write errors propagate to handleRequest, which logs
	 * them.
	 */
	private void copyStream(FileInputStream fis, OutputStream os) throws Exception {
        byte[] data = new byte[1024*10];
        int count;
        try {
            while((count = fis.read(data)) != -1) {
                os.write(data, 0, count);
                updateProgress(count);
                if (shareData.isStopUpload)
                    break;
            }
        } catch (Exception e) {
            throw e;
        }
	}
	
	/**
	 * Skips to start and then writes at most end - start + 1 bytes, checking the stop flag after
	 * each chunk just as copyStream does.
	 */
	private void copyRange(FileInputStream fis, OutputStream os, long start, long end) throws Exception {
	    byte[] data = new byte[1024*10];
	    int count;
	    long lenCount = 0;
	    long totalLen = end - start + 1;
	    fis.skip(start);
	    try {
	        while((count = fis.read(data)) != -1 && lenCount <= totalLen) {
	            long isMax = lenCount + count;
	            // Trims the chunk that crosses the range end: for bytes 100-199 the total is 100,
	            // a 10240-byte read gives isMax 10240, and count drops to 100.
	            if (isMax > totalLen)
	                count = (int) (count - (isMax - totalLen));
	            os.write(data, 0, count);
	            lenCount += count;
	            updateProgress(count);
                if (shareData.isStopUpload)
                    break;
	        }
	    } catch(Exception e) {
	        throw e;
	   }
	}

	/**
	 * Uses the text after the last dot, matched case-sensitively: "a.tar.gz" looks up "gz",
	 * "a.PNG" finds no entry, and a name without a dot looks up the empty string; all unmatched
	 * names get application/octet-stream.
	 */
	private String getMimeType(String fileName)
	{  
	    String type = "";
	    int idx = fileName.lastIndexOf(".");
	    if (idx >= 0) {
	        type = fileName.substring(idx + 1);
	    }
	    if (MIME_TYPES.containsKey(type)) {
	        return MIME_TYPES.get(type);
	    } else {
	        return "application/octet-stream";
	    }
	}  

    /**
     * Removes every non-digit character and parses what is left, so "bytes=100" gives 100; null,
     * empty or digit-free input gives -1, which callers treat as no value.
     */
    private long parseRangeValue(String str) {
        if (str != null && str.length() > 0) {
            Pattern p = Pattern.compile("[^0-9]");
            Matcher m = p.matcher(str);
            String digits = m.replaceAll("").trim();
            if (digits.length() == 0)
                return -1;
            long value = Long.valueOf(digits).longValue();
            return value;
        } else {
            return -1;
        }
    }
    
    /**
     * Reports only when over 2 seconds have passed since the last report, on the first report, or
     * once bytesSent reaches contentLength, so a fast copy does not call back on every 10 KB
     * chunk.
     */
    private void updateProgress(long count) {
        if (!uploading)
            return;
        bytesSent += count;             
        long currentTimeMillis = DateUtil.currentTimeMillis();    
        long delta = currentTimeMillis - lastProgressTime;
        if (delta > 2000
            || lastProgressBytes == 0
            || bytesSent >= contentLength) {
            // Speed is bytes since the last report over the seconds elapsed; 2048000 bytes over
            // 2500 ms gives 819200 bytes per second.
            final float Bps = (float)(bytesSent - lastProgressBytes)
                                / ((float)delta / 1000);
            shareData.progress = bytesSent;
            shareData.Bps = Bps;
            callback.onSpeedUpdate(shareData, Bps);
            callback.onProgressUpdate(shareData, bytesSent, contentLength);
            lastProgressBytes = bytesSent;
            lastProgressTime = currentTimeMillis;
        }                
    }    
    
    /**
     * Stores the status ordinal in the task's temporary status slot before notifying, so the
     * callback sees the record already updated.
     */
    private void notifyStatus(final EUploadStatus status) {
        shareData.setTmpStatus(ShareData.EKeySd.KEY_UPLAOD_STATUS.ordinal(), status.ordinal());
        callback.onStatusChanged(shareData, status);
    }
	
}//end of class
