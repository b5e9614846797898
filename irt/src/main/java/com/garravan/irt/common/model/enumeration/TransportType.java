/*
 * Ways a transport can be carried, each with a display title, plus predicates that group them and
 * a search by name.
 */
package com.garravan.irt.common.model.enumeration;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public enum TransportType {

    FILE("File"),
    CTS_ROOT("CTS root"),
    CTS_CHILD("CTS child"),
    WEB_SERVICE("Web Service");

    private String title;

    TransportType(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public boolean isWsTransport() {
        return this == WEB_SERVICE;
    }

    public boolean isFileTransport() {
        return this == FILE;
    }

    /**
     * True for both CTS_ROOT and CTS_CHILD, so isCtsOrFileTransport is false only for WEB_SERVICE.
     */
    public boolean isCtsTransport() {
        return isCtsRootTransport() || isCtsChildTransport();
    }

    public boolean isCtsRootTransport() {
        return this == CTS_ROOT;
    }

    public boolean isCtsChildTransport() {
        return this == CTS_CHILD;
    }

    public boolean isCtsOrFileTransport() {
        return isCtsTransport() || isFileTransport();
    }

    /**
     * Case-insensitive substring match on constant names, not titles, e.g. "cts" gives [CTS_ROOT,
     * CTS_CHILD] but "CTS root" gives nothing because the names use underscores; null throws
     * NullPointerException.
     */
    public static List<TransportType> filterTransportTypesByPartialName(String partOfTransportType) {
        return Arrays.stream(values())
            .filter(transportStatus -> transportStatus.name().toLowerCase()
                .contains(partOfTransportType.toLowerCase()))
            .collect(Collectors.toList());
    }
}
