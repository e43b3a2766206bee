/*
 * Robolectric tests that drive the page bridge end to end. Each test serves a fresh temporary
 * folder over HTTP on port 8080, launches the browser activity through Host and sends jself URLs
 * made of object key, callback number, method and URL-encoded arguments. host.bridge returns the
 * immediate answer as text, while host.settle and host.await collect the page loads and JavaScript
 * that follow. Asynchronous answers come back as app._result calls carrying the same callback
 * number.
 */
package cn.fensadex.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.fensadex.landlord.BrowserActivity;

import java.io.File;
import java.io.FileWriter;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import start.AppServer;
import start.Host;
import start.WebEngine;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebEngine.class)
public class AppBridgeTest {
    private Host host;
    private BrowserActivity main;
    private AppServer server;
    private File www;

    @Before
    public void launch() throws Exception {
        www = java.nio.file.Files.createTempDirectory("www").toFile();
        server = new AppServer(www, 8080);
        WebEngine.take();
        host = new Host();
        main = host.launch();
        host.settle();
    }

    @After
    public void stop() {
        server.stop();
    }

    /**
     * Creates an element through app.create and returns it as a View, or null when the element is
     * not a View. It also checks that the answer is an object key and that the page holds an
     * element with the parsed id.
     */
    private View create(String type, String values) throws Exception {
        String made = host.bridge("jself://app/0/create/" + type + "/" + java.net.URLEncoder.encode(values, "utf-8"));
        assertTrue(made, made.startsWith("{_KEY:\"_obj"));
        // The id starts right after the 11 characters of {_KEY:"_obj and runs to the next quote,
        // so the answer {_KEY:"_obj12"} gives 12.
        int id = Integer.parseInt(made.substring(11, made.indexOf('"', 11)));
        ViewPlugin element = Host.page(main).getElement(id);
        assertEquals(id, element.getId());
        return element instanceof View ? (View) element : null;
    }

    private String key(View view) {
        return "_obj" + view.getId();
    }


