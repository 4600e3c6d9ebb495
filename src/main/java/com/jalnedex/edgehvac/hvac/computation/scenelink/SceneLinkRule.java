/*
 * Easy Rules rule that decides whether a device's current property values satisfy a scene-link
 * rule and, when they do, posts a warning message on the event bus. checkCondition walks the
 * groups and conditions of the SceneLinkInfo fact and folds their results strictly left to right
 * with each element's link, with no precedence between and/or. execute builds a
 * RuleEngineUploadMessage from the rule header and the device, and clears the rule's isReal flag
 * so it does not post again. Both methods look the device up in the shared map from RuleBase.
 */
package com.jalnedex.edgehvac.hvac.computation.scenelink;

import com.jalnedex.edgehvac.core.device.Device;
import com.jalnedex.edgehvac.core.metadata.MetaDataType;
import com.jalnedex.edgehvac.core.metadata.types.BooleanType;
import com.jalnedex.edgehvac.core.metadata.types.EnumType;
import com.jalnedex.edgehvac.core.metadata.types.FloatType;
import com.jalnedex.edgehvac.core.metadata.types.IntType;
import com.jalnedex.edgehvac.core.metadata.types.StringType;
import com.jalnedex.edgehvac.core.utils.EventBusUtil;
import com.jalnedex.edgehvac.hvac.common.message.RuleEngineUploadMessage;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

import org.jeasy.rules.annotation.Action;
import org.jeasy.rules.annotation.Condition;
import org.jeasy.rules.annotation.Fact;
import org.jeasy.rules.annotation.Rule;

/**
 * 场景联动规则：按条件组判断设备属性值，满足时上报告警
 */
@Rule(name = "scenelink", description = "")
public class SceneLinkRule extends RuleBase {

    /**
     * Returns false when the device is unknown, info is null or the rule is disabled. For
     * conditions A (link 并且), B (link 或者) and C, the group becomes (A and B) or C, so A=true,
     * B=false, C=true gives false or true = true; groups are folded the same way.
     */
    @Condition
    public boolean checkCondition(@Fact("deviceId") String deviceId, @Fact("info") SceneLinkInfo info) {
        boolean flag = false;
        Device device = getAllDevices().get(deviceId);
        if (Objects.isNull(device)) {
            return flag;
        }
        if (Objects.isNull(info)) {
            return flag;
        }
        if (!info.getEnable()) {
            return flag;
        }

        // AtomicReference serves only as a mutable holder the lambdas can write to; null means no
        // result yet.
        AtomicReference<Boolean> ruleResult = new AtomicReference<>(); // 最终结果:一个rule对应一个结果
        AtomicReference<String> lastGroupLink = new AtomicReference<>();
        info.getGroup().forEach(group -> {
            AtomicReference<Boolean> groupResult = new AtomicReference<>(); // 当前组的结果
            AtomicReference<String> lastConditionLink = new AtomicReference<>();
            // A condition whose pId matches no property of the device is skipped entirely: it adds
            // no result and leaves lastConditionLink unchanged, so the previous link joins the
            // next matching condition.
            group.getCondition().forEach(condition -> {
                // 根据条件的propertyId定位到该data
                device.getPropertyMetadataWithId(condition.getPId()).ifPresent(data -> {
                    // 尚无值的条件按不成立计
                    MetaDataType metaDataType = Objects.nonNull(data.getValue()) ? data.getMetaDataType() : null;
                    // Stays false when the property has no value or its metadata type matches none
                    // of the branches below.
                    boolean conditionResult = false;

                    if (metaDataType instanceof BooleanType) {
                        // 布尔类型
                        BooleanType booleanType = (BooleanType) metaDataType;
                        // The stored value is compared as is against the converted condition text;
                        // only 等于 and 不等于 are recognised, and any other symbol leaves the result
                        // false.
                        Boolean conditionBoolean = booleanType.convert(null, null, condition.getValue());
                        // 条件允许"等于|不等于"
                        if ((condition.getSymbol().equals("等于") && Objects.equals(data.getValue(),conditionBoolean))
                            || (condition.getSymbol().equals("不等于") && (!Objects.equals(data.getValue(),conditionBoolean)))) {
                            conditionResult = true;
                        }
                    }

                    if(metaDataType instanceof EnumType) {
                        EnumType enumType = (EnumType) metaDataType;
                        String conditionEnum = enumType.convert(null, null,condition.getValue());
                        // 条件允许"等于|不等于"
                        conditionResult = (condition.getSymbol().equals("等于") && Objects.equals(data.getValue(),conditionEnum))
                            || (condition.getSymbol().equals("不等于") && (!Objects.equals(data.getValue(),conditionEnum)));
                    }

                    if(metaDataType instanceof FloatType) {
                        FloatType floatType = (FloatType) metaDataType;
                        Float conditionFloat = floatType.convert(null, null, condition.getValue());
                        // Both sides go through convert so the comparison is numeric; for example,
                        // value 26.5 with symbol 大于 and condition 25 yields true.
                        Float valueFloat = floatType.convert(null, null, data.getValue());
                        if ((condition.getSymbol().equals("等于") && Objects.equals(valueFloat, conditionFloat))
                            || (condition.getSymbol().equals("大于") && valueFloat > conditionFloat)
                            || (condition.getSymbol().equals("小于") && valueFloat < conditionFloat)
                            || (condition.getSymbol().equals("大于等于") && valueFloat >= conditionFloat)
                            || (condition.getSymbol().equals("小于等于") && valueFloat <= conditionFloat)
                            || (condition.getSymbol().equals("不等于") && (!Objects.equals(valueFloat, conditionFloat)))) {
                            conditionResult = true;
                        }
                    }

                    if(metaDataType instanceof IntType) {
                        IntType intType = (IntType) metaDataType;
                        Integer conditionInt = intType.convert(null, null, condition.getValue());
                        // As with floats, both sides are converted before comparing, and an
                        // unrecognised symbol leaves the result false.
                        Integer valueInt = intType.convert(null, null, data.getValue());
                        if ((condition.getSymbol().equals("等于") && Objects.equals(valueInt, conditionInt))
                            || (condition.getSymbol().equals("大于") && valueInt > conditionInt)
                            || (condition.getSymbol().equals("小于") && valueInt < conditionInt)
                            || (condition.getSymbol().equals("大于等于") && valueInt >= conditionInt)
                            || (condition.getSymbol().equals("小于等于") && valueInt <= conditionInt)
                            || (condition.getSymbol().equals("不等于") && (!Objects.equals(valueInt, conditionInt)))) {
                            conditionResult = true;
                        }
                    }

                    if (metaDataType instanceof StringType) {
                        StringType stringType = (StringType) metaDataType;
                        String conditionString = stringType.convert(null, null, condition.getValue());
                        conditionResult = (condition.getSymbol().equals("等于") && Objects.equals(data.getValue(), conditionString))
                            || (condition.getSymbol().equals("不等于") && (!Objects.equals(data.getValue(), conditionString)));
                    }

                    // 链接符
                    if (groupResult.get() == null){ // 第一个条件直接取其结果
                        groupResult.set(conditionResult);
                    }else{
                        // Joins the running group result with this condition using the previous
                        // condition's link; calculate returns false for a null side or for a link
                        // other than 并且 or 或者.
                        groupResult.set(calculate(lastConditionLink.get(), groupResult.get(), conditionResult));
                    }
                    // Stored so the next matching condition is joined through this condition's
                    // link.
                    lastConditionLink.set(condition.getLink());
                });
            });

            // 多组
            if (ruleResult.get() == null){ // 第一个组直接取其结果
                // If the group had no matching conditions its result is null, so the next group
                // also takes this branch and replaces it.
                ruleResult.set(groupResult.get());
            }else{
                // The argument order differs from the condition step, but 并且 and 或者 are symmetric,
                // so the result is the same; a group with no matching conditions makes this step
                // false.
                ruleResult.set(calculate(lastGroupLink.get(),groupResult.get(), ruleResult.get()));
            }
            lastGroupLink.set(group.getLink()); // 上一个row的链接符
        });

        // When no group had any matching condition, ruleResult stays null and the rule counts as
        // not satisfied.
        if (Objects.nonNull(ruleResult.get()) && ruleResult.get()) {
            flag = true;
        }

        return flag;
    }

