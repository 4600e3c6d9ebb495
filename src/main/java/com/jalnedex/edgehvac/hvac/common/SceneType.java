/*
 * Scenes identified by name strings, with AUTO named "default".
 */
package com.jalnedex.edgehvac.hvac.common;

public enum SceneType {
    AUTO("default"), // 默认
    LEAVEHOME("leaveHome"), // 离家
    SLEEP("sleep"); // 睡眠


    String name;

    private SceneType(String s){
        this.name = s;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns false for null instead of throwing; otherwise it compares names.
     */
    public Boolean equal(SceneType scene){
        if(scene == null){return false;}
        return getName().equals(scene.getName());
    }

    /**
     * Unknown names fall back to AUTO, so a string such as "auto" reaches AUTO only through that
     * fallback.
     */
    public static SceneType toSceneType(String name){
        if(name.equals(SceneType.AUTO.getName())){
            return SceneType.AUTO;
        }else if(name.equals(SceneType.LEAVEHOME.getName())){
            return SceneType.LEAVEHOME;
        }else if(name.equals(SceneType.SLEEP.getName())){
            return SceneType.SLEEP;
        }else {
            return SceneType.AUTO;
        }
    }
}
