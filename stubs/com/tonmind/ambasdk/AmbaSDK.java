package com.tonmind.ambasdk;

import static com.quarivik.ptwo.socket.CommandSocket.*;

import com.quarivik.ptwo.socket.CommandSocket;

import org.json.JSONArray;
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
import java.util.Iterator;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the LITE camera's vendor SDK, which no registry here serves: a small blocking
 * client of the camera's JSON protocol with only the calls the app makes. Each call waits for the
 * camera's answer (the socket work runs on a thread of its own) and returns it as the app reads
 * it: the rval (0 is success) or a setting's value.
 */
public class AmbaSDK {
    private static final int FAILED = -1;
    private static final long TIMEOUT_SECONDS = 5;

    private static AmbaSDK instance;

    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private Socket socket;
    private Reader in;
    private Writer out;
    private int token;

    public static synchronized AmbaSDK getInstance() {
        if (instance == null) {
            instance = new AmbaSDK();
        }
        return instance;
    }

    /** Connects to the camera (or to the camera-host setting's address) and starts a session. */
    public int startWithIp(final String cameraIp, String phoneIp) {
        JSONObject reply = call(new Callable<JSONObject>() {
            @Override
            public JSONObject call() throws IOException, JSONException {
                if (socket != null) {
                    socket.close();
                }
                socket = new Socket();
                socket.connect(new InetSocketAddress(System.getProperty(HOST_PROPERTY, cameraIp), COMMAND_PORT), 5000);
                in = new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8);
                out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
                token = 0;
                return exchange(MSG_START_SESSION, null, null);
            }
        });
        if (rval(reply) == 0) {
            token = reply.optInt("param");
        }
        return rval(reply);
    }

    private JSONObject call(Callable<JSONObject> task) {
        try {
            return io.submit(task).get(TIMEOUT_SECONDS, TimeUnit.SECONDS);
        } catch (Exception e) {
            return null;
        }
    }

    /** Sends one command and reads up to its reply, passing over the camera's notifications. */
    private JSONObject exchange(int msgId, String type, String param) throws IOException, JSONException {
        if (out == null) {
            throw new IOException("not started");
        }
        out.write(message(msgId, token, type, param).toString());
        out.flush();
        while (true) {
            String text = CommandSocket.readMessage(in);
            if (text == null) {
                throw new IOException("camera closed the connection");
            }
            JSONObject reply = new JSONObject(text);
            if (reply.has("rval") && reply.optInt("msg_id") == msgId) {
                return reply;
            }
        }
    }

    private JSONObject request(final int msgId, final String type, final String param) {
        return call(new Callable<JSONObject>() {
            @Override
            public JSONObject call() throws IOException, JSONException {
                return exchange(msgId, type, param);
            }
        });
    }

    private static int rval(JSONObject reply) {
        return reply == null ? FAILED : reply.optInt("rval", FAILED);
    }

    public int startDeviceRecord() {
        return rval(request(MSG_RECORD_START, null, null));
    }

    public int stopDeviceRecord() {
        return rval(request(MSG_RECORD_STOP, null, null));
    }

    public int deviceTakePhoto() {
        return rval(request(MSG_TAKE_PHOTO, null, null));
    }

    public int settingDeviceItem(String type, String value) {
        return rval(request(MSG_SET_SETTING, type, value));
    }

    public int settingDeviceTime(String time) {
        return settingDeviceItem("camera_clock", time);
    }

    public String getSettingItem(String type) {
        JSONObject reply = request(MSG_GET_SETTING, type, null);
        return rval(reply) == 0 ? reply.optString("param") : null;
    }

    public AmbaSetting getAllCurrentSetting() {
        AmbaSetting setting = new AmbaSetting();
        JSONObject reply = request(MSG_GET_ALL_SETTINGS, null, null);
        JSONArray all = rval(reply) == 0 ? reply.optJSONArray("param") : null;
        try {
            for (int i = 0; all != null && i < all.length(); i++) {
                JSONObject item = all.getJSONObject(i);
                for (Iterator<String> names = item.keys(); names.hasNext(); ) {
                    String name = names.next();
                    setting.put(name, item.get(name));
                }
            }
        } catch (JSONException ignored) {
        }
        return setting;
    }

    public int restoreDevice() {
        return rval(request(MSG_FACTORY_RESET, null, null));
    }

    public int upgrade(String path) {
        return rval(request(MSG_BURN_FW, null, path));
    }

    public int stopDeviceVF() {
        return rval(request(MSG_STOP_VF, null, null));
    }

    public int resetDeviceVF() {
        return rval(request(MSG_RESET_VF, null, null));
    }
}
