/*
 * Stores login sessions in the access_token table, keyed by an HMAC digest of the bearer token so
 * the raw token is never written. Each row holds the serialized Authentication in a BLOB, its
 * timestamps, account type, username and a second digest over all those fields. storeToken inserts
 * a row. retrieveAuthentication hashes the token, reads the row, checks its digest and both
 * timeouts, deserializes the Authentication and rewrites updated_at with a fresh digest. Any
 * authentication failure on that path deletes the row.
 */
package com.garravan.irt.shared.auth;

import com.garravan.irt.common.model.enumeration.AccountType;
import com.garravan.irt.common.util.StringMaskUtils;
import com.garravan.irt.framework.util.AuthorizationUtils;
import com.garravan.irt.shared.auth.config.SessionTimeoutProperties;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.support.SqlLobValue;
import org.springframework.security.authentication.AuthenticationServiceException;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.CredentialsExpiredException;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.util.SerializationUtils;

/**
 * Class for storing and retrieving access tokens (session information)
 */
public class AccessTokensRepository {

    private static final Logger log = LoggerFactory.getLogger(AccessTokensRepository.class);

    /**
     * The column order must match the value and type arrays in storeToken, position for position.
     */
    private static final String ACCESS_TOKEN_INSERT_STATEMENT = "insert into access_token (session_id, user_session, created_at, updated_at, refresh_token, digest,account_type,username)  values (?, ?, ?, ?, ?, ?, ?, ?)";

    /**
     * readIrtAccessTokenFromDatabase reads this select list by position: column 6 is the digest, 7
     * the account type and 8 the username.
     */
    static final String ACCESS_TOKEN_SELECT_STATEMENT = "select session_id, user_session, created_at, updated_at, refresh_token, digest,account_type,username  from access_token where session_id = ?";

    /**
     * updated_at and digest change together because the row digest covers the last-access time, so
     * updating one alone would fail the next read.
     */
    static final String UPDATE_ACCESS_TIME_STATEMENT = "update access_token set updated_at = ?, digest = ? where session_id = ?";

    static final String ACCESS_TOKEN_DELETE_STATEMENT = "delete from access_token where session_id = ?";

    private final JdbcTemplate jdbcTemplate;

    private final ChecksumVerifier checksumVerifier;

    private final SessionTimeoutProperties sessionTimeoutProperties;

    public AccessTokensRepository(JdbcTemplate jdbcTemplate, ChecksumVerifier checksumVerifier, SessionTimeoutProperties sessionTimeoutProperties) {
        this.jdbcTemplate = jdbcTemplate;
        this.checksumVerifier = checksumVerifier;
        this.sessionTimeoutProperties = sessionTimeoutProperties;
    }

    public void storeToken(Authentication authentication, String token, AccountType accountType) {
        // createdAt and lastAccessedAt come from two separate currentDate() calls and can differ
        // by a second; both are stored exactly as built, so the digest still matches.
        IrtAccessToken irtSessionToken = IrtAccessToken.builder()
            .sessionId(checksumVerifier.createDigest(token.getBytes()))
            .userSession(serializeAuthentication(authentication))
            .createdAt(currentDate())
            .lastAccessedAt(currentDate())
            .accountType(accountType)
            .username(AuthorizationUtils.getPrincipalName(authentication))
            .build();

        // The row digest is computed over the built object with no refresh token, matching the
        // null refresh_token column that readIrtAccessTokenFromDatabase reads back.
        int updatedRowsCount = jdbcTemplate.update(
                ACCESS_TOKEN_INSERT_STATEMENT,
                new Object[]{
                    irtSessionToken.getSessionId(),
                    new SqlLobValue(irtSessionToken.getUserSession()),
                    irtSessionToken.getCreatedAt(),
                    irtSessionToken.getLastAccessedAt(),
                    null,
                    checksumVerifier.createDigest(irtSessionToken),
                    irtSessionToken.getAccountType().name(),
                    irtSessionToken.getUsername()
                },
                new int[]{Types.VARCHAR, Types.BLOB, Types.TIMESTAMP, Types.TIMESTAMP, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR}
        );
        // A zero row count from the insert is reported as an authentication service failure rather
        // than returning normally.
        if (updatedRowsCount == 0) {
            throw new AuthenticationServiceException("Errors occurred during persisting your session");
        }
    }

    /**
     * The presented token is hashed the same way as in storeToken, so lookups only ever use the
     * digest, never the raw token.
     */
    public Authentication retrieveAuthentication(String authToken) {
        try {
            String authTokenDigest = checksumVerifier.createDigest(authToken.getBytes());
            IrtAccessToken sessionData = retrieveRawAccessToken(authTokenDigest);
            if (null == sessionData) {
                log.error("can't find corresponding session data, session data, throwing an exception");
                throw new BadCredentialsException("Your session has been expired. Please re-login");
            }
            // Timeouts are checked before deserializing or touching updated_at, so an expired
            // session is not extended by this read.
            checkSessionValidity(sessionData);
            Authentication authentication = deserializeAuthentication(sessionData.getUserSession());
            // Refreshing the access time after a successful check makes the inactivity window
            // slide with each use.
            updateLastAccessedTime(authTokenDigest, sessionData);
            return authentication;
        } catch (AuthenticationException e) {
            log.warn("Authentication error occurred, reason:{}, token with ending {} will be revoked.",
                    e.getMessage(), StringMaskUtils.getMaskedStringEnding(authToken));
            revokeToken(authToken);
            throw new CredentialsExpiredException(e.getMessage());
        }
    }

