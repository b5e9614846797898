/*
 * Holds no data; its only behavior returns the fixed text AlertData().
 */
package com.garravan.irt.common.dto.supporttool;

public class AlertData {

    @Override
    public String toString() {
        return "AlertData()";
    }
}
