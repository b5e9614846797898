/*
 * Three choices for handling a message: leave, reprocess, cancel.
 */
package com.garravan.irt.common.model.supporttool;

public enum MessageAction {

    NOTHING,
    REPROCESS,
    CANCEL
}
