/*
 * Shared singleton client for the camera's command port. connect runs on the worker: it opens the
 * socket, sends START_SESSION, takes the first message's param as the token, then starts a reader
 * thread. send counts an awaited reply on the caller's thread and writes on the worker. The reader
 * buffers every incoming message and pays off one awaited reply for each message with an rval.
 * doDataCallBack blocks its caller until nothing is owed or the wait runs out, then hands over the
 * buffer. Sends before connect has finished fail and are only logged.
 */
package com.quarivik.ptwo.socket;

import android.util.Log;

import com.quarivik.ptwo.interfaces.ISimpleDataTransfer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The MAX camera's command client: one connection to the camera's command port, shared by the
 * screens. A screen sends a command, registers itself with setDataCallBack and calls doDataCallBack
 * a second later; the replies that came since the last hand-over then reach its transferData.
 * Connecting and sending run on a worker thread, reading on a reader thread.
 */
public class CommandSocket {
    private static final String TAG = "CommandSocket";

    /** The system property that points the camera's address elsewhere (127.0.0.1 in every run here). */
    public static final String HOST_PROPERTY = "ptwo.camera.host";
    public static final int COMMAND_PORT = 7878;
    public static final int DATA_PORT = 8787;

    // The camera protocol's message ids
    public static final int MSG_GET_SETTING = 1;
    public static final int MSG_SET_SETTING = 2;
    public static final int MSG_GET_ALL_SETTINGS = 3;
    public static final int MSG_FORMAT = 4;
    public static final int MSG_GET_SPACE = 5;
    public static final int MSG_GET_FILE_COUNT = 6;
    public static final int MSG_NOTIFICATION = 7;
    public static final int MSG_BURN_FW = 8;
    public static final int MSG_GET_OPTIONS = 9;
    public static final int MSG_DEVICE_INFO = 11;
    public static final int MSG_FACTORY_RESET = 12;
    public static final int MSG_BATTERY = 13;
    public static final int MSG_SET_ZOOM = 14;
    public static final int MSG_GET_ZOOM_INFO = 15;
    public static final int MSG_SET_BITRATE = 16;
    public static final int MSG_HEARTBEAT = 17;
    public static final int MSG_START_SESSION = 257;
    public static final int MSG_STOP_SESSION = 258;
    public static final int MSG_RESET_VF = 259;
    public static final int MSG_STOP_VF = 260;
    public static final int MSG_CLIENT_INFO = 261;
    public static final int MSG_RECORD_START = 513;
    public static final int MSG_RECORD_STOP = 514;
    public static final int MSG_RECORD_TIME = 515;
    public static final int MSG_SPLIT = 516;
    public static final int MSG_TAKE_PHOTO = 769;
    public static final int MSG_STOP_PHOTO = 770;
    public static final int MSG_THUMB = 1025;
    public static final int MSG_MEDIA_INFO = 1026;
    public static final int MSG_MEDIA_ATTRIBUTE = 1027;
    public static final int MSG_DELETE = 1281;
    public static final int MSG_LS = 1282;
    public static final int MSG_CD = 1283;
    public static final int MSG_PWD = 1284;
    public static final int MSG_GET_FILE = 1285;
    public static final int MSG_CANCEL_TRANSFER = 1287;
    public static final int MSG_WIFI_RESTART = 1793;
    public static final int MSG_SET_WIFI = 1794;
    public static final int MSG_GET_WIFI = 1795;
    public static final int MSG_WIFI_STOP = 1796;
    public static final int MSG_WIFI_START = 1797;

    /** How long doDataCallBack waits at most for replies still owed. */
    private static final long REPLY_WAIT_MS = 3000;

    /**
     * Created lazily by getInstance and never replaced.
     */
    private static CommandSocket instance;

