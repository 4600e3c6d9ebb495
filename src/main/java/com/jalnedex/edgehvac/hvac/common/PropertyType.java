package com.jalnedex.edgehvac.hvac.common;

/**
 * Device property id strings used for metadata lookup. Each value must match the device's id
 * exactly, case included. Renaming a value breaks lookups, while renaming a constant does not.
 */
public class PropertyType {

    // 冷水空调推荐
    public static final String SWITCH = "switch"; // 设备启动停止 true/false
    /**
     * When this feedback holds a value, stop handling trusts it over SWITCH's own value to decide
     * whether to switch off.
     */
    public static final String SWITCHFDBK = "switchFdbk"; // 设备启动停止True/false 反馈信息
    public static final String MODE = "mode";
    public static final String MODEFDBK = "modeFdbk";
    /**
     * COOLMODE, HEATMODE and VENTMODE are written together by setCoilMode. At most one becomes
     * true, and read-only ones are skipped.
     */
    public static final String COOLMODE = "coolMode"; // 制冷模式 true/false
    public static final String HEATMODE = "heatMode"; // 制热模式 true/false
    public static final String VENTMODE = "ventMode"; // 通风模式 true/false
    public static final String WINDSPEEDSET = "windSpeedSet"; // 冷水空调风机档位设置 0/1/2
    public static final String COWINDSPEEDSET = "coWindSpeedSet"; // 制冷风机档位设置 0/1/2
    public static final String HEWINDSPEEDSET = "heWindSpeedSet"; // 制热风机档位设置 0/1/2
    public static final String LOWWIND = "lowWind"; // 低风档风机转速设置值
    public static final String MEDIWIND = "mediWind"; // 中风档风机转速设置值
    public static final String HIGHWIND = "highWind"; // 高风档风机转速设置值
    /**
     * SETTEMPERATURE is a single set point. COTEMPSET and HETEMPSET hold separate cooling and
     * heating set points, bounded by the LLim and ULim ids below.
     */
    public static final String SETTEMPERATURE = "setTemperature"; // 设置温度 摄氏度
    public static final String COTEMPSET = "coTempSet"; // 制冷温度设定点 摄氏度
    public static final String HETEMPSET = "heTempSet"; // 制热温度设定点 摄氏度
    public static final String COTEMPSETLLIM = "coTempSetLLim";	// 制冷温度设定点下限值 摄氏度
    public static final String COTEMPSETULIM = "coTempSetULim";	// 制冷温度设定点上限值 摄氏度
    public static final String HETEMPSETLLIM = "heTempSetLLim";	// 制热温度设定点下限值 摄氏度
    public static final String HETEMPSETULIM = "heTempSetULim";	// 制热温度设定点上限值 摄氏度
    public static final String MAINSETTEMPERATURE = "mainSetTemperature"; // 主机设置温度
    /**
     * Uses the same key string as SETTEMPERATURE, so both constants name one device property.
     */
    public static final String SECSETTEMPERATURE = "setTemperature"; // 副机设置温度
    public static final String FANSETRATE = "fanSetRate"; // 风机转数 rps
    public static final String ACSWITCH = "acSwitch"; // 辅助加热开关 true/false
    public static final String HOTWATERSWITCH = "hotWaterSwitch"; // 热水开关 true/false
    public static final String DEWPOINT = "dewPoint"; // 露点温度 摄氏度
    public static final String WWWSETRATE	= "wwwSetRate"; // 循环水泵设定频率	Hz
    public static final String SUTARTEMP	= "suTarTemp"; // 送风温度设定值	摄氏度
    public static final String SUTEMP	= "suTemp"; // 送水温度	摄氏度
    public static final String FRAIRTEMP	= "frAirTemp"; // 新风回风风机回风温度	摄氏度
    public static final String BOARDTEMP = "boardTemp"; // 板换温度	摄氏度
    public static final String FREQUIPSTAT	= "frEquipStat"; // 新风系统启停
    public static final String TOPEQUIPSTAT	= "topEquipStat"; // 置顶机转换系统启停状态	√	false，true	true：机组启动，false：机组停机
    public static final String EQUIPSTAT	= "equipStat"; // 新风系统启停状态	√	false，true	true：机组启动，false：机组停机
    public static final String FRAIRVALSTAT	= "frAirValStat"; // 新风阀开关状态	√
    public static final String FRAIRVALSTATCLOSE	= "frAirValStatClose"; // 新风阀关闭状态	√
    public static final String FRAIRVALSTATOPEN	= "frAirValStatOpen"; // 新风阀打开状态	√
    public static final String RETARTEMPCO	= "reTarTempCo"; // 回风设定温度,制冷	℃	5~35	设备启动后生效，默认25℃
    public static final String RETARTEMPHE	= "reTarTempHe"; // 回风设定温度,制热	℃	5~30	设备启动后生效，默认25℃
    public static final String CO2	= "co2"; // CO2	ppm	0~0.1	取值0~1000
    public static final String HUMISET = "humiSet"; // 湿度设定	
    public static final String SUTARTEMPCO	= "suTarTempCo"; // 送风风温设置值
    public static final String SUTARTEMPHE	= "suTarTempHe"; // 制热风温设置温度,制热	℃	15~55	设备启动后生效，默认35℃
    public static final String FREQUIPSTATFCOOL	= "frEquipStatFCool"; // 自由冷模式

