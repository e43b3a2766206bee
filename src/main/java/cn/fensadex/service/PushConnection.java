/*
 * Keeps one framed TCP connection to a push server on its own thread and reconnects until closed.
 * run opens a non-blocking channel, waits for an 8-byte cookie and calls onConnected. It then
 * loops on a selector: incoming frames go through onPacket to the PushCallback, and frames queued
 * by sendPacket from any thread are flushed when the key becomes writable. Each frame has a 4-byte
 * header (a little-endian 16-bit payload length, a type byte and a sequence byte) followed by the
 * payload. commandHistory remembers the type sent under each sequence, so SUCCESS and FAILED
 * replies reach the matching callback. After any error the connection state is reset and
 * onRetryWait is called before the next attempt.
 */
package cn.fensadex.service;

import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class PushConnection implements Runnable {
    /**
     * When the selector sees nothing for this many milliseconds, the zero-count branch in run
     * queues a heartbeat.
     */
    public final long HEARTBEAT_INTERVAL = 300000; // 300 sec
    /**
     * Maps application to version; only sendSubscribe reads it, so changes reach the server with
     * the next subscribe frame.
     */
    private Map subscriptions = new HashMap();
    private Charset charset = Charset.defaultCharset();
    private PushCallback callback = null;
    private String host = null;
    /**
     * sequence is the last number sent; it runs 1 to 255, then 0, then repeats.
     */
    private int port = 0, sequence = 0;
    /**
     * Both buffers stay in write mode between uses, so position is the count of bytes held;
     * writeBuffer is locked on its own monitor because sendPacket may run on other threads.
     */
    private ByteBuffer writeBuffer = null, readBuffer = null;
    private SocketChannel channel;
    private SelectionKey selectionKey;
    private Thread thread;
    /**
     * Set by close on another thread and checked by the connection loop, hence volatile.
     */
    private volatile boolean closed;
    /**
     * One slot per sequence value, holding the type last sent with it; zeroed on every reconnect.
     */
    protected byte[] commandHistory = new byte[0x100];
    /**
     * The 8 bytes the server sends first on each connection; while null, no frame is parsed and no
     * heartbeat is sent.
     */
    protected byte[] cookie = null;

    public PushConnection(String host, int port) {
        this.host = host;
        this.port = port;
        writeBuffer = ByteBuffer.allocate(0x2000).order(ByteOrder.LITTLE_ENDIAN);
        readBuffer = ByteBuffer.allocate(0x2000).order(ByteOrder.LITTLE_ENDIAN);
    }

    /**
     * Sent as an ONLINE frame, so the server's reply is routed to onOnline.
     */
    public void reportDevice(DeviceInfo info) {
        StringBuilder sb = new StringBuilder(0x100);
        sb.append("{\"devid\":\"").append(info.getDeviceId());
        sb.append("\", \"type\":\"").append(info.getType());
        sb.append("\", \"model\":\"").append(info.getModel());
        sb.append("\", \"brand\":\"").append(info.getBrand());
        sb.append("\", \"osver\":\"").append(info.getOsVersion());
        sb.append("\", \"langid\":\"").append(info.getLanguageId());
        sb.append("\"}");
        sendPacket(ONLINE, sb.toString());
    }

    public void setCallback(PushCallback callback) {
        this.callback = callback;
    }

    public void sendSubscribe(String devid) {
        // Nothing is sent while no application is subscribed; with two entries the body reads
        // {"devid":"d", "items":[{"service":"a", "version":"1"},{"service":"b", "version":"2"}]},
        // in the map's iteration order.
        if (subscriptions.size() >= 1) {
            StringBuilder sb = new StringBuilder(0x100);
            sb.append("{\"devid\":\"").append(devid);
            sb.append("\", \"items\":[");
            int i = 0;
            Iterator it = subscriptions.entrySet().iterator();
            while (it.hasNext()) {
                if (i++ != 0) {
                    sb.append(',');
                }
                Map.Entry entry = (Map.Entry)it.next();
                sb.append("{\"service\":\"").append((String)entry.getKey());
                sb.append("\", \"version\":\"").append((String)entry.getValue());
                sb.append("\"}");
            }
            sb.append("]}");
            sendPacket(SUBSCRIBE, sb.toString());
        }
    }

    public void subscribe(String application, String version) {
        // A repeated application replaces its version.
        subscriptions.put(application, version);
    }

    /** Ends the connection thread and its socket, as the service is destroyed. */
    public void close() {
        // The interrupt ends a sleep in run with an exception, or makes a waiting select return so
        // the sleep after it throws; the loop then tears down and exits because closed is set.
        closed = true;
        if (thread != null)
            thread.interrupt();
    }

    public boolean isConnected() {
        // True from the moment a channel is opened, including while it is still connecting, until
        // teardown nulls it.
        return channel != null;
    }

    /**
     * Returns 32 lowercase hex digits of the MD5 of the UTF-8 string followed by the cookie bytes
     * when given; null or empty input, or any digest failure, yields null.
     */
    public static String md5Hex(String str, byte[] cookie) {
        String result = null;
        if (str != null && str.length() >= 1) {
            try {
                MessageDigest digest = MessageDigest.getInstance("MD5");
                digest.update(str.getBytes("utf-8"));
                if (cookie != null)
                    digest.update(cookie);
                byte[] bytes = digest.digest();
                StringBuilder sb = new StringBuilder(32);
                for (byte b : bytes) {
                    // The mask keeps negative bytes from printing sign-extended, so each byte
                    // gives exactly two digits.
                    sb.append(String.format("%02x", b & 0xFF));
                }
                result = sb.toString();
            } catch (Exception e) {
                /* do nothing */
            }
        }
        return result;
    }

    /**
     * IDLE is the heartbeat, SUCCESS and FAILED acknowledge, and MESSAGE carries pushes; ONLINE,
     * SUBSCRIBE and REPORT are requests whose replies are matched through commandHistory.
     */
    public final byte IDLE = 0, SUCCESS = 1, FAILED = 2, MESSAGE = 3;
    public final byte ONLINE = 8, SUBSCRIBE = 9, REPORT = 10;

    public String typeName(byte type) {
        return (type == IDLE) ? "IDLE" :
               (type == SUCCESS) ? "SUCCESS" :
               (type == FAILED) ? "FAILED" :
               (type == MESSAGE) ? "MESSAGE" :
               (type == ONLINE) ? "ONLINE" :
               (type == SUBSCRIBE) ? "SUBSCRIBE" :
               (type == REPORT) ? "REPORT" :
               "UNKNOWN";
    }

    /**
     * Runs on the connection thread once per complete frame.
     */
    protected void onPacket(byte type, byte sequence, String content) {
        if (type == MESSAGE) {
            // The acknowledgement is queued before parsing, so even a body that fails to parse is
            // acknowledged.
            sendPacket(SUCCESS, null);
            try {
                // The body is a JSON array of objects with msgid, service, content and crdate; a
                // parse error drops the rest of the array without notice.
                JSONArray messages = new JSONArray(content);
                for (int i = 0; i < messages.length(); i++) {
                    JSONObject msg = messages.getJSONObject(i);
                    int msgId = msg.optInt("msgid");
                    String service = msg.optString("service");
                    String text = msg.optString("content");
                    String crdate = msg.optString("crdate");
                    callback.onMessage(service, text, crdate, msgId);
                }
            } catch (Exception e) {
                /* do nothing */
            }
        } else if (type == SUCCESS || type == FAILED) {
            boolean success = (type == SUCCESS);
            // Sequence bytes are signed, so the mask restores the index: 200 arrives as -56, and
            // -56 & 0xff is 200. A slot holding IDLE, 0 after a reset, or any other type is
            // ignored.
            byte cmd = commandHistory[sequence & 0xff];
            if (cmd == ONLINE) {
                callback.onOnline(success);
            } else if (cmd == SUBSCRIBE) {
                callback.onSubscribe(success);
            } else if (cmd == REPORT) {
                callback.onReport(success);
            }
        }
    }

    protected void sendPacket(byte type, String content) {
        // Before the key is registered, that is before a connection or between attempts, the frame
        // is dropped.
        if (selectionKey != null) {
            synchronized (writeBuffer) {
                byte[] data = null;
                // The space needed: 4 header bytes, plus the bytes already queued, plus the
                // payload.
                int length = 4 + writeBuffer.position();
                if (content != null && content.length() > 0) {
                    data = content.getBytes(charset);
                    length += data.length;
                }
                // Grows by doubling once. With 0x1F00 bytes queued and a 0x200-byte payload,
                // 0x2104 exceeds 0x2000, so the queued bytes are copied into a 0x4000 buffer that
                // then takes the frame.
                if (length > writeBuffer.limit()) {
                    writeBuffer.limit(writeBuffer.position());
                    writeBuffer.rewind();
                    ByteBuffer grown = ByteBuffer.allocate(writeBuffer.capacity() << 1).order(ByteOrder.LITTLE_ENDIAN);
                    grown.put(writeBuffer);
                    writeBuffer.clear();
                    writeBuffer = grown;
                }
                // After 255 the next value is 0, so the 256 history slots are reused in turn.
                if (++sequence == 0x100)
                    sequence = 0;
                if (data == null || data.length == 0) {
                    writeBuffer.putShort((short)0);
                    writeBuffer.put(type);
                    writeBuffer.put((byte)sequence);
                } else {
                    writeBuffer.putShort((short)data.length);
                    writeBuffer.put(type);
                    writeBuffer.put((byte)sequence);
                    writeBuffer.put(data);
                }
                // Recorded under the advanced number, so a reply carrying it finds this type.
                commandHistory[sequence] = type;
                StringBuilder sb = new StringBuilder(0x20);
                sb.append(">> ").append(typeName(type));
                sb.append("(seq:"+sequence+") ").append(content);
                System.out.println(sb.toString());
                if ((selectionKey.interestOps() & SelectionKey.OP_WRITE) == 0) {
                    // On the connection thread, write interest is set directly. From another
                    // thread, only the selector is woken, and the zero-count branch in run then
                    // sets write interest.
                    if (Thread.currentThread() == thread) {
                        selectionKey.interestOps(SelectionKey.OP_WRITE | SelectionKey.OP_READ);
                    } else {
                        selectionKey.selector().wakeup();
                    }
                }
            }
        }
    }

    @Override
    public void run() {
        // Recorded so sendPacket can recognise the connection thread and close can interrupt it.
        thread = Thread.currentThread();
        while (!closed) {
            // make connection until success
            Selector selector = null;
            boolean isFast = true;
            try {
                System.out.println("connection: " + host);
                channel = SocketChannel.open();
                selector = Selector.open();
                channel.configureBlocking(false);
                channel.connect(new InetSocketAddress(host, port));
                cookie = null;
                int countWait = 0;
                // finishConnect is polled about once a second; the tenth unfinished poll, after
                // nine seconds of sleeping, fails the attempt.
                while (!channel.finishConnect()) {
                    if (++countWait == 10)
                        throw new ConnectException("Connection failed");
                    Thread.sleep(1000);
                }
                if (!channel.isConnected())
                    throw new ConnectException("Connection failed");
                // Read interest only at first, because the cookie must arrive before anything is
                // written; frames queued meanwhile wait in writeBuffer.
                selectionKey = channel.register(selector, SelectionKey.OP_READ);
                while (true) {
                    selector.selectedKeys().clear();
                    // A zero count comes from the timeout, a wakeup from sendPacket or an
                    // interrupt.
                    if (selector.select(HEARTBEAT_INTERVAL) == 0) {
                        Thread.sleep(1000);
                        if (cookie != null) {
                            // send a heartbeat when nothing is queued
                            selectionKey.interestOps(SelectionKey.OP_WRITE | SelectionKey.OP_READ);
                            // Write interest is set even when frames are already queued, which
                            // flushes them; IDLE is added only to an empty buffer.
                            if (writeBuffer.position() == 0)
                                sendPacket(IDLE, null);
                        }
                        continue;
                    }
                    if (cookie == null) {
                        System.out.println("_cookie == null");
                        // A negative count means the server closed the stream.
                        if (channel.read(readBuffer) < 0)
                            throw new SocketException("channel connect failed");
                        // Bytes past the first eight in this read are discarded by the clear.
                        if (readBuffer.position() >= 8) {
                            readBuffer.flip();
                            cookie = new byte[8];
                            readBuffer.get(cookie);
                            readBuffer.clear();
                            selectionKey.interestOps(SelectionKey.OP_WRITE | SelectionKey.OP_READ);
                            // Runs on this thread, so frames the callback sends get write interest
                            // set directly.
                            callback.onConnected();
                        }
                        continue;
                    }
                    if (selectionKey.isReadable()) {
                        System.out.println("_selectionKey.isReadable()");
                        if (channel.read(readBuffer) < 0)
                            throw new SocketException("channel read failed");
                        // one read may hold several packets: each whole one is handled in turn
                        while (true) {
                            int count = readBuffer.position();
                            if (count < 4) {
                                System.out.println("count < 4");
                                break;
                            }
                            // little-endian payload length plus 4 header bytes
                            int bytes = (readBuffer.get(0) & 0xff) + 4 + ((readBuffer.get(1) & 0xff) << 8);
                            // A frame longer than the buffer gets a buffer of exactly its size,
                            // e.g. a 0x3000-byte payload needs 0x3004 bytes; the held bytes are
                            // copied over before waiting for the rest.
                            if (bytes > readBuffer.capacity()) {
                                readBuffer.flip();
                                ByteBuffer grown = ByteBuffer.allocate(bytes).order(ByteOrder.LITTLE_ENDIAN);
                                grown.put(readBuffer);
                                readBuffer = grown;
                            }
                            // A partial frame stays in the buffer until the next readable event.
                            if (count < bytes) {
                                System.out.println("count < bytes: " + count + " " + bytes);
                                break;
                            }
                            readBuffer.flip();
                            // The header is re-read from the start of the flipped buffer; the
                            // length is unsigned, 0 to 65535.
                            int len = readBuffer.getShort() & 0xffff;
                            byte type = readBuffer.get();
                            byte sequence = readBuffer.get();
                            String content = "";
                            if (len != 0) {
                                byte[] data = new byte[len];
                                readBuffer.get(data);
                                content = new String(data, charset);
                            }
                            readBuffer.compact(); // keeps the bytes of the next packet
                            StringBuilder sb = new StringBuilder(0x40);
                            sb.append("<< ").append(typeName(type));
                            sb.append("(seq:"+sequence+") ").append(content);
                            System.out.println(sb.toString());
                            onPacket(type, sequence, content);
                        }
                        continue;
                    }
                    if (selectionKey.isWritable()) {
                        System.out.println("_selectionKey.isWritable()");
                        // Write interest is dropped first, so an empty queue does not keep the key
                        // firing.
                        selectionKey.interestOps(SelectionKey.OP_READ);
                        if (writeBuffer.position() != 0) {
                            synchronized (writeBuffer) {
                                writeBuffer.flip();
                                // A single write call is made, and the buffer is then cleared for
                                // new frames.
                                channel.write(writeBuffer);
                                writeBuffer.clear();
                            }
                        }
                    }
                }
            } catch (ConnectException e) {
                System.out.println(e.getMessage());
            } catch (SocketTimeoutException e) {
                // isFast stays true after a ConnectException, and after a timeout only when its
                // message begins with "connect"; any other exception, including the interrupt from
                // close, sets it false.
                isFast = e.getMessage().startsWith("connect");
                System.out.println(e.getMessage());
            } catch (Exception e) {
                e.printStackTrace();
                isFast = false;
            }
            try {
                if (selector != null)
                    selector.close(); // each attempt opens its own
                channel.close();
            } catch (Exception e) {
                /* do nothing */
            }
            // Clearing channel, cookie, key and history makes the next attempt start again from
            // the handshake, with isConnected false meanwhile.
            channel = null;
            for (int i = 0; i < commandHistory.length; ++i)
                commandHistory[i] = 0; // 清空command历史
            cookie = null;
            selectionKey = null;
            readBuffer.clear();
            // Called on this thread, so the callback's wait delays the next attempt.
            if (!closed)
                callback.onRetryWait(isFast);
        }
    }
}
