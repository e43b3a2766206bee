/*
 * Fetches a URL, can store the response body in a cache file, and passes the decoded text to
 * callback. run() first hashes the URL and the request fields with MD5 to name the cache file,
 * taking options from body: a JSON object, a query string, or a single word that is a cache flag
 * or a charset. A fresh cache file is read instead of the network. Otherwise the request goes out
 * as a GET, a urlencoded POST, or a multipart POST when params lists files. On any failure result
 * stays empty, and callback still receives it.
 */
package cn.fensadex.database;

import android.util.Base64;

import cn.fensadex.download.MessageListener;
import cn.fensadex.download.Paths;
import cn.fensadex.landlord.AndroidApp;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONObject;

public class CachedHttpRequest implements Runnable {

    /**
     * Maximum cache age in milliseconds: 86400000 is 24 hours. A JSON cache_time in seconds
     * replaces it, so 600 becomes 600000; a value below 1 stops cached files from being read.
     */
    private long cacheTime = 86400000;
    /**
     * run() rewrites this field by re-encoding the part after '?'.
     */
    public String url;
    /**
     * Raw options on entry; run() replaces it with the urlencoded form body or with null.
     */
    public String body;
    /**
     * Stays "" unless run() reads a response to the end.
     */
    public String result;
    /**
     * Called once at the end of run(), whether or not the request succeeded.
     */
    public final MessageListener callback;

    CachedHttpRequest(String url, String body, MessageListener callback) {
        this.url = url;
        this.body = body;
        this.callback = callback;
    }

    /**
     * URL-encodes each name and value of an &-separated string; for example, "q=a b&x" becomes
     * "q=a+b&x=". A pair with no '=', or one that starts with '=', is encoded whole as the name. A
     * pair whose encoding throws is dropped.
     */
    private String encodeQuery(String query, String charset) {
        String name;
        String value;
        int index;

        boolean first = true;
        StringBuilder stringBuilder = new StringBuilder(32);
        String[] array = query.split("&");
        for (String pair : array) {
            try {
                index = pair.indexOf("=");
                if (index > 0) {
                    name = URLEncoder.encode(pair.substring(0, index), charset);
                    value = URLEncoder.encode(pair.substring(index + 1), charset);
                } else {
                    name = URLEncoder.encode(pair, charset);
                    value = "";
                }
                if (first) {
                    first = false;
                } else {
                    stringBuilder.append('&');
                }
                stringBuilder.append(name).append('=').append(value);
            } catch (Exception e) {
            }
        }
        return stringBuilder.toString();
    }

    /**
     * Builds the same name=value&… form from a JSON object's keys, skipping any entry that throws.
     */
    private String encodeJson(JSONObject body, String charset) {
        String name;
        String value;
        boolean first = true;
        Iterator<String> keys = body.keys();
        StringBuilder stringBuilder = new StringBuilder(32);
        while (keys.hasNext()) {
            name = keys.next();
            try {
                value = body.getString(name);
                name = URLEncoder.encode(name, charset);
                value = URLEncoder.encode(value, charset);
                if (first) {
                    first = false;
                } else {
                    stringBuilder.append('&');
                }
                stringBuilder.append(name).append('=').append(value);
            } catch (Exception e) {
            }
        }
        return stringBuilder.toString();
    }

    /**
     * A name with no dot, or with only a leading dot such as ".png", gets
     * application/octet-stream, the same as an unknown suffix; the suffix comparison ignores case.
     */
    private String mimeTypeOf(String path) {
        int index = path.lastIndexOf('.');
        if (index < 1) {
            return "application/octet-stream";
        }
        String suffix = path.substring(index + 1).toLowerCase(Locale.US);
        if (suffix.equals("png")) {
            return "image/png";
        }
        if (suffix.equals("gif")) {
            return "image/gif";
        }
        if (suffix.equals("jpg") || suffix.equals("jpeg")) {
            return "image/jpeg";
        }
        if (suffix.equals("htm") || suffix.equals("html")) {
            return "text/html";
        }
        if (suffix.equals("txt") || suffix.equals("log")) {
            return "text/plain";
        }
        if (suffix.equals("zip")) {
            return "application/zip";
        }
        return "application/octet-stream";
    }

    /**
     * Files to upload, as JSON or as name=path pairs; when it is non-empty the request becomes
     * multipart.
     */
    public String params;

    /**
     * Only stores the value, so it must be called before run() to have any effect.
     */
    public void onMessage(String params) {
        this.params = params;
    }