    public static final String REAIRTARTEMP	= "reAirTarTemp"; // 回风设定风温	℃	15~35	设备启动后生效，默认25℃
    public static final String REAIRTARDEWP	= "reAirTarDewP"; // 回风设定露点温度	℃	0~25	夏季:设置范围:12~25℃，默认22℃冬季:设置范围:0~25℃，默认22℃",

    // 电加热
    public static final String AUXILIARYHOT	= "auxiliaryHot";
    public static final String SUAIRAHNUM = "suAirAhNum"; //电加热器档位

    // 静音控制
    public static final String DENOISE = "denoise"; // 静音控制，关闭DE关闭0,开启DE开启1

    // 接收性能域控制修改
    public static final String DEENERGY = "deenergy"; // 性能域变更
    public static final String SECDEVICEBANDWIDTHSET	= "secDeviceBandwidthSet"; // 二级设备带宽设置

    // 新风系统推荐
    public static final String TEMPCONOFFSET = "tempConOffset"; // 温度调节偏移值	℃	-10~10	设备工作模式下生效，默认0℃
    public static final String HUMICSWITCH	= "humiCSwitch"; // 湿度调节开关	√	false，true	True：湿度调节，False：露点温度调节
    public static final String RETEMP	= "reTemp"; // 回风温度	℃	-10~50
    public static final String RETARTEMP	= "reTarTemp"; // 回风设定温度	℃	15~35	设备启动后生效，默认25℃
    public static final String HUMIDITY	= "humidity"; // 湿度		0~100
    public static final String HUMICMODE	= "humiCMode"; // 湿度调节模式	√	0	false：加湿，true：除湿
    public static final String REAIRTARTEMPALONE	= "reAirTarTempAlone"; // 新风机回风设定温度	℃	0~35	设备启动后生效，默认25℃
    public static final String REAIRTARHUMIALONE	= "reAirTarHumiAlone"; // 新风机回风设定湿度	℃	0~35	设备启动后生效，默认0
    public static final String SUAIRTARTEMP	= "suAirTarTemp"; // 送风状态-送风设定风温	℃	15~35	设备启动后生效，默认25℃
    public static final String SUAIRTEMP	= "suAirTemp";		// 送风状态-送风实际风温	℃	-10~55
    public static final String SUAIRHUMI	= "suAirHumi";		// 送风状态-送风实际湿度	%	0~100
    public static final String SUAIRTARTEMPHEAT	= "suAirTarTempHeat"; // 回风设定风温	℃	0~45	制热时使用
    public static final String SUAIRTARTEMPDEHUMI	= "suAirTarTempDehumi";
    /**
     * Speed levels here run 0 to 3, with 0 meaning off, unlike the 0 to 2 gears of WINDSPEEDSET.
     */
    public static final String SUAIRSETFANSP	= "suAirSetFanSp"; // 设定风机转速	档	0~3	0:关闭,1:低风,2:中风,3:高风
    public static final String SUAIRTARTEMPALONE	= "suAirTarTempAlone"; // 送风设定温度	℃	12~35	使用新风机时，该字段无效
    public static final String SUAIRTARHUMIALONE	= "suAirTarHumiAlone"; // 送风设定湿度	℃	0~100	设备启动后生效，默认0
    public static final String SUAIRTARTEMPRGT	= "suAirTarTempRGT";
    public static final String EXAIRSETFANSP	= "exAirSetFanSp"; // 设定新风机风速	档	0~3	0:关闭,1:低风,2:中风,3:高风
    /**
     * -1 marks an absent device rather than a speed, so check for it before treating the value as
     * rps.
     */
    public static final String EXTSENSOR	= "extSensor"; // 送风状态-0高中低风转速输出反馈的对应rps转速	rps	0~30，-1无此项设备（关闭）
    public static final String EXTSENSORSET	= "extSensorSet"; // 送风状态-0高中低风转速输出反馈的对应rps转速	rps	0~30，-1为无此项设备（关闭），它在Dwin屏中显示的是当前设备转速


