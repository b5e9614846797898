/*
 * Two attachment modes for test cases: none or all.
 */
package com.garravan.irt.common.model.enumeration;

public enum TestCasesAttachmentMode {
    NONE, ALL
}