    @Test
    public void createdElementsAnswerMethodsAndSendEvents() throws Exception {
        View button = create("Button", "{text:'OK'}");
        assertEquals("OK", ((TextView) button).getText().toString());
        assertTrue(button.getParent() == Host.page(main).getParent());
        // Registering a click handler answers "true"; a native click then runs the element's
        // onclick in the page.
        assertEquals("true", host.bridge("jself://" + key(button) + "/0/setEvent/click/1"));
        button.performClick();
        assertTrue(host.settle().contains("page main: javascript:" + key(button) + ".onclick()"));
        // With three padding values, the second one becomes the left padding.
        host.bridge("jself://" + key(button) + "/0/setPadding/1/2/3");
        assertEquals(2, button.getPaddingLeft());
        host.bridge("jself://" + key(button) + "/0/setVisible/0");
        assertEquals(View.GONE, button.getVisibility());
        assertEquals("false", host.bridge("jself://" + key(button) + "/0/isVisible"));
        host.bridge("jself://" + key(button) + "/0/setFrame/5/6/70/80");
        assertEquals(70, button.getLayoutParams().width);
        // A call missing its argument answers "void" and leaves a usage message in the element's
        // lastError.
        assertEquals("void", host.bridge("jself://" + key(button) + "/0/setText"));
        assertEquals("Usage: Button.setText(string)", host.bridge("jself://" + key(button) + "/0/lastError"));
        assertEquals("null", host.bridge("jself://" + key(button) + "/0/getTag"));

        // Creation values may be given as a JavaScript object literal, as for the button, or as a
        // query string like this one.
        View toggle = create("Switch", "checked=0");
        host.bridge("jself://" + key(toggle) + "/0/setEvent/change/1");
        host.bridge("jself://" + key(toggle) + "/0/setChecked/1");
        assertTrue(host.settle().contains("page main: javascript:" + key(toggle) + ".onchange(true)"));

        View seek = create("SeekBar", "max=10");
        host.bridge("jself://" + key(seek) + "/0/setEvent/change/1");
        ((SeekBar) seek).setProgress(4);
        // Only the start of the onchange call is matched, so whatever follows the progress value
        // is not pinned down.
        assertTrue(Host.has(host.settle(), key(seek) + ".onchange(4"));

        View text = create("TextView", "text=a");
        host.bridge("jself://" + key(text) + "/0/setHtml/" + "%3Cb%3Ebold%3C%2Fb%3E");
        assertEquals("bold", ((TextView) text).getText().toString());
        // The original key listener is kept to check that turning editing back on restores this
        // same object rather than a new one.
        android.text.method.KeyListener typing = ((TextView) text).getKeyListener();
        assertEquals("true", host.bridge("jself://" + key(text) + "/0/isEditable"));
        host.bridge("jself://" + key(text) + "/0/setEditable/false");
        assertEquals("false", host.bridge("jself://" + key(text) + "/0/isEditable"));
        assertEquals(null, ((TextView) text).getKeyListener());
        host.bridge("jself://" + key(text) + "/0/setEditable/true");
        assertEquals("true", host.bridge("jself://" + key(text) + "/0/isEditable"));
        assertTrue(typing != null && typing == ((TextView) text).getKeyListener());
        View locked = create("TextView", "text=b&editable=false");
        // "1" is accepted as true, and an element created with editable=false can still be made
        // editable.
        host.bridge("jself://" + key(locked) + "/0/setEditable/1");
        assertEquals("true", host.bridge("jself://" + key(locked) + "/0/isEditable"));

        for (String type : new String[]{"CheckBox", "TextField", "WebView"})
            create(type, "");
        android.widget.AutoCompleteTextView combo = (android.widget.AutoCompleteTextView) create("ComboBox", "threshold=1");
        host.bridge("jself://" + key(combo) + "/0/setData/" + java.net.URLEncoder.encode("[\"Flat 1\",\"Flat 2\",\"Shop 3\"]", "utf-8"));
        assertEquals(3, combo.getAdapter().getCount());
        assertEquals("Shop 3", combo.getAdapter().getItem(2));
        combo.getOnItemClickListener().onItemClick(null, null, 1, 1);
        assertTrue(host.settle().contains("page main: javascript:" + key(combo) + ".onclick(1)"));
        ViewGroup scroll = (ViewGroup) create("ScrollView", "data=Lease terms");
        assertEquals("Lease terms", ((TextView) scroll.getChildAt(0)).getText().toString());
        // setData replaces the scroll view's single text child instead of adding another.
        host.bridge("jself://" + key(scroll) + "/0/setData/Second");
        assertEquals(1, scroll.getChildCount());
        assertEquals("Second", ((TextView) scroll.getChildAt(0)).getText().toString());
        String dialog = host.bridge("jself://app/0/create/Dialog/");
        // A Dialog is not a View, so its key is taken whole: the text after the 7 characters of
        // {_KEY:" up to the next quote.
        String dialogKey = dialog.substring(7, dialog.indexOf('"', 7));
        host.bridge("jself://" + dialogKey + "/0/setEvent/dismiss/1");
        host.bridge("jself://" + dialogKey + "/0/show");
        host.settle();
        Dialog shown = ShadowDialog.getLatestDialog();
        assertTrue(shown.isShowing());
        host.bridge("jself://" + dialogKey + "/0/close");
        // The handler was registered for dismiss, yet closing the dialog calls onclose in the
        // page.
        assertTrue(host.settle().contains("page main: javascript:" + dialogKey + ".onclose()"));

        assertEquals("null", host.bridge("jself://app/0/create/Nothing/"));
        assertEquals("Nothing is not an element type", host.bridge("jself://app/0/lastError"));
    }

    @Test
    public void datePickerReturnsThroughCallback() throws Exception {
        // The picker answers "null" at once; the chosen date reaches the page later through
        // app._result with callback number 3.
        assertEquals("null", host.bridge("jself://app/3/datePicker"));
        host.settle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        DatePicker picker = (DatePicker) shadowOf(dialog).getView();
        picker.updateDate(2024, 2, 5);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // DatePicker months count from zero, so the month index set above appears one higher,
        // zero-padded, in the text the page receives.
        assertTrue(host.settle().contains("page main: javascript:app._result(3, \"2024-03-05\")"));
    }

