/* Stand-in for modbus4j (com.serotonin.modbus4j, not served here): the members the engine calls, handing the work on to j2mod. */
package com.serotonin.modbus4j.ip;

import lombok.Data;

@Data
public class IpParameters {
    private String host;
    private int port = 502;
}
