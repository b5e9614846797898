/*
 * Holds one login session's token data, created through the Lombok builder and given accessors and
 * equality by @Data.
 */
package com.garravan.irt.shared.auth;

import com.garravan.irt.common.model.enumeration.AccountType;
import com.garravan.irt.common.util.StringMaskUtils;

import java.util.Date;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public final class IrtAccessToken {

    private String sessionId;

    private byte[] userSession;

    private Date createdAt;

    private Date lastAccessedAt;

    private String refreshToken;

    private AccountType accountType;

    private String username;

    /**
     * Replaces the Lombok string form: the session id is masked, and the session bytes and refresh
     * token are left out of logged output.
     */
    @Override
    public final String toString() {
        return "IrtAccessToken {sessionId='" + StringMaskUtils.getMaskedStringEnding(this.sessionId)
            + '\'' + ", createdAt=" + this.createdAt
            + ", lastAccessedAt=" + this.lastAccessedAt
            + ", accountType=" + this.accountType
            + ", username='" + this.username + '\'' + '}';
    }
}
