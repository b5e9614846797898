package com.garravan.irt.shared.auth;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.Date;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Util class for calculating digest using key known only to the system
 */
public class ChecksumVerifier {

    private static final Logger log = LoggerFactory.getLogger(ChecksumVerifier.class);

    private final String secretKey;

    private static final String HMAC_SHA512 = "HmacSHA512";

    public ChecksumVerifier(String secretKey) {
        this.secretKey = secretKey;
    }

    /**
     * Creates digest from byte array
     *
     * @param input data, for which we need digest
     * @return string representation of Base64 encoded digest bytes
     */
    public String createDigest(byte[] input) {
        // Returns null when the algorithm or key is rejected; callers comparing digests then see a
        // mismatch or a null.
        String result = null;
        try {
            byte[] byteKey = secretKey.getBytes(StandardCharsets.UTF_8);
            final Mac sha512Hmac = Mac.getInstance(HMAC_SHA512);
            SecretKeySpec keySpec = new SecretKeySpec(byteKey, HMAC_SHA512);
            sha512Hmac.init(keySpec);
            byte[] macData = sha512Hmac.doFinal(input);
            result = Base64.getEncoder().encodeToString(macData);
        } catch (InvalidKeyException | NoSuchAlgorithmException e) {
            log.error("error occurred during creating digest", e);
        }
        return result;
    }

    /**
     * Creates digest from IrtAccessToken
     *
     * @param token data, for which we need digest
     * @return string representation of Base64 encoded digest bytes
     */
    public String createDigest(IrtAccessToken token) {
        final ByteArrayOutputStream bout = new ByteArrayOutputStream();
        try {
            // Fields are concatenated with no separators in a fixed order; changing the order or
            // adding a field invalidates every stored digest.
            bout.write(token.getSessionId().getBytes());
            bout.write(token.getUserSession());
            bout.write(formatDateTime(token.getCreatedAt()).getBytes());
            bout.write(formatDateTime(token.getLastAccessedAt()).getBytes());
            bout.write(token.getAccountType().name().getBytes());
            bout.write(token.getUsername().getBytes());
            // A null refresh token adds nothing, so null and an absent value digest the same.
            if (token.getRefreshToken() != null) {
                bout.write(token.getRefreshToken().getBytes());
            }
            return createDigest(bout.toByteArray());
        } catch (IOException e) {
            log.error(String.format("error occurred during digest serialization, reason: %s", e.getMessage()), e);
            return null;
        }
    }


    /**
     * Converts java.util.Date instance into ISO-8601 data + time string
     *
     * @param d date to be converted into string
     * @return string representation of the date
     */
    public static String formatDateTime(Date d) {
        // Dates are rendered in UTC with ISO local format, so the digest does not depend on the
        // server time zone.
        LocalDateTime utc = LocalDateTime.ofInstant(d.toInstant(), ZoneId.of("UTC"));
        return DateTimeFormatter.ISO_LOCAL_DATE_TIME.format(utc);
    }

}
