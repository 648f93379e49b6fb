/*
 * Declares an empty class in the persistence package that has no members.
 */
package com.telnolia.integrator.persistence;

public class PersistenceFactory {
}
