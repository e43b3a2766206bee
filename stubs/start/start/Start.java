package start;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The start command: runs the app on Robolectric and stands in for the page's script, reading one
 * bridge call a line (jself://win/0/open/page2.html/second) and printing what the app answers and
 * does; a line "push PACKAGE TEXT" has the push server send that app a message.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {WebEngine.class, GpsStatusStandIn.class})
public class Start {
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures())
            System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        new AppServer(new java.io.File("stubs/start/www"), 8080);
        PushServer push = new PushServer(0);
        Host host = new Host();
        android.preference.PreferenceManager.getDefaultSharedPreferences(host.app()).edit()
                .putString("push_host", "localhost").putInt("push_port", push.port())
                .putString("app." + host.app().getPackageName(), "{\"version\":\"1.0\", \"icon\":" + cn.fensadex.landlord.R.drawable.ic_launcher + "}")
                .commit();
        host.launch();
        print(host);
        // the system's minute tick, which starts the push service
        host.app().sendBroadcast(new android.content.Intent(android.content.Intent.ACTION_TIME_TICK));
        print(host);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "utf-8"));
        int messageId = 0;
        for (String line; (line = in.readLine()) != null; ) {
            if (line.trim().length() == 0)
                continue;
            if (host.front() == null)
                break;
            if (line.startsWith("push ")) {
                // "push PACKAGE TEXT": the push server sends that app a message
                String[] words = line.split(" ", 3);
                push.send(++messageId, words[1], words[2], false);
                Thread.sleep(500);
                print(host);
                continue;
            }
            System.out.println("> " + line.trim());
            System.out.println("= " + host.bridge(line.trim()));
            print(host);
        }
    }

    private static void print(Host host) throws InterruptedException {
        for (String event : host.settle())
            System.out.println(event.replaceAll("\\s+", " "));
    }
}
