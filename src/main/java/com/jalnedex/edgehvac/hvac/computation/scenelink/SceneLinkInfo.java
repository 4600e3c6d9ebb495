/*
 * Models one scene-link rule as header fields plus an ordered list of groups, each holding an
 * ordered list of conditions on device properties. of builds an instance from a JSON file, copy
 * makes an independent structural copy, and updateInfoToDisk writes JSON back to a path. The order
 * of groups and conditions matters because SceneLinkRule combines them left to right using each
 * element's link.
 */
package com.jalnedex.edgehvac.hvac.computation.scenelink;

import cn.hutool.core.io.file.FileWriter;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalnedex.edgehvac.core.metadata.Jsonable;
import com.jalnedex.edgehvac.hvac.common.RLProductInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import lombok.Data;

@Data
public class SceneLinkInfo implements Jsonable {

    private String id; // 场景联动id
    /**
     * Lombok names the accessors getMId/setMId, from which Jackson would derive a different
     * property name; the annotation keeps the JSON key as mId.
     */
    @JsonProperty("mId")
    private String mId; // 模型id
    private String type; // 场景联动结构
    private String name; // 场景联动名称
    private String detail; // 场景联动描述
    private String level; // 场景联动等级
    private String ruleType; // 场景面板类型
    private Boolean enable; // 规则是否生效
    /**
     * Not read by of, so freshly loaded rules start as true; SceneLinkRule.execute sets it to
     * false after posting a warning, so the same rule reports once.
     */
    private Boolean isReal = true; // 规则状态，true---可触发，false---不可触发
    /**
     * Serialized under the JSON key rule, matching the key that of reads.
     */
    @JsonProperty("rule")
    private List<Group> group = new ArrayList<>();

    @Data
    public static class Group {
        /**
         * Joins this group's result to the next group's; the last group's link is never used by
         * SceneLinkRule.
         */
        private String link;
        private List<Condition> condition = new ArrayList<>();
    }

    @Data
    public static class Condition {
        @JsonProperty("pId")
        private String pId; // 物模型id
        private String symbol; // 符号
        private String value; // 数值
        /**
         * Joins this condition to the next one in the group, so the last condition's link has no
         * effect.
         */
        private String link; // 链接符{或者、并且}
    }

    /**
     * Returns null for a null file. Each field is read with get(...).asText(), so non-text JSON
     * values come back in text form, while enable uses asBoolean. Groups and conditions are
     * appended in array order.
     */
    public static SceneLinkInfo of(File sceneLinkInfoFile) throws Exception {
        if(sceneLinkInfoFile == null){
            return null;
        }
        SceneLinkInfo sceneLinkInfo = new SceneLinkInfo();
        JsonNode jsonNode = new ObjectMapper().readTree(sceneLinkInfoFile);
        sceneLinkInfo.setId(jsonNode.get("id").asText());
        sceneLinkInfo.setMId(jsonNode.get("mId").asText());
        sceneLinkInfo.setType(jsonNode.get("type").asText());
        sceneLinkInfo.setName(jsonNode.get("name").asText());
        sceneLinkInfo.setDetail(jsonNode.get("detail").asText());
        sceneLinkInfo.setLevel(jsonNode.get("level").asText());
        sceneLinkInfo.setRuleType(jsonNode.get("ruleType").asText());
        sceneLinkInfo.setEnable(jsonNode.get("enable").asBoolean());
        Iterator<JsonNode> itGroup = jsonNode.get("rule").elements();
        while(itGroup.hasNext()){
            JsonNode node  = itGroup.next();
            Group group = new Group();
            group.setLink(node.get("link").asText());
            sceneLinkInfo.group.add(group);
            Iterator<JsonNode> itCondition = node.get("condition").elements();
            while(itCondition.hasNext()){
                JsonNode conditionNode  = itCondition.next();
                Condition condition = new Condition();
                condition.setPId(conditionNode.get("pId").asText());
                condition.setSymbol(conditionNode.get("symbol").asText());
                condition.setValue(conditionNode.get("value").asText());
                condition.setLink(conditionNode.get("link").asText());
                group.condition.add(condition);
            }
        }
        return sceneLinkInfo;
    }

    /**
     * Copies the group and condition lists element by element, so structural edits to the copy do
     * not reach this instance; the string fields are shared, since strings are immutable.
     */
    public SceneLinkInfo copy() {
        SceneLinkInfo sceneLinkInfo = new SceneLinkInfo();
        sceneLinkInfo.setId(id);
        sceneLinkInfo.setMId(mId);
        sceneLinkInfo.setType(type);
        sceneLinkInfo.setName(name);
        sceneLinkInfo.setDetail(detail);
        sceneLinkInfo.setLevel(level);
        sceneLinkInfo.setRuleType(ruleType);
        sceneLinkInfo.setEnable(enable);
        sceneLinkInfo.setIsReal(isReal);
        for(Group item : group){
            Group g = new Group();
            g.setLink(item.getLink());
            for(Condition condition : item.condition){
                Condition c = new Condition();
                c.setLink(condition.getLink());
                c.setSymbol(condition.getSymbol());
                c.setValue(condition.getValue());
                c.setPId(condition.getPId());
                g.condition.add(c);
            }
            sceneLinkInfo.group.add(g);
        }
        return sceneLinkInfo;
    }

    /**
     * Serializes through Jsonable.toJson and writes the resulting text to the file at path with
     * Hutool's FileWriter.
     */
    public void updateInfoToDisk(String path) throws JsonProcessingException {
        FileWriter fileWriter = new FileWriter(path);
        String content = toJson(RLProductInfo.class);
        fileWriter.write(content);
    }
}
