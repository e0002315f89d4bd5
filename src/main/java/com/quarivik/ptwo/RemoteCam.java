/*
 * Runs the camera's JSON command protocol over a TCP command socket, plus a second data socket for
 * downloads. Every public action queues a task on one worker thread. The command socket is opened
 * on first use by ensureConnected. A reader thread per socket puts each message with an rval into
 * mReplies, where request waits for the one matching its msg_id, and sends every other message to
 * the listener. startSession stores the camera's token in mToken, and request adds it to each
 * later message. In BT_WIFI mode the camera is first woken over a Bluetooth LE GATT connection.
 * reset closes both sockets and zeroes the token, so the next command opens a fresh connection.
 */
package com.quarivik.ptwo;

import static com.quarivik.ptwo.socket.CommandSocket.*;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;

import com.quarivik.ptwo.connect.IChannelListener;
import com.quarivik.ptwo.socket.CommandSocket;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The camera client behind the live view's actions: a command channel and a data channel to the
 * camera, worked on a thread of their own, reporting to the activity through onChannelEvent.
 */
public class RemoteCam {
    private static final String TAG = "RemoteCam";

    /**
     * Chosen with setConnectivity; with CONNECTIVITY_BT_WIFI, startSession wakes the camera over
     * Bluetooth LE before asking for a session.
     */
    public static final int CONNECTIVITY_WIFI = 0;
    public static final int CONNECTIVITY_BT_WIFI = 1;

    /** The preference that holds the Bluetooth address of the camera to wake (MonitorActivity names it). */
    private static final String KEY_SELECTED_BT_DEVICE_ADDR = "selected_bt_device_addr";
    /**
     * One deadline for the whole wait in request; replies with other msg_ids that arrive meanwhile
     * do not extend it.
     */
    private static final long REPLY_TIMEOUT_MS = 3000;
    /**
     * An rval that request reports as ERROR_INVALID_SESSION while still returning the reply to its
     * caller.
     */
    private static final int RVAL_INVALID_TOKEN = -4;

    // Events, by the numbers the activity handles
    private static final int EVENT_RESPONSE = 3;
    /**
     * Passed to onChannelEvent as the type; the param is the reply or notification text, a token
     * or rval, a percent or a path, depending on the event.
     */
    private static final int EVENT_NOTIFICATION = 4;
    private static final int EVENT_DISMISS_DIALOG = 5;
    private static final int EVENT_SETTING_SET = 10;
    private static final int EVENT_LIST_DONE = 13;
    private static final int EVENT_SESSION_START = 23;
    private static final int EVENT_SESSION_STOP = 24;
    private static final int EVENT_CONNECTING = 32;
    private static final int EVENT_LISTING = 33;
    private static final int EVENT_WAKING_UP = 34;
    private static final int EVENT_SETTINGS_DONE = 35;
    private static final int EVENT_ATTRIBUTE_SET = 36;
    private static final int EVENT_QUERY_SESSION_HOLDER = 40;
    /**
     * Error events, all sent with a null param; ERROR_CONNECT covers both a failed command connect
     * and a failed data connect in getFile.
     */
    private static final int ERROR_TIMEOUT = 128;
    private static final int ERROR_INVALID_SESSION = 129;
    private static final int ERROR_INVALID_BT_DEVICE = 130;
    private static final int ERROR_BT_DISABLED = 131;
    private static final int ERROR_LOST_CONNECTION = 132;
    private static final int ERROR_WAKEUP = 133;
    private static final int ERROR_CONNECT = 134;
    /**
     * getFile sends START, then PROGRESS with the whole percent each time it changes, then DONE
     * with the local file's absolute path.
     */
    private static final int EVENT_GET_FILE_START = 512;
    private static final int EVENT_GET_FILE_PROGRESS = 513;
    private static final int EVENT_GET_FILE_DONE = 514;
    /**
     * startLiveStream sends BUFFERING, then PLAYING or FAILED according to the reply.
     */
    private static final int EVENT_STREAM_BUFFERING = 1024;
    private static final int EVENT_STREAM_PLAYING = 1025;
    private static final int EVENT_STREAM_FAILED = 1026;

    /** The last reply, in the markup that the activity's action 71 turns into brackets. */
    public String lastCommandResponse = "";
    /** Seconds to wait for the camera's Bluetooth connection when waking it. */
    public int ble_connection_timeout = 10;
    /**
     * Passed as autoConnect to connectGatt in wakeUp; it stays false unless a caller sets it.
     */
    public boolean gatt_autoConnect_flag;

