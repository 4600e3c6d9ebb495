package com.jalnedex.edgehvac.hvac.computation.policy.action;

import com.google.common.util.concurrent.AtomicDouble;
import com.jalnedex.edgehvac.core.device.Device;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

public final class HexPolicyConsumer implements Consumer
{
    public final HexPolicy policy;
    public final Device device;
    public final String key;
    public final AtomicDouble sumA;
    public final AtomicDouble sumB;
    public final AtomicBoolean flag;
    public final AtomicDouble sumC;
    public final AtomicDouble sumD;

    public HexPolicyConsumer(final HexPolicy policy, final Device device, final String key, final AtomicDouble sumA, final AtomicDouble sumB, final AtomicBoolean flag, final AtomicDouble sumC, final AtomicDouble sumD) {
        this.policy = policy;
        this.device = device;
        this.key = key;
        this.sumA = sumA;
        this.sumB = sumB;
        this.flag = flag;
        this.sumC = sumC;
        this.sumD = sumD;
    }

    @Override
    public final void accept(final Object o) {
        this.policy.processItem(this.device, this.key, this.sumA, this.sumB, this.flag, this.sumC, this.sumD, o);
    }
}
