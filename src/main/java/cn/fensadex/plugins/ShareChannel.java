package cn.fensadex.plugins;

import android.app.Activity;

/**
 * A channel that app.share sends text or pictures through; each call answers whether it was sent.
 */
public interface ShareChannel {
    /**
     * A false return means the channel did not send.
     */
    boolean sendText(Activity activity, String text);

    boolean sendImage(Activity activity, String path, String title);

    /**
     * sendRich and sendCard take the same arguments. How each form appears is up to the channel.
     */
    boolean sendRich(Activity activity, String text, String title, String url, String path);

    boolean sendCard(Activity activity, String text, String title, String url, String path);
}
