/*
 * Backfills transport approval records for one organization. It walks the organization's
 * landscapes, skipping CPI landscapes that are not binary, and loads every transport of each
 * remaining landscape. For each transport it copies existing reviewer data into a new
 * TransportApprovalData entry and appends it to the transport's additional data, then saves the
 * transport. The reviewer data comes from the first landscape-item approval entry when one exists,
 * otherwise from the transport-level reviewer fields. Transports with neither source are left
 * unwritten.
 */
package com.garravan.irt.dao.migration.v2109;

import com.garravan.irt.common.dto.criteria.LandscapeSearchCriteria;
import com.garravan.irt.common.dto.criteria.TransportSearchCriteria;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.TransportStatus;
import com.garravan.irt.common.model.transport.LandscapeItemApprovalData;
import com.garravan.irt.common.model.transport.TransportApprovalData;
import com.garravan.irt.common.model.transport.TransportApprovalStatus;
import com.garravan.irt.dao.daowrapper.LandscapeDao;
import com.garravan.irt.dao.daowrapper.OrganizationDao;
import com.garravan.irt.dao.daowrapper.PropertyDao;
import com.garravan.irt.dao.daowrapper.TransportDao;
import com.garravan.irt.dao.migration.DataMigration;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;

@Service
public class TransportApprovalDataInitialization extends DataMigration {

    private static final Logger log = LoggerFactory.getLogger(TransportApprovalDataInitialization.class);

    /**
     * Returned by getPropertyName as this migration's property name.
     */
    private static final String PROPERTY_NAME = "transportApprovalDataIsInitialized";

    private final LandscapeDao landscapeDao;

    private final TransportDao transportDao;

    public TransportApprovalDataInitialization(LandscapeDao landscapeDao,
                                               TransportDao transportDao,
                                               PlatformTransactionManager platformTransactionManager,
                                               OrganizationDao organizationDao,
                                               PropertyDao propertyDao,
                                               @Value("${irt.deployment-type}") String deploymentType) {
        super(platformTransactionManager, organizationDao, propertyDao, deploymentType);
        this.landscapeDao = landscapeDao;
        this.transportDao = transportDao;
    }

    @Override
    protected String getMigrationName() {
        return "TransportApprovalDataInitialization";
    }

    @Override
    protected String getPropertyName() {
        return PROPERTY_NAME;
    }

    @Override
    protected void processForOrganization(String organizationId, boolean batchMode) {
        LandscapeSearchCriteria landscapeSearchCriteria = new LandscapeSearchCriteria(organizationId);
        // A landscape is kept when its platform is not CPI, or when it is binary. A CPI landscape
        // with isBinary false is skipped. A null platform is kept, since CPI.equals(null) is
        // false.
        landscapeDao.searchByCriteria(landscapeSearchCriteria, batchMode).stream()
            .filter(landscape -> !Platform.CPI.equals(landscape.getPlatform()) || landscape.isBinary())
            .map(AbstractEntity::getId)
            .forEach(landscapeId -> {
                // Fresh criteria are built for each landscape, so the landscape id filter applies
                // to that landscape alone.
                TransportSearchCriteria transportSearchCriteria = new TransportSearchCriteria(organizationId);
                transportSearchCriteria.setLandscapeId(landscapeId);
                transportDao.searchByCriteria(transportSearchCriteria, batchMode).forEach(transport -> {
                    // Only a DECLINED transport status maps to DECLINED. Every other status, null
                    // included, maps to APPROVED.
                    TransportApprovalStatus transportApprovalStatus = TransportStatus.DECLINED.equals(transport.getStatus()) ?
                        TransportApprovalStatus.DECLINED : TransportApprovalStatus.APPROVED;
                    // Stays null when neither reviewer source is present, which makes the update
                    // below skip this transport.
                    TransportApprovalData transportApprovalData = null;

                    if (!transport.getDeserializedAdditionalData().getLandscapeItemIdToLandscapeItemApprovalData().isEmpty()) {
                        // The map values are copied into a list and index 0 is taken. With several
                        // items, which entry wins follows the map's iteration order, and the other
                        // entries are not used.
                        LandscapeItemApprovalData landscapeItemApprovalData = new ArrayList<>(transport.getDeserializedAdditionalData()
                            .getLandscapeItemIdToLandscapeItemApprovalData().values()).get(0);
                        transportApprovalData = TransportApprovalData.builder()
                            .reviewer(landscapeItemApprovalData.getReviewer())
                            .reviewerComment(landscapeItemApprovalData.getReviewerComment())
                            .approvalDate(landscapeItemApprovalData.getApprovalDate())
                            .transportApprovalStatus(transportApprovalStatus)
                            .build();
                    } else if (StringUtils.isNotEmpty(transport.getDeserializedAdditionalData().getReviewer())) {
                        // Fallback to the transport-level reviewer fields. isNotEmpty treats both
                        // null and "" as absent, so such transports get no entry.
                        transportApprovalData = TransportApprovalData.builder()
                            .reviewer(transport.getDeserializedAdditionalData().getReviewer())
                            .reviewerComment(transport.getDeserializedAdditionalData().getReviewerComment())
                            .approvalDate(transport.getDeserializedAdditionalData().getApprovalDate())
                            .transportApprovalStatus(transportApprovalStatus)
                            .build();
                    }
                    if (transportApprovalData != null) {
                        // The new entry is appended to the existing list, not written in place of
                        // it.
                        transport.getDeserializedAdditionalData().getTransportApprovalDataList().add(transportApprovalData);
                        // Serialization comes after the list change and before the update, so the
                        // saved transport carries the appended entry.
                        transport.serializeAdditionalData();
                        transportDao.update(transport, batchMode);
                    }
                });
            });
    }

}
