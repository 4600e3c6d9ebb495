/*
 * Plain name and value pair that lacks the id and timestamp of BaseMessage.
 */
package com.jalnedex.edgehvac.hvac.common.message;

import com.jalnedex.edgehvac.core.metadata.Jsonable;
import lombok.Data;

@Data
public class RecoverMessage implements Jsonable {
    protected String name;

    protected String value;
}
