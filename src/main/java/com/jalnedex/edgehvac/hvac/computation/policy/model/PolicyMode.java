/*
 * Holds a single PolicyType and gives it value semantics: two instances are equal when their types
 * are equal or both null, and the hash depends only on that type, so instances can serve as map
 * keys or set members.
 */
package com.jalnedex.edgehvac.hvac.computation.policy.model;

public class PolicyMode
{
    private PolicyType type;

    /**
     * Keeps equals symmetric with subclasses, since equality needs both sides to accept each other
     * through this check.
     */
    protected boolean canEqual(final Object other) {
        return other instanceof PolicyMode;
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof PolicyMode)) {
            return false;
        }
        final PolicyMode other = (PolicyMode)o;
        if (!other.canEqual(this)) {
            return false;
        }
        final Object thisType = this.getType();
        final Object otherType = other.getType();
        if (thisType == null) {
            if (otherType == null) {
                return true;
            }
        }
        else if (thisType.equals(otherType)) {
            return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        int result = 1;
        final Object type = this.getType();
        // A null type hashes as 1*59+43 = 102; otherwise the result is the type's own hash plus
        // 59.
        result = result * 59 + ((type == null) ? 43 : type.hashCode());
        return result;
    }

    public void setType(final PolicyType type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return "PolicyMode(type=" + this.getType() + ")";
    }

    public PolicyMode(final PolicyType type) {
        this.type = type;
    }

    public PolicyType getType() {
        return this.type;
    }
}
