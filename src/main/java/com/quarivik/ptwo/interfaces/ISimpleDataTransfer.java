/*
 * Receives the replies that doDataCallBack hands over, one text at a time.
 */
package com.quarivik.ptwo.interfaces;

/**
 * Receives the camera's replies that CommandSocket hands over.
 */
public interface ISimpleDataTransfer {
    void transferData(String data);
}
