/*
 * Generic contract for checking one object of type T.
 */
package com.garravan.irt.hcp.validator;

public interface Validator<T> {

    void validate(T object);

}
