/*
 * Base for Modbus device access with modbus4j; subclasses supply the slave id, a key naming the
 * connection, and how to build the ModbusMaster. Masters are cached in a static map by that key,
 * so devices sharing a key share one initialised master. batchRead turns property metadata into
 * one BatchRead keyed by property id, and control turns a property and value into a single write
 * request. A ModbusTransportException in either call removes and destroys the cached master before
 * rethrowing, so the next call reconnects. Register addresses, counts, function codes and byte
 * layout all come from each property's expands.
 */
package com.jalnedex.edgehvac.core.device;

import com.elvishew.xlog.XLog;
import com.jalnedex.edgehvac.core.metadata.ExpandType;
import com.jalnedex.edgehvac.core.metadata.PropertyMetadata;
import com.jalnedex.edgehvac.core.metadata.types.BooleanType;
import com.jalnedex.edgehvac.core.metadata.types.FloatType;
import com.jalnedex.edgehvac.core.metadata.types.IntType;
import com.jalnedex.edgehvac.core.exception.ConnectException;
import com.serotonin.modbus4j.BatchRead;
import com.serotonin.modbus4j.BatchResults;
import com.serotonin.modbus4j.ModbusMaster;
import com.serotonin.modbus4j.exception.IllegalFunctionException;
import com.serotonin.modbus4j.exception.ModbusInitException;
import com.serotonin.modbus4j.exception.ModbusTransportException;
import com.serotonin.modbus4j.locator.BaseLocator;
import com.serotonin.modbus4j.msg.ModbusRequest;
import com.serotonin.modbus4j.msg.WriteCoilRequest;
import com.serotonin.modbus4j.msg.WriteCoilsRequest;
import com.serotonin.modbus4j.msg.WriteRegisterRequest;
import com.serotonin.modbus4j.msg.WriteRegistersRequest;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

public abstract class ModbusOperator implements IOOperator {

    private Map<String, Object> expands;
    /**
     * Reused by every batchRead and cleared before filling, so the returned map is this same
     * instance each time.
     */
    Map<String, Object> resultsMap = new HashMap<>();

    @Override
    public Map<String, Object> getExpands() {
        return expands;
    }

    @Override
    public void setExpands(Map<String, Object> data) {
        this.expands = data;
    }

    public abstract Integer getSlaveId();

    // 同一串口或同一地址的设备共用一个主站
    private static final Map<String, ModbusMaster> masters = new ConcurrentHashMap<>();

    protected abstract String getMasterKey();

    protected abstract ModbusMaster createMaster();

    /**
     * Locking on the shared map keeps two threads with the same key from both creating and
     * initialising a master. If init fails, nothing is cached and ConnectException is thrown, so
     * the next call tries again.
     */
    private ModbusMaster getMaster() throws ConnectException {
        synchronized (masters) {
            ModbusMaster master = masters.get(getMasterKey());
            if (master == null) {
                master = createMaster();
                try {
                    master.init();
                } catch (ModbusInitException e) {
                    throw new ConnectException("modbus connect failure, " + getMasterKey() + ", " + e.getMessage());
                }
                masters.put(getMasterKey(), master);
            }
            return master;
        }
    }

    @Override
    public Object batchRead(Device device, List<PropertyMetadata> metas) throws Exception {
        // Properties without a read flag get no locator, so they never appear in the result.
        BatchRead<String> batchRead = getBatchReadWithProperties(metas);
        try {
            BatchResults<String> results = getMaster().send(batchRead);
            resultsMap.clear();
            // Only non-null values are copied; a property whose locator returned nothing is absent
            // from the map rather than mapped to null.
            metas.forEach(p -> Optional.ofNullable(results.getValue(p.getId())).ifPresent(v -> resultsMap.put(p.getId(), v)));
            return resultsMap;
        } catch (ModbusTransportException e) {
            // This destroys the master shared by every device with the same key, not only this
            // device's.
            closeDevice();
            throw e;
        }
    }

    @Override
    public void control(Device device, PropertyMetadata propertyMetadata, Object value) throws Exception {
        ModbusRequest request = getModbusRequestWithProperty(propertyMetadata, value);
        // A property with no write flag yields no request, and the write is silently skipped.
        if (request == null) {
            return;
        }
        try {
            getMaster().send(request);
        } catch (ModbusTransportException e) {
            closeDevice();
            throw e;
        }
    }

    @Override
    public void closeDevice() {
        // Removing before destroy means the next getMaster builds and initialises a fresh master.
        ModbusMaster master = masters.remove(getMasterKey());
        if (master != null) {
            master.destroy();
        }
    }

