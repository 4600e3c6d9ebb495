/*
 * Carries a type, a subtype and a content map for the rule engine, on top of the message id and
 * timestamp inherited from BaseMessage.
 */
package com.jalnedex.edgehvac.hvac.common.message;

import com.jalnedex.edgehvac.core.metadata.Jsonable;
import lombok.Data;
import lombok.EqualsAndHashCode;

import java.util.Map;

@Data
@EqualsAndHashCode(callSuper = true)
public class RuleEngineMessage extends BaseMessage implements Jsonable {
    private String type;

    private String subType;

    private Map<String, Object> content;
}
