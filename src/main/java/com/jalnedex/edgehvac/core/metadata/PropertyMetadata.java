/*
 * Describes one property of a thing model: its data type, access mode, bit-field capabilities and
 * two values, a current one and a raw one. Default methods derive write permission from the access
 * mode, a Float view of the current value, and the raw value to send for a business value, offset
 * and scaled by expands entries and, for a capability, merged into the bits of the current value.
 */
package com.jalnedex.edgehvac.core.metadata;

import com.jalnedex.edgehvac.core.metadata.types.FloatType;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Map;

/**
 * 属性元数据接口。
 * <p>定义 Thing 模型中"属性"项的元数据，包含数据类型、值、访问模式等。</p>
 *
 * <p>默认方法：
 * <ul>
 *   <li>{@link #isWritable()} – 判断是否可写</li>
 *   <li>{@link #toFloatValue()} – 字符串/数值转 Float</li>
 *   <li>{@link #getScaleWriteValue} – 按缩放因子和能力位计算写入值</li>
 * </ul>
 */
public interface PropertyMetadata extends Metadata, Jsonable {
    /**
     * 数据类型。
     */
    public MetaDataType getMetaDataType();

    /**
     * 获取当前值。
     */
    public Object getValue();

    /**
     * 设置当前值
     */
    public void setValue(Object value);

    /**
     * 获取原始值
     */
    public Object getSValue();

    /**
     * 设置原始值
     */
    public void setSValue(Object value);

    /**
     * 访问模式，r 只读，w 只写，rw 读写。
     */
    public String getAccessMode();

    /**
     * 是否可写
     */
    default boolean isWritable() {
        // True for "w" and "rw"; a null access mode throws NullPointerException.
        return getAccessMode().contains("w");
    }

    /**
     * 能力位定义
     */
    public Map<String, CapacityMetadata> getCapabilities();

    /**
     * Returns null for a null value or any type not listed, such as Long; an unparsable string is
     * caught, printed and also yields null.
     */
    default Float toFloatValue() {
        Float result = null;
        Object val = getValue();
        try {
            if (val instanceof Double)
                result = ((Double) val).floatValue();
            else if (val instanceof Integer)
                result =  ((Integer) val).floatValue();
            else if (val instanceof Float)
                result =  ((Float) val);
            else if (val instanceof String)
                result =  Float.valueOf((String) val);
            else if (val instanceof Boolean) {
                result = ((Boolean) val) ? 1f : 0f;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 根据能力位获取值
     */
    default Object getScaleWriteValue(String capacityId,Object inputVal) {
        // The input goes through its string form, so a null input fails here with
        // NumberFormatException.
        BigDecimal businessVal = new BigDecimal(String.valueOf(inputVal));
        BigDecimal factor;
        // A missing offset b defaults to 0 and a missing scalingFactor to 1, so raw = (input - b)
        // / factor.
        Object b = getExpands().get("b")==null?0:getExpands().get("b");
        Object scale = getExpands().get("scalingFactor")==null?1:getExpands().get("scalingFactor");
        if(capacityId==null){
            factor = new BigDecimal(String.valueOf(scale)).divide(new BigDecimal(1)) ;
            // Example: scalingFactor 10, b 0, input 25 gives 2.5; a FloatType keeps two decimals
            // (2.5), other types round half-up to 3.
            if (getMetaDataType() instanceof FloatType) {
                return businessVal.subtract(new BigDecimal(String.valueOf(b))).divide(new BigDecimal(factor.doubleValue()), 2, RoundingMode.HALF_UP).floatValue();
            }
            return businessVal.subtract(new BigDecimal(String.valueOf(b))).divide(new BigDecimal(factor.doubleValue()), 0, RoundingMode.HALF_UP).intValue();
        }
        if(this.getCapabilities().get(capacityId)==null){
            // A capability id not defined on this property returns the stored raw value unchanged.
            return getSValue();
        }
        CapacityMetadata capacityMetadata = this.getCapabilities().get(capacityId);
        Double scalingFactor = capacityMetadata.getScalingFactor();
        BigDecimal originBigDecimal = businessVal.subtract(new BigDecimal(String.valueOf(b))).divide(new BigDecimal(scalingFactor.doubleValue()), 2, RoundingMode.HALF_UP);
        // intValue truncates the two-decimal quotient toward zero, so 2.75 becomes 2.
        int origin = originBigDecimal.intValue();
        Integer bitStart = capacityMetadata.getBitStart();
        Integer bitNum = capacityMetadata.getBitNum();
        // 截取到 bitNum 位的有效数值
        int value = origin & ((1 << bitNum) - 1);
        // 设备当前值
        int currentValue = getValue()==null ? 0 : new BigDecimal(String.valueOf(getValue())).intValue();

        // Example: bitStart 4, bitNum 2, current 243 (0xF3), origin 2: value 2, cleared 195
        // (0xC3), result 227 (0xE3); bits outside the field keep the current value.
        int clearMask = ~(((1 << bitNum) - 1) << bitStart);
        int clearedCurrent = currentValue & clearMask;
        int targetValue = clearedCurrent | (value << bitStart);
        return targetValue;

    }
}
