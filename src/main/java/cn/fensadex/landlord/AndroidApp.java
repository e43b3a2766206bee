/*
 * Acts as the Android Application object behind a set of WebView pages and serves as their native
 * bridge. Pages register through registerView, whose first call builds the shared page map, app
 * bridge, database and connectivity receiver. executeScript parses "object/callbackId/method/args"
 * commands from page script and dispatches them to page commands, the app bridge, the file module,
 * the database, SOAP clients or element plugins; returnResult sends results back as script.
 * onCreate prepares the bootstrap script, device id, folders and bundled database before any page
 * exists. Activity resume and pause hooks start and stop sync, the connectivity receiver, shake
 * detection and location reporting according to sensorFlags.
 */
package cn.fensadex.landlord;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;

public class AndroidApp extends Application implements SensorEventListener, GpsStatus.Listener, LocationListener, cn.fensadex.download.CountListener {

    /**
     * Treats null, empty, "0", and "false" or "no" in any case as falsy. For example "No" gives
     * true, while "off" and "1" give false.
     */
    public static boolean isFalsy(String val) {
        // The lowercase copy is assigned back to val only after the "0" test, so both later
        // comparisons use the lowercased text.
        return val == null || val.length() < 1 || val.equals("0")
                || ((val = val.toLowerCase(Locale.US)).equals("false") || val.equals("no"));
    }

    /**
     * Returns false without touching the target when the source is not a regular file. An existing
     * target is overwritten from the start.
     */
    public static boolean copyFile(File from, File to) throws IOException {

        if (from.isFile()) {
            FileInputStream fis = new FileInputStream(from);
            OutputStream fos = new FileOutputStream(to);
            byte[] buf = new byte[4096];
            int c;

            // Copies in 4 KB chunks, writing only the count of bytes each read returned so the
            // final partial chunk is not padded.
            while ((c = fis.read(buf)) != -1) {
                fos.write(buf, 0, c);
            }
            fis.close();
            fos.close();
            return true;
        }
        return false;
    }