    //功能号,寄存器地址,写入值
    public ModbusRequest getModbusRequestWithProperty(PropertyMetadata propertyMetadata, Object value) throws ModbusTransportException {
        // These expands must hold Integer values. The register count is used only by function 16,
        // and the address by every case.
        Integer writeFlag = (Integer) propertyMetadata.getExpands().get(ExpandType.WRITEFLAG.getName());
        Integer registerNumber = (Integer)propertyMetadata.getExpands().get(ExpandType.REGISTERNUMBER.getName());
        Integer registerAddress = (Integer)propertyMetadata.getExpands().get(ExpandType.REGISTERADDRESS.getName());
        ModbusRequest modbusRequest = null;
        if (writeFlag == null) {
            return null;
        }

        // The type's true and false values are parsed as integers, so they must be integer text
        // such as "1" and "0".
        if (propertyMetadata.getMetaDataType() instanceof BooleanType) {
            BooleanType booleanType = (BooleanType) propertyMetadata.getMetaDataType();
            if ((Boolean) value) {
                value = Integer.parseInt(booleanType.getTrueValue());
            } else {
                value = Integer.parseInt(booleanType.getFalseValue());
            }
        }

        // writeFlag is the Modbus function code. 6 writes one register, 5 writes one coil, 15
        // writes coils and needs value to already be a boolean[], 16 writes several registers, and
        // any other code throws IllegalFunctionException.
        switch (writeFlag) {
            case 6:
                Integer registerValue = new IntType().convert(null, null, value);
                modbusRequest = new WriteRegisterRequest(getSlaveId(), registerAddress, registerValue);
                break;
            case 5:
                Boolean coilValue = new BooleanType().convert(null, null, value);
                modbusRequest = new WriteCoilRequest(getSlaveId(), registerAddress, coilValue);
                break;
            case 15:
                modbusRequest = new WriteCoilsRequest(getSlaveId(), registerAddress, (boolean[]) value);
                break;
            case 16:
                // 按寄存器个数把整数拆成 16 位寄存器，高位在前
                Integer registersValue = new IntType().convert(null, null, value);
                // Example: count 2 and value 0x12345678 give shift 16 then 0, so the registers are
                // 0x1234 and 0x5678. The int is sign-extended to long, so for a count of 3 or more
                // the extra leading registers are 0 for a positive value and 0xFFFF for a negative
                // one.
                short[] regs = new short[registerNumber];
                for (int i = 0; i < registerNumber; i++) {
                    regs[i] = (short) (((long) registersValue >> (((registerNumber - i) - 1) * 16)) & 0xffff);
                }
                modbusRequest = new WriteRegistersRequest(getSlaveId(), registerAddress, regs);
                break;
            default:
                throw new IllegalFunctionException(writeFlag.byteValue(), getSlaveId());
        }
        return modbusRequest;
    }

