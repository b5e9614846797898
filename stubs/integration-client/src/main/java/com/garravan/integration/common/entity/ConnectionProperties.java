// Stand-in for the maker's client library, written from its callers in the irt code.
package com.garravan.integration.common.entity;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * Where and as whom a client connects: the agent's user, password, host, port and protocol.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ConnectionProperties implements Serializable {

    private static final long serialVersionUID = 1L;

    private String username;
    @ToString.Exclude
    private String password;
    private String host;
    private String port;
    private String protocol;

    /**
     * protocol://host[:port], without a trailing slash.
     */
    public String getURL() {
        String scheme = protocol == null || protocol.isEmpty() ? "http" : protocol.toLowerCase();
        StringBuilder url = new StringBuilder(scheme).append("://").append(host);
        if (port != null && !port.isEmpty()) {
            url.append(':').append(port);
        }
        return url.toString();
    }
}