    /** Writes the stream to the file and closes both; a broken download leaves no file behind. */
    public static void saveStream(InputStream input, File file) throws IOException {
        OutputStream output = new FileOutputStream(file);
        boolean done = false;
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) != -1)
                output.write(buffer, 0, count);
            done = true;
        } finally {
            output.close();
            input.close();
            if (!done)
                file.delete();
        }
    }

    /**
     * Scans the keys in order and returns the first whose mapped value equals the argument, cast
     * to String, or null when nothing matches. The cost is linear in the map size.
     */
    public static String findKeyByValue(Map map, Object value) {
        for (Object k : map.keySet())
            if (map.get(k).equals(value))
                return (String) k;
        return null;
    }

    /**
     * Loads an image from a web URL through the caching openStream, or from a local path. Local
     * paths are resolved under the app directory first, and the bundled assets are used when no
     * such file exists.
     */
    public static Bitmap loadBitmap(String path, Context context) throws IOException {

        InputStream in;
        if (path.startsWith("http:") || path.startsWith("https:")) {
            // A failed download or open makes openStream return null, which becomes a null bitmap
            // here rather than an exception.
            if ((in = openStream(path, context)) == null)
                return null;
        } else {
            // noCheck is false, so even an absolute path is re-rooted under the app directory; see
            // resolveFile.
            File partFile = resolveFile(path, false);

            if (!partFile.isFile()) {
                in = context.getAssets().open(path);
            } else {
                in = new FileInputStream(partFile);
            }
        }

        // Decodes with default options, so a large image is read at full size. The stream is
        // closed here after decoding.
        Bitmap bit = BitmapFactory.decodeStream(in, null, null);
        in.close();
        return bit;
    }

    /**
     * Scales uniformly so the image fits inside width by height, using the smaller of the two axis
     * ratios. Note the parameter order: height comes before width.
     */
    public static Bitmap scaleBitmap(Bitmap source, int height, int width) {

        float ratio = 1;
        float ratio2;

        int srcWidth = source.getWidth();
        int srcHeight = source.getHeight();
        // The one-axis branches only matter for zero-sized sources. With both sides positive the
        // ratio that shrinks more wins, for example 400x200 into width 100 and height 100 gives
        // 0.25 and 0.5, so 0.25 is used and the result is 100x50.
        if (srcWidth > 0 && srcHeight <= 0) {
            ratio = (float) width / (float) srcWidth;
        } else if (srcHeight > 0 && srcWidth <= 0) {
            ratio = (float) height / (float) srcHeight;
        } else if (srcHeight > 0 && srcWidth > 0) {
            ratio = (float) width / (float) srcWidth;
            ratio2 = (float) height / (float) srcHeight;

            if (!(ratio < ratio2)) {
                ratio = ratio2;
            }
        }

        Matrix matrix = new Matrix();
        matrix.postScale(ratio, ratio);

        // The filter flag is true, so the scaled pixels are smoothed rather than sampled by
        // nearest neighbour.
        return Bitmap.createBitmap(source, 0, 0, srcWidth, srcHeight, matrix, true);
    }

    /**
     * Returns null for null or empty text, or if hashing fails. The stored deviceId and the names
     * of cached downloads both come from this exact string form.
     */
    public static String md5(String text) {
        String result = null;
        if (text != null && text.length() >= 1) {
            try {
                java.security.MessageDigest md = java.security.MessageDigest.getInstance("MD5");
                md.update(text.getBytes("utf-8"));
                String hex = "";
                for (byte b : md.digest())
                    hex += Integer.toHexString(((int) b & 0xFF));

                result = hex;
            } catch (Exception e) {
            }
        }
        return result;
    }

    public static InputStream openStream(String httpUrl, Context context) {

        InputStream in = null;
        try {
            if (httpUrl.startsWith("file://")) {
                // The query is cut at '?' when one exists; otherwise it is cut at '#'.
                int pos = httpUrl.indexOf('?');
                if (pos < 0)
                    pos = httpUrl.indexOf('#');

                if (pos == 0)
                    in = null;
                else {
                    if (pos > 0)
                        httpUrl = httpUrl.substring(0, pos);
                    if (httpUrl.startsWith("/android_asset", 7))
                        in = context.getAssets().open(httpUrl.substring(22));
                    else
                        in = new FileInputStream(httpUrl.substring(7));
                }
            } else {
                // Web URLs are cached in the app cache directory under the MD5 of the full URL.
                // Once the file exists it is served from disk and no request is made.
                File imageFile = new File(context.getCacheDir(),
                        md5(httpUrl));
                if (!imageFile.exists()) {
                    URL url = new URL(httpUrl);
                    HttpURLConnection conn = (HttpURLConnection) url
                            .openConnection();
                    // A fixed User-agent header is sent with every download.
                    conn.setRequestProperty("User-agent", "Mozilla/4.0");

                    conn.connect();
                    // saveStream deletes the partial file when the copy fails, so a failed
                    // download is retried on the next call instead of being served truncated.
                    saveStream(new BufferedInputStream(conn.getInputStream()), imageFile);
                }
                in = new FileInputStream(imageFile);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return in;

    }

    /**
     * Builds the element key used on the script side, for example id 12 gives "_obj12".
     * parseObjectKey reverses it.
     */
    public static String objectKey(int objId) {
        return "_obj" + objId;
    }

    /**
     * Reads line by line and appends '\n' after every line, including the last one. Errors are
     * swallowed and return the text read so far. The stream is not closed here; callers close it.
     */
    public static String readStream(InputStream is, String encode) {
        StringBuilder sb = new StringBuilder();
        String t;

        try {
            BufferedReader br = new BufferedReader(new InputStreamReader(is, encode));
            while ((t = br.readLine()) != null) {
                sb.append(t).append('\n');
            }
        } catch (Exception ignored) {
        }
        return sb.toString();
    }

    /**
     * Set once in onCreate from the app_url resource, always ending with a path slash after the
     * host.
     */
    private static String appUrl = null;

    /**
     * Maps a script-supplied path to a file under the app directory. An absolute path is kept as
     * is only when noCheck is true; otherwise its leading slash is stripped and it is rooted under
     * the app directory.
     */
    public static File resolveFile(String path, boolean noCheck) {

        if (path.startsWith("/")) {
            if (noCheck) {
                return new File(path);
            } else {
                path = path.substring(1);
            }
        } else if (!path.startsWith(cn.fensadex.download.Paths.updatesDirName) && !path.startsWith("Pictures")) {
            path = cn.fensadex.download.Paths.updatesDirName + "/" + path;
        }

        return new File(cn.fensadex.download.Paths.landlordDir, path);
    }

    /**
     * Turns a string result into a JavaScript expression. null and "null" become null, and "true"
     * and "false" pass through unchanged. Short numbers pass through, while empty text, numbers
     * longer than 11 characters or numbers with a leading zero are quoted. Text starting with '['
     * or '{' passes through as JSON, and any other text is quoted and escaped.
     */
    public static String toJsLiteral(String value) {
        boolean needQuotes = false;

        if (value == null || value.equals("null"))
            return "null";

        char prefix = '"';
        if (value.length() == 0)
            needQuotes = true;
        else if (value.equals("true") || value.equals("false"))
            ; // do nothing
        else if (value.matches("[+-]?\\d*(\\.\\d+)?")) {
            // Quoting keeps values such as phone numbers and ids exact. "0123" keeps its leading
            // zero and "123456789012" (12 characters) keeps all its digits, while "42" and "-3.5"
            // stay numeric.
            if (value.length() > 11 || value.matches("^0\\d+"))
                needQuotes = true;
        } else {
            char first = value.charAt(0);
            // arrays and objects are passed through unchanged
            if (first != '[' && first != '{') {
                char[] data = value.toCharArray();
                int k = data.length;
                StringBuilder sb = new StringBuilder(k + 200);
                sb.append(prefix);
                for (char c : data) {
                    if (c == '\\')
                        sb.append("\\\\");
                    else if (c == '"')
                        sb.append("\\\"");
                    else if (c == '\r')
                        sb.append("\\r");
                    else if (c == '\n')
                        sb.append("\\n");
                    else
                        sb.append(c);
                }
                sb.append('"');
                value = sb.toString();
            }
        }

        if (needQuotes) {
            value = prefix + value + prefix;
        }

        return value;
    }

    /**
     * Returns the numeric id after "_obj", or -1 for any other name. A name such as "_objx" throws
     * NumberFormatException, which executeScript catches as an error.
     */
    public static int parseObjectKey(String value) {
        return value.startsWith("_obj") ? Integer.parseInt(value.substring(4)) : -1;
    }

    /**
     * Accepts a JSON object string or an "a=1&b=2" query and returns a map with lowercased keys.
     * It returns null for null input, input shorter than two characters, JSON that does not parse,
     * or text without '='. Values are not URL-decoded.
     */
    public static Map parseQuery(String queryString) {

        Map params = null;

        if (queryString != null && queryString.length() >= 2) {
            int p;

            if (queryString.charAt(0) == '{') {
                JSONObject jo;
                try {
                    // Invalid JSON is swallowed and yields a null map, not an empty one.
                    jo = new JSONObject(queryString);
                } catch (Exception e) {
                    jo = null;
                }
                if (jo != null) {
                    params = new HashMap();
                    Iterator keys = jo.keys();
                    while (keys.hasNext()) {
                        String k = keys.next().toString();
                        try {
                            // getString turns numbers and nested values into their text form; a
                            // key whose value cannot be read is skipped.
                            String v = jo.getString(k);
                            params.put(k.toLowerCase(Locale.US), v);
                        } catch (Exception e) {
                        }
                    }
                }
            } else if (queryString.indexOf('=') >= 0) {

                params = new HashMap();
                for (String kv : queryString.split("&")) {
                    p = kv.indexOf('=');
                    // Pairs with no '=' or an empty key are dropped. For example "A=1&=x&b" gives
                    // only {a=1}, and for a repeated key the last value wins.
                    if (p < 1)
                        continue;
                    String k = kv.substring(0, p);
                    String v = kv.substring(p + 1);
                    params.put(k.toLowerCase(Locale.US), v);
                }
            }
        }

        return params;
    }

    /**
     * parseQuery for optional settings: an empty map when there are none.
     */
    public static Map parseParams(String queryString) {
        Map params = parseQuery(queryString);
        return params == null ? new HashMap() : params;
    }

    /**
     * Created on the first registerView. It is registered on each activity resume and unregistered
     * on pause.
     */
    private BroadcastReceiver connectivityReceiver;
    /**
     * The bootstrap "javascript:" URL built in onCreate. It is replayed into each page by
     * injectPageState, and is null if the template failed to load.
     */
    String jsBootstrap = null;
    cn.fensadex.database.AppBridge appObject = null;
    private cn.fensadex.database.FileSystemModule fileSystem = null;
    /**
     * Opened on the first registerView. The "dbi" close command closes it and sets it to null,
     * which also stops sync.
     */
    cn.fensadex.database.SqliteDbi database = null;
    /**
     * Holds DEVICE_ID. It is passed as the extra-headers map when the home page is loaded.
     */
    private Map deviceInfo = null;
    /**
     * Page name to page view, keyed by the title given to registerView. The main page is stored
     * under "main".
     */
    Map pages = null;
    /**
     * Bound to the looper of the thread that constructs the Application, which is the main thread,
     * so posted tasks run on the UI thread.
     */
    private android.os.Handler uiHandler = new android.os.Handler();
    cn.fensadex.download.SynchroManager syncBridge;
    /**
     * Parsed from the bundled synchro.js asset. When present, the first registerView posts
     * synchroTask.
     */
    org.json.JSONObject synchroConfig = null;
    int retryCount = 0;

    /**
     * Bit mask set by setSensorMode. Bit 2 enables shake detection through the accelerometer, and
     * bit 4 enables location reporting.
     */
    private int sensorFlags = 1;
    /**
     * Number of strong shakes in the current burst, together with the time of the last one.
     * onSensorChanged reports and resets them.
     */
    private int shakeCount = 0;
    private long lastShakeTime = 0;
    private IntCallback sensorActivity = null;
    /**
     * Either "gps", "lbs" or empty when location is off or setup failed.
     */
    String locationProvider = "";
    private JsonCallback locationActivity = null;

    /**
     * Started on a new thread each time GPS is unavailable or reports no satellites.
     */
    private Runnable lbsPoller = new CellLocationPoller(this);

    /**
     * Maps the active network to 0 for none or unavailable, 1 for wifi and type 9, 2 for mobile,
     * and 3 for anything else.
     */
    private int networkType(NetworkInfo info) {
        int state = 3;
        if (info == null || !info.isAvailable()) {
            state = 0;
        } else {
            switch (info.getType()) {
                case ConnectivityManager.TYPE_MOBILE:
                    state = 2;
                    break;
                case ConnectivityManager.TYPE_WIFI:
                case 9:
                    state = 1;
                    break;
                default:
                    break;
            }
        }
        return state;
    }

    /**
     * Returns the freshest usable fix. A GPS or network fix from the last 60 seconds is returned
     * first, then a location built from the current cell, then either last fix up to 11 minutes
     * old. It returns null if none applies.
     */
    public Location getBestLocation(LocationManager locationManager) {
        if (locationManager == null)
            return null;

        Location result = null;
        long minTime = System.currentTimeMillis() - 60000;
        result = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (result != null && result.getTime() >= minTime) {
            return result;
        }

        Location location1 = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        if (location1 != null && location1.getTime() >= minTime) {
            return location1;
        }

        // A cell location is used only when both last fixes are missing or older than 60 seconds.
        CellLocation cellLocation = ((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).getCellLocation();

        if (cellLocation != null) {
            Location mLocation = new Location("lbs");

            mLocation.setTime(System.currentTimeMillis());
            if (cellLocation instanceof CdmaCellLocation) {
                CdmaCellLocation cdmaCellLocation = (CdmaCellLocation) cellLocation;
                // CDMA base-station coordinates are divided by 14400 before they are stored as
                // latitude and longitude.
                mLocation.setLatitude((double) cdmaCellLocation.getBaseStationLatitude() / 14400.0D);
                mLocation.setLongitude((double) cdmaCellLocation.getBaseStationLongitude() / 14400.0D);
                return mLocation;
            } else if (cellLocation instanceof GsmCellLocation) {
                int lac = ((GsmCellLocation) cellLocation).getLac();
                int cid = ((GsmCellLocation) cellLocation).getCid();
                // GSM cells carry no coordinates, so a value cached in preferences under a
                // "cid=...&lac=..." key is used when one exists. A GSM cell with no cached entry
                // falls through to the stale-fix step.
                String preKey = "cid=" + cid + "&lac=" + lac;
                SharedPreferences prefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);
                String cached = prefs.getString(preKey, null);
                if (cached != null) {
                    int p = cached.indexOf('&');

                    // The cached value must have four characters before the latitude and four
                    // after '&' before the longitude. For example "lat=31.2&lon=121.5" gives
                    // latitude 31.2 and longitude 121.5.
                    String latitude = cached.substring(4, p);
                    String longitude = cached.substring(p + 5);

                    mLocation.setLatitude(Double.parseDouble(latitude));
                    mLocation.setLongitude(Double.parseDouble(longitude));
                    return mLocation;
                }
            }
        }

        // This widens the cutoff to 11 minutes before now. Older fixes are dropped; of the rest
        // the newer wins, and on a tie the network fix is preferred.
        minTime -= 600000;
        if (result != null && result.getTime() < minTime) {
            result = null;
        }

        if (location1 != null && location1.getTime() < minTime)
            location1 = null;

        if (result == null) {
            result = location1;
        } else if (location1 != null && result.getTime() <= location1.getTime()) {
            result = location1;
        }

        return result;
    }

    public cn.fensadex.download.BrowserView getWebPage(String name) {
        return (cn.fensadex.download.BrowserView) pages.get(name);
    }

    public String resolveUriPath(Uri uri, String viewType) {

        Cursor cursor = null;
        String outUri = uri.toString();

        try {
            ContentResolver conres = getContentResolver();
            String[] proj = new String[]{MediaStore.Images.Media.DATA};

            if ((cursor = conres.query(uri, proj, null, null, null)) == null)
                return outUri;

            cursor.moveToFirst();
            int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
            outUri = viewType != null && viewType.equals("2") ? "file://" + cursor.getString(columnIndex) : cursor
                    .getString(columnIndex);
        } catch (Exception e) {

        } finally {
            if (cursor != null)
                cursor.close();
        }

        return outUri;
    }

    /**
     * Dispatches one bridge command of the form "object/callbackId/method/arg...". Split with
     * limit -1 keeps empty trailing parts. The result is returned to the caller and, when
     * callbackId is positive, also pushed to the page through returnResult.
     */
    public String executeScript(cn.fensadex.database.ElementHost api, String execScript) {
        String result = null, error = null;
        Object plugin = null;
        String objectName = null;
        int callbackId = 0;
        String execArgument = "";

        String[] execParams = execScript.split("/", -1);
        Log.i("script", execScript);

        if (execParams.length < 3) {
            error = "procotol error";
        } else {
            try {

                objectName = execParams[0];
                String methodName = execParams[2];
                // A callbackId that is not a number throws into the outer catch. callbackId then
                // stays 0, so the error is only logged and null is returned.
                callbackId = Integer.parseInt(execParams[1]);

                // do/while(false) acts as a block that break can leave early. Each branch either
                // finishes with a result and breaks, or sets plugin for the shared invoke step
                // after the loop.
                do {
                    if (isFalsy(objectName)) {
                        error = "object is empty";
                        break;
                    }
                    if (isFalsy(methodName)) {
                        error = "method is empty";
                        break;
                    }
                    // Page commands run asynchronously on the UI thread, so the immediate result
                    // is "void". "opener" first retargets the command to the page that opened this
                    // one, and returns "false" when there is no such page.
                    if (objectName.equals("win") || objectName.equals("opener")) {
                        // a failing page command reports "false"
                        try {
                            if (objectName.equals("opener")) {
                                String parentPage = api.getView().getOpener();
                                if (parentPage == null || parentPage.length() < 1) {
                                    result = "false";
                                    break;
                                }
                                cn.fensadex.database.ElementHost parentView = (cn.fensadex.download.BrowserView) pages.get(parentPage);
                                if (parentView == null) {
                                    result = "false";
                                    break;
                                }
                                api = parentView;
                            }
                            PageCommand osgen = new PageCommand(this, api, methodName);
                            if (execParams.length > 3)
                                osgen.setUrl(execParams[3], true);
                            // A new page without a given name is named from the current page
                            // count; with three pages registered the new one becomes "web03".
                            if (methodName.equals("open")) {
                                objectName = execParams.length > 4 ? execParams[4] : null;
                                if (objectName == null || objectName.length() < 1)
                                    objectName = String.format(Locale.US, "web%02d", pages.size());

                                osgen.setName(objectName, false);
                            }

                            api.getActivity().runOnUiThread(osgen);
                            result = "void";
                        } catch (Exception e) {
                            e.printStackTrace();
                            error = e.getMessage();
                            result = "false";
                        }
                        break;
                    } else if (objectName.equals("app")) {

                        if (methodName.equals("setMember")) {
                            if (syncBridge != null && execParams.length >= 5) {
                                // setMember takes a numeric first argument and a raw second one;
                                // neither is URL-decoded. Its result is turned into text.
                                result = syncBridge.setMember(Integer.parseInt(execParams[3]), execParams[4]) + "";
                            } else {
                                result = "false";
                            }
                            break;
                        } else if (methodName.equals("synchro")) {
                            if (syncBridge == null)
                                result = "false";
                            else {
                                // The optional synchro argument is URL-decoded first; without one
                                // an empty string is passed.
                                if (execParams.length > 3) {
                                    execParams[3] = URLDecoder.decode(execParams[3], "utf-8");
                                    syncBridge.triggerSync(execParams[3]);
                                } else
                                    syncBridge.triggerSync("");
                                result = "true";
                            }
                            break;
                        }
                        // Other app methods go to the app bridge through the shared invoke step
                        // below.
                        plugin = appObject;
                    } else if (objectName.equals("fso")) {
                        // The file module is created on first use and kept for later calls.
                        if (fileSystem == null)
                            fileSystem = new cn.fensadex.database.FileSystemModule(this);
                        plugin = fileSystem;
                    } else if (objectName.equals("dbi")) {
                        // Closing the database also cancels sync and drops the sync manager. A
                        // later "synchro" then answers "false".
                        if (methodName.equals("close")) {
                            if (database != null) {
                                database.close();
                                database = null;
                                result = "true";

                                if (syncBridge != null) {
                                    syncBridge.cancelSync();
                                    syncBridge = null;
                                }
                            } else {
                                result = "false";
                            }
                            break;
                        }
                        plugin = database;
                    } else if (scriptObjects.containsKey(objectName)) {
                        
                        if (execParams.length > 3) {
                            execArgument = URLDecoder.decode(execParams[3], "utf-8");
                        } else {
                            execArgument = null;
                        }
                        SoapClient soap = (SoapClient) scriptObjects.get(objectName);
                        if (callbackId > 0)
                            result = soap.callAsync(methodName, execArgument, api, callbackId);
                        else
                            result = soap.callSoap(methodName, execArgument);
                        break;
                    } else if ((plugin = api.getElement(parseObjectKey(objectName))) == null) {
                        error = objectName + " not found";
                        break;
                    }

                } while (false);

                if (plugin != null) {

                    // Before invoking, the callback slot is cleared and every argument from index
                    // 3 on is URL-decoded in place. The plugin therefore sees the object name and
                    // method at indexes 0 and 2 and plain text from 3 on.
                    execParams[1] = null;
                    for (int z = 3; z < execParams.length; z++)
                        execParams[z] = URLDecoder.decode(execParams[z], "utf-8");
                    result = ((cn.fensadex.database.ViewPlugin) plugin).invokeMethod(callbackId, execParams, api);
                    error = ((cn.fensadex.database.ViewPlugin) plugin).getError();
                }
            } catch (Exception e) {
                e.printStackTrace();
                error = e.getMessage();
            }
        }

        if (result != null)
            Log.i("result", result);

        if (error != null)
            Log.i("error", error);

        // With a callback, a non-null result is sent to the page as script. A null result becomes
        // the text "null" and nothing is pushed to the page.
        if (callbackId > 0) {
            if (result != null)
                returnResult(api, objectName, callbackId, result);
            else
                result = "null";
        }

        return result;
    }

    /**
     * Builds the script-side proxy for a plugin: its "_objN" key, its method list as text, and a
     * toString that returns the key. For id 5 the key is "_obj5".
     */
    public static String toJsObject(cn.fensadex.database.ViewPlugin instance) {
        StringBuilder buf = new StringBuilder(64);

        buf.append("{_KEY:\"").append(objectKey(instance.getId()));
        buf.append("\", _fn:\"").append(instance.getMethods());
        buf.append("\", toString:function(){return this._KEY}}");

        return buf.toString();

    }

    /**
     * get server synchro count
     */
    @Override
    public void onCount(int count) {
        ((cn.fensadex.download.BrowserView) pages.get("main")).runScript("try{app_synchro(" + count + ")}catch(e){}");
    }

    /**
     * Requires appObject, so the first registerView must have run before any activity result
     * arrives.
     */
    public void forwardResult(int resultCode, Intent result) {
        appObject.onActivityResult(resultCode, result);
    }

    /**
     * Does nothing unless the network state differs from the one last stored on the app bridge.
     * Losing the network cancels sync. Any connection restarts sync, and image fetching also
     * starts on wifi or when the "nowifidealpic" setting is nonzero.
     */
    final void onNetworkChanged() {
        ConnectivityManager conMan = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = conMan.getActiveNetworkInfo();
        int networkState = networkType(netInfo);

        if (networkState != appObject.networkType) {
            System.out.print("didNetworkChanged: " + networkState);
            appObject.networkType = networkState;
            if (syncBridge != null) {
                syncBridge.setNetworkType(networkState);
                if (networkState == 0)
                    syncBridge.cancelSync();
                else {
                    // TYPE_WIFI equals 1, the value networkType uses for wifi, so the check works
                    // on the mapped state.
                    if (networkState == ConnectivityManager.TYPE_WIFI
                            || appObject.getOrAddIntValue("nowifidealpic", 0) != 0)
                        syncBridge.startImages();

                    syncBridge.triggerSync(null);
                }
            }
            if (networkState < 0)
                Toast.makeText(this, getResources().getString(R.string.err_network), Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Called for each resumed activity. It uses appObject, so registerView must already have run.
     * Activities implementing the callback interfaces receive shake counts and location updates
     * when the matching sensorFlags bits are set.
     */
    public void onActivityResumed(Activity activity) {
        if (activity instanceof IntCallback) {
            sensorActivity = (IntCallback) activity;

            if ((sensorFlags & 2) != 0) {
                try {
                    SensorManager sensorMgr = (SensorManager) getSystemService(SENSOR_SERVICE);
                    sensorMgr.registerListener(this, sensorMgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                            SensorManager.SENSOR_DELAY_NORMAL);

                } catch (Exception e) {
                }
            }
        }

        if (activity instanceof JsonCallback) {
            locationActivity = (JsonCallback) activity;
            if ((sensorFlags & 4) != 0) {
                try {
                    LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
                    if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                        locationProvider = LocationManager.GPS_PROVIDER;
                        locationManager.addGpsStatusListener(this);
                        // GPS updates are requested every 3 seconds with no minimum distance.
                        // Without GPS the cell poller thread runs instead.
                        locationManager.requestLocationUpdates(locationProvider, 3000, 0, this);
                    } else {
                        locationProvider = "lbs";
                        new Thread(lbsPoller).start();
                    }
                    // A best-known fix is delivered at once, so the page does not wait for the
                    // first update.
                    Location location = getBestLocation(locationManager);
                    if (location != null) {
                        onLocationChanged(location);
                    }
                } catch (Exception e) {
                    locationProvider = "";
                }
            }
        }

        appObject.resume();

        IntentFilter appUpdateFilter = new IntentFilter();
        appUpdateFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // It is registered again on every resume, which matches the unregister in
        // onActivityPaused.
        registerReceiver(connectivityReceiver, appUpdateFilter);

        if (syncBridge != null) {
            if (appObject.networkType == ConnectivityManager.TYPE_WIFI
                    || appObject.getOrAddIntValue("nowifidealpic", 0) != 0)
                syncBridge.startImages();

            syncBridge.triggerSync(null);
        }

        // On wifi only, a critical update task is queued once per interval. The interval is
        // js_update_time seconds, defaulting to 43200. For example, a last try at 1000 with now at
        // 44200 queues a task and stores 44200.
        if (appObject.networkType == ConnectivityManager.TYPE_WIFI) {
            SharedPreferences preflist = getSharedPreferences(getPackageName(), MODE_PRIVATE);
            int lastime = preflist.getInt("update_trytime", 0);
            int now = (int) (System.currentTimeMillis() / 1000);
            // js_update_time is stored as text; a value that is not a number throws here.
            int time = Integer.parseInt(preflist.getString("js_update_time", "0"));
            if (time < 1)
                time = 43200;
            if (lastime + time <= now) {

                cn.fensadex.download.DownloadManager.getInstance().addTask("critical", "系统自动更新", false, updateListener);
                preflist.edit().putInt("update_trytime", now).commit();
            }
        }
    }

    /**
     * When the updates folder is named "Updates" the stored home URL is used; otherwise the page
     * loads the local index.html from that folder. Either way deviceInfo is sent as extra request
     * headers.
     */
    public void loadHomePage(WebView view) {
        SharedPreferences preflist;
        String homeUrl = cn.fensadex.download.Paths.updatesDirName.equals("Updates") ? (preflist = getSharedPreferences(getPackageName
                (), MODE_PRIVATE)).getString("homeurl", "") : new File(cn.fensadex.download.Paths.landlordDir, cn.fensadex.download.Paths
                .updatesDirName + "/index.html").toURI().toString();

        view.loadUrl(homeUrl, deviceInfo);
    }

    /**
     * Runs the bootstrap script in a page after it loads. It adds an opener proxy for pages opened
     * by another page, and sets window.name, app.search and app.hash before calling the page's
     * app_onload. Each appended segment closes the single quote opened by the one before it.
     */
    public void injectPageState(WebView view, String search, String hash) {

        StringBuilder sb = new StringBuilder(8448);
        String current = "main";

        sb.append(jsBootstrap);

        if (view instanceof cn.fensadex.download.BrowserView) {
            current = ((cn.fensadex.download.BrowserView) view).getName();
            String opener = ((cn.fensadex.download.BrowserView) view).getOpener();
            if (opener != null) {
                sb.append("var opener = {_KEY: \"opener\"," +
                        "_fn: \"open close navigate back forward eval\"};" +
                        "_jsbridge.apply(opener);");
            }
        }
        sb.append(";window.name='").append(current);
        // the URL's text stays inside the script's string literals
        if (search != null && search.length() > 0) {
            // Backslashes are escaped before quotes, so a search such as ?a='b' becomes ?a=\'b\'
            // and the script still parses.
            sb.append("';app.search='").append(search.replace("\\", "\\\\").replace("'", "\\'"));
        }
        if (hash != null && hash.length() > 0) {
            sb.append("';app.hash='").append(hash.replace("\\", "\\\\").replace("'", "\\'"));
        }
        sb.append("';");
        sb.append("try{app_onload()}catch(e){}");
        view.loadUrl(sb.toString());
    }

    /**
     * Pushes a result into a page as script. callbackId 0 sets window._jsret. A positive id calls
     * objectName._result(id, value), for example "_obj5._result(7, \"ok\")". A negative id calls
     * objectName_result without the dot. Null api or result does nothing.
     */
    public void returnResult(cn.fensadex.database.ElementHost api, String objectName, int callbackId, String result) {

        if (api == null || result == null)
            return;

        StringBuilder code = new StringBuilder(256);

        if (callbackId == 0) {
            code.append("window._jsret=");
            code.append(toJsLiteral(result));
        } else {

            code.append(objectName);
            if (callbackId > 0)
                code.append('.');
            code.append("_result(").append(callbackId).append(", ");
            code.append(toJsLiteral(result));
            code.append(')');
        }

        Log.i("execResult", code.toString());
        api.runScript(code.toString());
    }

    /**
     * Starts a background fetch only when no script object is registered under appName yet.
     */
    public void startDownload(String appName, String wsdl) {
        if (!scriptObjects.containsKey(appName))
            new Thread(new WsdlFetcher(this, appName, wsdl)).start();
    }

    /**
     * Runs the script in each open page but the main one, which callers reach on their own.
     */
    public void runScript(String script) {
        for (Object name : pages.keySet())
            if (!"main".equals(name))
                ((cn.fensadex.download.BrowserView) pages.get(name)).runScript(script);
    }

    public static String getAppUrl() {
        return appUrl;
    }

    /**
     * Returns false when the view is not registered. Otherwise the view is removed from the page
     * map and from its parent layout; the parent must be a ViewGroup.
     */
    public boolean unregisterView(View view) {
        String key = findKeyByValue(pages, view);
        if (key == null)
            return false;

        pages.remove(key);

        ViewGroup parent = (ViewGroup) view.getParent();
        parent.removeView(view);

        return true;
    }

    /**
     * The first call initializes the shared state, which most other methods depend on. appObject
     * is created before onNetworkChanged because that method reads and writes
     * appObject.networkType. The method always returns false.
     */
    public boolean registerView(View page, String title) {

        if (pages == null) {
            System.out.println("AndroidApp.initialize");
            pages = new HashMap();

            appObject = new cn.fensadex.database.AppBridge(this);
            database = new cn.fensadex.database.SqliteDbi(this, "landlord.db");
            if (synchroConfig != null)
                uiHandler.post(synchroTask);

            onNetworkChanged();

            connectivityReceiver = new AppUpdateReceiver(this);
        }

        // A repeated title replaces the earlier page. The view id becomes the page count after
        // insertion, so the first page gets id 1.
        pages.put(title, page);
        page.setId(pages.size());
        return false;
    }

    /**
     * Shows a toast for a string resource from any thread by posting to the UI handler.
     */
    void postToUi(int textId) {
        uiHandler.post(new ToastRunnable(this, textId));
    }

    /**
     * Extracts a zip archive into a directory and returns false on any error. Entries already
     * written by then stay in place.
     */
    public boolean unzip(File from, File to) {

        try {
            byte[] data = new byte[8192];
            ZipInputStream zip = new ZipInputStream(new FileInputStream(from));
            ZipEntry entry;
            String basePath = to.getCanonicalPath();
            String basePrefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;

            while ((entry = zip.getNextEntry()) != null) {
                File targ = new File(to, entry.getName());
                String targPath = targ.getCanonicalPath();

                // Entries whose canonical path leaves the target, for example "../x", stop
                // extraction. The thrown exception is caught below, so the method returns false.
                if (!targPath.equals(basePath) && !targPath.startsWith(basePrefix)) {
                    zip.close();
                    throw new IOException("Entry is outside of the target dir: " + entry.getName());
                }

                if (entry.isDirectory()) {
                    if (!targ.exists())
                        targ.mkdirs();
                } else {
                    BufferedOutputStream dest = null;
                    FileOutputStream fos;
                    File folder = targ.getParentFile();

                    // Parent folders are created for file entries, since archives may list files
                    // without their directories.
                    if (folder != null && !folder.exists())
                        folder.mkdirs();

                    fos = new FileOutputStream(targ);
                    dest = new BufferedOutputStream(fos, 8192);

                    int count;
                    while ((count = zip.read(data, 0, 8192)) != -1) {
                        dest.write(data, 0, count);
                    }

                    dest.flush();
                    dest.close();
                }
            }
            zip.close();
            return true;
        } catch (Exception cause) {
            cause.printStackTrace();
        }

        return false;
    }

    /**
     * Posted by the first registerView when synchroConfig loaded.
     */
    private Runnable synchroTask = new PluginLoadTask(this);

    /**
     * Script object name to SoapClient, checked by executeScript and startDownload.
     */
    Map scriptObjects = new HashMap();

    /**
     * Returns the device-info header map, not the page map.
     */
    public Map getWebPages() {
        return deviceInfo;
    }

    public cn.fensadex.download.DownloadTaskListener updateListener = new UpdateResponseHandler(this);

    public cn.fensadex.download.DownloadTaskListener downloadListener = new ProjectInstallHandler(this);

    /**
     * Stores the mask even when no activity is listening. A missing listener throws inside each
     * try, which skips that part of the setup, and the flags are applied on the next resume.
     */
    public void setSensorMode(int mode) {
        SensorManager sensorMgr;
        sensorFlags = mode;
        try {
            if (sensorActivity == null)
                throw new Exception("Listener null");

            sensorMgr = (SensorManager) getSystemService(SENSOR_SERVICE);
            if ((sensorFlags & 2) == 0)
                sensorMgr.unregisterListener(this);
            else {
                sensorMgr.registerListener(this, sensorMgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                        SensorManager.SENSOR_DELAY_NORMAL);
            }
        } catch (Exception e) {
        }
        try {

            if (locationActivity == null)
                throw new Exception("Listener null");

            // The provider is cleared first and set again only if setup succeeds.
            locationProvider = "";
            LocationManager locationManager = ((LocationManager) getSystemService(LOCATION_SERVICE));
            if ((sensorFlags & 4) == 0) {
                locationManager.removeUpdates(this);
                locationManager.removeGpsStatusListener(this);
            } else {
                if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    locationProvider = LocationManager.GPS_PROVIDER;
                    locationManager.addGpsStatusListener(this);
                    locationManager.requestLocationUpdates(locationProvider, 3000, 0, this);
                } else {
                    // The user is shown a prompt about enabling GPS before falling back to the
                    // cell poller.
                    postToUi(R.string.str_opengps);
                    locationProvider = "lbs";    /* LBS-LocationBasedServices */
                    new Thread(lbsPoller).start();
                }
            }
            if ((sensorFlags & 4) != 0) {
                Location location = getBestLocation(locationManager);
                if (location != null) {
                    onLocationChanged(location);
                }
            }
        } catch (Exception e) {
            locationProvider = "";
        }
    }

    /**
     * Stops sync and the connectivity receiver. Sensors and location are stopped only when their
     * flag is set and a listener is attached, and the listener reference is cleared so a later
     * resume sets it again.
     */
    public void onActivityPaused(Activity activity) {
        if (syncBridge != null)
            syncBridge.cancelSync();

        try {
            // Unregistering a receiver that is not registered throws; that is ignored here.
            unregisterReceiver(connectivityReceiver);
        } catch (Exception e) {
        }

        if ((sensorFlags & 2) != 0 && sensorActivity != null) {
            sensorActivity = null;
            try {
                SensorManager sensorMgr = (SensorManager) getSystemService(SENSOR_SERVICE);
                sensorMgr.unregisterListener(this);
            } catch (Exception e) {
            }
        }

        if ((sensorFlags & 4) != 0 && locationActivity != null) {
            locationActivity = null;
            try {
                locationProvider = "";
                LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
                locationManager.removeUpdates(this);
                locationManager.removeGpsStatusListener(this);
            } catch (Exception e) {
            }
        }
        appObject.pause();
    }

    /**
     * Always shows the bundled 404 page in the given view; the url argument is not used.
     */
    public void show404(cn.fensadex.database.ElementHost api, String url) {
        api.navigate("file:///android_asset/_error404.html", true);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int acc) {

    }

    @Override
    public void onCreate() {
        // Runs before any page is registered, so everything here avoids appObject and the page
        // map.
        super.onCreate();

        deviceInfo = new HashMap();
        appUrl = getResources().getString(R.string.app_url);
        if (appUrl.indexOf('/', 8) < 0)
            appUrl += "/";

        String homeUrl, version = "{ver: 1.0, build: 397}";

        SharedPreferences preflist = getSharedPreferences(getPackageName(), MODE_PRIVATE);
        homeUrl = preflist.getString("homeurl", "");
        SharedPreferences.Editor editor = preflist.edit();

        // On first run the home URL is the bundled index.html if that asset opens, otherwise the
        // remote app URL. The choice is stored for later launches.
        if (homeUrl.length() < 1) {
            try {
                getAssets().open("index.html").close();
                homeUrl = "file:///android_asset/index.html";
            } catch (Exception e) {
                homeUrl = appUrl;
            }

            editor.putString("homeurl", homeUrl);
            editor.putBoolean("com.iflytek.isr.showhelp", false);
        }

        int p = homeUrl.lastIndexOf("/");
        String baseUrl;
        if (p < 8) {
            baseUrl = homeUrl + "/";
        } else {
            baseUrl = homeUrl.substring(0, p + 1);
        }

        int lastime = preflist.getInt("lastime", 0);
        String userId = preflist.getString("deviceId", "");
        // The device id is the MD5 of the Android ID, or of a random UUID when that is
        // unavailable. It is stored so it stays the same across launches.
        if (userId == null || userId.length() < 1) {
            userId = md5(android.provider.Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
            if (userId == null || userId.length() < 1) {
                userId = md5(UUID.randomUUID().toString());
            }
            editor.putString("deviceId", userId);
        }

        try {
            InputStream is = getResources().openRawResource(R.raw.jself);
            jsBootstrap = "javascript:" + readStream(is, "utf-8");
            is.close();

            // Placeholders are replaced only in the part before the first "hash". If the template
            // has no "hash", substring throws, the catch shows a toast, and jsBootstrap becomes
            // null.
            p = jsBootstrap.indexOf("hash");
            String innerdef = jsBootstrap.substring(0, p);

            String title = getResources().getString(R.string.app_name);
            innerdef = innerdef.replace("@name", "landlord")
                    .replace("@title", title)
                    .replace("@version", version);

            PackageManager pm = getPackageManager();
            if (pm != null) {
                innerdef = innerdef.replace("@camera", "" + pm.hasSystemFeature(PackageManager.FEATURE_CAMERA));
            }
            innerdef = innerdef.replace("@lastime", "" + lastime)
                    .replace("@url", getResources().getString(R.string.app_url))
                    .replace("@fileUrl", "file://" + cn.fensadex.download.Paths.landlordDir.getAbsolutePath() + "/")
                    .replace("@baseUrl", baseUrl)
                    .replace("@userid", userId);

            deviceInfo.put("DEVICE_ID", userId);
            innerdef = innerdef.replace("@phone", preflist.getString("phone", ""));

            jsBootstrap = innerdef + jsBootstrap.substring(p);
        } catch (Exception e) {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
            jsBootstrap = null;
        }

        try {
            InputStream is = getAssets().open("synchro.js");
            // A missing or invalid synchro.js leaves synchroConfig null, so no sync task is posted
            // later.
            synchroConfig = new org.json.JSONObject(readStream(is, "utf-8"));
            is.close();
        } catch (Exception e) {
            e.printStackTrace();
            synchroConfig = null;
        }

        // Stores this launch time; the previous value was already read into lastime for the
        // bootstrap script.
        editor.putInt("lastime", (int) (System.currentTimeMillis() / 1000));
        /**
         * 	检测文件夹
         */
        try {
            if (!cn.fensadex.download.Paths.landlordDir.exists())
                cn.fensadex.download.Paths.landlordDir.mkdir();

            File cachesDir = new File(cn.fensadex.download.Paths.landlordDir, "Caches");
            if (!cachesDir.exists())
                cachesDir.mkdir();

            cachesDir = new File(cn.fensadex.download.Paths.landlordDir, cn.fensadex.download.Paths.updatesDirName);
            if (!cachesDir.exists())
                cachesDir.mkdir();

            cachesDir = new File(cn.fensadex.download.Paths.landlordDir, "Pictures");
            if (!cachesDir.exists())
                cachesDir.mkdir();
        } catch (Exception e) {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
        }

        // This takes the text between "{ver: " and the first comma, so "{ver: 1.0, build: 397}"
        // yields "1.0".
        p = version.indexOf(',', 5);
        version = version.substring(5, p);
        // A user-agent-style string with the app version and the Android release is stored in a
        // shared path field.
        cn.fensadex.download.Paths.dataPath = "Mozilla/5.0 (compatible; cn.fensadex; landlord";
        cn.fensadex.download.Paths.dataPath += "/" + version + "; Android/" + Build.VERSION.RELEASE + ")";

        String currentVersion = preflist.getString("currentVersion", "");

        // On a new version, the bundled database asset is copied over the local copy, and the
        // updates and Caches folders are emptied so stale downloads are not reused.
        if (isFalsy(currentVersion) || !currentVersion.equals(version)) {
            int bytesRead;
            InputStream in = null;
            FileOutputStream outdb;

            try {
                byte[] dbcopy = new byte[8192];
                in = getAssets().open("landlord.db");
                outdb = new FileOutputStream(new File(cn.fensadex.download.Paths.landlordDir, "landlord.db"));

                // The copy loop stops on a read of zero or fewer bytes. Failures are ignored and
                // leave whatever was written.
                while ((bytesRead = in.read(dbcopy)) > 0)
                    outdb.write(dbcopy, 0, bytesRead);
                outdb.close();
                in.close();
            } catch (Exception e) {
            }
            fileSystem = new cn.fensadex.database.FileSystemModule(this);
            try {
                fileSystem.deleteContents(new File(cn.fensadex.download.Paths.landlordDir, cn.fensadex.download.Paths.updatesDirName), false);
                fileSystem.deleteContents(new File(cn.fensadex.download.Paths.landlordDir, "Caches"), false);
            } catch (Exception e) {
            }
            editor.putString("currentVersion", version);
        }
        // All preference changes made above are committed here in one write.
        editor.commit();

        cn.fensadex.download.NoticeScheduler.getInstance().register(this);
        cn.fensadex.download.DownloadManager.getInstance().restoreState(this);
    }

    @Override
    public void onGpsStatusChanged(int event) {
        switch (event) {
            case GpsStatus.GPS_EVENT_STARTED:
                break;

            case GpsStatus.GPS_EVENT_FIRST_FIX:
                break;

            case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
                // The satellite list is only counted. With none the app switches to the cell
                // poller, with two or more it marks "gps", and with exactly one the provider is
                // left unchanged.
                GpsStatus status = ((LocationManager) getSystemService(LOCATION_SERVICE)).getGpsStatus(null);
                int maxSatellites = 0;
                for (Object satellite : status.getSatellites())
                    maxSatellites++;

                if (maxSatellites < 1) {
                    locationProvider = "lbs";
                    new Thread(lbsPoller).start();
                } else if (maxSatellites > 1) {
                    locationProvider = "gps";
                }
                break;

            case GpsStatus.GPS_EVENT_STOPPED:
                break;

        }
    }

    @Override
    public void onLocationChanged(Location location) {

        // Forwards each fix as JSON with provider, lon, lat and time in milliseconds. It is
        // dropped when no location listener is attached.
        if (locationActivity != null) {
            org.json.JSONObject json = new org.json.JSONObject();
            try {
                json.put("provider", location.getProvider());
                json.put("lon", location.getLongitude());
                json.put("lat", location.getLatitude());
                json.put("time", location.getTime());

                locationActivity.handle(json);
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() != Sensor.TYPE_ACCELEROMETER)
            return;

        boolean triggered = false;
        float[] values = event.values;
        // A shake is any axis reading above 18 in magnitude.
        if (Math.abs(values[0]) > 18 || (Math.abs(values[1]) > 18 || Math.abs(values[2]) > 18)) {
            triggered = true;
        }

        // Quiet samples are ignored unless a burst is in progress.
        if (!triggered && shakeCount == 0)
            return;

        long now = System.currentTimeMillis();

        if (!triggered) {
            // A quiet sample at least 600 ms after the last shake ends the burst and reports its
            // count. If no listener is attached the count is kept until one is.
            if (now >= (lastShakeTime + 600)) {
                if (sensorActivity != null) {
                    sensorActivity.onIndex(shakeCount);
                    shakeCount = 0;
                    lastShakeTime = 0;
                }
            }
        } else {
            // Shakes less than 600 ms apart extend the burst; a later one starts a new burst at 1.
            // For example, shakes at 0, 400 and 900 ms count 3, and a quiet sample at 1500 ms or
            // later reports 3.
            if (now < lastShakeTime + 600)
                shakeCount++;
            else
                shakeCount = 1;
            lastShakeTime = now;
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onTerminate() {

        // Pending downloads are saved first so they can be restored by restoreState on the next
        // launch.
        cn.fensadex.download.DownloadManager.getInstance().saveTasks(true);
        super.onTerminate();
        jsBootstrap = null;
        if (appObject != null) {
            appObject.stop();
            appObject = null;
        }
        if (database != null) {
            database.close();
            database = null;
        }
        fileSystem = null;
        deviceInfo = null;
    }
}
