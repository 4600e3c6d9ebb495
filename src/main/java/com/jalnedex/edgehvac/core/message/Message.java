/*
 * Contract for device messages: an id and a timestamp.
 */
package com.jalnedex.edgehvac.core.message;

/**
 * 消息
 */
public interface Message {
    String getMessageId();

    String getTimestamp();
}
