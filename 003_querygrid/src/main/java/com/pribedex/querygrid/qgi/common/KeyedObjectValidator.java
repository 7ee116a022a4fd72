package com.pribedex.querygrid.qgi.common;

/**
 * An object validator that performs custom validation on keyed objects, and
 * returns true only if object is determined to be valid.
 *
 */
public interface KeyedObjectValidator<T> {
    /**
     * Validate the object and return true only if object is determined to be valid
     *
     * @param keyedObject the object to validate
     * @return true only if object is determined to be valid, false otherwise.
     */
    boolean isValid(T keyedObject);
}
