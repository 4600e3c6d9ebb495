/*
 * A rule tests an input with matches, transforms it with process, and releases its resources on
 * stop.
 */
package com.jalnedex.edgehvac.core.rule;

public interface RuleI<I, O> {
    boolean matches(I arg);
    O process(I arg);
    void stop();
}
