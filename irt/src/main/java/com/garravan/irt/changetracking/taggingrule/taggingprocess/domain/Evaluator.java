/*
 * Contract for testing a textual expression against a raw byte payload.
 */
package com.garravan.irt.changetracking.taggingrule.taggingprocess.domain;

public interface Evaluator {

    boolean eval(String expression, byte[] rawPayload);
}
