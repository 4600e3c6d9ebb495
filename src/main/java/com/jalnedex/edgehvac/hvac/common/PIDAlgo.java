package com.jalnedex.edgehvac.hvac.common;

import lombok.Data;

/*
    适用于中央空调的PID调节算法
    角色描述：
        实现不同调节产品的PID计算。
    PID计算的前期算法：
        1. 更新PID的相关参数，执行PID算法的前提是PID的相关参数已设置。
        2. 计算误差值，制热模式下误差值 = 当前值 - 目标值，其他模式下误差值 = 目标值 - 当前值。
        3. 计算output = kp * error * ln(|error| + e) + integration; 比例项乘以了自然对数，误差越大时比例项的作用越大。
    特性适用描述：
        1. 该算法角色不考虑微分调节项。
        2. 对于积分项的更新要考虑积分饱和问题，如果上一次调节输出超过限制，则修改积分项(积分项 = output限量 - 比例项)，保证输出与最大/最小限量值一致；输出超过限制时返回限量值。
 */
@Data

public class PIDAlgo {

    // 比例项参数
    private double kp = 1;

    // 积分项参数
    private double ki = 1;

    // 最大值
    private double max = 100;

    // 最小值
    private double min = 0;

    // 积分项
    private double integration = 0;

    // 比例项
    private double proportion;

    // PID算法控制条件，决定误差的方向：制热模式与其他模式
    private String condition = ModeType.REFRIGERATION.getMain();

    // 积分饱和状态（超过最大值）
    private boolean overMax = false;

    // 积分饱和状态（低于最小值）
    private boolean belowMin = false;

    /**
     *
     * @param process_variable : 反馈值
     * @param set_point : 目标值
     * @return : 执行PID算法后的产品调节值
     */
    public Double execute(double process_variable, double set_point){

        // Only HEATING's main string flips the sign. Refrigeration and any other condition use set
        // point minus feedback.
        double error;
        // 通过 ModeType 设置PID控制变量正负误差
        if(condition.equals(ModeType.REFRIGERATION.getMain())){
            error = set_point - process_variable;
        }else if(condition.equals(ModeType.HEATING.getMain())){
            error = process_variable - set_point;
        }else {
            error = set_point - process_variable;
        }

        // 更新比例项
        proportion = kp * error;

        // 更新积分项
        integration += ki * proportion;

        // 更新输出规则
        proportion = proportion * Math.log(Math.abs(error) + Math.E);
        // After a saturated call, integration is overwritten so the output lands exactly on the
        // limit, which discards this call's increment. Because the output then no longer exceeds
        // the limit, the flag clears below.
        if(overMax){
            integration = max - proportion;
        }else if(belowMin){
            integration = min - proportion;
        }

        // Example with kp 1, ki 1, integration 0 and error 2: integration becomes 2, proportion
        // becomes 2 × ln(4.718) ≈ 3.10, and output ≈ 5.10.
        double output = proportion + integration;

        // 更新饱和积分标志
        overMax = output > max;
        belowMin = output < min;
        return overMax ? max : (belowMin ? min : output);


    }

    // 切换模式后，重置PID调节算法的输出值
    public void reset(double outputReset, double process_variable, double set_point) {
        // Sets integration so that a zero-error call returns outputReset. With error 0, ln(e) = 1,
        // so integration = outputReset. The flags clear so the next execute keeps this value.
        double error = condition.equals(ModeType.HEATING.getMain()) ? process_variable - set_point : set_point - process_variable;
        this.integration = outputReset - kp * error * Math.log(Math.abs(error) + Math.E);
        this.overMax = false;
        this.belowMin = false;
    }
}
