package standin;

import static com.quarivik.ptwo.socket.CommandSocket.*;

import com.quarivik.ptwo.socket.CommandSocket;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the dash cam itself, a device that can't be had here: a plain server of the
 * camera's JSON command protocol on loopback (command port 7878, data port 8787), with a temporary
 * folder as its SD card. It keeps the state that the app reads back. Tests and the README's start
 * command run it in-process.
 */
public class CameraStandIn {
    private static final int RVAL_SESSION_HELD = -3;
    private static final int RVAL_BAD_TOKEN = -4;
    private static final int RVAL_INVALID = -9;
    private static final int RVAL_WRONG_STATE = -14;
    private static final int RVAL_NO_FILE = -26;
    private static final long CARD_KB = 8L * 1024 * 1024;
    private static final long QUERY_WAIT_MS = 2000;
    private static final int CHUNK = 8192;

    private static CameraStandIn instance;

    /** Every message the camera received, in order. */
    public final List<String> received = Collections.synchronizedList(new ArrayList<String>());
    /** While set, the camera reads commands and answers none. */
    public volatile boolean silent;
    /** The folder that is the SD card. */
    public File card;

    private final List<Client> clients = new ArrayList<>();
    private final Map<String, String> settings = new LinkedHashMap<>();
    private final Map<String, List<String>> options = new HashMap<>();
    private final Map<String, Integer> zoom = new HashMap<>();
    private Client holder;
    private int token;
    private boolean recording;
    private long recordStart;
    private boolean viewfinder;
    private boolean wifiOn;
    private String wifiConfig;
    private String clientInfo;
    private int bitRate;
    private int photos;
    private String cwd;
    private Socket dataClient;
    private volatile boolean cancelTransfer;

    private class Client {
        final Socket socket;
        final Writer out;
        volatile boolean answeredQuery;

        Client(Socket socket) throws IOException {
            this.socket = socket;
            this.out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
        }

        synchronized void write(JSONObject message) throws IOException {
            out.write(message.toString());
            out.flush();
        }
    }

    /** Starts the camera on 127.0.0.1 once, and gives it a fresh state, card and log at each call. */
    public static synchronized CameraStandIn start() throws IOException {
        if (instance == null) {
            instance = new CameraStandIn();
        }
        instance.reset();
        return instance;
    }

