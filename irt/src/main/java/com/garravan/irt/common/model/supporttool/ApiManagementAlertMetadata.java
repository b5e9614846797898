/*
 * Holds the details of one API management alert (message, timing, proxy and error fields) as a
 * kind of AlertMetadata. Lombok generates the getters, the setters and a toString that includes
 * the parent's fields. The overridden methods give every instance the same platform, the same
 * single alert type and no reprocessing.
 */
package com.garravan.irt.common.model.supporttool;

import com.garravan.irt.common.model.enumeration.Platform;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import static com.garravan.irt.common.model.supporttool.AlertType.API_MGMT_ALERT;

@Getter
@Setter
@ToString(callSuper = true)
public class ApiManagementAlertMetadata extends AlertMetadata {

    private String messageId;

    private Date currentSystemTime;

    private Date clientReceivedStartTime;

    private int timePassedAfterClientReceivedStartTime;

    private String messageQueryString;

    private String requestUri;

    private String apiProxyName;

    private String apiProxyRevision;

    private String apiProxyTrackedObjectGroupId;

    private String faultName;

    private String errorContent;

    private String errorMessage;

    private String simplifiedErrorMessage;

    private int errorStatusCode;

    private String errorHash;

    @Override
    public Platform getPlatform() {
        return Platform.API_MANAGEMENT;
    }

    @Override
    public List<AlertType> getPossibleAlertTypes() {
        // Collections.singletonList returns an immutable one-element list, so callers cannot add
        // further alert types to it.
        return Collections.singletonList(API_MGMT_ALERT);
    }

    @Override
    public boolean isSupportsReprocessing() {
        return false;
    }
}
