/*
 * Defines HVAC operating modes as a main mode string plus a list of adjunct strings, so several
 * modes share one main string and are told apart by their adjuncts.
 */
package com.jalnedex.edgehvac.hvac.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public enum ModeType {

    REFRIGERATION("refrigeration", new ArrayList<>()), // 制冷
    HEATING("heating", new ArrayList<>()), // 制热
    FLOORHEAT("heating", new ArrayList<>(Collections.singleton("floorheat"))), // 地暖
    WHOLE("heating", new ArrayList<>(Arrays.asList("floorheat", "heating"))), // 整体环控，地暖 + 制热
    VENTILATE("ventilate", new ArrayList<>()), // 通风
    DEHUMIDITY("refrigeration", new ArrayList<>(Collections.singleton("dehumidity"))); // 除湿

    String main;
    List<String> adjuncts;

    ModeType(String s, List<String> list){
        this.main = s;
        this.adjuncts = list;
    }

    public String getMain() {
        return main;
    }

    public List<String> getAdjuncts() {
        return adjuncts;
    }

    /**
     * Equal only when the main strings match and the adjunct lists hold the same strings in the
     * same order, so HEATING and FLOORHEAT share "heating" but are not equal.
     */
    public Boolean equal(ModeType mode){
        return getMain().equals(mode.getMain()) && getAdjuncts().size() == mode.getAdjuncts().size() && getAdjuncts().equals(mode.getAdjuncts());
    }

    /**
     * Any string other than the four listed, including "floorheat", falls back to REFRIGERATION.
     */
    public static ModeType toModeType(String mode){
        if (mode.equals("refrigeration")){
            return REFRIGERATION;
        }else if(mode.equals("heating")){
            return HEATING;
        }else if(mode.equals("dehumidity")){
            return DEHUMIDITY;
        }else if(mode.equals("ventilate")){
            return VENTILATE;
        }else {
            return REFRIGERATION;
        }
    }

    /**
     *
     * @return : mode type string
     */
    public String toStr(){
        if (equal(ModeType.REFRIGERATION)){
            return ModeType.REFRIGERATION.getMain();
        }else if(equal(ModeType.HEATING)){
            return ModeType.HEATING.getMain();
        }else if(equal(ModeType.VENTILATE)){
            return ModeType.VENTILATE.getMain();
        }else if(equal(ModeType.DEHUMIDITY)){
            // DEHUMIDITY yields its adjunct "dehumidity" rather than its main "refrigeration",
            // which keeps it apart from REFRIGERATION.
            return ModeType.DEHUMIDITY.getAdjuncts().stream().findFirst().get();
        }else{
            // FLOORHEAT and WHOLE match no branch because of their adjuncts, so they yield null.
            return null;
        }
    }
}
