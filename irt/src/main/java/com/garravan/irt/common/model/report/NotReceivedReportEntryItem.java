/*
 * Marks a message with no received result: its status starts as UNFINISHED and isReceived always
 * returns false.
 */
package com.garravan.irt.common.model.report;

import com.garravan.irt.common.model.enumeration.ResultStatus;

public class NotReceivedReportEntryItem extends ReportEntryItem {

    public NotReceivedReportEntryItem() {
        this.status = ResultStatus.UNFINISHED;
    }

    @Override
    public boolean isReceived() {
        return false;
    }
}