    @Override
    public void run() {
        boolean useCache = true;
        String name;
        String value;
        // Besides real charsets, "base64" means the raw response bytes are returned
        // base64-encoded.
        String charset = "utf-8";
        byte[] buffer = null;
        result = "";

        try {
            // The cache file name is the MD5 of the URL and the request parameters
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.update(url.getBytes());
            JSONObject body = null;
            if (this.body != null) {
                if (this.body.length() < 1) {
                    this.body = null;
                } else if (this.body.charAt(0) == '{') {
                    body = new JSONObject(this.body);
                    // charset and cache_time are options, so they are removed before the fields
                    // are hashed and sent.
                    if (body.has("charset")) {
                        charset = body.getString("charset");
                        charset = charset.toLowerCase(Locale.US);
                        body.remove("charset");
                    }
                    if (body.has("cache_time")) {
                        cacheTime = body.getInt("cache_time") * 1000;
                        body.remove("cache_time");
                    }
                    // The remaining fields make the cache key depend on the request data.
                    if (body.length() > 0) {
                        messageDigest.update(body.toString().getBytes());
                        // the fields are sent as utf-8 when the charset (base64, say) cannot encode them
                        this.body = encodeJson(body, Charset.isSupported(charset) ? charset : "utf-8");
                    } else {
                        this.body = null;
                    }
                } else if (this.body.indexOf('=') > 0) {
                    // The raw query string is hashed before it is encoded.
                    messageDigest.update(this.body.getBytes());

                    // When uploads are pending, the fields are copied into a JSONObject so they
                    // can be sent as multipart parts; for example, "a=1&b" gives {"a":"1","b":""}.
                    if (params != null && params.length() > 0) {
                        body = new JSONObject();
                        String[] pairs = this.body.split("&");
                        for (String string : pairs) {
                            int index = string.indexOf('=');
                            if (index < 1) {
                                value = "";
                            } else {
                                name = string.substring(0, index);
                                value = string.substring(index + 1);
                                string = name;
                            }
                            body.put(string, value);
                        }
                    }
                    this.body = encodeQuery(this.body, "utf-8");
                } else {
                    // the cache flags and base64 are no charset names
                    if (this.body.equals("true") || this.body.equals("false") || this.body.equals("base64")
                            || Charset.isSupported(this.body)) {
                        // A bare word is either a cache switch or a charset; any other word stays
                        // in body and is posted as is.
                        if (this.body.equals("true")) {
                            useCache = true;
                        } else if (this.body.equals("false")) {
                            useCache = false;
                        } else {
                            charset = this.body.toLowerCase(Locale.US);
                        }
                        this.body = null;
                    }
                }
            }

            // The local params shadows the field; pairs with no name are left out.
            JSONObject params = null;
            if (this.params != null && this.params.length() > 0) {
                if (this.params.charAt(0) == '{') {
                    params = new JSONObject(this.params);
                } else {
                    params = new JSONObject();
                    int index;
                    String[] pairs = this.params.split("&");
                    for (String pair : pairs) {
                        index = pair.indexOf('=');
                        if (index >= 1) {
                            name = pair.substring(0, index);
                            value = pair.substring(index + 1);
                            params.put(name, value);
                        }
                    }
                }
            }

            // Only the query after the first '?' is re-encoded, after the URL was already hashed,
            // so the cache key uses the unencoded URL.
            int index = url.indexOf('?');
            if (index > 0) {
                url = url.substring(0, index + 1) + encodeQuery(url.substring(index + 1), charset);
            }
            buffer = messageDigest.digest();

            InputStream inputStream = null;
            File file = null;
            if (useCache) {
                StringBuilder path = new StringBuilder(64);
                path.append("Caches").append("/");
                // Hex digits are not zero-padded: byte 0x0A adds just "a", so file names vary in
                // length.
                for (byte b : buffer) {
                    path.append(Integer.toHexString(b & 0xFF));
                }
                file = new File(Paths.landlordDir, path.toString());
            }

            // Cache hit: for example, with the default age a file written an hour ago is read and
            // no request is made.
            if (file != null && cacheTime >= 1 && file.isFile() && cacheTime >= System.currentTimeMillis() - file.lastModified()) {
                inputStream = new FileInputStream(file);
            }

            if (inputStream == null) {
                URL url = new URL(this.url);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();

                connection.setReadTimeout(120000);
                connection.setConnectTimeout(120000);
                connection.setUseCaches(false);
                connection.setInstanceFollowRedirects(true);
                connection.setRequestProperty("Connection", "keep-alive");
                connection.setRequestProperty("User-Agent", Paths.dataPath);

                if (params != null && params.length() > 0) {
                    // A boundary made from a hash and the current time, so it changes on every
                    // request.
                    String boundary = "--" + (body != null ? body.hashCode() : params.hashCode()) + System.currentTimeMillis();
                    connection.setRequestMethod("POST");
                    connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                    connection.setDoInput(true);
                    connection.setDoOutput(true);

                    StringBuilder line = new StringBuilder();
                    DataOutputStream writer = new DataOutputStream(connection.getOutputStream());
                    // Text fields are written before the file parts.
                    if (body != null && body.length() > 0) {
                        Iterator<String> keys = body.keys();
                        while (keys.hasNext()) {
                            name = keys.next();
                            line.setLength(0);
                            line.append("\r\n--").append(boundary).append("\r\n");
                            line.append("Content-Disposition: form-data; name=\"");
                            line.append(name).append("\"").append("\r\n\r\n");
                            line.append(body.getString(name));
                            writer.write(line.toString().getBytes("utf-8"));
                        }
                    }

                    Iterator<String> keys = params.keys();
                    while (keys.hasNext()) {
                        name = keys.next();
                        // Each params value is resolved to a file; entries that are not files are
                        // skipped.
                        File upload = AndroidApp.resolveFile(params.getString(name), true);
                        if (upload.isFile()) {
                            FileInputStream in = new FileInputStream(upload);
                            line.setLength(0);
                            line.append("\r\n--").append(boundary).append("\r\n");
                            line.append("Content-Disposition: form-data; name=\"");
                            line.append(name).append("\"; filename=\"");
                            line.append(upload.getName()).append("\"").append("\r\n");
                            line.append("Content-Type: ").append(mimeTypeOf(upload.getName()));
                            line.append("\r\n\r\n");
                            writer.write(line.toString().getBytes("utf-8"));

                            buffer = new byte[8192];
                            while ((index = in.read(buffer)) != -1) {
                                writer.write(buffer, 0, index);
                            }
                            in.close();
                        }
                    }

                    line.setLength(0);
                    // The closing delimiter ends the multipart body.
                    line.append("\r\n--").append(boundary).append("--\r\n");
                    writer.write(line.toString().getBytes("utf-8"));
                } else if (this.body != null && this.body.length() > 0) {
                    // AppBridge.sessionSeed is a shared counter, so each request gets the next id.
                    connection.addRequestProperty("Request-Id", "" + (++AppBridge.sessionSeed));
                    // The character count equals the byte count, because URL-encoded text is
                    // ASCII.
                    connection.setRequestProperty("Content-Length", "" + this.body.length());

                    // Request signature: MD5 of the request id and the body length
                    value = String.format(Locale.US, "example-%d-%d", AppBridge.sessionSeed, this.body.length());
                    messageDigest.reset();
                    messageDigest.update(value.getBytes());
                    buffer = messageDigest.digest();

                    // Hex in the same unpadded form as the cache file name.
                    StringBuilder builder = new StringBuilder(32);
                    for (byte b : buffer) {
                        builder.append(Integer.toHexString(b & 0xFF));
                    }
                    connection.addRequestProperty("Request-Md5", builder.toString());

                    connection.setDoInput(true);
                    connection.setDoOutput(true);
                    connection.setRequestMethod("POST");
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

                    DataOutputStream outputStream = new DataOutputStream(connection.getOutputStream());
                    // writeBytes sends the low byte of each char, which is enough for ASCII.
                    outputStream.writeBytes(this.body);
                    outputStream.flush();
                    outputStream.close();
                } else {
                    connection.setRequestMethod("GET");
                    connection.setDoInput(true);
                }


                int responseCode = connection.getResponseCode();
                // Any status except 200 jumps to the catch block, leaving result as "".
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    throw new Exception("Status code: " + responseCode);
                }
                inputStream = connection.getInputStream();

                // The response is saved first and then read back from the file, which refreshes
                // both the cache contents and the file's age.
                if (file != null) {
                    AndroidApp.saveStream(inputStream, file);
                    inputStream = new FileInputStream(file);
                }
            }

            // the whole body, not just what a network stream has buffered
            ByteArrayOutputStream whole = new ByteArrayOutputStream();
            buffer = new byte[8192];
            while ((index = inputStream.read(buffer)) != -1) {
                whole.write(buffer, 0, index);
            }
            buffer = whole.toByteArray();
            inputStream.close();
            // An unsupported charset makes new String throw, which also leaves result as "".
            if (charset.equals("base64")) {
                result = Base64.encodeToString(buffer, Base64.DEFAULT);
            } else {
                result = new String(buffer, charset);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Reached on failure too, so the listener always gets an answer, empty when the request
        // failed.
        if (callback != null) {
            this.callback.onMessage(result);
        }
    }
}