    /**
     * The digest and the column get the same currentDate() value (truncated to seconds), so the
     * next read computes the digest that is stored.
     */
    private void updateLastAccessedTime(final String sessionIdDigest, IrtAccessToken sessionData) {
        Date lastAccessedAt = currentDate();
        sessionData.setLastAccessedAt(lastAccessedAt);
        String updatedDigest = checksumVerifier.createDigest(sessionData);
        jdbcTemplate.update(
                UPDATE_ACCESS_TIME_STATEMENT,
                new Object[]{
                        lastAccessedAt,
                        updatedDigest,
                        sessionIdDigest
                },
                new int[]{Types.TIMESTAMP, Types.VARCHAR, Types.VARCHAR});
    }

    /**
     * The digest check runs inside the row mapper, so a tampered row throws before any field is
     * used.
     */
    private IrtAccessToken retrieveRawAccessToken(String sessionIdDigest) {
        return jdbcTemplate.queryForObject(
                ACCESS_TOKEN_SELECT_STATEMENT,
                (rs, rowNum) -> readIrtAccessTokenFromDatabase(rs),
                sessionIdDigest
        );
    }

    private IrtAccessToken readIrtAccessTokenFromDatabase(ResultSet rs) throws SQLException {
        IrtAccessToken tokenFromDatabase = IrtAccessToken.builder()
                .sessionId(rs.getString(1))
                .userSession(rs.getBytes(2))
                .createdAt(rs.getTimestamp(3))
                .lastAccessedAt(rs.getTimestamp(4))
                .refreshToken(rs.getString(5))
                .accountType(AccountType.valueOf(rs.getString(7)))
                .username(rs.getString(8))
                .build();
        String storedDigest = rs.getString(6);
        validateStoredSession(tokenFromDatabase, storedDigest);
        return tokenFromDatabase;
    }

    /**
     * Two limits apply, both in seconds: maxValidityPeriod counts from creation and
     * maxInactivityPeriod from the last access. Either one can end the session.
     */
    private void checkSessionValidity(IrtAccessToken tokenFromDatabase) {
        LocalDateTime sessionCreated = LocalDateTime.ofInstant(tokenFromDatabase.getCreatedAt().toInstant(), ZoneId.of("UTC"));
        checkTokenAgainstTimout(sessionCreated, sessionTimeoutProperties.getAccessToken().getMaxValidityPeriod());
        LocalDateTime sessionLastUsed = LocalDateTime.ofInstant(tokenFromDatabase.getLastAccessedAt().toInstant(), ZoneId.of("UTC"));
        checkTokenAgainstTimout(sessionLastUsed, sessionTimeoutProperties.getAccessToken().getMaxInactivityPeriod());
    }

    private void checkTokenAgainstTimout(LocalDateTime sessionCreated, Integer timeoutSetting) {
        // For example, a session created at 10:00:00 with a limit of 3600 is valid until 11:00:00.
        // It still passes at 11:00:00, because isAfter is strict, and fails from 11:00:01.
        LocalDateTime validTill = sessionCreated.plusSeconds(timeoutSetting);
        if (currentDateAsLocalDateTime().isAfter(validTill)) {
            log.info("Session has been expired. Session created at: {}, timeoutSetting: {} seconds, valid till: {}",
                    sessionCreated.toString(), timeoutSetting, validTill.toString());
            throw new CredentialsExpiredException("You session has been expired");
        }
    }

    private void validateStoredSession(IrtAccessToken tokenFromDatabase, String storedDigest) {
        // A null stored digest fails the check as well as a mismatch.
        if (storedDigest != null && checksumVerifier.createDigest(tokenFromDatabase).equals(storedDigest)) {
            return;
        }
        log.error("computed digest is not equal to digest stored in the database, deleting access token");
        throw new AuthenticationServiceException("Provided access token is invalid");
    }

    /**
     * Deletes by the same digest used as session_id; an unknown token deletes nothing and raises
     * no error.
     */
    public void revokeToken(String tokenId) {
        String digest = checksumVerifier.createDigest(tokenId.getBytes());
        jdbcTemplate.update(ACCESS_TOKEN_DELETE_STATEMENT, digest);
    }

    protected byte[] serializeAuthentication(Authentication authentication) {
        return SerializationUtils.serialize(authentication);
    }

    Authentication deserializeAuthentication(byte[] input) {
        return (Authentication) SerializationUtils.deserialize(input);
    }

    /**
     * The value is truncated to whole seconds so that ChecksumVerifier.formatDateTime yields a
     * string without a fractional part. That string then matches the value read back from the
     * TIMESTAMP column when the digest is recomputed.
     */
    private Date currentDate() {
        return Date.from(ZonedDateTime.now(ZoneId.of("UTC")).toLocalDateTime().truncatedTo(ChronoUnit.SECONDS).toInstant(ZoneOffset.UTC));
    }

    private LocalDateTime currentDateAsLocalDateTime() {
        return ZonedDateTime.now(ZoneId.of("UTC")).toLocalDateTime().truncatedTo(ChronoUnit.SECONDS);
    }
}
