/*
 * Abstract base for replies; Lombok generates accessors, equals and hashCode for device id,
 * message id and timestamp.
 */
package com.jalnedex.edgehvac.hvac.common.message;

import com.jalnedex.edgehvac.core.metadata.Jsonable;
import lombok.Data;

@Data
public abstract class BaseMessageReply implements Jsonable {
    private String deviceId;

    private String messageId;

    private String timestamp;
}
