/*
 * Builds an HTTP Basic Authorization header from an agent's username and stored password, running
 * the password through IrtCipher.decrypt before encoding.
 */
package com.garravan.irt.util;

import com.garravan.irt.common.model.Agent;

import java.nio.charset.StandardCharsets;

import org.apache.http.Header;
import org.apache.http.HttpHeaders;
import org.apache.http.message.BasicHeader;
import org.springframework.util.Base64Utils;

public abstract class ProBaseClientUtils {

    public static Header createBasicAuthHeader(Agent agent) {
        return new BasicHeader(
                HttpHeaders.AUTHORIZATION,
                String.format(
                        "Basic %s",
                        Base64Utils.encodeToString(
                                (agent.getUsername() + ":" + IrtCipher.decrypt(agent.getPassword())).getBytes(StandardCharsets.UTF_8)
                        )
                )
        );
    }
}