    private final Context mContext;
    private final IChannelListener mListener;
    /**
     * Runs tasks one at a time, so at most one request waits on mReplies. startSession's Bluetooth
     * wait and getFile's download also run here and hold back every later command until they end.
     */
    private final ExecutorService mWorker = Executors.newSingleThreadExecutor();
    /**
     * Filled by the reader thread with each message that has an rval, and drained by request on
     * the worker.
     */
    private final BlockingQueue<String> mReplies = new LinkedBlockingQueue<>();
    /**
     * Host and ports are replaced by setWifiIP and only take effect on the next connect.
     */
    private String mHost = CommandSocket.cameraHost();
    private int mCommandPort = COMMAND_PORT;
    private int mDataPort = DATA_PORT;
    private int mConnectivity = CONNECTIVITY_WIFI;
    private volatile boolean mQuerySessionFlag;
    /**
     * Non-null means connected. Its identity lets connectionLost tell the current socket from one
     * that reset or a new connect already replaced.
     */
    private volatile Socket mCommandSocket;
    /**
     * Held while a download runs so that cancelGetFile and reset can close it from another thread.
     */
    private volatile Socket mDataSocket;
    private Writer mOut;
    /**
     * Zero until startSession gets a session; request puts it into every outgoing message.
     */
    private int mToken;
    /**
     * Written by cancelGetFile on the caller's thread and read by the download loop on the worker.
     */
    private volatile boolean mCancelGetFile;
    /**
     * The GATT connection from the last wakeUp; it stays open after a successful wake until
     * closeBLEConnection.
     */
    private BluetoothGatt mGatt;

    /** @param context the activity, which is also the IChannelListener that gets the events */
    public RemoteCam(Context context) {
        mContext = context;
        // The cast fails with ClassCastException if the context does not implement
        // IChannelListener.
        mListener = (IChannelListener) context;
    }

    /**
     * Runs on the worker with the matching reply, and is never called when request returns null.
     */
    private interface Reply {
        void handle(JSONObject reply) throws JSONException;
    }

    private void event(int type, Object param) {
        // Called on the worker or the reader thread, never the main thread, so a listener that
        // touches views must move that work to the main thread.
        mListener.onChannelEvent(type, param);
    }

    private void work(Runnable task) {
        mWorker.execute(task);
    }

    /** Sends a command on the worker thread; after, if given, gets its reply. */
    private void command(final int msgId, final String type, final Object param, final Reply after) {
        work(new Runnable() {
            @Override
            public void run() {
                // request has already sent any error event, so a null here only skips the after
                // step.
                JSONObject reply = request(msgId, type, param);
                if (reply != null && after != null) {
                    try {
                        after.handle(reply);
                    } catch (JSONException e) {
                        // A bad reply is logged, and the worker goes on to its next task.
                        Log.w(TAG, "reply to " + msgId, e);
                    }
                }
            }
        });
    }

    private void command(int msgId, String type, Object param) {
        command(msgId, type, param, null);
    }

