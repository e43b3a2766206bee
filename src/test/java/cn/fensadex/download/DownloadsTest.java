/*
 * Robolectric tests for the fso, dbi and download parts of the bridge and for the download manager
 * behind them. Each test serves a fresh temporary folder on port 8080 and launches the browser
 * activity with a chosen network type; on Wi-Fi, launching alone fetches the critical web update
 * from that folder. Some tests start their own small HTTP servers on free ports to control headers
 * and timing. Because downloads run on other threads, the tests poll task state with short sleeps.
 */
package cn.fensadex.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.widget.ListView;

import cn.fensadex.landlord.AndroidApp;
import cn.fensadex.landlord.BrowserActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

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
public class DownloadsTest {
    private Host host;
    private AppServer server;
    private File www;
    /**
     * Events gathered while settling after the last launch, kept so a test can look for something
     * that already happened during startup.
     */
    private List<String> launched;

    @Before
    public void serve() throws Exception {
        www = Files.createTempDirectory("www").toFile();
        server = new AppServer(www, 8080);
        WebEngine.take();
        host = new Host();
    }

    @After
    public void stop() {
        server.stop();
    }

    /**
     * Marks a connected network of the given type as active before the activity starts, so the app
     * sees that network from startup.
     */
    private BrowserActivity launch(int networkType) throws Exception {
        ConnectivityManager cm = (ConnectivityManager) host.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                networkType, 0, true, NetworkInfo.State.CONNECTED));
        BrowserActivity main = host.launch();
        launched = host.settle();
        return main;
    }

    /**
     * Writes a zip from name and text pairs. A name ending in / becomes a folder entry and its
     * text is skipped, so "x/", "", "x/one.txt", "1" gives folder x holding one.txt with the text
     * 1.
     */
    private static void zip(File to, String... namesAndTexts) throws Exception {
        to.getParentFile().mkdirs();
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(to));
        for (int i = 0; i < namesAndTexts.length; i += 2) {
            zip.putNextEntry(new ZipEntry(namesAndTexts[i]));
            if (!namesAndTexts[i].endsWith("/"))
                zip.write(namesAndTexts[i + 1].getBytes("utf-8"));
        }
        zip.close();
    }

    private static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes("utf-8"));
    }

    private static String enc(String s) throws Exception {
        return URLEncoder.encode(s, "utf-8");
    }


    @Test
    public void fsoWorksOnFilesUnderTheAppFolder() throws Exception {
        launch(ConnectivityManager.TYPE_MOBILE);
        // fso paths arrive URL-encoded, slashes included, as a single path part.
        assertEquals("true", host.bridge("jself://fso/0/makeDir/" + enc("t1/sub")));
        assertEquals("true", host.bridge("jself://fso/0/writeFile/" + enc("t1/a.txt") + "/hello"));
        assertEquals("hello", host.bridge("jself://fso/0/readFile/" + enc("t1/a.txt")));
        assertEquals("true", host.bridge("jself://fso/0/copyFile/" + enc("t1/a.txt") + "/" + enc("t1/b.txt")));
        assertEquals("true", host.bridge("jself://fso/0/moveFile/" + enc("t1/b.txt") + "/" + enc("t1/sub/c.txt")));
        assertEquals("true", host.bridge("jself://fso/0/isFile/" + enc("t1/sub/c.txt")));
        // Moving a file that does not exist answers false and leaves the existing target
        // untouched.
        assertEquals("false", host.bridge("jself://fso/0/moveFile/" + enc("t1/gone.txt") + "/" + enc("t1/sub/c.txt")));
        assertEquals("true", host.bridge("jself://fso/0/isFile/" + enc("t1/sub/c.txt")));
        assertEquals("false", host.bridge("jself://fso/0/isExist/" + enc("t1/b.txt")));
        assertTrue(host.bridge("jself://fso/0/listDir/t1").contains("a.txt"));
        assertEquals("true", host.bridge("jself://fso/0/deleteFile/" + enc("t1/a.txt")));
        // removeDir succeeds although t1 still holds sub/c.txt, so it removes a folder together
        // with its contents.
        assertEquals("true", host.bridge("jself://fso/0/removeDir/t1"));
        assertEquals("false", host.bridge("jself://fso/0/isDir/t1"));
        // A path climbing above its base is refused; only the message left in lastError is
        // checked, not the answer.
        host.bridge("jself://fso/0/readFile/" + enc("../../etc/hostname"));
        assertEquals("invalid path: ../../etc/hostname", host.bridge("jself://fso/0/lastError"));

        zip(new File(www, "pack.zip"), "x/", "", "x/one.txt", "1");
        // saveFile reports through fso._result with callback 5, and the zip's entries end up
        // unpacked under Paths.landlordDir.
        host.bridge("jself://fso/5/saveFile/pk/" + enc("http://localhost:8080/pack.zip"));
        assertTrue(Host.has(host.await("fso._result(5"), "fso._result(5, true)"));
        assertEquals("1", new String(Files.readAllBytes(new File(Paths.landlordDir, "x/one.txt").toPath())));
    }

    @Test
    public void dbiRunsSqlOnTheAppDatabase() throws Exception {
        launch(ConnectivityManager.TYPE_MOBILE);
        // Starts from a freshly created empty t2.db under Paths.landlordDir, which open/t2 then
        // opens.
        new File(Paths.landlordDir, "t2.db").delete();
        android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(new File(Paths.landlordDir, "t2.db"), null).close();
        assertEquals("true", host.bridge("jself://dbi/0/open/t2"));
        // execute answers 0 for a table creation; insert answers the new row id, and update the
        // number of changed rows.
        assertEquals("0", host.bridge("jself://dbi/0/execute/" + enc("create table notes(id integer primary key, title text)")));
        assertEquals("1", host.bridge("jself://dbi/0/insert/notes/" + enc("{\"title\":\"first\"}")));
        host.bridge("jself://dbi/0/insert/notes/" + enc("{\"title\":\"second\"}"));
        assertEquals("1", host.bridge("jself://dbi/0/update/notes/" + enc("{\"title\":\"2nd\"}") + "/" + enc("id=2")));
        host.bridge("jself://dbi/0/begin");
        host.bridge("jself://dbi/0/delete/notes/" + enc("id=1"));
        // The delete between begin and rollback is undone, so row 1 is still first when read back.
        host.bridge("jself://dbi/0/rollback");
        assertEquals("true", host.bridge("jself://dbi/0/query/" + enc("select title from notes order by id")));
        assertEquals("true", host.bridge("jself://dbi/0/moveNext"));
        assertEquals("first", host.bridge("jself://dbi/0/getString/0"));
        // fetchAll after one moveNext still includes the updated second row.
        assertTrue(host.bridge("jself://dbi/0/fetchAll").contains("2nd"));
        // A value above the 32-bit integer range comes back with all its digits.
        assertEquals("true", host.bridge("jself://dbi/0/query/" + enc("select 1700000000000 as t")));
        assertTrue(host.bridge("jself://dbi/0/fetchAll").contains("1700000000000"));
        android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(new File(Paths.landlordDir, "t3.db"), null).close();
        // Opening another database leaves no cursor, so getNames fails with the message checked
        // below.
        assertEquals("true", host.bridge("jself://dbi/0/open/t3"));
        host.bridge("jself://dbi/0/getNames");
        assertEquals("cursor not opened", host.bridge("jself://dbi/0/lastError"));
        assertEquals("true", host.bridge("jself://dbi/0/close"));
        // A second close answers false.
        assertEquals("false", host.bridge("jself://dbi/0/close"));
    }

    @Test
    public void resumeOverWifiInstallsTheWebUpdate() throws Exception {
        // The server's upgrade/critical folder holds the web update: a page, plus SQL to run
        // against the app database.
        write(new File(www, "upgrade/critical/index.html"), "<html>new</html>");
        write(new File(www, "upgrade/critical/update.sql"), "create table upd(v text);insert into upd values('yes');");
        launch(ConnectivityManager.TYPE_WIFI);
        List<String> events = launched;
        // The update may finish during launch or after it, so the startup events are searched
        // first and awaited only if needed.
        if (!Host.has(events, "app_download("))
            events = host.await("app_download(");
        assertTrue(events.toString(), Host.has(events, "page main: javascript:app_download('critical', 'update', false)"));
        // The page is installed under Updates in the app folder, and the SQL has run, since its
        // inserted row can be read back through dbi.
        assertEquals("<html>new</html>", new String(Files.readAllBytes(new File(Paths.landlordDir, "Updates/index.html").toPath())));
        assertEquals("yes", host.bridge("jself://dbi/0/getval/" + enc("select v from upd")));
    }

    @Test
    public void installedProjectRunsAsAPage() throws Exception {
        BrowserActivity main = launch(ConnectivityManager.TYPE_MOBILE);
        write(new File(www, "upgrade/shop/index.html"), "<html>shop</html>");
        write(new File(www, "upgrade/shop/shop.db"), "db");
        // install answers true at once. The outcome arrives as app_download with the project name,
        // the word install and a flag that is false on success.
        assertEquals("true", host.bridge("jself://app/0/install/shop/Shop/0"));
        List<String> events = host.await("app_download(");
        assertTrue(Host.has(events, "app_download('shop', 'install', false)"));
        assertTrue(new File(Paths.landlordDir, "shop.db").isFile());
        assertEquals("false", host.bridge("jself://app/0/isDownloading/shop"));
        // A project the server lacks still answers true, but its app_download flag is true.
        assertEquals("true", host.bridge("jself://app/0/install/gone/Gone/0"));
        assertTrue(Host.has(host.await("app_download("), "app_download('gone', 'install', true)"));

        // Starting the activity with appname shop loads that project's index.html.
        android.content.Intent intent = new android.content.Intent(main, BrowserActivity.class).putExtra("appname", "shop");
        host.start(intent, main, -1);
        assertTrue(Host.has(host.settle(), "shop/index.html"));
    }

    @Test
    public void downloadListPausesResumesAndOffersRedownload() throws Exception {
        launch(ConnectivityManager.TYPE_MOBILE);
        DownloadManager manager = DownloadManager.getInstance();
        // A paused, repeating task for a path the server does not have is added straight to the
        // manager's list.
        DownloadTask task = new DownloadTask(manager, new URL("http://localhost:8080/none"), "listed");
        task.state = DownloadTask.STATE_PAUSED;
        task.repeating = true;
        manager.tasks.add(task);
        host.bridge("jself://app/0/downloads/");
        host.settle();
        DownloadListActivity list = (DownloadListActivity) host.top();
        ListView view = list.listView;
        shadowOf(view).populateItems();
        assertEquals(manager.tasks.size(), view.getAdapter().getCount());
        int position = manager.tasks.indexOf(task);

        // Clicking the paused item starts it again. The request fails, so the task ends in
        // STATE_ERROR yet stays listed; polling allows 200 waits of 25 ms, five seconds in all.
        shadowOf(view).performItemClick(position);
        for (int i = 0; i < 200 && task.state != DownloadTask.STATE_ERROR; i++)
            Thread.sleep(25);
        assertEquals(DownloadTask.STATE_ERROR, task.state);
        assertTrue(manager.tasks.contains(task));

        // A long press offers a redownload, confirmed with the positive button; cancelDownload by
        // name then removes the task.
        view.getOnItemLongClickListener().onItemLongClick(view, view, position, 0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(list.getString(cn.fensadex.landlord.R.string.str_redown), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("true", host.bridge("jself://app/0/cancelDownload/listed"));
        assertFalse(manager.tasks.contains(task));
    }

    @Test
    public void pageLinkIsDownloaded() throws Exception {
        BrowserActivity main = launch(ConnectivityManager.TYPE_MOBILE);
        write(new File(www, "files/report.txt"), "report");
        // A link download started from the page's WebView is saved into the public Downloads
        // folder under the file name from the URL.
        shadowOf(Host.page(main)).getDownloadListener().onDownloadStart("http://localhost:8080/files/report.txt", "", "", "text/plain", 6);
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "report.txt");
        for (int i = 0; i < 200 && !saved.isFile(); i++)
            Thread.sleep(50);
        host.settle();
        assertEquals("report", new String(Files.readAllBytes(saved.toPath())));
    }

    @Test
    public void stoppedTaskStaysListedAndRedownloadForgetsOldFile() throws Exception {
        launch(ConnectivityManager.TYPE_MOBILE);
        final CountDownLatch release = new CountDownLatch(1);
        // Records the Range header of each request, "null" when none was sent; it is a Vector
        // because another thread adds to it while the test reads.
        final List<String> ranges = new java.util.Vector<String>();
        HttpServer slow = HttpServer.create(new InetSocketAddress(0), 0);
        slow.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws java.io.IOException {
                ranges.add(String.valueOf(ex.getRequestHeaders().getFirst("Range")));
                // Promises 100 bytes but sends only 10, then holds the connection open until the
                // latch is released, so the download is caught midway.
                ex.sendResponseHeaders(200, 100);
                ex.getResponseBody().write(new byte[10]);
                ex.getResponseBody().flush();
                try {
                    release.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                }
                ex.close();
            }
        });
        slow.start();
        DownloadManager manager = DownloadManager.getInstance();
        File target = new File(Paths.landlordDir, "slow.bin");
        manager.addTaskWithFile(new URL("http://localhost:" + slow.getAddress().getPort() + "/slow"), "slow", target, null, null);
        DownloadTask task = null;
        for (Object o : manager.tasks)
            if (((DownloadTask) o).name.equals("slow"))
                task = (DownloadTask) o;
        // Waits until the first 10 bytes are counted before acting on the running task.
        for (int i = 0; i < 200 && task.downloaded < 10; i++)
            Thread.sleep(25);
        // Starting a task that is running stops it: it ends CANCELLED but stays in the list.
        manager.startTaskAt(manager.tasks.indexOf(task));
        release.countDown();
        Thread.sleep(500);
        assertEquals(DownloadTask.STATE_CANCELLED, task.state);
        assertTrue(manager.tasks.contains(task));
        // Starting it again resumes: the second request asks for bytes=10-100, from the 10 bytes
        // already held through the announced length of 100.
        manager.startTaskAt(manager.tasks.indexOf(task));
        for (int i = 0; i < 200 && ranges.size() < 2; i++)
            Thread.sleep(25);
        slow.stop(0);
        assertEquals("bytes=10-100", ranges.get(1));
        manager.cancelTask("slow");

        DownloadTask done = new DownloadTask(manager, new URL("http://localhost:8080/none"), "done");
        done.state = DownloadTask.STATE_COMPLETED;
        done.etag = "\"v1\"";
        done.contentLength = 10;
        done.downloaded = 10;
        // resetTask on a completed task forgets the etag and content length, so a redownload does
        // not resume the old file.
        manager.resetTask(done);
        assertNull(done.etag);
        assertEquals(0, done.contentLength);
    }

    @Test
    public void updateHeadersAreCheckedAndZipSlipRefused() throws Exception {
        BrowserActivity main = launch(ConnectivityManager.TYPE_MOBILE);
        AndroidApp app = (AndroidApp) main.getApplication();
        // Answers with update headers chosen by the query: other changes Project-Name, old sets
        // Last-Updated to 5, and Project-Update is always critical.
        HttpServer fake = HttpServer.create(new InetSocketAddress(0), 0);
        fake.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws java.io.IOException {
                String q = ex.getRequestURI().getQuery();
                ex.getResponseHeaders().set("Project-Name", q.contains("other") ? "other" : "landlord");
                ex.getResponseHeaders().set("Project-Update", "critical");
                ex.getResponseHeaders().set("Last-Updated", q.contains("old") ? "5" : "1700000000");
                ex.sendResponseHeaders(200, -1);
                ex.close();
            }
        });
        fake.start();
        String base = "http://localhost:" + fake.getAddress().getPort() + "/?";
        // checkResponse gives null when every header fits, and otherwise an error naming the
        // failing header.
        assertNull(app.updateListener.checkResponse((HttpURLConnection) new URL(base + "ok").openConnection(), "critical"));
        assertEquals("error: last-updated", app.updateListener.checkResponse((HttpURLConnection) new URL(base + "old").openConnection(), "critical"));
        assertEquals("error: project-name", app.updateListener.checkResponse((HttpURLConnection) new URL(base + "other").openConnection(), "critical"));
        // The install listener checking for project shop rejects a response whose Project-Update
        // is critical.
        assertEquals("error: project-update", app.downloadListener.checkResponse((HttpURLConnection) new URL(base + "ok").openConnection(), "shop"));
        fake.stop(0);

        File evil = new File(Paths.landlordDir, "evil.zip");
        // An entry named ../outside.txt points outside the target folder; unzip must return false
        // and write nothing beside it.
        zip(evil, "../outside.txt", "x");
        File into = new File(Paths.landlordDir, "into");
        assertFalse(app.unzip(evil, into));
        assertFalse(new File(Paths.landlordDir, "outside.txt").exists());
    }
}
