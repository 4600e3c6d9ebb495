/*
 * Base message whose whole payload is one content string, with equality that also covers the
 * inherited fields.
 */
package com.jalnedex.edgehvac.hvac.common.message;

import com.jalnedex.edgehvac.core.metadata.Jsonable;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

@Data
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
public class SyncDevicesMessage extends BaseMessage implements Jsonable {
    private String content;
}