    /**
     * connect and every send share this one thread, so sends queued after connect run only after
     * its session has started or failed.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Guards replies, awaited, socket and out, and is the monitor that doDataCallBack waits on.
     */
    private final Object lock = new Object();
    private final List<String> replies = new ArrayList<>();
    /**
     * Commands sent whose rval reply has not come yet; close resets it to 0.
     */
    private int awaited;
    private Socket socket;
    private Writer out;
    private int token;
    /**
     * Only one callback at a time; setDataCallBack replaces the previous one.
     */
    private ISimpleDataTransfer dataCallBack;

    /**
     * Synchronized so that threads calling at the same time share one instance.
     */
    public static synchronized CommandSocket getInstance() {
        if (instance == null) {
            instance = new CommandSocket();
        }
        return instance;
    }

    /** The camera's address: 192.168.42.1 unless HOST_PROPERTY names another. */
    public static String cameraHost() {
        return System.getProperty(HOST_PROPERTY, "192.168.42.1");
    }

    /** A command of the camera protocol; put leaves out a null type or param. */
    public static JSONObject message(int msgId, int token, String type, Object param) throws JSONException {
        // Example: message(1, 5, "app_status", null) gives
        // {"msg_id":1,"token":5,"type":"app_status"}.
        return new JSONObject().put("msg_id", msgId).put("token", token).put("type", type).put("param", param);
    }

    /**
     * Reads one JSON object from a stream of objects sent back to back, matching braces outside
     * strings; null at the end of the stream.
     */
    public static String readMessage(Reader in) throws IOException {
        StringBuilder sb = new StringBuilder();
        int depth = 0;
        boolean inString = false;
        boolean escaped = false;
        int c;
        while ((c = in.read()) != -1) {
            char ch = (char) c;
            // Text between objects, such as whitespace or newlines, is skipped until the next '{'.
            if (depth == 0 && ch != '{') {
                continue;
            }
            sb.append(ch);
            // Braces inside strings do not count: {"a":"}"} comes back whole, and an escaped quote
            // does not end the string.
            if (inString) {
                if (escaped) {
                    escaped = false;
                } else if (ch == '\\') {
                    escaped = true;
                } else if (ch == '"') {
                    inString = false;
                }
            } else if (ch == '"') {
                inString = true;
            } else if (ch == '{') {
                depth++;
            } else if (ch == '}' && --depth == 0) {
                return sb.toString();
            }
        }
        // A stream that ends in the middle of an object also gives null, and the partial text is
        // dropped.
        return null;
    }

