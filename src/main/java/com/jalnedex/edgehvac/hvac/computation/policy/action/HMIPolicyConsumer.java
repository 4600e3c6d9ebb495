package com.jalnedex.edgehvac.hvac.computation.policy.action;

import com.google.common.util.concurrent.AtomicDouble;
import com.jalnedex.edgehvac.core.device.Device;
import com.jalnedex.edgehvac.hvac.business.HMIController;

import java.util.ArrayList;
import java.util.function.Consumer;

public final class HMIPolicyConsumer implements Consumer
{
    public final HMIPolicy policy;
    public final HMIController controller;
    public final AtomicDouble sumA;
    public final AtomicDouble sumB;
    public final AtomicDouble sumC;
    public final AtomicDouble sumD;
    public final ArrayList listA;
    public final ArrayList listB;

    public HMIPolicyConsumer(final HMIPolicy policy, final HMIController controller, final AtomicDouble sumA, final AtomicDouble sumB, final AtomicDouble sumC, final AtomicDouble sumD, final ArrayList listA, final ArrayList listB) {
        this.policy = policy;
        this.controller = controller;
        this.sumA = sumA;
        this.sumB = sumB;
        this.sumC = sumC;
        this.sumD = sumD;
        this.listA = listA;
        this.listB = listB;
    }

    @Override
    public final void accept(final Object o) {
        this.policy.processDevice(this.controller, this.sumA, this.sumB, this.sumC, this.sumD, this.listA, this.listB, (Device)o);
    }
}