    /**
     * Runs when checkCondition returns true. It does nothing once isReal is false, so a rule posts
     * one warning until isReal is set true again; the flag is cleared before the message is
     * posted.
     */
    @Action
    public void execute(@Fact("deviceId") String deviceId, @Fact("info") SceneLinkInfo info) {
        if (!info.getIsReal()) {
            return;
        }

        // update && check current device
        Device device = getAllDevices().get(deviceId);
        if (Objects.isNull(device)) {
            return;
        }

        // update sceneLinkInfo isReal status
        info.setIsReal(false);

        // push
        RuleEngineUploadMessage message = new RuleEngineUploadMessage();
        // The timestamp is epoch milliseconds as a string, and messageId is left empty.
        message.setTimestamp(String.valueOf(System.currentTimeMillis()));
        message.setMessageId("");
        message.setType("sceneLink");
        message.setSubType("uploadWarn");

        Map<String, Object> content = new HashMap<>();
        content.put("id", info.getId());
        // mId is taken from the device, not from info.getMId().
        content.put("mId", device.getModelId());
        content.put("deviceId", device.getDeviceId());
        content.put("type", info.getType());
        content.put("name", info.getName());
        content.put("detail", info.getDetail());
        content.put("level", info.getLevel());
        content.put("enable", info.getEnable());
        content.put("ruleType", info.getRuleType());
        message.setContent(content);
        EventBusUtil.post(message);
    }

    /**
     * Combines two results with the link 并且 (and) or 或者 (or); any null argument or any other link
     * yields false, so 或者 with false and true gives true.
     */
    private boolean calculate(String link, Boolean leftValue, Boolean rightValue) {
        boolean result = false;
        if (Objects.isNull(link) || Objects.isNull(leftValue) || Objects.isNull(rightValue)) {
            return result;
        }
        if (link.equals("并且") && leftValue && rightValue) {
            result = true;
        }
        if (link.equals("或者") && (leftValue || rightValue)) {
            result = true;
        }
        return result;
    }
}
