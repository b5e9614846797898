/*
 * Reads and writes Irt licenses and their items through a MyBatis mapper. Most methods pass one
 * object or id straight to the mapper that getMapperWithCurrentContext(batchMode) returns. Only
 * searchByCriteria splits a long hash or item id list into sublists through
 * performPartialOperation and concatenates the results of each sublist.
 */
package com.garravan.irt.dao.daowrapper;

import com.garravan.irt.common.dto.criteria.IrtLicenseItemSearchCriteria;
import com.garravan.irt.common.model.license.IrtLicense;
import com.garravan.irt.common.model.license.IrtLicenseItem;
import com.garravan.irt.dao.IrtLicenseMapper;
import com.garravan.irt.dao.config.DaoComponent;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@DaoComponent
public class IrtLicenseDao extends AbstractDao<IrtLicenseMapper> {

    /**
     * The qualifier selects the bean named batchIrtLicenseMapper as the second mapper passed to
     * AbstractDao.
     */
    public IrtLicenseDao(IrtLicenseMapper mapper, @Qualifier("batchIrtLicenseMapper") IrtLicenseMapper batchMapper, SqlSessionFactory sqlSessionFactory) {
        super(mapper, batchMapper, sqlSessionFactory);
    }

    public IrtLicense selectByOrganizationId(String organizationId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).selectByOrganizationId(organizationId);
    }

    /**
     * One copy of the criteria is reused for every sublist, and only the chosen list is replaced
     * each time. More than 2,000 hashes get split; otherwise the item id list is split, and the
     * hashes go along as the copy holds them. For example, 2,001 hashes take the first branch,
     * while 2,000 hashes with 5,000 ids take the second. The lambda fetches the mapper again for
     * each sublist.
     */
    public List<IrtLicenseItem> searchByCriteria(IrtLicenseItemSearchCriteria irtLicenseItemSearchCriteria, boolean batchMode) {
        // Total across both lists, passed as the count to performPartialOperation.
        int numberOfElementsInAllLists = getNumberOfElementsInAllLists(irtLicenseItemSearchCriteria);
        List<IrtLicenseItem> irtLicenseItems = new ArrayList<>();
        IrtLicenseItemSearchCriteria partialSearchCriteria = IrtLicenseItemSearchCriteria.copyIrtLicenseItemSearchCriteria(irtLicenseItemSearchCriteria);
        // hashes above 2000 are queried in parts, otherwise the item ids are split
        if (CollectionUtils.size(irtLicenseItemSearchCriteria.getHashes()) > 2_000) {
            performPartialOperation(numberOfElementsInAllLists, irtLicenseItemSearchCriteria.getHashes(), sublist -> {
                partialSearchCriteria.setHashes(sublist);
                irtLicenseItems.addAll(getMapperWithCurrentContext(batchMode).searchByCriteria(partialSearchCriteria));
            });
        } else {
            performPartialOperation(numberOfElementsInAllLists, irtLicenseItemSearchCriteria.getIrtLicenseItemIds(), sublist -> {
                partialSearchCriteria.setIrtLicenseItemIds(sublist);
                irtLicenseItems.addAll(getMapperWithCurrentContext(batchMode).searchByCriteria(partialSearchCriteria));
            });
        }
        return irtLicenseItems;
    }

    public int insert(IrtLicense irtLicense, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).insert(irtLicense);
    }

    /**
     * updateLicenseData and updateAdditionalData call separate mapper statements for the same
     * license, and each returns the mapper's int result.
     */
    public int updateLicenseData(IrtLicense irtLicense, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).updateLicenseData(irtLicense);
    }

    public int updateAdditionalData(IrtLicense irtLicense, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).updateAdditionalData(irtLicense);
    }

    public int insertIrtLicenseItem(IrtLicenseItem irtLicenseItem, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).insertIrtLicenseItem(irtLicenseItem);
    }

    public int updateIrtLicenseItem(IrtLicenseItem irtLicenseItem, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).updateIrtLicenseItem(irtLicenseItem);
    }

    public int delete(String id, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).delete(id);
    }

    /**
     * Removes items by their parent license id, separately from delete(id) on the license.
     */
    public int deleteLicenseItemsByLicenseId(String licenseId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).deleteLicenseItemsByLicenseId(licenseId);
    }

    /**
     * Adds the sizes of the hash and item id lists, counting null as 0; for example, 10 hashes and
     * 4 ids give 14.
     */
    private int getNumberOfElementsInAllLists(IrtLicenseItemSearchCriteria irtLicenseItemSearchCriteria) {
        int numberOfElementsInAllLists = 0;
        numberOfElementsInAllLists += CollectionUtils.size(irtLicenseItemSearchCriteria.getHashes());
        numberOfElementsInAllLists += CollectionUtils.size(irtLicenseItemSearchCriteria.getIrtLicenseItemIds());
        return numberOfElementsInAllLists;
    }
}
