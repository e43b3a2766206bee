package cn.fensadex.landlord;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import cn.fensadex.download.Paths;

import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import start.AppServer;
import start.Host;
import start.WebEngine;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebEngine.class)
public class SynchroTest {
    private Host host;
    private AppServer server;
    private File www;
    private AndroidApp app;
    private SQLiteDatabase db;

    @Before
    public void launch() throws Exception {
        // A new temp folder per test, so files uploaded by one test never satisfy the file checks
        // of the next.
        www = Files.createTempDirectory("www").toFile();
        // The port is fixed, so stop() in the @After method must free it before the next test
        // binds it again.
        server = new AppServer(www, 8080);
        // The null note lets the first test check that the server's row replaced the local note
        // 'old'.
        write("synchro/notices.json", "[{\"id\": 1, \"text\": \"hello\", \"note\": null}]");
        // The test expects only 'north' in regions after sync, so the local row 9 'stale' inserted
        // below must be dropped, not merged.
        write("synchro/regions.json", "[{\"id\": 5, \"name\": \"north\"}]");
        // Served under pictures/tok/, where tok is the token the tests pass to setMember.
        write("pictures/tok/down.jpg", "picture");
        WebEngine.take();
        host = new Host();
        BrowserActivity main = host.launch();
        host.settle();
        app = (AndroidApp) main.getApplication();
        db = app.database.getDatabase();
        // Dropping first makes the schema and rows known, whatever tables the app's own database
        // already held.
        for (String table : new String[]{"synchro_info", "orders", "order_items", "notices", "regions"})
            db.execSQL("drop table if exists " + table);
        db.execSQL("create table synchro_info(member integer, kindof text, lastime integer, primary key(member, kindof))");
        db.execSQL("create table orders(id integer primary key, title text, updated integer default 0)");
        db.execSQL("create table order_items(id integer primary key, order_id integer, name text)");
        db.execSQL("create table notices(id integer primary key, text text, note text)");
        db.execSQL("create table regions(id integer primary key, name text)");
        db.execSQL("insert into regions values(9, 'stale')");
        // A local row with a negative id; the first test expects sync to give it an id above 1000
        // and to move its item (order_id -1) with it.
        db.execSQL("insert into orders values(-1, 'new order', 0)");
        db.execSQL("insert into order_items values(1, -1, 'item')");
    }

    @After
    public void stop() {
        server.stop();
    }

    private void write(String name, String text) throws Exception {
        File file = new File(www, name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes("utf-8"));
    }

    /**
     * Gives the first column of the first row as text, or null when the query returns no row; the
     * cursor is closed either way.
     */
    private String one(String sql) {
        Cursor cursor = db.rawQuery(sql, null);
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }


    @Test
    public void setMemberSyncsRowsAndPictures() throws Exception {
        // This local file is listed in the preference set imageUploads_7 for member 7, and the
        // test expects it to arrive on the server as pictures/tok/up.jpg.
        File upload = new File(Paths.landlordDir, "Pictures/up.jpg");
        Files.write(upload.toPath(), "mine".getBytes());
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putStringSet("imageUploads_7", Collections.singleton("Pictures/up.jpg"))
                .putInt("js_nowifidealpic", 1).commit();
        db.execSQL("insert into notices values(1, 'old', 'old')");
        assertEquals("true", host.bridge("jself://app/0/setMember/7/tok"));
        // await returns the events seen up to the first one containing the given text.
        List<String> events = host.await("app_synchro(");
        assertTrue(events.toString(), Host.has(events, "page main: javascript:try{app_synchro(4)}catch(e){}"));
        assertEquals("new order", one("select title from orders where id > 1000"));
        assertEquals("1", one("select count(*) from order_items where order_id > 1000"));
        assertEquals("hello", one("select text from notices where id = 1 and note is null"));
        assertEquals("north", one("select group_concat(name) from regions"));

        File down = new File(Paths.landlordDir, "Pictures/down.jpg");
        // Picture transfers finish after app_synchro is reported, so this polls up to 200 × 25 ms
        // = 5 s until both the download and the upload exist.
        for (int i = 0; i < 200 && !(down.isFile() && new File(www, "pictures/tok/up.jpg").isFile()); i++)
            Thread.sleep(25);
        assertEquals("picture", new String(Files.readAllBytes(down.toPath())));
        assertEquals("mine", new String(Files.readAllBytes(new File(www, "pictures/tok/up.jpg").toPath())));
    }

    @Test
    public void cameraPictureIsUploadedOnceOnWifi() throws Exception {
        host.bridge("jself://app/0/setMember/7/tok");
        host.await("app_synchro(");
        File[] local = new File[2];
        for (int n = 0; n < local.length; n++) {
            if (n > 0)
                Thread.sleep(1000); // the picture's name is its second
            // without a param or options, then with a text param that comes back as it was
            host.bridge("jself://app/5/camera/" + URLEncoder.encode(n == 0 ? "{\"items\": []}" : "{\"param\": \"flat 4\", \"items\": []}", "utf-8"));
            host.settle();
            CameraActivity camera = (CameraActivity) host.top();
            ScreensTest.takePicture(camera);
            camera.saveButton.performClick();
            // (?s) lets .* cross newlines in the settled event log, and the lazy {.*?} stops at
            // the first "})" so that only this result's JSON object remains.
            String result = host.settle().toString().replaceAll("(?s).*app\\._result\\(5, (\\{.*?\\})\\).*", "$1");
            // The returned path is relative to Paths.landlordDir.
            local[n] = new File(Paths.landlordDir, new JSONObject(result).getString("path"));
            if (n > 0)
                assertEquals("flat 4", new JSONObject(result).getString("param"));
        }
        host.settle();
        for (File picture : local)
            assertTrue(!new File(www, "pictures/tok/" + picture.getName()).exists());

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Makes the shadow ConnectivityManager report a connected wifi network, then broadcasts
        // the change so the app's receivers see it.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        for (File picture : local) {
            File uploaded = new File(www, "pictures/tok/" + picture.getName());
            // Polls up to 200 rounds of 25 ms, settling the looper each time, until the uploaded
            // copy is as long as the local file.
            for (int i = 0; i < 200 && uploaded.length() < picture.length(); i++) {
                host.settle();
                Thread.sleep(25);
            }
            assertEquals(picture.getName(), picture.length(), uploaded.length());
        }
    }

    @Test
    public void changedRowGetsStampOnlyReplyAndTablesCanBeNamed() throws Exception {
        host.bridge("jself://app/0/setMember/7/tok");
        host.await("app_synchro(");
        // Marks the synced order as edited with updated = 0.
        db.execSQL("update orders set title = 'edited', updated = 0 where id > 1000");
        assertEquals("true", host.bridge("jself://app/0/synchro/" + URLEncoder.encode("orders", "utf-8")));
        List<String> events = host.await("app_synchro(");
        // The test expects code 1 here, and the edited row to be given a positive updated stamp.
        assertTrue(events.toString(), Host.has(events, "app_synchro(1)"));
        assertTrue(Integer.parseInt(one("select updated from orders where id > 1000")) > 0);
    }

    @Test
    public void serverErrorCodeReachesThePage() throws Exception {
        // Member 8 with an empty token; the test expects the page to get code 403.
        assertEquals("true", host.bridge("jself://app/0/setMember/8/"));
        assertTrue(Host.has(host.await("app_synchro("), "app_synchro(403)"));
        // A failed sync must not store lastime_8, so it reads as the default 0.
        assertEquals(0, PreferenceManager.getDefaultSharedPreferences(app).getInt("lastime_8", 0));
    }
}
