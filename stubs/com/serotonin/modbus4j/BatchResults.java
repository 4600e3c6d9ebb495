/* Stand-in for modbus4j (com.serotonin.modbus4j, not served here): the members the engine calls, handing the work on to j2mod. */
package com.serotonin.modbus4j;

import java.util.HashMap;
import java.util.Map;

public class BatchResults<K> {
    final Map<K, Object> values = new HashMap<>();

    public Object getValue(K id) {
        return values.get(id);
    }
}
