/*
 * Stores single-use tokens in a Hazelcast map named "temporaryTokens" under random UUID keys and
 * hands each back at most once. saveTemporaryToken puts a token and returns its new id.
 * getAndValidateTemporaryToken removes the entry by id, then requires it to exist and have the
 * expected type, and calls the token's own validate. Both methods reach the same shared map only
 * through its name.
 */
package com.garravan.irt.service.token;

import com.garravan.commons.Assert;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.enumeration.TemporaryTokenType;
import com.garravan.irt.rest.token.TemporaryToken;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.map.IMap;

import java.util.UUID;

import lombok.AllArgsConstructor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
@AllArgsConstructor
public class TemporaryTokenService {

    private static final Logger log = LoggerFactory.getLogger(TemporaryTokenService.class);

    private final HazelcastInstance hazelcastInstance;

    @SuppressWarnings("unchecked")
    public <T extends TemporaryToken> T getAndValidateTemporaryToken(String tokenId, TemporaryTokenType tokenType) {
        log.debug("#getAndValidateTemporaryToken(String tokenId, TemporaryTokenType tokenType): {}, {}", tokenId, tokenType);

        Assert.notNull(tokenId, "Token id should not be null");
        Assert.notNull(tokenType, "Token type should not be null");

        IMap<String, TemporaryToken> temporaryTokens = hazelcastInstance.getMap("temporaryTokens");
        // a token can be used only once
        TemporaryToken temporaryToken = temporaryTokens.remove(tokenId);

        // The entry is removed before any check, so a token of the wrong type or one failing
        // validate is still consumed and cannot be retried.
        checkExistence(temporaryToken);
        checkType(temporaryToken, tokenType);
        temporaryToken.validate();

        // Unchecked cast: if the caller's T does not match the stored class, the
        // ClassCastException appears at the caller's assignment, not here.
        return (T) temporaryToken;
    }

    public String saveTemporaryToken(TemporaryToken temporaryToken) {
        log.debug("#saveTemporaryToken(TemporaryToken temporaryToken): {}", temporaryToken);

        Assert.notNull(temporaryToken, "Saved token should not be null");

        IMap<String, TemporaryToken> temporaryTokens = hazelcastInstance.getMap("temporaryTokens");
        String tokenId = UUID.randomUUID().toString();
        temporaryTokens.put(
            tokenId,
            temporaryToken
        );
        return tokenId;
    }

    private void checkExistence(TemporaryToken temporaryToken) {
        // A null comes from an id that never existed, was already used or was evicted, and all
        // three are reported as expired.
        if (temporaryToken == null) {
            throw new ApplicationException("Token is expired");
        }
    }

    private void checkType(TemporaryToken temporaryToken, TemporaryTokenType tokenType) {
        if (temporaryToken.getType() != tokenType) {
            throw new ApplicationException(
                String.format(
                    "Token is invalid, it was expected type %s, but was gotten type %s",
                    tokenType,
                    temporaryToken.getType()
                )
            );
        }
    }

}
