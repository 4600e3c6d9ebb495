/*
 * Holds fixed lookup tables shared by the screens: bottom-menu icons and colors, mode and
 * wind-speed labels with their matching key strings, and the large mode icons.
 */
package com.app.ral.utils;

import android.graphics.Color;

import com.app.ral.R;

import java.util.ArrayList;
import java.util.List;

public class RalConstData {
    /**
     * 底部菜单
     */
    public static final int[] MENU_OFF_ICONS = new int[]{R.mipmap.icon_menu_1_off, R.mipmap.icon_menu_2_off, R.mipmap.icon_menu_3_off};
    /**
     * Index i here is the selected form of index i in MENU_OFF_ICONS; both arrays hold three
     * entries.
     */
    public static final int[] MENU_ON_ICONS = new int[]{R.mipmap.icon_menu_1_on, R.mipmap.icon_menu_2_on, R.mipmap.icon_menu_3_on};

    public static final int MENU_OFF_COLOR = Color.parseColor("#868F9E");
    public static final int MENU_ON_COLOR = Color.parseColor("#1C62F7");

    //模式
    public static final List<String> MODE_TITLES = new ArrayList<String>() {{
        add("制冷");add("制热");add("除湿");add("通风");
    }};
    /**
     * MODE_KEYS, MODE_TITLES and MODE_ICONS line up by index: index 1 is "heating", which is why
     * the mode popup shows MODE_ICONS[1] for heating keys.
     */
    public static final List<String> MODE_KEYS = new ArrayList<String>() {{
        add("refrigeration");add("heating");add("dehumidity");add("ventilate");
    }};
    //风速
    public static final List<String> WIND_SPEED_TEXT = new ArrayList<String>() {{
        add("低速");add("中速");add("高速");
    }};
    public static final List<String> SCENES_VALUE = new ArrayList<String>() {{
        add("default");add("leaveHome");
    }};
    /**
     * Parallel to WIND_SPEED_TEXT, so the label at index 2 pairs with "highWind".
     */
    public static final List<String> WIND_SPEED_VALUE = new ArrayList<String>() {{
        add("lowWind");add("mediWind");add("highWind");
    }};

    //模式中心图标
    public static final int [] MODE_ICONS = new int[]{R.mipmap.icon_refrigeration_big, R.mipmap.icon_heating_big, R.mipmap.icon_dehumidification_big, R.mipmap.icon_wind_big};

}
