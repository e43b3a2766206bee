package cn.fensadex.landlord;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import cn.fensadex.download.NoticeScheduler;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;

import start.GpsStatusStandIn;
import start.Host;
import start.WebEngine;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {WebEngine.class, GpsStatusStandIn.class})
public class SensorsShareAndPayTest {
    private Host host;
    private BrowserActivity main;

    // Starts main and settles its first load; each test calls it first, since there is no Before
    // method.
    private void launch() throws Exception {
        WebEngine.take();
        host = new Host();
        main = host.launch();
        host.settle();
    }


    // Bridge arguments travel as path segments, so each one is URL-encoded.
    private static String enc(String s) throws Exception {
        return URLEncoder.encode(s, "utf-8");
    }

    @Test
    public void noticeKeptAcrossRestartsIsPostedAtItsMinute() throws Exception {
        launch();
        // The current minute, in the yyyy-MM-dd HH:mm form that addNotice takes, so this notice is
        // due at the next tick.
        String now = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date());
        // Arguments are the time, the text, then a title and a page; the page is later resolved
        // under the asset base.
        assertEquals("true", host.bridge("jself://app/0/addNotice/" + enc(now) + "/" + enc("meeting") + "/Plan/" + enc("plan.html")));
        assertEquals("true", host.bridge("jself://app/0/addNotice/" + enc("2031-01-01 08:00") + "/later"));
        // Cancelling by the same time removes the later notice, so only two get posted.
        assertEquals("true", host.bridge("jself://app/0/cancelNotices/" + enc("2031-01-01 08:00")));
        // A time that does not parse answers false.
        assertEquals("false", host.bridge("jself://app/0/addNotice/" + enc("not a date") + "/x"));
        // A time 300000 ms, five minutes, in the past is still expected to be posted at the tick.
        String missed = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date(System.currentTimeMillis() - 300000));
        assertEquals("true", host.bridge("jself://app/0/addNotice/" + enc(missed) + "/missed"));

        // A fresh scheduler acts as the app after a restart and has to find the saved notices to
        // post them.
        NoticeScheduler restarted = new NoticeScheduler();
        restarted.register(host.app());
        restarted.onReceive(host.app(), new Intent(Intent.ACTION_TIME_TICK));
        NotificationManager nm = (NotificationManager) host.app().getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = shadowOf(nm).getAllNotifications();
        assertEquals(2, posted.size());
        // Post order is not fixed, so the meeting notice is picked by its text.
        Notification meeting = posted.get(shadowOf(posted.get(0)).getContentText().toString().equals("meeting") ? 0 : 1);
        assertEquals("meeting", shadowOf(meeting).getContentText().toString());
        Intent open = shadowOf(meeting.contentIntent).getSavedIntent();
        assertEquals("file:///android_asset/plan.html", open.getStringExtra("url"));
        // Once the notices are posted, no timed entry is left in preferences.
        assertTrue(!host.app().getSharedPreferences(host.app().getPackageName(), 0).contains("timed"));
    }

    @Test
    public void shakesAreCountedAndReachThePage() throws Exception {
        launch();
        SensorManager sm = (SensorManager) host.app().getSystemService(Context.SENSOR_SERVICE);
        // Robolectric offers no accelerometer until one is added.
        shadowOf(sm).addSensor(org.robolectric.shadows.ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        Sensor accelerometer = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // setSensor/2 turns on shake watching.
        host.bridge("jself://app/0/setSensor/2");
        // Three readings of 20 on the x axis make up the three shakes.
        for (int i = 0; i < 3; i++)
            shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                    .setValues(new float[]{20, 0, 0}).setTimestamp(i).build());
        // The test waits 650 ms before a calm reading near gravity, after which the page is told
        // of 3 shakes.
        Thread.sleep(650);
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                .setValues(new float[]{0, 0, 9}).setTimestamp(9).build());
        assertTrue(host.settle().contains("page main: javascript:if (app_onshake) app_onshake(3)"));
    }

    @Test
    public void locationsFromGpsAndTheCellCacheReachThePage() throws Exception {
        launch();
        LocationManager lm = (LocationManager) host.app().getSystemService(Context.LOCATION_SERVICE);
        // With GPS off, the position has to come from the cell.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        GsmCellLocation cell = new GsmCellLocation();
        cell.setLacAndCid(9, 7);
        TelephonyManager tm = (TelephonyManager) host.app().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setCellLocation(cell);
        // A cached position keyed by cid and lac; the page gets it with provider lbs, lon before
        // lat.
        host.app().getSharedPreferences(host.app().getPackageName(), 0).edit().putString("cid=7&lac=9", "lat=30.5&lng=120.25").commit();
        host.bridge("jself://app/0/setSensor/4");
        List<String> events = host.settle();
        assertTrue(events.toString(), Host.has(events, "app_location({\"provider\":\"lbs\",\"lon\":120.25,\"lat\":30.5"));
        // Also expects a toast asking to turn GPS on.
        assertTrue(Host.has(events, "toast: " + main.getString(R.string.str_opengps)));
        // setSensor/0 ends this watch before GPS is enabled.
        host.bridge("jself://app/0/setSensor/0");

        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        host.bridge("jself://app/0/setSensor/4");
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(31.25);
        fix.setLongitude(121.5);
        fix.setTime(System.currentTimeMillis());
        // A simulated GPS fix reaches the page with provider gps.
        shadowOf(lm).simulateLocation(fix);
        assertTrue(Host.has(host.settle(), "app_location({\"provider\":\"gps\",\"lon\":121.5,\"lat\":31.25"));
        host.bridge("jself://app/0/setSensor/0");
    }

    @Test
    public void shareSendsTextAndPictures() throws Exception {
        launch();
        // SendMessage with only text starts the messaging app with the text as sms_body.
        assertEquals("true", host.bridge("jself://app/0/share/SendMessage/" + enc("hello")));
        Intent sent = shadowOf(main).getNextStartedActivity();
        assertEquals("hello", sent.getStringExtra("sms_body"));
        assertEquals("com.android.mms", sent.getComponent().getPackageName());
        assertEquals("true", host.bridge("jself://app/0/share/SendMessage/" + enc("look") + "/" + enc("/sdcard/a.jpg")));
        sent = shadowOf(main).getNextStartedActivity();
        assertEquals("image/*", sent.getType());
        assertEquals("file:///sdcard/a.jpg", sent.getParcelableExtra(Intent.EXTRA_STREAM).toString());
        // An unknown share channel answers false.
        assertEquals("false", host.bridge("jself://app/0/share/Nobody/x"));
    }

    @Test
    public void payIsRefusedWithoutMerchantAndAnswersUnpaid() throws Exception {
        launch();
        // With no merchant id stored, the payment answers false to id 3.
        host.bridge("jself://app/3/pay/UnionPay/" + enc("{\"tn\": \"201612130001\"}"));
        assertTrue(host.settle().contains("page main: javascript:app._result(3, false)"));

        // The merchant id is stored under the channel name plus .merchant.
        host.app().getSharedPreferences(host.app().getPackageName(), 0).edit().putString("UnionPay.merchant", "898000").commit();
        Intent intent = new Intent(main, BrowserActivity.class).putExtra("name", "shop").putExtra("url", "file:///android_asset/shop.html");
        // Pays from a second page, shop, to show that the answer goes back to the calling page.
        host.start(intent, main, -1);
        host.settle();
        // A tn of this short form is refused and answers false.
        host.bridge("jself://app/4/pay/UnionPay/" + enc("{\"tn\": \"short\"}"));
        assertTrue(host.settle().contains("page shop: javascript:app._result(4, false)"));
        // A well-formed tn opens PayActivity, which finishes, and the page gets false.
        host.bridge("jself://app/5/pay/UnionPay/" + enc("{\"tn\": \"201612130001\"}"));
        List<String> events = host.settle();
        assertTrue(Host.has(events, "finished: PayActivity"));
        assertTrue(events.contains("page shop: javascript:app._result(5, false)"));
    }
}
