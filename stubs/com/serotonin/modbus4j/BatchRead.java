/* Stand-in for modbus4j (com.serotonin.modbus4j, not served here): the members the engine calls, handing the work on to j2mod. */
package com.serotonin.modbus4j;

import com.serotonin.modbus4j.locator.BaseLocator;

import java.util.LinkedHashMap;
import java.util.Map;

public class BatchRead<K> {
    final Map<K, BaseLocator> locators = new LinkedHashMap<>();

    public void addLocator(K id, BaseLocator locator) {
        locators.put(id, locator);
    }
}
