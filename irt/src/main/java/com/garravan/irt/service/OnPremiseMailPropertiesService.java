/*
 * Loads the outgoing-mail settings for the configured default organization from stored properties
 * and turns them into a MailProperties value. getMailProperties fetches every name in
 * SMTP_PROPERTIES in one query, indexes the rows by property name, and reads each field through
 * getPropertyValue, which decrypts values whose name starts with "pwd".
 */
package com.garravan.irt.service;

import com.garravan.commons.Utils;
import com.garravan.irt.common.model.Property;
import com.garravan.irt.common.model.enumeration.MailProtocol;
import com.garravan.irt.dao.PropertyMapper;
import com.garravan.irt.service.mail.MailProperties;
import com.garravan.irt.util.IrtCipher;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class OnPremiseMailPropertiesService implements MailPropertiesService {

    private static final Logger log = LoggerFactory.getLogger(OnPremiseMailPropertiesService.class);

    public static final String SMTP_HOST_PROPERTY = "smtpHost";
    public static final String SMTP_PORT_PROPERTY = "smtpPort";
    public static final String SMTP_USERNAME_PROPERTY = "smtpUsername";
    public static final String SMTP_PASSWORD_PROPERTY = "pwdSmtpPassword";
    public static final String MAIL_PROTOCOL_PROPERTY = "mailProtocol";
    public static final String SMTP_ENABLE_START_TLS_PROPERTY = "enableStartTLS";
    public static final String EMAIL_FROM_PROPERTY = "emailFrom";
    public static final String EMAIL_TO_PROPERTY = "emailTo";

    /**
     * Names queried together in one lookup; only SMTP_PASSWORD_PROPERTY carries the "pwd" prefix,
     * so it is the only value getPropertyValue decrypts.
     */
    public static final List<String> SMTP_PROPERTIES = Arrays.asList(
        SMTP_HOST_PROPERTY,
        SMTP_PORT_PROPERTY,
        SMTP_USERNAME_PROPERTY,
        SMTP_PASSWORD_PROPERTY,
        MAIL_PROTOCOL_PROPERTY,
        SMTP_ENABLE_START_TLS_PROPERTY,
        EMAIL_FROM_PROPERTY,
        EMAIL_TO_PROPERTY
    );

    private final PropertyMapper propertyMapper;
    /**
     * Injected from organization.default.id; every lookup in this class reads that organization's
     * properties.
     */
    private final String defaultOrganizationId;

    public OnPremiseMailPropertiesService(
        PropertyMapper propertyMapper,
        @Value("${organization.default.id}") String defaultOrganizationId) {
        this.propertyMapper = propertyMapper;
        this.defaultOrganizationId = defaultOrganizationId;
    }

    @Override
    public MailProperties getMailProperties() {
        List<Property> smtpProperties = propertyMapper.getByOrganizationIdAndNames(defaultOrganizationId, SMTP_PROPERTIES);
        Map<String, Property> smtpPropertiesMap = Utils.buildIdToObjectMap(smtpProperties, Property::getName);
        // A missing row or any value other than exactly "true" (for example "TRUE" or "yes")
        // disables STARTTLS, because the comparison is case-sensitive and tolerates null.
        String smtpEnableStartTlsProperty = getPropertyValue(smtpPropertiesMap, SMTP_ENABLE_START_TLS_PROPERTY);
        // Protocol and port are parsed strictly: a missing mailProtocol makes Enum.valueOf throw
        // NullPointerException, an unknown name throws IllegalArgumentException, and a missing or
        // non-numeric smtpPort makes Integer.parseInt throw NumberFormatException; the other
        // fields just come through as null.
        return new MailProperties(
            getPropertyValue(smtpPropertiesMap, EMAIL_FROM_PROPERTY),
            getPropertyValue(smtpPropertiesMap, EMAIL_TO_PROPERTY),
            MailProtocol.valueOf(getPropertyValue(smtpPropertiesMap, MAIL_PROTOCOL_PROPERTY)),
            getPropertyValue(smtpPropertiesMap, SMTP_HOST_PROPERTY),
            Integer.parseInt(getPropertyValue(smtpPropertiesMap, SMTP_PORT_PROPERTY)),
            getPropertyValue(smtpPropertiesMap, SMTP_USERNAME_PROPERTY),
            getPropertyValue(smtpPropertiesMap, SMTP_PASSWORD_PROPERTY),
            "true".equals(smtpEnableStartTlsProperty)
        );
    }

    /**
     * Returns null when no row of that name was loaded, otherwise the raw value, run through
     * IrtCipher.decrypt when the name starts with "pwd", so the property name alone decides
     * decryption.
     */
    private String getPropertyValue(Map<String, Property> smtpPropertiesMap, String propertyName) {
        Property property = smtpPropertiesMap.get(propertyName);
        if (property == null) {
            return null;
        } else {
            if (propertyName.startsWith("pwd")) {
                return IrtCipher.decrypt(property.getValue());
            } else {
                return property.getValue();
            }
        }
    }

}
