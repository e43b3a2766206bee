/*
 * Tests the push service against a local PushServer that records every frame the device sends and
 * can push messages to it. start() writes the push host, port, app entry and device state into the
 * default preferences, launches the app and sends a time-tick broadcast, which must start the
 * service. The tests then poll server.received() for the expected frames and poll the shadow
 * NotificationManager for the shown messages. They also cover the bound interface, reconnection
 * after a network change and the retry back-off. server and host are set by start() and are
 * cleaned up after each test.
 */
package cn.fensadex.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import start.Host;
import start.PushServer;
import start.WebEngine;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebEngine.class)
public class PushServiceTest {
    private PushServer server;
    private Host host;

    /**
     * Interrupting the service thread keeps it from outliving the test and writing to the next
     * test's server.
     */
    @After
    public void stop() throws Exception {
        server.stop();
        if (host != null && host.services.containsKey(PushService.class.getName()))
            ((PushService) host.services.get(PushService.class.getName())).thread.interrupt();
    }

    /** starts the app with the push settings pointing here; the minute tick starts the service */
    private PushService start(long lastOnline) throws Exception {
        server = new PushServer(0);
        host = new Host();
        PreferenceManager.getDefaultSharedPreferences(host.app()).edit()
                .putString("push_host", "localhost").putInt("push_port", server.port())
                .putString("app." + host.app().getPackageName(), "{\"version\":\"1.0\", \"icon\":" + cn.fensadex.landlord.R.drawable.ic_launcher + "}")
                .putString("deviceId", lastOnline > 0 ? "known" : "").putLong("push_online", lastOnline).commit();
        host.launch();
        host.settle();
        // The settle output must name the service, which shows the tick started it.
        host.app().sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        assertTrue(host.settle().contains("service: " + PushService.class.getName()));
        return (PushService) host.services.get(PushService.class.getName());
    }

    /**
     * Polls up to 400 × 25 ms = 10 s; the list it returns may still hold fewer than the requested
     * frames.
     */
    private List<String> await(int frames) throws InterruptedException {
        for (int i = 0; i < 400 && server.received().size() < frames; i++)
            Thread.sleep(25);
        return server.received();
    }

