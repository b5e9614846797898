/*
 * MyBatis mapper for an organization's license and its license items, with separate statements for
 * updating license data and additional data. Items are removed through
 * deleteLicenseItemsByLicenseId, which takes the same license id that delete takes.
 */
package com.garravan.irt.dao;

import com.garravan.irt.common.dto.criteria.IrtLicenseItemSearchCriteria;
import com.garravan.irt.common.model.license.IrtLicense;
import com.garravan.irt.common.model.license.IrtLicenseItem;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface IrtLicenseMapper {

    IrtLicense selectByIdAndOrganizationId(
        String id,
        String organizationId
    );
    /**
     * Returns a single license for the organization, so the statement must match at most one row
     * or MyBatis throws TooManyResultsException.
     */
    IrtLicense selectByOrganizationId(String organizationId);
    int insert(IrtLicense irtLicense);
    int updateLicenseData(IrtLicense irtLicense);
    int updateAdditionalData(IrtLicense irtLicense);
    IrtLicenseItem selectIrtLicenseItemByIdAndOrganizationId(
        String id,
        String organizationId
    );
    List<IrtLicenseItem> searchByCriteria(IrtLicenseItemSearchCriteria irtLicenseItemSearchCriteria);
    int insertIrtLicenseItem(IrtLicenseItem irtLicenseItem);
    int updateIrtLicenseItem(IrtLicenseItem irtLicenseItem);
    int delete(String id);
    int deleteLicenseItemsByLicenseId(String id);
}
