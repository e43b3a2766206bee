package start;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the push server, on this machine only: each device gets an 8-byte cookie, then
 * frames of uint16 LE length | type | seq | payload. ONLINE and SUBSCRIBE are answered SUCCESS
 * with their sequence number, everything a device sends is recorded, and send() pushes a MESSAGE.
 */
public class PushServer implements Runnable {
    public static final byte IDLE = 0, SUCCESS = 1, FAILED = 2, MESSAGE = 3, ONLINE = 8, SUBSCRIBE = 9;

    private final ServerSocket socket;
    private Socket device;
    private int sequence = 0;
    /** "TYPE payload" for each frame a device sent */
    public final List<String> received = new ArrayList<String>();

    public PushServer(int port) throws IOException {
        socket = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(this, "PushServer");
        thread.setDaemon(true);
        thread.start();
    }

    public int port() {
        return socket.getLocalPort();
    }

    public synchronized void stop() throws IOException {
        socket.close();
        if (device != null)
            device.close();
    }

    static byte[] frame(byte type, int seq, String payload) throws IOException {
        byte[] data = payload == null ? new byte[0] : payload.getBytes("utf-8");
        byte[] out = new byte[4 + data.length];
        out[0] = (byte) data.length;
        out[1] = (byte) (data.length >> 8);
        out[2] = type;
        out[3] = (byte) seq;
        System.arraycopy(data, 0, out, 4, data.length);
        return out;
    }

    /** pushes a message for the app package service; split sends it in two writes */
    public synchronized void send(int msgId, String service, String content, boolean split) throws Exception {
        JSONObject message = new JSONObject().put("msgid", msgId).put("service", service)
                .put("content", content).put("crdate", "2026-12-13 10:00:00");
        byte[] out = frame(MESSAGE, ++sequence, new JSONArray().put(message).toString());
        OutputStream stream = device.getOutputStream();
        if (split) {
            stream.write(out, 0, 3);
            stream.flush();
            Thread.sleep(200);
            stream.write(out, 3, out.length - 3);
        } else {
            stream.write(out);
        }
        stream.flush();
    }

    public List<String> received() {
        synchronized (received) {
            return new ArrayList<String>(received);
        }
    }

    @Override
    public void run() {
        while (!socket.isClosed()) {
            try {
                Socket client = socket.accept();
                synchronized (this) {
                    device = client;
                    device.getOutputStream().write(new byte[]{1, 2, 3, 4, 5, 6, 7, 8});
                }
                InputStream in = client.getInputStream();
                byte[] head = new byte[4];
                while (read(in, head)) {
                    byte[] data = new byte[(head[0] & 0xff) | (head[1] & 0xff) << 8];
                    if (!read(in, data))
                        break;
                    synchronized (received) {
                        received.add(head[2] + " " + new String(data, "utf-8"));
                    }
                    if (head[2] == ONLINE || head[2] == SUBSCRIBE) {
                        synchronized (this) {
                            client.getOutputStream().write(frame(SUCCESS, head[3], null));
                        }
                    }
                }
            } catch (IOException e) {
                // the device went away; wait for the next
            }
        }
    }

    private static boolean read(InputStream in, byte[] into) throws IOException {
        for (int n = 0; n < into.length; ) {
            int got = in.read(into, n, into.length - n);
            if (got < 0)
                return false;
            n += got;
        }
        return true;
    }
}
