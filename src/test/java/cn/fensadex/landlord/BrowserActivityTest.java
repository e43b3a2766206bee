package cn.fensadex.landlord;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import cn.fensadex.download.BrowserView;

import java.security.Permission;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import start.Host;
import start.WebEngine;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebEngine.class)
public class BrowserActivityTest {
    private Host host;
    /**
     * The main page from launch, kept to read its window flags and the activities it starts.
     */
    private BrowserActivity main;

    @Before
    public void launch() throws Exception {
        WebEngine.take();
        host = new Host();
        main = host.launch();
    }


    /** Robolectric's WebView hands long presses to no engine, and it draws nothing, so the toolbar's animation is run as its frames would */
    private static void runAnimation(View view) {
        android.view.animation.Animation animation = view.getAnimation();
        // The second sample, 1000 ms in, is expected to be past the animation's end, so the
        // visibility asserted after it has already changed.
        animation.getTransformation(0, new android.view.animation.Transformation());
        animation.getTransformation(1000, new android.view.animation.Transformation());
    }

    @Test
    public void startLoadsHomeAndInjectsBootstrap() throws Exception {
        List<String> events = host.settle();
        // The home page loads first, and the bootstrap script is injected next as the second
        // event.
        assertEquals("page main: file:///android_asset/index.html", events.get(0));
        String boot = events.get(1);
        assertTrue(boot.startsWith("page main: javascript:var _jsbridge"));
        // Every @ placeholder in the bootstrap must have been replaced with a value.
        assertFalse(boot.contains("@title") || boot.contains("@userid") || boot.contains("@baseUrl"));
        assertTrue(boot.contains("title: \"Landlord\""));
        assertTrue(boot.contains("baseUrl: \"file:///android_asset/\""));
        // The bootstrap ends by naming the window and calling app_onload inside try, so a page
        // without that function raises nothing.
        assertTrue(boot.endsWith(";window.name='main';try{app_onload()}catch(e){}"));
        assertTrue((main.getWindow().getAttributes().flags & 0x00000400) != 0);
        host.bridge("jself://apploaded");
        host.settle();
        assertEquals(0, main.getWindow().getAttributes().flags & 0x00000400);
    }

