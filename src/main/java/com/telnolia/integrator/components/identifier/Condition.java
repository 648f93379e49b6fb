package com.telnolia.integrator.components.identifier;

import com.telnolia.integrator.IntegratorMessage;

/**
 * Interface que representa uma expres√£o condicional
 */
public interface Condition extends Comparable {

    /**
     * Decides whether the message should go to this condition's target.
     */
    boolean matches(IntegratorMessage message);

    String getTarget();
}
