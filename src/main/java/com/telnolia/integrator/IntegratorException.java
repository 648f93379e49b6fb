/*
 * Checked exception that the integrator uses to report failures, such as certificate checks, with
 * the usual message and cause constructors.
 */
package com.telnolia.integrator;

public class IntegratorException extends Exception {

    private static final long serialVersionUID = 515507005825154395L;

    public IntegratorException() {
        super();
    }

    public IntegratorException(String message) {
        super(message);
    }

    public IntegratorException(Throwable throwable) {
        super(throwable);
    }

    public IntegratorException(String message, Throwable throwable) {
        super(message, throwable);
    }
}