    private JSONObject request(int msgId, String type, Object param) {
        try {
            // If the message cannot be built, request returns null without sending any event.
            return request(CommandSocket.message(msgId, mToken, type, param));
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Sends a message with the session's token and waits for its reply, which goes to the
     * listener as event 3; null, with the error event sent, when there is none.
     */
    private JSONObject request(JSONObject message) throws JSONException {
        if (!ensureConnected()) {
            return null;
        }
        int msgId = message.getInt("msg_id");
        // Put again so that raw commands from sendCommand also carry the session's token,
        // replacing any token they had.
        message.put("token", mToken);
        // Drops stale replies, such as one that arrived after an earlier request timed out, so
        // they cannot be taken for this one.
        mReplies.clear();
        try {
            mOut.write(message.toString());
            mOut.flush();
        } catch (IOException e) {
            connectionLost(mCommandSocket);
            return null;
        }
        // Example: a message sent at t=0 gets unrelated replies at 1000 ms and 2000 ms; the poll
        // at 2000 ms waits only the remaining 1000 ms.
        long end = System.currentTimeMillis() + REPLY_TIMEOUT_MS;
        try {
            while (true) {
                // Once the deadline has passed, poll returns at once with any queued reply or
                // null.
                String text = mReplies.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
                if (text == null) {
                    event(ERROR_TIMEOUT, null);
                    return null;
                }
                JSONObject reply = new JSONObject(text);
                // A reply with another msg_id is dropped and the wait goes on; optInt returns 0
                // when msg_id is missing.
                if (reply.optInt("msg_id") == msgId) {
                    event(EVENT_RESPONSE, text);
                    if (reply.optInt("rval") == RVAL_INVALID_TOKEN) {
                        event(ERROR_INVALID_SESSION, null);
                    }
                    return reply;
                }
            }
        } catch (InterruptedException e) {
            return null;
        }
    }

    private boolean ensureConnected() {
        // A socket that is already set counts as connected; a dead socket is only cleared once its
        // reader thread sees the end of the stream or an error.
        if (mCommandSocket != null) {
            return true;
        }
        try {
            final Socket socket = new Socket();
            // Blocks the worker for up to 5 seconds.
            socket.connect(new InetSocketAddress(mHost, mCommandPort), 5000);
            mOut = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
            // Set before the reader starts so that connectionLost can match the reader's socket
            // against it.
            mCommandSocket = socket;
            final Reader in = new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Each socket gets its own reader thread, which ends when that socket's stream
                    // ends or fails.
                    read(socket, in);
                }
            }, "RemoteCam-reader").start();
            return true;
        } catch (IOException e) {
            event(ERROR_CONNECT, null);
            return false;
        }
    }

    /** Reads the command channel: replies go to the waiting request, notifications to the listener. */
    private void read(Socket socket, Reader in) {
        try {
            String text;
            while ((text = CommandSocket.readMessage(in)) != null) {
                JSONObject message = new JSONObject(text);
                // Any message carrying rval is queued as a reply whatever its msg_id; request
                // filters by msg_id.
                if (message.has("rval")) {
                    mReplies.offer(text);
                } else if (mQuerySessionFlag && "query_session_holder".equals(message.optString("type"))) {
                    event(EVENT_QUERY_SESSION_HOLDER, null);
                } else {
                    event(EVENT_NOTIFICATION, text);
                }
            }
        } catch (IOException | JSONException e) {
            // A malformed message ends the loop too, dropping the connection just as a read error
            // does.
            Log.w(TAG, "command channel", e);
        }
        // Also reached after reset closed the socket; the identity check in connectionLost then
        // suppresses the event.
        connectionLost(socket);
    }

    /** Reports a lost connection, unless reset() closed it on purpose. */
    private synchronized void connectionLost(Socket socket) {
        // After reset or a reconnect, mCommandSocket is null or a different socket, so an old
        // reader reports nothing.
        if (socket != null && socket == mCommandSocket) {
            // reset runs before the event, so a listener that reacts with a new command finds no
            // connection and ensureConnected opens a fresh socket.
            reset();
            event(ERROR_LOST_CONNECTION, null);
        }
    }

    /** Closes the channels and forgets the session. */
    public synchronized void reset() {
        // Closing the command socket ends its reader thread; closing the data socket makes a
        // running download's read fail.
        for (Socket socket : new Socket[] {mCommandSocket, mDataSocket}) {
            try {
                if (socket != null) {
                    socket.close();
                }
            } catch (IOException ignored) {
            }
        }
        mCommandSocket = null;
        mDataSocket = null;
        // Until startSession runs again, messages go out with token 0.
        mToken = 0;
    }

    public void setConnectivity(int type) {
        mConnectivity = type;
    }

    public void setWifiIP(String ip, int commandPort, int dataPort) {
        // Reset first so that the next command connects to the new address instead of reusing the
        // old socket.
        reset();
        mHost = ip;
        mCommandPort = commandPort;
        mDataPort = dataPort;
    }

    public void setQuerySessionFlag(boolean enable) {
        mQuerySessionFlag = enable;
    }

    /** Tells the camera that this client keeps the session it holds. */
    public void actionQuerySessionHolder() {
        work(new Runnable() {
            @Override
            public void run() {
                // Writes directly, without request, so no reply is awaited. Does nothing if no
                // command connection has been opened yet.
                if (mOut == null) {
                    return;
                }
                try {
                    mOut.write(CommandSocket.message(MSG_NOTIFICATION, mToken, "query_session_holder", null).toString());
                    mOut.flush();
                } catch (IOException | JSONException e) {
                    Log.w(TAG, "query session holder", e);
                }
            }
        });
    }

    public void debugLastCmdResponse(String response) {
        // Replaces the previous value; it does not append to it.
        lastCommandResponse = "<font color=#cc0029>" + response + "<br ></font>";
    }

    /*-------------------------- session --------------------------*/
    public void startSession() {
        work(new Runnable() {
            @Override
            public void run() {
                event(EVENT_CONNECTING, null);
                // A failed wake ends the task here, and wakeUp has already sent the error.
                if (mConnectivity == CONNECTIVITY_BT_WIFI && !wakeUp()) {
                    return;
                }
                // Zeroed so that START_SESSION itself goes out with token 0.
                mToken = 0;
                JSONObject reply = request(MSG_START_SESSION, null, null);
                if (reply != null) {
                    int rval = reply.optInt("rval");
                    // Example: rval 0 with param 7 sets mToken to 7 and sends 7. A nonzero rval
                    // leaves the token at 0, and that rval is sent instead of a token.
                    mToken = rval == 0 ? reply.optInt("param") : 0;
                    // Sent only when a reply came; when request returns null it has already sent
                    // an error event.
                    event(EVENT_DISMISS_DIALOG, null);
                    event(EVENT_SESSION_START, rval == 0 ? mToken : rval);
                }
            }
        });
    }

    public void stopSession() {
        command(MSG_STOP_SESSION, null, null, new Reply() {
            @Override
            public void handle(JSONObject reply) {
                // The token is forgotten whatever the rval is, but the socket stays open.
                mToken = 0;
                event(EVENT_SESSION_STOP, reply.optInt("rval"));
            }
        });
    }

    /** Wakes the camera over Bluetooth LE; false, with the error event sent, when it can't. */
    private boolean wakeUp() {
        // Runs on the worker, which it blocks for up to ble_connection_timeout seconds.
        BluetoothManager manager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            event(ERROR_BT_DISABLED, null);
            return false;
        }
        String address = PreferenceManager.getDefaultSharedPreferences(mContext)
                .getString(KEY_SELECTED_BT_DEVICE_ADDR, null);
        if (address == null || !BluetoothAdapter.checkBluetoothAddress(address)) {
            event(ERROR_INVALID_BT_DEVICE, null);
            return false;
        }
        event(EVENT_WAKING_UP, null);
        final CountDownLatch connected = new CountDownLatch(1);
        // Closes any earlier GATT connection so that only one stays open.
        closeBLEConnection();
        mGatt = adapter.getRemoteDevice(address).connectGatt(mContext, gatt_autoConnect_flag, new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                // Only reaching the connected state releases the latch; other state changes are
                // ignored.
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    connected.countDown();
                }
            }
        });
        try {
            // Reaching the connected state counts as awake, and the GATT connection is left open.
            if (connected.await(ble_connection_timeout, TimeUnit.SECONDS)) {
                return true;
            }
        } catch (InterruptedException ignored) {
        }
        // A timeout or an interrupt both land here.
        closeBLEConnection();
        event(ERROR_WAKEUP, null);
        return false;
    }

    public void closeBLEConnection() {
        if (mGatt != null) {
            mGatt.disconnect();
            mGatt.close();
            mGatt = null;
        }
    }

    /*-------------------------- camera commands --------------------------*/
    public void startRecord() {
        command(MSG_RECORD_START, null, null);
    }

    public void stopRecord() {
        command(MSG_RECORD_STOP, null, null);
    }

    public void getRecordTime() {
        command(MSG_RECORD_TIME, null, null);
    }

    public void forceSplit() {
        command(MSG_SPLIT, null, null);
    }

    public void takePhoto() {
        command(MSG_TAKE_PHOTO, null, null);
    }

    public void stopPhoto() {
        command(MSG_STOP_PHOTO, null, null);
    }

    public void startVF() {
        // Sends the same message as startLiveStream, but without the stream events.
        command(MSG_RESET_VF, null, null);
    }

    public void stopVF() {
        command(MSG_STOP_VF, null, null);
    }

    public void appStatus() {
        // The type field selects what is read; getTotalDiskSpace and getTotalFreeSpace likewise
        // differ only by their type.
        command(MSG_GET_SETTING, "app_status", null);
    }

    public void getTotalDiskSpace() {
        command(MSG_GET_SPACE, "total", null);
    }

    public void getTotalFreeSpace() {
        command(MSG_GET_SPACE, "free", null);
    }

    public void getTotalFileCount() {
        command(MSG_GET_FILE_COUNT, "total", null);
    }

    public void getAllPhotoFilesCount() {
        command(MSG_GET_FILE_COUNT, "photo", null);
    }

    public void getAllVideoFilesCount() {
        command(MSG_GET_FILE_COUNT, "video", null);
    }

    public void getBatteryLevel() {
        command(MSG_BATTERY, null, null);
    }

    public void getDeviceInfo() {
        command(MSG_DEVICE_INFO, null, null);
    }

    public void getAllSettings() {
        command(MSG_GET_ALL_SETTINGS, null, null, new Reply() {
            @Override
            public void handle(JSONObject reply) {
                // Carries no data; the settings themselves reach the listener as the event-3 reply
                // text.
                event(EVENT_SETTINGS_DONE, null);
            }
        });
    }

    public void getSettingOptions(String type) {
        // The setting's name goes in param, not in the type field.
        command(MSG_GET_OPTIONS, null, type);
    }

    /** @param setting the setting as "type=value" */
    public void setSetting(String setting) {
        // Example: "a=b=c" gives split 1, type "a" and param "b=c". Without any '=', split is -1,
        // so the type is "" and the param is the whole string.
        int split = setting.indexOf('=');
        command(MSG_SET_SETTING, setting.substring(0, Math.max(split, 0)), setting.substring(split + 1), new Reply() {
            @Override
            public void handle(JSONObject reply) {
                // The listener gets the whole reply object, not just its rval.
                event(EVENT_SETTING_SET, reply);
            }
        });
    }

    public void setZoom(String type, int level) {
        command(MSG_SET_ZOOM, type, level);
    }

    public void getZoomInfo(String type) {
        command(MSG_GET_ZOOM_INFO, type, null);
    }

    public void setBitRate(int bitRate) {
        command(MSG_SET_BITRATE, null, bitRate);
    }

    /** Tells the camera this client's address on the command channel. */
    public void setClientInfo() {
        work(new Runnable() {
            @Override
            public void run() {
                if (ensureConnected()) {
                    // ensureConnected runs first so mCommandSocket is set before its local address
                    // is read; the param is this side's IP on the command connection.
                    request(MSG_CLIENT_INFO, "TCP", mCommandSocket.getLocalAddress().getHostAddress());
                }
            }
        });
    }

    public void getWifiSettings() {
        command(MSG_GET_WIFI, null, null);
    }

    public void setWifiSettings(String settings) {
        command(MSG_SET_WIFI, null, settings);
    }

    public void stopWifi() {
        command(MSG_WIFI_STOP, null, null);
    }

    public void startWifi() {
        command(MSG_WIFI_START, null, null);
    }

    public void restartWifi() {
        command(MSG_WIFI_RESTART, null, null);
    }

    public void burnFW(String path) {
        command(MSG_BURN_FW, null, path);
    }

    public void formatSD() {
        command(MSG_FORMAT, null, null);
    }

    /** Sends a raw JSON command; the session's token is added. */
    public void sendCommand(final String json) {
        work(new Runnable() {
            @Override
            public void run() {
                try {
                    // request reads msg_id with getInt, so JSON without msg_id also ends in the
                    // catch below and is reported as an invalid command.
                    request(new JSONObject(json));
                } catch (JSONException e) {
                    event(EVENT_NOTIFICATION, "Invalid command: " + json);
                }
            }
        });
    }

    /*-------------------------- media --------------------------*/
    public void listDir(final String param) {
        work(new Runnable() {
            @Override
            public void run() {
                event(EVENT_LISTING, null);
                // The listing itself reaches the listener as the event-3 reply text; LIST_DONE is
                // sent only when a reply came.
                if (request(MSG_LS, null, param) != null) {
                    event(EVENT_LIST_DONE, null);
                }
            }
        });
    }

    public void changeFolder(String path) {
        command(MSG_CD, null, path);
    }

    public void getPWD() {
        command(MSG_PWD, null, null);
    }

    public void deleteFile(String path) {
        command(MSG_DELETE, null, path);
    }

    public void getThumb(String path) {
        command(MSG_THUMB, "thumb", path);
    }

    public void getMediaInfo() {
        command(MSG_MEDIA_INFO, null, null);
    }

    public void getInfo(String path) {
        // Differs from getMediaInfo only by sending the path as param.
        command(MSG_MEDIA_INFO, null, path);
    }

    /** @param flag 1 protects the file, 0 clears it */
    public void setMediaAttribute(String path, int flag) {
        // The flag goes as a string in the type field, and the path as param.
        command(MSG_MEDIA_ATTRIBUTE, String.valueOf(flag), path, new Reply() {
            @Override
            public void handle(JSONObject reply) {
                event(EVENT_ATTRIBUTE_SET, reply.optInt("rval"));
            }
        });
    }

    /** Downloads a file into the app's files folder, with progress, unless cancelGetFile stops it. */
    public void getFile(final String path) {
        // Cleared on the caller's thread before queueing, so an earlier cancel does not stop this
        // download.
        mCancelGetFile = false;
        work(new Runnable() {
            @Override
            public void run() {
                event(EVENT_GET_FILE_START, null);
                Socket data = new Socket();
                try {
                    // The data channel is opened before the GET_FILE request, and the file's bytes
                    // are read from it after the reply.
                    data.connect(new InetSocketAddress(mHost, mDataPort), 5000);
                    mDataSocket = data;
                } catch (IOException e) {
                    event(ERROR_CONNECT, null);
                    return;
                }
                JSONObject reply = request(MSG_GET_FILE, null, path);
                // No reply or a nonzero rval closes the data socket and dismisses the dialog.
                if (reply == null || reply.optInt("rval") != 0) {
                    event(EVENT_DISMISS_DIALOG, null);
                    closeData(data);
                    return;
                }
                // Only the file name is kept: "/a/b.mp4" is saved as b.mp4 in the app's files
                // folder, replacing any local file of that name.
                File local = new File(mContext.getFilesDir(), new File(path).getName());
                // optLong gives 0 when size is missing.
                long size = reply.optLong("size");
                long done = 0;
                // Starts at -1 so that the first chunk always reports its percent.
                int percent = -1;
                byte[] buffer = new byte[8192];
                try (InputStream in = data.getInputStream(); OutputStream out = new FileOutputStream(local)) {
                    int n;
                    // Each read is capped at the bytes still owed: with size 10000, it reads 8192
                    // then 1808. A size of 0 skips the loop, avoids dividing by zero, and counts
                    // as done with an empty file.
                    while (done < size && !mCancelGetFile && (n = in.read(buffer, 0, (int) Math.min(buffer.length, size - done))) > 0) {
                        out.write(buffer, 0, n);
                        done += n;
                        // Example: size 10000 after 8192 bytes gives 81, and the event is sent
                        // only when that whole percent changes.
                        if ((int) (done * 100 / size) != percent) {
                            percent = (int) (done * 100 / size);
                            event(EVENT_GET_FILE_PROGRESS, percent);
                        }
                    }
                } catch (IOException e) {
                    // A data socket closed by cancelGetFile or reset also ends up here.
                    Log.w(TAG, "get file " + path, e);
                }
                closeData(data);
                // A short or cancelled transfer deletes the partial file.
                if (done == size && !mCancelGetFile) {
                    event(EVENT_GET_FILE_DONE, local.getAbsolutePath());
                } else {
                    local.delete();
                    if (mCancelGetFile) {
                        // The camera is told only when the user cancelled, not when the stream
                        // failed.
                        request(MSG_CANCEL_TRANSFER, null, path);
                    }
                }
            }
        });
    }

    private void closeData(Socket data) {
        try {
            data.close();
        } catch (IOException ignored) {
        }
        // Cleared only if the field still holds this socket, so a later download's socket is kept.
        if (mDataSocket == data) {
            mDataSocket = null;
        }
    }

    /** Stops the download in progress. */
    public void cancelGetFile(String path) {
        // Set before closing the socket, so the download loop treats the read failure that follows
        // as a cancel; the path is not used.
        mCancelGetFile = true;
        Socket data = mDataSocket;
        if (data != null) {
            closeData(data);
        }
    }

    public void cancelPutFile(String name) {
        command(MSG_CANCEL_TRANSFER, null, name);
    }

    /** The file's RTSP URL on the camera. */
    public String streamFile(String path) {
        return "rtsp://" + mHost + (path.startsWith("/") ? "" : "/") + path;
    }

    /*-------------------------- live stream --------------------------*/
    public void startLiveStream() {
        work(new Runnable() {
            @Override
            public void run() {
                event(EVENT_STREAM_BUFFERING, null);
                JSONObject reply = request(MSG_RESET_VF, null, null);
                // PLAYING only for a reply whose rval is 0; a missing reply also gives FAILED.
                event(reply != null && reply.optInt("rval") == 0 ? EVENT_STREAM_PLAYING : EVENT_STREAM_FAILED, null);
            }
        });
    }

    public void stopLiveStream() {
        command(MSG_STOP_VF, null, null);
    }
}