    @Test
    public void fileInputGetsTheChosenFile() throws Exception {
        host.settle();
        // Records every value the chooser hands back, so a cancel can be told apart from a
        // delivery.
        final List<Uri[]> chosen = new java.util.ArrayList<Uri[]>();
        ValueCallback<Uri[]> callback = new ValueCallback<Uri[]>() {
            @Override
            public void onReceiveValue(Uri[] value) {
                chosen.add(value);
            }
        };
        BrowserView view = Host.page(main);
        // Returning true means the client keeps the callback; it starts a content-picking activity
        // with request code 10.
        assertTrue(shadowOf(view).getWebChromeClient().onShowFileChooser(view, callback, new Params()));
        org.robolectric.shadows.ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(10, started.requestCode);
        assertEquals(Intent.ACTION_GET_CONTENT, started.intent.getAction());
        // A cancel delivers nothing, yet the callback is kept, because the later OK result still
        // reaches it.
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        assertTrue(chosen.isEmpty());
        Uri file = Uri.parse("content://files/lease.pdf");
        // The chosen Uri arrives as a one-element array.
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(file));
        assertEquals(1, chosen.size());
        assertEquals(1, chosen.get(0).length);
        assertEquals(file, chosen.get(0)[0]);
    }

    /** The WebView's own parameters of a file input */
    private static class Params extends WebChromeClient.FileChooserParams {
        public int getMode() { return MODE_OPEN; }
        public String[] getAcceptTypes() { return new String[]{""}; }
        public boolean isCaptureEnabled() { return false; }
        public CharSequence getTitle() { return null; }
        public String getFilenameHint() { return null; }
        public Intent createIntent() { return null; }
    }

    @Test
    public void winAndOpenerActOnPages() throws Exception {
        host.settle();
        // open takes an encoded URL and a window name and answers void; the query becomes
        // app.search in the new page's bootstrap.
        assertEquals("void", host.bridge("jself://win/0/open/page2.html%3Fa%3D1/second"));
        List<String> events = host.settle();
        assertTrue(Host.has(events, "name=second"));
        assertTrue(Host.has(events, "page second: javascript:var _jsbridge"));
        assertTrue(Host.has(events, "window.name='second';app.search='?a=1';"));
        Activity second = host.top();
        assertTrue(second != main);
        // The new page records the name of the page that opened it.
        assertEquals("main", Host.page(second).getOpener());

        // opener targets the page that opened the current one, and eval runs the decoded script
        // there, x=1.
        host.bridge("jself://opener/0/eval/" + "x%3D1");
        assertTrue(host.settle().contains("page main: javascript:x=1"));
        // navigate loads in the current window, resolved against the asset base.
        host.bridge("jself://win/0/navigate/page3.html");
        assertTrue(host.settle().contains("page second: file:///android_asset/page3.html"));
        // An apostrophe in the query is escaped with a backslash inside app.search's single-quoted
        // string.
        host.bridge("jself://win/0/navigate/page3.html%3Fq%3Dit's");
        assertTrue(Host.has(host.settle(), "app.search='?q=it\\'s';"));
        host.bridge("jself://win/0/back");
        host.bridge("jself://win/0/forward");
        host.settle();
        assertEquals(1, shadowOf((BrowserView) Host.page(second)).getGoBackInvocations());
        assertEquals(1, shadowOf((BrowserView) Host.page(second)).getGoForwardInvocations());

        // An unknown target answers null and logs an error naming it.
        assertEquals(null, host.bridge("jself://nothing/0/eval/1"));
        assertTrue(Host.has(host.settle(), "error: nothing not found"));

        // The Fade argument picks the fade-out exit animation checked below.
        host.bridge("jself://win/0/close/Fade");
        assertTrue(host.settle().contains("finished: BrowserActivity"));
        assertEquals(R.anim.fade_out, shadowOf(second).getPendingTransitionExitAnimationResourceId());
        // With second closed, the opener call answers false instead of running the script.
        assertEquals("false", host.bridge("jself://opener/0/eval/1"));
    }

    @Test
    public void backKeyOnMainAsksTwiceThenExits() throws Exception {
        host.settle();
        // The first press only shows the exiting toast.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(main.getString(R.string.str_exiting), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        // System.exit is intercepted by a security manager that throws from checkExit, so the test
        // JVM keeps running; checkPermission is emptied so installing and restoring the manager
        // are allowed.
        SecurityManager before = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            // The second press calls System.exit(0), which surfaces here as the SecurityException.
            main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        } catch (SecurityException exited) {
            assertEquals("exit 0", exited.getMessage());
        } finally {
            // Restores the earlier manager whatever happened, or later tests would run with exit
            // blocked.
            System.setSecurityManager(before);
        }
        // finish runs before the exit attempt, since the activity is finishing even though the
        // exit was stopped.
        assertTrue(main.isFinishing());
    }

    @Test
    public void closingPageHasToolbarAndHistoryBackKey() throws Exception {
        host.settle();
        android.content.Intent intent = new android.content.Intent(main, BrowserActivity.class);
        // closing set to true gives the page a toolbar; name and url set its window name and its
        // home page.
        intent.putExtra("name", "tools").putExtra("url", "file:///android_asset/a.html").putExtra("closing", true);
        BrowserActivity page = (BrowserActivity) host.start(intent, main, -1);
        host.settle();
        BrowserView view = Host.page(page);
        assertNotNull(page.toolbar);
        assertEquals(View.INVISIBLE, page.toolbar.getVisibility());

        // A long press on the page toggles the toolbar, and the animation has to be run for the
        // new visibility to show.
        shadowOf(view).getOnLongClickListener().onLongClick(view);
        runAnimation(page.toolbar);
        assertEquals(View.VISIBLE, page.toolbar.getVisibility());

        page.toolbar.findViewById(R.id.refresh).performClick();
        assertEquals(1, shadowOf(view).getReloadInvocations());
        // Gives the page history, so the back key on this page goes back instead of asking to
        // exit.
        view.navigate("b.html", true);
        host.settle();
        page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(1, shadowOf(view).getGoBackInvocations());
        page.toolbar.findViewById(R.id.forward).performClick();
        assertEquals(1, shadowOf(view).getGoForwardInvocations());
        // Home reloads the url from the starting intent.
        page.toolbar.findViewById(R.id.gohome).performClick();
        assertTrue(host.settle().contains("page tools: file:///android_asset/a.html"));

        // A second long press hides the toolbar again.
        shadowOf(view).getOnLongClickListener().onLongClick(view);
        runAnimation(page.toolbar);
        assertEquals(View.INVISIBLE, page.toolbar.getVisibility());
        page.toolbar.findViewById(R.id.close).performClick();
        assertTrue(page.isFinishing());
    }
}
