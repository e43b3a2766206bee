/*
 * Exercises the camera, player and about screens that app bridge commands open, with Robolectric
 * shadows doing the device's part. surfaceReady and takePicture send the surface and camera
 * callbacks a device would, since the screens wait for them. The player gets a registered media
 * entry whose duration drives its time texts and seek bar. Results come back to the page as
 * app._result calls carrying the command's id, or show up as finished activities in the events
 * from settle.
 */
package cn.fensadex.landlord;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.view.SurfaceHolder;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import start.Host;
import start.WebEngine;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebEngine.class)
public class ScreensTest {
    private Host host;

    @Before
    public void launch() throws Exception {
        WebEngine.take();
        host = new Host();
        host.launch();
        host.settle();
    }


    /** the system creating a view's surface, which Robolectric does not */
    private static void surfaceReady(android.view.SurfaceView view, int width, int height) {
        // Every registered callback gets a created call and then a changed call with format 0 and
        // the given size, the order a real surface would give.
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(view.getHolder());
            callback.surfaceChanged(view.getHolder(), 0, width, height);
        }
    }

    /** the camera's user taking a picture, with the device's surface and camera callbacks */
    static void takePicture(CameraActivity camera) {
        // The preview surface is sized before the shutter button is clicked.
        surfaceReady(camera.surfaceView, 800, 600);
        camera.takePhotoView.performClick();
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // An 8 by 6 bitmap compressed to JPEG at quality 90 stands in for the picture data the
        // camera would deliver.
        Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        camera.pictureCallback.onPictureTaken(jpeg.toByteArray(), camera.camera);
    }

    @Test
    public void cameraTakesAPictureAndReturnsTheResult() throws Exception {
        // param and options come back in the result, and the bridge id 5 tags the answer.
        String json = "{\"param\": {\"order\": 3}, \"items\": [], \"options\": [\"front\", \"back\"], \"width\": 800, \"height\": 600}";
        host.bridge("jself://app/5/camera/" + URLEncoder.encode(json, "utf-8"));
        assertTrue(Host.has(host.settle(), "CameraActivity"));
        CameraActivity camera = (CameraActivity) host.top();
        takePicture(camera);
        assertEquals(View.VISIBLE, camera.photoView.getVisibility());
        assertEquals(View.VISIBLE, camera.saveButton.getVisibility());

        camera.saveButton.performClick();
        AlertDialog options = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 1 picks back, so the answer's options array holds only that choice.
        shadowOf(options).clickOnItem(1);
        options.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        List<String> events = host.settle();
        assertTrue(Host.has(events, "finished: CameraActivity"));
        // Takes the text between the result call's prefix and its closing parenthesis, which is
        // the JSON answer.
        String result = null;
        for (String event : events)
            if (event.startsWith("page main: javascript:app._result(5, "))
                result = event.substring("page main: javascript:app._result(5, ".length(), event.length() - 1);
        JSONObject answer = new JSONObject(result);
        assertEquals("back", answer.getJSONArray("options").getString(0));
        // param comes back as a JSON string rather than an object, so it is parsed a second time.
        assertEquals(3, new JSONObject(answer.getString("param")).getInt("order"));
        assertTrue(answer.getString("path").startsWith("Pictures/"));
    }

    @Test
    public void playerPlaysSeeksAndFinishesOnCompletion() throws Exception {
        String url = "http://localhost:8080/clip.mp4";
        // 28800000 ms is 8 hours, with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(28800000, 0));
        host.bridge("jself://app/0/play/" + URLEncoder.encode(url, "utf-8"));
        host.settle();
        PlayerActivity player = (PlayerActivity) host.top();
        host.settle();
        surfaceReady(player.videoSurface, 640, 480);
        MediaPlayer media = player.mediaPlayer;
        // the clip's picture size, which the player learns as it prepares
        org.robolectric.util.ReflectionHelpers.setField(shadowOf(media), "videoWidth", 320);
        org.robolectric.util.ReflectionHelpers.setField(shadowOf(media), "videoHeight", 240);
        host.settle();
        assertTrue(media.isPlaying());
        // A clip 8 hours long is shown in the hours form, /08:00:00.
        assertEquals("/08:00:00", ((android.widget.TextView) player.findViewById(R.id.total)).getText().toString());

        // The play button toggles between pause and play.
        player.playButton.performClick();
        assertTrue(!media.isPlaying());
        player.playButton.performClick();
        assertTrue(media.isPlaying());

        // Three quarters of 28800000 is 21600000 ms, 6 hours; releasing the touch seeks there.
        player.seekBar.setProgress(player.seekBar.getMax() * 3 / 4);
        shadowOf(player.seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(player.seekBar);
        assertEquals("06:00:00", player.timeText.getText().toString());
        host.settle();
        assertTrue(media.getCurrentPosition() >= 21600000);
        // After a second of looper time the bar is expected to track the position: 21600000 of
        // 28800000 is 75 percent.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertEquals(75, player.seekBar.getProgress());

        player.onCompletion(media);
        assertTrue(Host.has(host.settle(), "finished: PlayerActivity"));

        // No media info is registered for this URL, and the test expects the player to finish on
        // its own.
        host.bridge("jself://app/0/play/" + URLEncoder.encode("http://localhost:8080/missing.mp4", "utf-8"));
        host.settle();
        surfaceReady(((PlayerActivity) host.top()).videoSurface, 640, 480);
        List<String> events = host.settle();
        assertTrue(events.toString(), Host.has(events, "finished: PlayerActivity"));
    }

    @Test
    public void aboutShowsTheAboutScreen() throws Exception {
        host.bridge("jself://app/0/about");
        assertTrue(Host.has(host.settle(), "AboutActivity"));
        assertEquals(AboutActivity.class, host.top().getClass());
    }

    @Test
    public void timeFormatGrowsHoursForLongVideos() {
        // Built without a lifecycle, since only formatTime is used.
        PlayerActivity player = new PlayerActivity();
        // 200000 ms is 3 min 20 s, shown as mm:ss.
        assertEquals("03:20", player.formatTime(200000));
        // longVideo switches to hh:mm:ss: 3725000 ms is 1 h 2 min 5 s.
        org.robolectric.util.ReflectionHelpers.setField(player, "longVideo", true);
        assertEquals("01:02:05", player.formatTime(3725000));
    }
}
