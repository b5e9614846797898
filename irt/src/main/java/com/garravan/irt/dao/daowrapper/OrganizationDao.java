/*
 * Reads organizations and their ids without the shared base class, so it holds both the regular
 * and batch mappers itself. A configured deployment type decides the query: when it is "cloud",
 * only active organizations are read; any other value reads all of them.
 */
package com.garravan.irt.dao.daowrapper;

import com.garravan.irt.common.model.Organization;
import com.garravan.irt.dao.OrganizationMapper;

import java.util.List;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class OrganizationDao {

    private final OrganizationMapper organizationMapper;
    private final OrganizationMapper batchOrganizationMapper;
    private final String deploymentType;

    public OrganizationDao(
        OrganizationMapper organizationMapper,
        @Qualifier("batchOrganizationMapper") OrganizationMapper batchOrganizationMapper,
        @Value("${irt.deployment-type}") String deploymentType
    ) {
        this.organizationMapper = organizationMapper;
        this.batchOrganizationMapper = batchOrganizationMapper;
        this.deploymentType = deploymentType;
    }

    /**
     * Always uses the regular mapper and ignores deployment type.
     */
    public List<Organization> getAllOrganizations() {
        return organizationMapper.getAll();
    }

    public List<Organization> getActiveOrganizations() {
        // Any deployment type other than "cloud", including null, falls back to returning every
        // organization.
        if ("cloud".equals(deploymentType)) {
            return organizationMapper.getActiveOrganizations();
        }
        return organizationMapper.getAll();
    }

    public List<String> getActiveOrganizationIds() {
        // Uses the regular mapper, through the overload with batch mode off.
        return getActiveOrganizationIds(false);
    }

    public List<String> getActiveOrganizationIds(Boolean batchMode) {
        // A null flag counts as false, so the regular mapper is used.
        if (batchMode == null) {
            batchMode = false;
        }
        // This local mapper hides the field with the same name, so the field must be read as
        // this.organizationMapper.
        OrganizationMapper organizationMapper = batchMode ? batchOrganizationMapper : this.organizationMapper;
        if ("cloud".equals(deploymentType)) {
            return organizationMapper.getActiveOrganizationIds();
        }
        return organizationMapper.getAllIds();
    }
}