    @Test
    public void requestGetsPostsAndUploads() throws Exception {
        FileWriter out = new FileWriter(new File(www, "data.txt"));
        out.write("plain file");
        out.close();
        host.bridge("jself://app/1/request/" + java.net.URLEncoder.encode("http://localhost:8080/data.txt", "utf-8"));
        assertTrue(Host.has(host.await("app._result(1"), "app._result(1, \"plain file\")"));

        // A fourth path part holding the encoded a=1&b=x is posted as form fields, and the
        // server's JSON answer is passed on as an object, not a quoted string.
        host.bridge("jself://app/2/request/" + java.net.URLEncoder.encode("http://localhost:8080/form", "utf-8") + "/a%3D1%26b%3Dx");
        assertTrue(Host.has(host.await("app._result(2"), "app._result(2, {\"fields\":{\"a\":\"1\",\"b\":\"x\"}"));

        File upload = cn.fensadex.landlord.AndroidApp.resolveFile("photo.jpg", false);
        upload.getParentFile().mkdirs();
        FileWriter photo = new FileWriter(upload);
        photo.write("jpeg bytes");
        photo.close();
        // A part of the form name=path names a local file to send; the server stores it under
        // uploads with its own file name, while the plain field a=1 still arrives.
        host.bridge("jself://app/4/request/" + java.net.URLEncoder.encode("http://localhost:8080/upload", "utf-8")
                + "/a%3D1/pic%3D" + java.net.URLEncoder.encode(upload.getAbsolutePath(), "utf-8"));
        List<String> uploaded = host.await("app._result(4");
        assertTrue(Host.has(uploaded, "\"filename\":\"photo.jpg\""));
        assertTrue(Host.has(uploaded, "\"fields\":{\"a\":\"1\"}"));
        assertEquals("jpeg bytes", new String(java.nio.file.Files.readAllBytes(new File(www, "uploads/photo.jpg").toPath())));

        // A body of 100000 characters must come back whole in a single _result call when the extra
        // false argument is given.
        char[] big = new char[100000];
        java.util.Arrays.fill(big, 'x');
        out = new FileWriter(new File(www, "big.txt"));
        out.write(big);
        out.close();
        host.bridge("jself://app/5/request/" + java.net.URLEncoder.encode("http://localhost:8080/big.txt", "utf-8") + "/false");
        assertTrue(Host.has(host.await("app._result(5"), "app._result(5, \"" + new String(big) + "\")"));
    }

    @Test
    public void checkUpdatePostsNotification() throws Exception {
        // The update check reads version/android.json from the server and posts a notification
        // whose text ends with the description field.
        new File(www, "version").mkdirs();
        FileWriter out = new FileWriter(new File(www, "version/android.json"));
        out.write(new JSONObject().put("version", "{ver: 2.0}").put("download", "http://localhost:8080/a.apk")
                .put("description", "new build").toString());
        out.close();
        host.bridge("jself://app/0/checkUpdate");
        assertTrue(Host.has(host.await("notification:"), "notification: Landlord / new build"));
    }

    @Test
    public void settingsGoBackAndUsageErrors() throws Exception {
        assertEquals("true", host.bridge("jself://app/0/setValue/update_time/60"));
        assertEquals("60", host.bridge("jself://app/0/getValue/update_time"));
        // Values set from the page are stored in the package-named preferences under the key with
        // a js_ prefix.
        assertEquals("60", main.getSharedPreferences(main.getPackageName(), 0).getString("js_update_time", null));
        assertEquals("void", host.bridge("jself://app/0/setValue/only"));
        assertEquals("Usage: app.setValue(key, value)", host.bridge("jself://app/0/lastError"));

        host.bridge("jself://app/0/setGoBack/home.html");
        // After setGoBack, pressing back loads the named file from the Android assets folder into
        // the main page.
        main.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(0, android.view.KeyEvent.KEYCODE_BACK));
        assertTrue(host.settle().contains("page main: file:///android_asset/home.html"));
    }

    @Test
    public void activityResultReachesThePageThatAsked() throws Exception {
        host.bridge("jself://app/7/camera/" + java.net.URLEncoder.encode("{\"items\":[]}", "utf-8"));
        // The camera request starts an activity for result, tagging the intent with the name of
        // the page that asked.
        Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals("main", started.getStringExtra("browser"));
        // The result extra's JSON is handed to that page's app._result with the same request
        // number, unquoted.
        Intent result = new Intent().putExtra("result", "{\"photo\":\"a.jpg\"}");
        ((cn.fensadex.landlord.AndroidApp) main.getApplication()).forwardResult(7, result);
        assertTrue(host.settle().contains("page main: javascript:app._result(7, {\"photo\":\"a.jpg\"})"));
    }
}
