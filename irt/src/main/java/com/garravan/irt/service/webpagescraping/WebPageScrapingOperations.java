/*
 * Builds an HTTP Basic authorization header from an agent's username and its password after
 * decrypting it with IrtCipher.
 */
package com.garravan.irt.service.webpagescraping;

import com.garravan.irt.common.model.Agent;
import com.garravan.irt.util.IrtCipher;

import java.nio.charset.StandardCharsets;

import org.apache.http.HttpHeaders;
import org.apache.http.message.BasicHeader;
import org.springframework.util.Base64Utils;

public class WebPageScrapingOperations {

    /**
     * Example: username u with decrypted password p encodes u:p as UTF-8 Base64, giving Basic
     * dTpw.
     */
    public static BasicHeader getBasicAuthHeader(Agent agent) {
        return new BasicHeader(HttpHeaders.AUTHORIZATION, String.format("Basic %s", Base64Utils.encodeToString(
                (agent.getUsername() + ":" + IrtCipher.decrypt(agent.getPassword())).getBytes(StandardCharsets.UTF_8)
        )));
    }
}
