/*
 * Language of a script; the request classes default to GROOVY.
 */
package com.garravan.irt.common.dto.ide;

public enum ScriptType {
    GROOVY, XSLT
}
