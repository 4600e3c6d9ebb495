/*
 * Creates and caches one IOOperator per device id, choosing the implementation from the protocol's
 * type string. Each supported type maps to one protocol subclass and one operator class whose
 * static create method receives the cast protocol. The cache is shared static state, so a later
 * call for the same id returns the cached operator whatever protocol is passed, until
 * removeOperator closes and evicts it. Every failure path logs through XLog and returns null
 * rather than throwing.
 */
package com.jalnedex.edgehvac.core.device;

import com.elvishew.xlog.XLog;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.jalnedex.edgehvac.core.message.DefaultTransport;
import com.jalnedex.edgehvac.core.metadata.DeviceProtocol;
import com.jalnedex.edgehvac.core.metadata.MIPYUdpProtocol;
import com.jalnedex.edgehvac.core.metadata.ModbusRtuProtocol;
import com.jalnedex.edgehvac.core.metadata.ModbusTcpProtocol;
import com.jalnedex.edgehvac.core.metadata.TeslaHttpProtocol;
import com.jalnedex.edgehvac.core.metadata.TuyaHttpProtocol;
import com.jalnedex.edgehvac.core.metadata.YYUdpProtocol;

import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

public class DeviceOperatorFactory {

    /**
     * Cache of operators by device id, shared by every caller of this class.
     */
    private final static ConcurrentHashMap<String, IOOperator> factoryMap = new ConcurrentHashMap<>();

    public static IOOperator createOperator(String deviceId, DeviceProtocol protocol) {
        // Null arguments are rejected up front, before the cache is consulted.
        if(protocol == null || deviceId == null)  {
            XLog.e("create operator failed, protocol or deviceId null!");
            return null;
        }
        // A cached entry wins, so a changed protocol for an existing id has no effect until
        // removeOperator is called.
        if(factoryMap.get(deviceId) != null) {
            return factoryMap.get(deviceId);
        }
        // The type string picks the branch; the instanceof check then confirms the object is the
        // matching subclass, since a type id alone does not guarantee the class.
        if(protocol.getType().equals(DefaultTransport.MODBUS_RTU.getId())) {
            try{
                if (protocol instanceof ModbusRtuProtocol) {
                    ModbusRtuProtocol rtuProtocol = (ModbusRtuProtocol) protocol;
                    ModbusRtuOperator operator =  ModbusRtuOperator.create(rtuProtocol);
                    factoryMap.put(deviceId, operator);
                    return operator;
                } else {
                    // Logs the configuration as JSON to show the mismatch; serializing it may
                    // itself throw JsonProcessingException, which the catch below handles.
                    XLog.e("create rtu operator failed, config type error! config->" + protocol.toJson(String.class));
                    return null;
                }
            }catch (JsonProcessingException e) {
                // After logging, execution leaves this block and continues with the following type
                // checks rather than returning here.
                XLog.e("create rtu operator failed, exception->",e);
            }
        }
        // Same pattern as the RTU branch: type match, subclass check, create, cache, return.
        if(protocol.getType().equals(DefaultTransport.MODBUS_TCP.getId())) {
            try {
                if (protocol instanceof ModbusTcpProtocol) {
                    ModbusTcpProtocol tcpProtocol = (ModbusTcpProtocol) protocol;
                    ModbusTcpOperator operator =  ModbusTcpOperator.create(tcpProtocol);
                    factoryMap.put(deviceId,operator);
                    return operator;
                } else {
                    XLog.e("create tcp operator failed, config type error! config->" + protocol.toJson(String.class));
                    return null;
                }

            }catch (JsonProcessingException e) {
                XLog.e("create tcp operator failed, exception->",e);
            }
        }
        // UDP variant following the same type, subclass, create and cache sequence.
        if(protocol.getType().equals(DefaultTransport.MI_PY_UDP.getId())) {
            try {
                if(protocol instanceof MIPYUdpProtocol) {
                    MIPYUdpProtocol miPYUdpProtocol = (MIPYUdpProtocol)protocol;
                    MIPYUdpOperator operator = MIPYUdpOperator.create(miPYUdpProtocol);
                    factoryMap.put(deviceId,operator);
                    return operator;
                }else {
                    XLog.e("create mi-py operator failed, config type error! config->" + protocol.toJson(String.class));
                    return null;
                }
            }catch (JsonProcessingException e) {
                XLog.e("create mi-py operator failed, exception->",e);
            }
        }
        // HTTP variant following the same sequence.
        if(protocol.getType().equals(DefaultTransport.TUYA_HTTP.getId())) {
            try {
                if(protocol instanceof TuyaHttpProtocol) {
                    TuyaHttpProtocol tuyaHttpProtocol = (TuyaHttpProtocol)protocol;
                    TuyaHttpOperator operator = TuyaHttpOperator.create(tuyaHttpProtocol);
                    factoryMap.put(deviceId,operator);
                    return operator;
                }else {
                    XLog.e("create tuya operator failed, config type error! config->" + protocol.toJson(String.class));
                    return null;
                }
            }catch (JsonProcessingException e) {
                XLog.e("create tuya operator failed, exception->",e);
            }
        }

        // HTTP variant following the same sequence.
        if(protocol.getType().equals(DefaultTransport.TESLA_HTTP.getId())) {
            try {
                if(protocol instanceof TeslaHttpProtocol) {
                    TeslaHttpProtocol teslaHttpProtocol = (TeslaHttpProtocol)protocol;
                    TeslaHttpOperator operator = TeslaHttpOperator.create(teslaHttpProtocol);
                    factoryMap.put(deviceId,operator);
                    return operator;
                }else {
                    XLog.e("create tesla operator failed, config type error! config->" + protocol.toJson(String.class));
                    return null;
                }
            }catch (JsonProcessingException e) {
                XLog.e("create tesla operator failed, exception->",e);
            }
        }

        // UDP variant following the same sequence.
        if(protocol.getType().equals(DefaultTransport.YY_UDP.getId())) {
            try {
                if(protocol instanceof YYUdpProtocol) {
                    YYUdpProtocol yyUdpProtocol = (YYUdpProtocol)protocol;
                    YYUdpOperator operator = YYUdpOperator.create(yyUdpProtocol);
                    factoryMap.put(deviceId,operator);
                    return operator;
                }else {
                    XLog.e("create yyudp operator failed, config type error! config->" + protocol.toJson(String.class));
                    return null;
                }
            }catch (JsonProcessingException e) {
                XLog.e("create yyudp operator failed, exception->",e);
            }
        }
        // Reached when no type id matched, or when a matching branch hit a JsonProcessingException
        // and no later branch returned.
        XLog.e("create operator failed, not support!");
        return null;
    }

    /**
     * An unknown id does nothing; otherwise the operator's device is closed before the entry is
     * dropped, so the next createOperator call builds a fresh one.
     */
    public static void removeOperator(String deviceId) {
        if(factoryMap.get(deviceId) != null) {
            Objects.requireNonNull(factoryMap.get(deviceId)).closeDevice();
            factoryMap.remove(deviceId);
        }
    }
}
