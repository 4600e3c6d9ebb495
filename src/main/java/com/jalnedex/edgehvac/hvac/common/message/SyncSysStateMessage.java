/*
 * Builds a system state sync message by chaining setters that each return this: two write
 * inherited header fields, and the rest write into a nested system state object. Lombok generates
 * no setType or setSubType here because methods with those names are declared in this class.
 */
package com.jalnedex.edgehvac.hvac.common.message;

import com.jalnedex.edgehvac.core.metadata.Jsonable;
import com.jalnedex.edgehvac.hvac.business.ReallinksEventBus;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

@EqualsAndHashCode(callSuper = true)
@Data
@NoArgsConstructor
public class SyncSysStateMessage extends BaseMessage implements Jsonable {
    private String type;
    private String subType;
    /**
     * Evaluated once as each instance is built, so later changes to what getLicenseKey returns do
     * not reach existing messages.
     */
    private String edgeId = ReallinksEventBus.getLicenseKey();
    /**
     * Created up front so the content setters below can write without a null check; passing null
     * to setContent would make them fail.
     */
    private SystemStateMessage.System content = new SystemStateMessage.System();

    public SyncSysStateMessage setType(String type){
        this.type = type;
        return this;
    }
    public SyncSysStateMessage setSubType(String subType){
        this.subType = subType;
        return this;
    }
    /**
     * Writes the inherited field directly instead of calling the base setter, so the call can be
     * chained.
     */
    public SyncSysStateMessage setSSMessageId(String messageId){
        this.messageId = messageId;
        return this;
    }
    public SyncSysStateMessage setSSTimestamp(String timestamp){
        this.timestamp = timestamp;
        return this;
    }
    public SyncSysStateMessage setSystemSwitch(Boolean systemSwitch){
        this.content.systemSwitch = systemSwitch;
        return this;
    }
    public SyncSysStateMessage setMode(String mode){
        this.content.mode = mode;
        return this;
    }
    public SyncSysStateMessage setScene(String scene){
        this.content.scene = scene;
        return this;
    }
    public SyncSysStateMessage setFanSpeed(String fanSpeed){
        this.content.fanSpeed = fanSpeed;
        return this;
    }
}
