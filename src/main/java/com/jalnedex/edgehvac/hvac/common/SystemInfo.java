/*
 * Fixed software name and version strings, exposed as public constants.
 */
package com.jalnedex.edgehvac.hvac.common;

public class SystemInfo {

    public static final String SOFTWARETYPE = "EdgeHVAC";
    public static final String SOFTWAREVERSION = "1.5.4-global";

}
