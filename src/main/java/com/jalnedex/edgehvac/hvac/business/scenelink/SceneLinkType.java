/*
 * Maps each message type and subType to the string carried in the JSON; handlers compare incoming
 * fields against getName().
 */
package com.jalnedex.edgehvac.hvac.business.scenelink;

public enum SceneLinkType {
    SCENELINK("sceneLink"),
    SYSTEMLINK("systemLink"),
    ENABLESCENE("enableScene"),
    DISABLESCENE("disableScene"),
    UPDATESCENE("updateScene"),
    ADDSCENE("addScene"),
    DELETESCENE("deleteScene"),
    UPLOADWARN("uploadWarn"),
    HANDLEWARN("handleWarn");

    String name;

    SceneLinkType(final String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
