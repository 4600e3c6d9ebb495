/*
 * Abstract base for inbound messages that holds a message id and a timestamp as strings. Its plain
 * accessors are what the subclass factories and their Lombok-generated methods build on.
 */
package com.jalnedex.edgehvac.hvac.common.message;

import com.jalnedex.edgehvac.core.metadata.Jsonable;

public abstract class BaseMessage implements Jsonable {
    protected String messageId;

    protected String timestamp;

    public String getMessageId() {
        return this.messageId;
    }

    public String getTimestamp() {
        return this.timestamp;
    }

    public void setMessageId(final String messageId) {
        this.messageId = messageId;
    }

    public void setTimestamp(final String timestamp) {
        this.timestamp = timestamp;
    }
}
