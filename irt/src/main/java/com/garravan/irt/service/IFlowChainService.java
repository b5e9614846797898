/*
 * Finds and builds iFlow chain integration objects. The lookup searches one organization's agent
 * by technical name for a CHAIN object that is not deleted, loading its test configuration and
 * object data. The builder makes an unsaved chain together with its CPI data. The two methods
 * share no state; both rely only on the integration object facade.
 */
package com.garravan.irt.service;

import com.garravan.irt.common.dto.criteria.IntegrationObjectSearchCriteria;
import com.garravan.irt.common.facade.IFlowChainServiceFacade;
import com.garravan.irt.common.facade.IntegrationObjectServiceFacade;
import com.garravan.irt.common.model.CpiIntegrationObjectData;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.enumeration.IntegrationObjectType;

import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.springframework.stereotype.Service;

/**
 * iFlow chains of a CPI agent: integration objects of type CHAIN whose CPI data carries the
 * chain's technical and displayed name. MigrationPostProcessingService fills a new chain's data
 * and inserts the data row first, then the integration object, so both ids are given here.
 */
@Service
public class IFlowChainService implements IFlowChainServiceFacade {

    private final IntegrationObjectServiceFacade integrationObjectServiceFacade;

    public IFlowChainService(IntegrationObjectServiceFacade integrationObjectServiceFacade) {
        this.integrationObjectServiceFacade = integrationObjectServiceFacade;
    }

    @Override
    public IntegrationObject getIflowChainIntegrationObject(String technicalName, String agentId, String organizationId, boolean batchMode) {
        // The organization id goes into the criteria's constructor, so the search stays within
        // that organization.
        IntegrationObjectSearchCriteria searchCriteria = new IntegrationObjectSearchCriteria(organizationId);
        searchCriteria.setAgentId(agentId);
        searchCriteria.setTechnicalName(technicalName);
        searchCriteria.setObjectType(IntegrationObjectType.CHAIN);
        searchCriteria.setDeleted(false);
        searchCriteria.setInitTestConfiguration(true);
        searchCriteria.setInitObjectData(true);
        List<IntegrationObject> chains = integrationObjectServiceFacade.searchByCriteria(searchCriteria, batchMode);
        // If several chains match, the first one the facade returns is used; no match gives null.
        return chains.isEmpty() ? null : chains.get(0);
    }

    @Override
    public IntegrationObject buildIflowChain(String technicalName, String displayedName, String createdBy, String agentId, String organizationId) {
        // Builds the objects in memory only; nothing is saved here.
        CpiIntegrationObjectData chainData = new CpiIntegrationObjectData();
        chainData.setId(UUID.randomUUID().toString());
        chainData.setTechnicalName(technicalName);
        chainData.setDisplayedName(displayedName);
        chainData.setCreatedBy(createdBy);
        chainData.setCreationDate(new Date());

        IntegrationObject chain = new IntegrationObject();
        chain.setId(UUID.randomUUID().toString());
        chain.setOrganizationId(organizationId);
        chain.setAgentId(agentId);
        chain.setObjectType(IntegrationObjectType.CHAIN);
        // Hash and title are read from chainData after its names are set, so these lines must
        // follow those setters.
        chain.setHash(chainData.getHash());
        chain.setTitle(chainData.getTitle());
        chain.setLastSynchronizationDate(new Date());
        // Both the id reference and the object link are set, and the data points back to the
        // chain, so either side can be navigated before the rows are saved.
        chain.setHcpObjectDataId(chainData.getId());
        chain.setObjectData(chainData);
        chainData.setIntegrationObject(chain);
        return chain;
    }
}
