/*
 * Metadata for a bit range inside a 16-bit value, plus swap flags and a scaling factor.
 */
package com.jalnedex.edgehvac.core.metadata;

public interface CapacityMetadata extends Metadata {
    Integer getBitStart();

    Integer getBitNum();


    Boolean getSwapByte();

    Boolean getSwapOrder();

    Double getScalingFactor();

    MetaDataType getMetaDataType();

    /**
     * 从16位数据中取出自 bitStart 起的 bitNum 位
     */
    default int getValue(Object data){
        int value = Integer.parseInt(String.valueOf(data));
        Integer bitStart = this.getBitStart();//区间起始位置
        Integer bitNum = this.getBitNum();
        // For example, with 0x1234, bitStart 4 and bitNum 4, shifting left 8 and masking gives
        // 0x3400, and shifting right 12 then gives 3.
        value = (value << (16 - (bitNum + bitStart))) & 0xffff;
        value >>= (16 - (bitNum + bitStart)) + bitStart;
        return value;
    }
}
