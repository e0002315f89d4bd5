/*
 * One entry point for screen actions: an action number, data and optional ints.
 */
package com.quarivik.ptwo.connect;

/**
 * Receives the actions that the screen's parts ask of the camera client.
 */
public interface IFragmentListener {
    void onFragmentAction(int action, Object data, Integer... params);
}
