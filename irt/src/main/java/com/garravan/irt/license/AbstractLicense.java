package com.garravan.irt.license;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.Signature;
import java.util.Base64;
import java.util.List;
import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A license signed by the license server: the security key is the Base64 SHA256withRSA signature
 * of the license token (see {@link #buildToken(StringBuilder)}) followed by the salt.
 */
public abstract class AbstractLicense {

    private static final Logger log = LoggerFactory.getLogger(AbstractLicense.class);

    protected static final FastDateFormat LICENSE_DATE_FORMAT = FastDateFormat.getInstance("yyyy-MM-dd", TimeZone.getTimeZone("UTC"));

    private static final String SIGNATURE_ALGORITHM = "SHA256withRSA";

    protected final LicenseModelVersion licenseModelVersion;
    protected final String securityKey;

    protected AbstractLicense(LicenseModelVersion licenseModelVersion, String securityKey) {
        this.licenseModelVersion = licenseModelVersion;
        this.securityKey = securityKey;
    }

    /**
     * Appends the signed values of the license to the token.
     */
    public abstract void buildToken(StringBuilder token);

    /**
     * Throws IllegalArgumentException listing every value out of range.
     */
    public abstract void validateLicenseModel();

    /**
     * True only when the security key is a valid signature of the token and salt under the given
     * public key. Without a public key or a security key the license is not valid.
     */
    public boolean validateLicenseKey(PublicKey publicKey, String salt) {
        if (publicKey == null || StringUtils.isBlank(securityKey)) {
            return false;
        }
        StringBuilder token = new StringBuilder();
        buildToken(token);
        if (salt != null) {
            token.append(salt);
        }
        try {
            Signature signature = Signature.getInstance(SIGNATURE_ALGORITHM);
            signature.initVerify(publicKey);
            signature.update(token.toString().getBytes(StandardCharsets.UTF_8));
            return signature.verify(Base64.getDecoder().decode(securityKey));
        } catch (GeneralSecurityException | IllegalArgumentException ex) {
            log.warn("License key verification failed: {}", ex.getMessage());
            return false;
        }
    }

    protected static void addErrorToListIf(boolean condition, String error, List<String> errors) {
        if (condition) {
            errors.add(error);
        }
    }

    public LicenseModelVersion getLicenseModelVersion() {
        return licenseModelVersion;
    }

    public String getSecurityKey() {
        return securityKey;
    }
}
