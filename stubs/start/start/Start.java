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
 * does.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebEngine.class)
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
        Host host = new Host();
        host.launch();
        print(host);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "utf-8"));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.trim().length() == 0)
                continue;
            if (host.front() == null)
                break;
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