    /** Connects to the camera and starts a session, dropping any earlier connection. */
    public void connect() {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                // Closing first means the old reader then finds socket != its own and leaves the
                // new connection alone.
                close();
                Socket s = new Socket();
                try {
                    s.connect(new InetSocketAddress(cameraHost(), COMMAND_PORT), 5000);
                    Reader in = new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8);
                    Writer w = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8);
                    // START_SESSION is always sent with token 0.
                    w.write(message(MSG_START_SESSION, 0, null, null).toString());
                    w.flush();
                    // Read before the reader thread starts, so the first message on the socket is
                    // taken as the session reply.
                    String reply = readMessage(in);
                    token = new JSONObject(reply == null ? "" : reply).getInt("param");
                    // socket and out are published only after the token is known, so earlier sends
                    // find out null.
                    synchronized (lock) {
                        socket = s;
                        out = w;
                    }
                    startReader(s, in);
                } catch (IOException | JSONException e) {
                    // On failure socket and out stay null, and later sends fail and are logged.
                    Log.w(TAG, "connect failed", e);
                    try {
                        s.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        });
    }

    private void startReader(final Socket s, final Reader in) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String message;
                    while ((message = readMessage(in)) != null) {
                        received(message);
                    }
                } catch (IOException e) {
                    Log.w(TAG, "connection lost", e);
                }
                // Closes only its own socket; a connect that replaced it has already closed it.
                synchronized (lock) {
                    if (socket == s) {
                        close();
                    }
                }
            }
        }, "CommandSocket-reader").start();
    }

    private void received(String message) {
        synchronized (lock) {
            replies.add(message);
            // Any message containing "rval" pays off one awaited reply: after two sends, one reply
            // and one notification leave awaited at 1. The count never goes below 0.
            if (message.contains("\"rval\"") && awaited > 0) {
                awaited--;
            }
            // Wakes doDataCallBack to check the count again.
            lock.notifyAll();
        }
    }

    private void close() {
        synchronized (lock) {
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException ignored) {
                }
            }
            socket = null;
            out = null;
            // Zeroed so that doDataCallBack stops waiting as soon as the connection is closed.
            awaited = 0;
            lock.notifyAll();
        }
    }

    private void send(final int msgId, final String type, final String param) {
        synchronized (lock) {
            // Counted on the caller's thread before queueing, so a doDataCallBack called right
            // after send already waits for this reply.
            awaited++;
        }
        worker.execute(new Runnable() {
            @Override
            public void run() {
                // Writing under the lock keeps close from clearing out in the middle of a write.
                synchronized (lock) {
                    try {
                        if (out == null) {
                            throw new IOException("not connected");
                        }
                        out.write(message(msgId, token, type, param).toString());
                        out.flush();
                    } catch (IOException | JSONException e) {
                        Log.w(TAG, "send " + msgId + " failed", e);
                        // A failed send gives its count back, so doDataCallBack does not wait for
                        // a reply that will not come.
                        awaited--;
                        lock.notifyAll();
                    }
                }
            }
        });
    }

    public void setDataCallBack(ISimpleDataTransfer dataCallBack) {
        this.dataCallBack = dataCallBack;
    }

    /** Hands the replies that came since the last hand-over to the registered callback. */
    public void doDataCallBack() {
        List<String> handed;
        synchronized (lock) {
            // Example: with awaited at 2 and a single reply at 500 ms, the call returns at 3000 ms
            // with what has arrived.
            long end = System.currentTimeMillis() + REPLY_WAIT_MS;
            try {
                while (awaited > 0 && System.currentTimeMillis() < end) {
                    // At least 1 ms, because wait(0) would wait with no time limit.
                    lock.wait(Math.max(1, end - System.currentTimeMillis()));
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag and still hands over what has arrived.
                Thread.currentThread().interrupt();
            }
            // Copied under the lock, and the callback runs outside it, so the reader thread is not
            // blocked by the callback; notifications are handed over too.
            handed = new ArrayList<>(replies);
            replies.clear();
        }
        // With no callback set, the buffered replies are still cleared and lost.
        if (dataCallBack != null) {
            for (String reply : handed) {
                dataCallBack.transferData(reply);
            }
        }
    }

    public void recordStart() {
        send(MSG_RECORD_START, null, null);
    }

    public void recordStop() {
        send(MSG_RECORD_STOP, null, null);
    }

    public void takePhoto() {
        send(MSG_TAKE_PHOTO, null, null);
    }

    public void setMicphone(String onOff) {
        // Setting commands put the setting's name in type and its value in param.
        send(MSG_SET_SETTING, "micphone", onOff);
    }

    public void changeCamera(String vin) {
        send(MSG_SET_SETTING, "camera_switch", vin);
    }

    public void setCameraClock(String time) {
        send(MSG_SET_SETTING, "camera_clock", time);
    }

    public void sendHeartbeat() {
        send(MSG_HEARTBEAT, null, null);
    }

    public void setTroubleFile(String openClose) {
        send(MSG_SET_SETTING, "trouble_file", openClose);
    }

    public void defaultSetting(String yes) {
        send(MSG_SET_SETTING, "Apk_default", yes);
    }

    public void getFirmwareInfo() {
        // Sends the same message as RemoteCam's getDeviceInfo.
        send(MSG_DEVICE_INFO, null, null);
    }
}
