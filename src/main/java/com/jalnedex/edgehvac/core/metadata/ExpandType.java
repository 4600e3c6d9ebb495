/*
 * Named keys for per-entry expand settings. Each constant carries a camelCase text returned by
 * getName, which is different from the constant's own name(), e.g. READTYPE gives "readType".
 */
package com.jalnedex.edgehvac.core.metadata;

public enum ExpandType {
    READTYPE("readType"),
    SYMBOL("symbol"),
    READFLAG("readFlag"),
    WRITEFLAG("writeFlag"),
    REPORTMETHOD("reportMethod"),
    REGISTERADDRESS("registerAddress"),
    REGISTERNUMBER("registerNumber"),
    SWAPBYTE("swapByte"),
    SWAPORDER("swapOrder"),
    SCALINGFACTOR("scalingFactor"),
    B("b"),
    PATH("path"),
    OPENPATH("openPath"),
    CLOSEPATH("closePath"),
    RFIELDNAME("rFieldName"),
    WFIELDNAME("wFieldName"),
    ;
    String name;

    ExpandType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
