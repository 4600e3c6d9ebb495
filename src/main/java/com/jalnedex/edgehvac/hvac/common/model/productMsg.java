/*
 * Adds version and jsonUrl to BaseMsg, and equality also compares inherited fields.
 */
package com.jalnedex.edgehvac.hvac.common.model;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class productMsg extends BaseMsg {
    private String version;
    private String jsonUrl;
}
