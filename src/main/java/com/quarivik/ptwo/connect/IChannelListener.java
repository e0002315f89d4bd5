/*
 * Callback that hands each of RemoteCam's event types and params to the activity.
 */
package com.quarivik.ptwo.connect;

/**
 * Receives RemoteCam's events; the type's category (type & 0x7FFFFF00) names the channel:
 * 0 command, 512 data, 1024 stream.
 */
public interface IChannelListener {
    void onChannelEvent(int type, Object param, String... args);
}
