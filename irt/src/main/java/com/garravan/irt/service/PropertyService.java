/*
 * Reads and writes per-organization name/value properties. Single reads pass their results through
 * Property's password stub helpers before returning them. Single writes go to the default mapper,
 * while batchUpdate and addOrUpdate use the mapper qualified as batchPropertyMapper. addOrUpdate
 * validates cron-type values and splits the input into inserts and updates against the names
 * already stored. It also encrypts values whose names start with "pwd" and keeps the stored
 * password when a client sends the SECURED placeholder back.
 */
package com.garravan.irt.service;

import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.facade.PropertyServiceFacade;
import com.garravan.irt.common.jobs.AlertsCleanerJob;
import com.garravan.irt.common.jobs.TestingResultsCleanerJob;
import com.garravan.irt.common.model.Property;
import com.garravan.irt.common.util.IrtUtils;
import com.garravan.irt.dao.PropertyMapper;
import com.garravan.irt.dao.daowrapper.PropertyDao;
import com.garravan.irt.util.IrtCipher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.quartz.CronExpression;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class PropertyService implements PropertyServiceFacade {

    private static final Logger log = LoggerFactory.getLogger(PropertyService.class);

    private final PropertyDao propertyDao;
    private final PropertyMapper propertyMapper;
    /**
     * Mapper injected under the batchPropertyMapper qualifier; used by batchUpdate and by every
     * read and write inside addOrUpdate.
     */
    private final PropertyMapper batchPropertyMapper;

    /**
     * Names whose values must be cron expressions; addOrUpdate rejects an invalid one before
     * writing anything.
     */
    private static final List<String> CRON_EXPRESSION_PROPERTIES = Arrays.asList(
        "schedulerCron",
        TestingResultsCleanerJob.CRON_EXPRESSION_PROPERTY,
        AlertsCleanerJob.CRON_EXPRESSION_PROPERTY,
        "resultNotificationCron",
        "supportToolAlertsHandlerTask",
        "supportToolReprocessingTask"
    );

    public PropertyService(PropertyDao propertyDao, PropertyMapper propertyMapper, @Qualifier("batchPropertyMapper") PropertyMapper batchPropertyMapper) {
        this.propertyDao = propertyDao;
        this.propertyMapper = propertyMapper;
        this.batchPropertyMapper = batchPropertyMapper;
    }

    @Override
    public Property getByOrganizationIdAndName(String organizationId, String name) {
        log.debug("#getByOrganizationIdAndName(String organizationId, String name): {}, {}", organizationId, name);
        Property property = propertyMapper.getByOrganizationIdAndName(organizationId, name);
        Property.replacePasswordPropertyByStub(property);
        return property;
    }

    @Override
    public Property getByOrganizationIdAndName(String organizationId, String name, String defaultValue) {
        log.debug("#getByOrganizationIdAndName(String organizationId, String name, String defaultValue): {}, {}, {}", organizationId, name, defaultValue);
        Property property = propertyDao.getByOrganizationIdAndName(organizationId, name, defaultValue, false);
        Property.replacePasswordPropertyByStub(property);
        return property;
    }


    @Override
    public List<Property> getByOrganizationIdAndNames(String organizationId, List<String> names) {
        log.debug("#getByOrganizationIdAndNames(String organizationId, List<String> names): {}, {}", organizationId, names);
        List<Property> properties = propertyMapper.getByOrganizationIdAndNames(organizationId, names);
        Property.replacePasswordPropertiesByStub(properties);
        return properties;
    }

    @Override
    public void update(Property property) {
        log.debug("#update(Property property): {}", property);
        propertyMapper.update(property);
    }

    @Override
    public void batchUpdate(Property property) {
        log.debug("#batchUpdate(Property property): {}", property);
        batchPropertyMapper.update(property);
    }

    @Override
    public void insert(Property property) {
        log.debug("#insert(Property property): {}", property);
        propertyMapper.insert(property);
    }

    @Override
    public void insert(String organizationId, String name, String value) {
        log.debug("#insert(String organizationId, String name, String value): {}, {}, {}", organizationId, name, value);
        Property property = new Property(organizationId, name, value);
        propertyMapper.insert(property);
    }

    /**
     * Inserts and updates run inside one transaction, as does the read of stored names that
     * decides between them.
     */
    @Transactional
    @Override
    public void addOrUpdate(String organizationId, Map<String, String> properties) {
        // only names are logged, values may contain plain passwords
        log.debug("#addOrUpdate(Map<String, String> properties): {}, {}", organizationId, properties.keySet());
        List<Property> propertiesToInsert = new ArrayList<>();
        List<Property> propertiesToUpdate = new ArrayList<>();
        // Names already stored for this organization: a name found here is updated, and any other
        // name is inserted.
        List<String> storedPropertyIds = batchPropertyMapper.getNamesByOrganizationId(organizationId);
        for (Map.Entry<String, String> property : properties.entrySet()) {

            String propertyName = property.getKey();
            String propertyValue = property.getValue();
            // Validation happens inside the split loop, before any insert or update, so one bad
            // cron value throws and nothing is written.
            if (CRON_EXPRESSION_PROPERTIES.contains(propertyName)) {
                String normalizedCronExpression = IrtUtils.normalizeCronExpression(propertyValue);
                // A value that is blank after normalization passes, and only non-blank values are
                // checked with Quartz's CronExpression. The error message quotes the value as
                // submitted, not its normalized form.
                if (StringUtils.isNotBlank(normalizedCronExpression) && !CronExpression.isValidExpression(normalizedCronExpression)) {
                    throw new ApplicationException(String.format("'%s' is not valid cron expression", propertyValue));
                }
            }

            if (!storedPropertyIds.contains(propertyName)) {
                propertiesToInsert.add(Property.create(organizationId, propertyName, propertyValue));
            } else {
                propertiesToUpdate.add(Property.create(organizationId, propertyName, propertyValue));
            }
        }

        log.debug("{} properties are prepared for insert", propertiesToInsert.size());
        for (Property property : propertiesToInsert) {
            // New password properties are always stored encrypted.
            if (property.getName().startsWith("pwd")) {
                property.setValue(IrtCipher.encrypt(property.getValue()));
            }
            batchPropertyMapper.insert(property);
        }

        log.debug("{} properties are prepared for update", propertiesToUpdate.size());
        for (Property property : propertiesToUpdate) {
            // SECURED stands for a password left unchanged: the stored, already encrypted value is
            // copied back, so it is not encrypted a second time. Any other value under a pwd name
            // is treated as a new password and encrypted.
            if (property.getName().startsWith("pwd") && "SECURED".equals(property.getValue())) {
                Property existedProperty = batchPropertyMapper.getByOrganizationIdAndName(organizationId, property.getName());
                property.setValue(existedProperty.getValue());
            } else if (property.getName().startsWith("pwd")) {
                property.setValue(IrtCipher.encrypt(property.getValue()));
            }
            log.debug("updating property {}", property);
            batchPropertyMapper.update(property);
        }
    }

    @Override
    public void deleteByNames(String organizationId, List<String> names) {
        log.debug("#deleteByNames(List<String> names): {}", names);
        propertyMapper.deleteByOrganizationIdAndNames(organizationId, names);
    }

}