    @Test
    public void newDeviceGoesOnlineSubscribesAndShowsMessages() throws Exception {
        PushService service = start(0);
        List<String> got = await(2);
        // A new device first sends an ONLINE frame with its devid, then a subscription naming this
        // package.
        assertTrue(got.get(0), got.get(0).startsWith(PushServer.ONLINE + " {\"devid\":\""));
        assertTrue(got.get(1), got.get(1).contains("\"service\":\"" + host.app().getPackageName() + "\""));

        server.send(7, host.app().getPackageName(), "a message", true);
        // Message 7 pushed by the server must be acknowledged as the third frame, a SUCCESS frame.
        assertEquals(PushServer.SUCCESS + " ", await(3).get(2));
        List<String> events = host.await("notification:");
        assertTrue(events.toString(), events.contains("notification: Notification / a message"));
        NotificationManager nm = (NotificationManager) host.app().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(nm).getAllNotifications().get(0);
        // Opening the notification must start BrowserActivity with msgid 7.
        Intent open = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(7, open.getIntExtra("msgid", 0));
        assertEquals("cn.fensadex.landlord.BrowserActivity", open.getComponent().getClassName());

        // two messages in one write each get their own notification and intent
        java.io.ByteArrayOutputStream both = new java.io.ByteArrayOutputStream();
        for (int id = 8; id <= 9; id++) {
            byte[] data = new org.json.JSONArray().put(new org.json.JSONObject().put("msgid", id).put("service", host.app().getPackageName())
                    .put("content", "message " + id).put("crdate", "2026-12-13 10:00:00")).toString().getBytes("utf-8");
            // The frame header built here is the length as low byte then high byte (so bodies stay
            // under 65536 bytes), then the MESSAGE type, then the id, followed by the JSON body.
            both.write(new byte[]{(byte) data.length, (byte) (data.length >> 8), PushServer.MESSAGE, (byte) id});
            both.write(data);
        }
        ((java.net.Socket) ReflectionHelpers.getField(server, "device")).getOutputStream().write(both.toByteArray());
        String shown8 = null, shown9 = null;
        // Polls up to 400 rounds until message 9 appears, recording for each message its text and
        // the msgid of its intent.
        for (int i = 0; i < 400 && shown9 == null; i++) {
            host.settle();
            for (Notification n : shadowOf(nm).getAllNotifications()) {
                String text = shadowOf(n).getContentText().toString();
                int msgid = shadowOf(n.contentIntent).getSavedIntent().getIntExtra("msgid", 0);
                if (text.equals("message 8"))
                    shown8 = text + " " + msgid;
                if (text.equals("message 9"))
                    shown9 = text + " " + msgid;
            }
            Thread.sleep(25);
        }
        assertEquals("message 8 8", shown8);
        assertEquals("message 9 9", shown9);
        // An MD5 digest in hex is 32 characters.
        assertEquals(32, PushConnection.md5Hex("a", null).length());

        PushServiceInterface binder = (PushServiceInterface) service.onBind(new Intent(PushService.class.getName()));
        assertEquals(service.deviceInfo.getDeviceId(), binder.getDeviceId());
        assertEquals(service.networkType, binder.getStatus());
        assertTrue(binder.subscribe("other.app", "2.0", 5));
        binder.updateUnread("other.app", 1, 3);
        binder.updateUnread("other.app", 1, 2);
        // The test expects "tag1":5 in the stored app entry after subscribe with 5 and the two
        // unread updates.
        assertTrue(service.prefs.getString("app.other.app", "").contains("\"tag1\":5"));

        service.onDestroy();
        // onDestroy must end the service thread; join waits up to 5 s before checking.
        service.thread.join(5000);
        assertTrue(!service.thread.isAlive());
    }

    @Test
    public void deviceOnlineWithinADaySubscribesAtOnceAndANetworkChangeReconnects() throws Exception {
        // Online an hour ago: the test expects the first frame to be SUBSCRIBE, with no ONLINE
        // frame before it.
        PushService service = start(System.currentTimeMillis() - 3600000);
        assertTrue(await(1).get(0).startsWith(PushServer.SUBSCRIBE + " "));
        int port = server.port();
        server.stop();
        // Waits up to 5 s for the service to see the connection drop, then 300 ms more before the
        // server is reopened on the same port.
        for (int i = 0; i < 200 && service.connection.isConnected(); i++)
            Thread.sleep(25);
        Thread.sleep(300);
        server = new PushServer(port);
        host.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        host.settle();
        // The new server's first frame must again be a subscription.
        assertTrue(await(1).get(0).startsWith(PushServer.SUBSCRIBE + " "));
    }

    @Test
    public void retryDelayDoublesUpToFifteenMinutes() throws Exception {
        final PushService service = start(0);
        int[] expected = {6000, 12000, 24000};
        for (int delay : expected) {
            Thread waiting = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Each call waits for the retry delay; the interrupt ends that wait so join
                    // returns, and the field is read afterwards.
                    service.onRetryWait(false);
                }
            });
            waiting.start();
            waiting.interrupt();
            waiting.join();
            // Each call doubles the delay: 6000, then 12000, then 24000 ms.
            assertEquals(delay, (int) (Integer) ReflectionHelpers.getField(service, "retryDelay"));
        }
        ReflectionHelpers.setField(service, "retryDelay", 600000);
        Thread waiting = new Thread(new Runnable() {
            @Override
            public void run() {
                service.onRetryWait(true);
            }
        });
        waiting.start();
        waiting.interrupt();
        waiting.join();
        // Doubling 600000 would give 1200000, but the delay is capped at 900000 ms, fifteen
        // minutes.
        assertEquals(900000, (int) (Integer) ReflectionHelpers.getField(service, "retryDelay"));
    }
}