    //功能号,寄存器地址,寄存器个数,数据类型,是否大小端,是否有符号,结果
    public BatchRead<String> getBatchReadWithProperties(List<PropertyMetadata> properties) {
        BatchRead<String> batchRead = new BatchRead<>();
        properties.forEach(p -> {
            Integer registerAddress = (Integer)p.getExpands().get(ExpandType.REGISTERADDRESS.getName());
            // Returning from the lambda skips this property, so it gets no locator.
            if(p.getExpands().get(ExpandType.READFLAG.getName()) == null){
                return;
            }
            Integer readFlag = Optional.ofNullable((Integer)p.getExpands().get(ExpandType.READFLAG.getName())).orElse(0);
            // Coil and discrete reads ignore this; for register reads it ends as the modbus4j data
            // type code chosen below.
            int init = 2;
            if (readFlag == 3 || readFlag == 4) {//只有holdingRegister和inputRegister需要再确定数据类型
                Integer registerNumber = (Integer)p.getExpands().get(ExpandType.REGISTERNUMBER.getName());
                String dataType = (String)p.getExpands().get(ExpandType.READTYPE.getName());
                Boolean signed =(Boolean) p.getExpands().get(ExpandType.SYMBOL.getName());
                // If READTYPE is absent, the metadata type name decides whether a 2- or 4-register
                // value is read as "float".
                dataType = dataType == null ? p.getMetaDataType().getType() : dataType;
                //属性定义中没指定 symbol ，则根据 最小值 自动判断
                if(signed == null){
                    // 默认无符号，除非定义了最小值小于0
                    boolean __signed = false;
                    // Example: an IntType with min "-40" is read as signed; any other metadata
                    // type stays unsigned. The min text must parse as a number.
                    if(p.getMetaDataType() instanceof IntType){
                        if(Integer.parseInt(((IntType)p.getMetaDataType()).getMin()) < 0){
                            __signed = true;
                        }
                    } else if (p.getMetaDataType() instanceof FloatType) {
                        if(Float.parseFloat(((FloatType)p.getMetaDataType()).getMin()) < 0){
                            __signed = true;
                        }
                    }
                    signed = __signed;
                }
                // The register count must be present for flags 3 and 4. Each branch also unboxes
                // the SWAPBYTE and SWAPORDER expands it tests, so those must be set for the branch
                // taken.
                switch (registerNumber) {
                    case 1://1个16位保持寄存器
                        if ((Boolean)p.getExpands().get(ExpandType.SWAPBYTE.getName())) {
                            if (signed) {
                                init = 23;//二字节有符号整型对半交换
                            } else {
                                init = 22;//二字节无符号整型对半交换
                            }
                        } else {
                            if (signed) {
                                init = 3;//二字节有符号整型
                            } else {
                                init = 2;//二字节无符号整型
                            }
                        }
                        break;
                    case 2://2个16位保持寄存器
                        if (dataType.equals("float")) {//浮点型
                            if ((Boolean)p.getExpands().get(ExpandType.SWAPORDER.getName())) {//需要交换低位和高位字节
                                //是否需要对半交换
                                if ((Boolean)p.getExpands().get(ExpandType.SWAPBYTE.getName())) {
                                    init = 21;
                                } else {
                                    init = 9;
                                }
                            } else {//无需交换低位和高位字节
                                init = 8;//四字节浮点型
                            }
                        } else {
                            if ((Boolean)p.getExpands().get(ExpandType.SWAPBYTE.getName())) {//一个字内字节交换
                                if ((Boolean)p.getExpands().get(ExpandType.SWAPORDER.getName())) {//需要交换高低字
                                    if (signed) {
                                        init = 25;
                                    } else {
                                        init = 24;
                                    }
                                } else {//无需交换高低字
                                    if (signed) {
                                        init = 7;
                                    } else {
                                        init = 6;
                                    }
                                }
                            } else {//一个字内字节不交换
                                init = signed ? 5 : 4;
                            }
                        }
                        break;
                    // Three registers choose the code from SWAPBYTE alone; signedness and data
                    // type are not consulted.
                    case 3://3个16位保持寄存器
                        if ((Boolean)p.getExpands().get(ExpandType.SWAPBYTE.getName())) {
                            init = 30;
                        } else {
                            init = 27;
                        }
                        break;
                    case 4://4个16位保持寄存器
                        if (dataType.equals("float")) {//浮点型
                            if ((Boolean)p.getExpands().get(ExpandType.SWAPBYTE.getName())) {
                                init = 15;//八字节浮点型字符交换(小端序)
                            } else {
                                init = 14;//八字节浮点型
                            }
                        } else {//整型
                            if ((Boolean)p.getExpands().get(ExpandType.SWAPBYTE.getName())) {
                                if (signed) {//如果是有符号的
                                    init = 13;//八字节有符号整型
                                } else {
                                    init = 12;//八字节无符号整型
                                }
                            } else {
                                if (signed) {//如果是有符号的
                                    init = 11;//八字节有符号整型
                                } else {
                                    init = 10;//八字节无符号整型
                                }
                            }
                        }
                        break;
                    // An unsupported count is logged and falls back to the same code as one
                    // unsigned register.
                    default:
                        XLog.e("batchRead failed, registerCount not support! ->" + registerNumber);
                        init = 2;
                }
            }
            // Read flags 1 and 2 add coil and discrete-input locators without a data type; 3 and 4
            // add holding and input register locators using init. Any other flag is logged and the
            // property is left out.
            switch (readFlag) {
                case 1://线圈
                    batchRead.addLocator(p.getId(), BaseLocator.coilStatus(getSlaveId(), registerAddress));
                    break;
                case 2://离散
                    batchRead.addLocator(p.getId(), BaseLocator.inputStatus(getSlaveId(), registerAddress));
                    break;
                case 3://保持
                    batchRead.addLocator(p.getId(), BaseLocator.holdingRegister(getSlaveId(), registerAddress, init));
                    break;
                case 4://输入
                    batchRead.addLocator(p.getId(), BaseLocator.inputRegister(getSlaveId(), registerAddress, init));
                    break;
                default:
                    XLog.e("batch read error, functionCode->" + p.getExpands().get(ExpandType.READFLAG.getName()));
            }
        });
        // This can hold no locators when no property has a read flag.
        return batchRead;
    }

}
