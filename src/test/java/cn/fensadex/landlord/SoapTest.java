package cn.fensadex.landlord;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import start.AppServer;
import start.Host;
import start.WebEngine;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebEngine.class)
public class SoapTest {
    private Host host;
    private AppServer server;
    private AndroidApp app;

    @Before
    public void launch() throws Exception {
        server = new AppServer(Files.createTempDirectory("www").toFile(), 8080);
        WebEngine.take();
        host = new Host();
        // The app is kept so the tests can read scriptObjects.
        app = (AndroidApp) host.launch().getApplication();
        host.settle();
    }

    @After
    public void stop() {
        server.stop();
    }

    private static String enc(String s) throws Exception {
        return URLEncoder.encode(s, "utf-8");
    }


    private void load(String name, String url) throws Exception {
        host.bridge("jself://app/0/loadService/" + name + "/" + enc(url));
        // Polls up to 200 times at 25 ms, about 5 s, since registration happens off the calling
        // thread; a service that never registers uses up the whole wait.
        for (int i = 0; i < 200 && !app.scriptObjects.containsKey(name); i++)
            Thread.sleep(25);
    }

    @Test
    public void loadedServiceAnswersCallsAndCallbacks() throws Exception {
        load("calc", "http://localhost:8080/soap/calc");
        assertTrue(Host.has(host.settle(), "page main: javascript:var calc = {_KEY:\"calc\",_fn:\"Add Divide Concat Not Types\"};_jsbridge.apply(calc);"));
        // Id 0 blocks and answers with the result directly.
        assertEquals("5", host.bridge("jself://calc/0/Add/" + enc("{\"a\": 2, \"b\": 3}")));
        // A nonzero id answers null at once and later delivers the result through calc._result
        // with that id.
        assertEquals("null", host.bridge("jself://calc/9/Concat/" + enc("{\"a\": \"x\", \"b\": \"y\"}")));
        assertTrue(Host.has(host.await("calc._result(9"), "page main: javascript:calc._result(9, \"xy\")"));
    }

    @Test
    public void parametersAreTypedAndFaultsAnswerNull() throws Exception {
        load("calc", "http://localhost:8080/soap/calc");
        // The answer lists each parameter's type as it was sent: 2 becomes int and true boolean,
        // while password, pass and the quoted 2.5 stay strings.
        assertEquals("a:int b:string c:boolean password:string pass:string d:string",
                host.bridge("jself://calc/0/Types/" + enc("{\"a\": 2, \"b\": \"s\", \"c\": true, \"password\": \"123\", \"pass\": \"1.5\", \"d\": \"2.5\"}")));
        assertEquals("false", host.bridge("jself://calc/0/Not/" + enc("{\"flag\": true}")));
        // Division by zero raises a fault, and a fault answers null.
        assertEquals("null", host.bridge("jself://calc/0/Divide/" + enc("{\"a\": 1, \"b\": 0}")));
    }

    @Test
    public void wsdlWithoutNamespaceRegistersNothing() throws Exception {
        HttpServer bare = HttpServer.create(new InetSocketAddress(0), 0);
        // Serves, for any path, a WSDL whose root declares no namespace.
        bare.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws java.io.IOException {
                byte[] wsdl = "<definitions><wsdl:operation name=\"Add\"/></definitions>".getBytes("utf-8");
                ex.sendResponseHeaders(200, wsdl.length);
                ex.getResponseBody().write(wsdl);
                ex.close();
            }
        });
        bare.start();
        load("bare", "http://localhost:" + bare.getAddress().getPort() + "/svc");
        // load has already waited out its polling; this pause covers any late registration before
        // the server stops.
        Thread.sleep(300);
        bare.stop(0);
        assertFalse(app.scriptObjects.containsKey("bare"));
        assertFalse(Host.has(host.settle(), "var bare"));
    }
}
