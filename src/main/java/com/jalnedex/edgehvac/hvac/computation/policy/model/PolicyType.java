/*
 * Enumerates the policy kinds a PolicyMode can carry; the constant names are used as given.
 */
package com.jalnedex.edgehvac.hvac.computation.policy.model;

public enum PolicyType
{
    FRESHAIRCO, 
    FRESHAIRHE, 
    ENERGY, 
    HEX, 
    HMI, 
    CAR, 
    SPRAY, 
    SUPPLIES, 
    MS, 
    INTELRUN, 
    SH, 
    WEATHER, 
    RESTORE, 
    PROTECT, 
    FREEZEPRO, 
    RESTART;
}
