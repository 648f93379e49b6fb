/*
 * Declares an empty class with no fields or methods.
 */
package com.telnolia.integrator;

public class NeoJDBCAuditor {
}