    // 冷水系统
    public static final String PUMPSETRATE	= "pumpSetRate"; //制冷循环水泵转速设置值	Hz	0~50	设备启动后生效，默认25Hz	600X00T
    public static final String WWWSETRATER	= "wwwSetRateR"; //BD溶液泵转速设置值	Hz	0~50	设备启动后生效，默认25Hz	600X00T

    // 冷水地暖系统
    public static final String PUMPSETRATEHEAT	= "pumpSetRateHeat"; // 制热除霜泵转速设置值	Hz	0~50	600N00T

    // 换热系统
    public static final String WWWSETRATESWITCH	= "wwwSetRateSwitch"; // 循环水泵/双模温闭式冷却塔开关	√	false，true	True：开启，False：关闭,

    // 板换系统及自由冷节能系统
    public static final String WWWSETRATESWITCHC	= "wwwSetRateSwitchC"; // 双模温闭式冷却塔开关	√	false，true	True：开启，False：关闭
    public static final String WWWSETRATESWITCHO	= "wwwSetRateSwitchO"; // 开式冷却塔开关	√	false，true	True：开启，False：关闭

    //地暖系统
    public static final String UNITWATERPUMP	= "unitWaterPump"; // 地暖水泵开关	√	false，true	True：开启，False：关闭

    //扩增系统
    public static final String DEWPROOFFSET	= "dewProOffset"; // 露点温调偏移值	℃	-5~5	设备工作模式下生效，默认3℃ 610N00T


    //////////////////////  other /////////////////////////////
    public static final String HESWITCH = "heSwitch";  // true：制热模式，放热工况启动；false：非制热模式，吸热工况启动
    public static final String RESWITCH = "reSwitch";

    public static final String SUTARTEMP1	= "suTarTemp1"; // 第一级送风风温设置值	℃	-10~50	设备工作模式下生效，默认30℃
    public static final String SUTARTEMP2	= "suTarTemp2"; // 第二级送风风温设置值	℃	-10~50	设备工作模式下生效，默认30℃
    public static final String SUTARTEMPHOTWATER	= "suTarTempHotWater"; // 送热水风温设置值	℃	-10~50	设备工作模式下生效，默认35℃
    public static final String FANRATE	= "fanRate";
    public static final String TEMPSET	= "tempSet";
    public static final String OPENSWITCH	= "openSwitch";
    public static final String CLOSESWITCH	= "closeSwitch";
    public static final String SUAIRTARDEWP	= "suAirTarDewP";
    public static final String SUAIRDEWP	= "suAirDewP";

    public static final String SYSLOWPRESSURE	= "sysLowPressure"; // 系统低压压力
    public static final String SYSHIGHPRESSURE	= "sysHighPressure"; // 系统高压压力

    public static final String REAIRVALSTATOPEN	= "reAirValStatOpen";
    public static final String REAIRVALSTATCLOSE	= "reAirValStatClose";
    public static final String REAIRVALSTAT	= "reAirValStat";

    public static final String EXFANSWITCH	= "exFanSwitch";
    public static final String TVOCLEVEL	= "tvocLevel";
    public static final String TVOCCON	= "tvocCon";
    /**
     * This id is upper case, unlike the camel-case ids around it, and lookups are case-sensitive.
     */
    public static final String PM25	= "PM25";

    // 环境温度湿度
    public static final String TEMPERATURE = "temperature";
    public static final String OUTSIDETEMP = "outsideTemp";

    // 氟泵开关机
    public static final String DEHUMIEQUIPSTAT = "deHumiEquipStat";

    // 喷淋
    public static final String SUAIRRHSWITCH = "suAirRhSwitch";
    public static final String SUAIRAHENABLE = "suAirAhEnable";
    public static final String SUAIRDHNUM = "suAirDhNum";
    public static final String SUAIRDHSETRATE = "suAirDhSetRate";
    public static final String SUAIRAHSWITCH = "suAirAhSwitch";
    public static final String SUAIRDHSWITCH = "suAirDhSwitch";
}