    private CameraStandIn() throws IOException {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        final ServerSocket commands = new ServerSocket(COMMAND_PORT, 8, loopback);
        final ServerSocket data = new ServerSocket(DATA_PORT, 8, loopback);
        daemon(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    try {
                        final Client client = new Client(commands.accept());
                        synchronized (CameraStandIn.this) {
                            clients.add(client);
                        }
                        daemon(new Runnable() {
                            @Override
                            public void run() {
                                serve(client);
                            }
                        });
                    } catch (IOException e) {
                        return;
                    }
                }
            }
        });
        daemon(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    try {
                        Socket s = data.accept();
                        synchronized (CameraStandIn.this) {
                            dataClient = s;
                            CameraStandIn.this.notifyAll();
                        }
                    } catch (IOException e) {
                        return;
                    }
                }
            }
        });
    }

    private static void daemon(Runnable r) {
        Thread t = new Thread(r, "camera-stand-in");
        t.setDaemon(true);
        t.start();
    }

    /** Drops every connection and puts the camera back to its first state with an empty card. */
    public synchronized void reset() throws IOException {
        for (Client c : clients) {
            c.socket.close();
        }
        clients.clear();
        holder = null;
        received.clear();
        silent = false;
        recording = false;
        photos = 0;
        viewfinder = true;
        wifiOn = true;
        wifiConfig = "AP_SSID=P-ONE_MAX_CAM\nAP_PASSWD=1234567890\n";
        clientInfo = null;
        bitRate = 8000000;
        zoom.clear();
        if (card != null) {
            delete(card, true);
        }
        card = Files.createTempDirectory("sdcard").toFile();
        card.deleteOnExit();
        cwd = "/";
        restoreDefaults();
    }

    private void restoreDefaults() {
        settings.clear();
        // camera_clock is set from the host's time only here, at reset and at factory reset. It
        // then stays fixed until a client sets it, whereas a camera's clock keeps running.
        settings.put("camera_clock", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        settings.put("micphone", "on");
        settings.put("audio_mic", "on");
        settings.put("camera_switch", "vin_0");
        settings.put("trouble_file", "close");
        settings.put("video_resolution", "1920x1080 30P 16:9");
        settings.put("hw_version", "P1-HW-V1.0");
        settings.put("fw_version", "P1-FW-V1.0.0");
        settings.put("fw_datetime", "2026-08-01");
        settings.put("updater_version", "P1-UPD-V1.0");
        options.put("micphone", Arrays.asList("on", "off"));
        options.put("audio_mic", Arrays.asList("on", "off"));
        options.put("camera_switch", Arrays.asList("vin_0", "vin_1"));
        options.put("trouble_file", Arrays.asList("open", "close"));
        options.put("video_resolution", Arrays.asList("1920x1080 30P 16:9", "1280x720 30P 16:9"));
    }

    /** The value of one of the camera's settings. */
    public synchronized String setting(String type) {
        return settings.get(type);
    }

    private void serve(Client client) {
        try {
            Reader in = new InputStreamReader(client.socket.getInputStream(), StandardCharsets.UTF_8);
            String message;
            while ((message = CommandSocket.readMessage(in)) != null) {
                received.add(message);
                if (silent) {
                    continue;
                }
                try {
                    JSONObject request = new JSONObject(message);
                    JSONObject reply = request.optInt("msg_id") == MSG_START_SESSION
                            ? startSession(client) : handle(client, request);
                    if (reply != null) {
                        client.write(reply);
                        if (request.optInt("msg_id") == MSG_GET_FILE && reply.optInt("rval") == 0) {
                            final File file = resolve(request.optString("param"));
                            daemon(new Runnable() {
                                @Override
                                public void run() {
                                    sendFile(file);
                                }
                            });
                        }
                    }
                } catch (JSONException e) {
                    client.write(new JSONObject().put("rval", RVAL_INVALID).put("msg_id", 0));
                }
            }
        } catch (IOException | JSONException ignored) {
        }
        synchronized (this) {
            clients.remove(client);
            if (holder == client) {
                holder = null;
            }
        }
    }

    /** A newcomer takes the session unless its holder answers the camera's query in time. */
    private JSONObject startSession(Client client) throws JSONException, IOException {
        Client old;
        synchronized (this) {
            old = holder;
        }
        if (old != null && old != client) {
            old.answeredQuery = false;
            try {
                old.write(new JSONObject().put("msg_id", MSG_NOTIFICATION).put("type", "query_session_holder"));
                long end = System.currentTimeMillis() + QUERY_WAIT_MS;
                while (!old.answeredQuery && System.currentTimeMillis() < end) {
                    Thread.sleep(20);
                }
            } catch (IOException | InterruptedException ignored) {
            }
            if (old.answeredQuery) {
                return reply(MSG_START_SESSION, RVAL_SESSION_HELD);
            }
        }
        synchronized (this) {
            holder = client;
            token++;
            return reply(MSG_START_SESSION, 0).put("param", token);
        }
    }

    private static JSONObject reply(int msgId, int rval) throws JSONException {
        return new JSONObject().put("rval", rval).put("msg_id", msgId);
    }

    private synchronized JSONObject handle(Client client, JSONObject request) throws JSONException, IOException {
        int id = request.optInt("msg_id");
        String type = request.optString("type");
        String param = request.optString("param");
        if (id == MSG_NOTIFICATION) {
            client.answeredQuery = true;
            return null;
        }
        if (holder != client || request.optInt("token") != token) {
            return reply(id, RVAL_BAD_TOKEN);
        }
        JSONObject r = reply(id, 0);
        switch (id) {
            case MSG_STOP_SESSION:
                holder = null;
                return r;
            case MSG_HEARTBEAT:
                return r;
            case MSG_RECORD_START:
                if (recording) {
                    return reply(id, RVAL_WRONG_STATE);
                }
                recording = true;
                recordStart = System.currentTimeMillis();
                return r;
            case MSG_RECORD_STOP:
            case MSG_SPLIT:
                if (!recording) {
                    return reply(id, RVAL_WRONG_STATE);
                }
                // A stopped or split recording leaves a 1024-byte file of zeros, named after the
                // start time, where a camera's clip would hold the recorded video. The card's file
                // count and used space change by just this one file.
                write(new File(folder(), "VID_" + recordStart + ".mp4"), new byte[1024]);
                recording = id == MSG_SPLIT;
                recordStart = System.currentTimeMillis();
                return r;
            case MSG_RECORD_TIME:
                if (!recording) {
                    return reply(id, RVAL_WRONG_STATE);
                }
                return r.put("param", (System.currentTimeMillis() - recordStart) / 1000);
            case MSG_TAKE_PHOTO:
                String name = "IMG_" + (++photos) + ".jpg";
                // Each photo is a four-byte placeholder file rather than a captured image.
                write(new File(folder(), name), new byte[] {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9});
                return r.put("param", name);
            case MSG_STOP_PHOTO:
                return r;
            case MSG_GET_SETTING:
                if (type.equals("app_status")) {
                    return r.put("type", type).put("param", recording ? "record" : viewfinder ? "vf" : "idle");
                }
                return settings.containsKey(type) ? r.put("type", type).put("param", settings.get(type)) : reply(id, RVAL_INVALID);
            case MSG_SET_SETTING:
                return set(type, param).put("type", type);
            case MSG_GET_ALL_SETTINGS:
                JSONArray all = new JSONArray();
                for (Map.Entry<String, String> e : settings.entrySet()) {
                    all.put(new JSONObject().put(e.getKey(), e.getValue()));
                }
                return r.put("param", all);
            case MSG_GET_OPTIONS:
                if (!options.containsKey(param)) {
                    return reply(id, RVAL_INVALID);
                }
                return r.put("param", param).put("permission", "settable").put("options", new JSONArray(options.get(param)));
            case MSG_FACTORY_RESET:
                restoreDefaults();
                return r;
            case MSG_DEVICE_INFO:
                return r.put("hw_ver", settings.get("hw_version")).put("fw_ver", settings.get("fw_version"))
                        .put("updater_ver", settings.get("updater_version"));
            case MSG_BATTERY:
                // Power is always reported as an adapter at 100, whatever happens, whereas a
                // camera reports its own power source and level.
                return r.put("type", "adapter").put("param", 100);
            case MSG_FORMAT:
                delete(card, false);
                cwd = "/";
                return r;
            case MSG_GET_SPACE:
                long usedKb = size(card) / 1024;
                // The card's total is the fixed CARD_KB rather than any measured capacity. Free
                // space is that total less what the card folder holds; for example, one 1024-byte
                // clip counts as 1 KB, so free gives CARD_KB - 1.
                return r.put("type", type).put("param", type.equals("free") ? CARD_KB - usedKb : CARD_KB);
            case MSG_GET_FILE_COUNT:
                return r.put("type", type).put("param", count(card, type));
            case MSG_BURN_FW:
                // Burning firmware only checks that the file exists on the card. Nothing is
                // installed and fw_version stays as it was, unlike a camera, which writes the new
                // firmware.
                return resolve(param).isFile() ? r : reply(id, RVAL_NO_FILE);
            case MSG_RESET_VF:
                viewfinder = true;
                return r;
            case MSG_STOP_VF:
                viewfinder = false;
                return r;
            case MSG_CLIENT_INFO:
                clientInfo = type + " " + param;
                return r;
            case MSG_WIFI_RESTART:
            case MSG_WIFI_START:
                wifiOn = true;
                return r;
            // The Wi-Fi commands only flip wifiOn, and every connection stays open, whereas a
            // camera that stops its Wi-Fi drops its clients.
            case MSG_WIFI_STOP:
                wifiOn = false;
                return r;
            case MSG_SET_WIFI:
                wifiConfig = param;
                return r;
            case MSG_GET_WIFI:
                return r.put("param", wifiConfig);
            case MSG_SET_ZOOM:
                zoom.put(type, request.optInt("param"));
                return r;
            case MSG_GET_ZOOM_INFO:
                return r.put("type", type).put("param", zoom.containsKey(type) ? zoom.get(type) : 0);
            case MSG_SET_BITRATE:
                if (request.optInt("param") <= 0) {
                    return reply(id, RVAL_INVALID);
                }
                bitRate = request.optInt("param");
                return r;
            case MSG_PWD:
                return r.put("param", cwd);
            case MSG_CD:
                File dir = resolve(param);
                if (!dir.isDirectory()) {
                    return reply(id, RVAL_NO_FILE);
                }
                String path = dir.getCanonicalPath().substring(card.getCanonicalPath().length());
                cwd = path.endsWith("/") ? path : path + "/";
                return r.put("pwd", cwd);
            case MSG_LS:
                JSONArray listing = new JSONArray();
                File[] files = folder().listFiles();
                for (File f : files == null ? new File[0] : files) {
                    listing.put(new JSONObject().put(f.isDirectory() ? f.getName() + "/" : f.getName(),
                            f.length() + " bytes|" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(f.lastModified()))));
                }
                return r.put("listing", listing);
            case MSG_DELETE:
                return resolve(param).isFile() && resolve(param).delete() ? r : reply(id, RVAL_NO_FILE);
            case MSG_THUMB:
                File thumb = resolve(param);
                return thumb.isFile() ? r.put("type", type).put("size", thumb.length()) : reply(id, RVAL_NO_FILE);
            case MSG_MEDIA_INFO:
                if (!request.has("param")) {
                    return r.put("total_files", count(card, "total")).put("size", size(card));
                }
                File media = resolve(param);
                if (!media.isFile()) {
                    return reply(id, RVAL_NO_FILE);
                }
                return r.put("size", media.length()).put("media_type", param.substring(param.lastIndexOf('.') + 1))
                        .put("date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(media.lastModified())));
            case MSG_MEDIA_ATTRIBUTE:
                File attributed = resolve(param);
                return attributed.isFile() && attributed.setWritable(!type.equals("1")) ? r : reply(id, RVAL_NO_FILE);
            case MSG_GET_FILE:
                File wanted = resolve(param);
                if (!wanted.isFile()) {
                    return reply(id, RVAL_NO_FILE);
                }
                cancelTransfer = false;
                return r.put("size", wanted.length()).put("rem_size", 0);
            case MSG_CANCEL_TRANSFER:
                cancelTransfer = true;
                return r;
            default:
                return reply(id, RVAL_INVALID);
        }
    }

    private JSONObject set(String type, String param) throws JSONException {
        if (type.equals("Apk_default") && param.equals("yes")) {
            restoreDefaults();
        } else if (type.equals("camera_clock") && param.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d")
                || options.containsKey(type) && options.get(type).contains(param)) {
            settings.put(type, param);
        } else {
            return reply(MSG_SET_SETTING, RVAL_INVALID);
        }
        return reply(MSG_SET_SETTING, 0);
    }

    private File folder() {
        return new File(card, cwd);
    }

    private File resolve(String path) {
        return path.startsWith("/") ? new File(card, path) : new File(folder(), path);
    }

    private static void write(File file, byte[] bytes) throws IOException {
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
    }

    private static long size(File dir) {
        long total = 0;
        File[] files = dir.listFiles();
        for (File f : files == null ? new File[0] : files) {
            total += f.isDirectory() ? size(f) : f.length();
        }
        return total;
    }

    private static int count(File dir, String type) {
        int n = 0;
        File[] files = dir.listFiles();
        for (File f : files == null ? new File[0] : files) {
            String name = f.getName().toLowerCase();
            if (f.isDirectory()) {
                n += count(f, type);
            } else if (type.equals("total") || type.equals("photo") && name.endsWith(".jpg")
                    || type.equals("video") && name.endsWith(".mp4")) {
                n++;
            }
        }
        return n;
    }

    private static void delete(File dir, boolean self) {
        File[] files = dir.listFiles();
        for (File f : files == null ? new File[0] : files) {
            delete(f, true);
        }
        if (self) {
            dir.delete();
        }
    }

    /** Writes a file's bytes on a data connection of its own, a chunk at a time, until done or cancelled. */
    private void sendFile(File file) {
        Socket data;
        synchronized (this) {
            long end = System.currentTimeMillis() + QUERY_WAIT_MS;
            try {
                while (dataClient == null && System.currentTimeMillis() < end) {
                    wait(end - System.currentTimeMillis());
                }
            } catch (InterruptedException e) {
                return;
            }
            data = dataClient;
            dataClient = null;
        }
        if (data == null) {
            return;
        }
        byte[] buffer = new byte[CHUNK];
        try (Socket s = data; InputStream in = new FileInputStream(file)) {
            OutputStream out = s.getOutputStream();
            int n;
            while (!cancelTransfer && (n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
                out.flush();
                Thread.sleep(5);
            }
        } catch (IOException | InterruptedException ignored) {
        }
    }
}
