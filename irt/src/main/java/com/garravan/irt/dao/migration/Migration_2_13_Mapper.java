/*
 * MyBatis mapper that reads an organization's integration package data, its cpi object data id,
 * integration package id and additional data triples, and its transports and landscapes. It also
 * writes a package name and additional data onto one cpi object data row.
 */
package com.garravan.irt.dao.migration;

import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.projection.IntegrationPackageData;
import com.garravan.irt.common.model.projection.TripleOfStrings;
import com.garravan.irt.common.model.transport.Transport;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface Migration_2_13_Mapper {

    /**
     * The last argument selects the row by id; the first two are the new values written to it.
     */
    int updatePackageNameAndAdditionalDataForCpiObjectData(
        String packageName,
        String additionalData,
        String cpiObjectDataId
    );

    List<IntegrationPackageData> getAllIntegrationPackageDataByOrganizationId(
        String organizationId
    );

    List<TripleOfStrings> getAllCpiObjectDataIdAndIntegrationPackageIdAndAdditionalDataByOrganizationId(
        String organizationId
    );

    List<Transport> selectTransportsByOrganizationId(
        String organizationId
    );

    List<Landscape> selectLandscapesByOrganizationId(
        String organizationId
    );

}
