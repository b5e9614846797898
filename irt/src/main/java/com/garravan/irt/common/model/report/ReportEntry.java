/*
 * Groups the report items produced for one origin inbound message, with an overall status that
 * starts as UNFINISHED until it is set.
 */
package com.garravan.irt.common.model.report;

import com.garravan.irt.common.model.enumeration.ResultStatus;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ReportEntry implements Serializable {

	private static final long serialVersionUID = 1L;

	private String originInboundMessageId;
	private ResultStatus status = ResultStatus.UNFINISHED;
	/**
	 * Starts as an empty list. getResults returns this same list and setResults stores the given
	 * reference, so changes made through either side are shared.
	 */
	private List<ReportEntryItem> results = new ArrayList<>();

	public ReportEntry() {
	}

	public String getOriginInboundMessageId() {
		return originInboundMessageId;
	}

	public ResultStatus getStatus() {
		return status;
	}

	public List<ReportEntryItem> getResults() {
		return results;
	}

	public void setOriginInboundMessageId(final String originInboundMessageId) {
		this.originInboundMessageId = originInboundMessageId;
	}

	public void setStatus(final ResultStatus status) {
		this.status = status;
	}

	public void setResults(final List<ReportEntryItem> results) {
		this.results = results;
	}
}
