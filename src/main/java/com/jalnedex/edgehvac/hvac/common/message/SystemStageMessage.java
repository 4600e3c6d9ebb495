/*
 * Status payload that reports the software type, type, subtype, return code and message with the
 * running software version. It does not extend the base message, so it has no id or timestamp.
 */
package com.jalnedex.edgehvac.hvac.common.message;

import com.jalnedex.edgehvac.core.metadata.Jsonable;
import com.jalnedex.edgehvac.hvac.common.SystemInfo;
import lombok.Data;

@Data
public class SystemStageMessage implements Jsonable {
    private String softwareType;
    private String type;
    private String subType;
    private Integer retCode;
    private String retMsg;
    private String version;

    public static SystemStageMessage of(String softwareType,String type,String subType,Integer retCode,String retMsg){
        SystemStageMessage message = new SystemStageMessage();
        message.softwareType = softwareType;
        message.type = type;
        message.subType = subType;
        message.retCode = retCode;
        message.retMsg = retMsg;
        // Read from SystemInfo when of builds the message, not when the message is later
        // serialised.
        message.version = SystemInfo.SOFTWAREVERSION;
        return message;
    }
}
