/*
 * Fallback condition that matches every message, even one without IDENTIFIER_KEY, and compares
 * equal to any other condition.
 */
package com.telnolia.integrator.components.identifier;

import com.telnolia.integrator.IntegratorMessage;

public class OtherwiseCondition implements Condition {

    private String target;

    public boolean matches(IntegratorMessage message) {
        return true;
    }

    public int compareTo(Object other) {
        return 0;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    public String getTarget() {
        return this.target;
    }
}
