/*
 * wraps the external configuration store entry mapper, and each method passes its batchMode flag
 * to getMapperWithCurrentContext to get the mapper it calls. Deletes by id list go through an
 * inherited helper that receives the ids and the mapper's deleteByIds. The search splits its id
 * list into parts, sets each part on a copy of the criteria instead of the caller's object, and
 * gathers every part's rows into one list. Reads by id, inserts and updates call the chosen mapper
 * directly.
 */
package com.garravan.irt.dao.daowrapper;

import com.garravan.irt.common.dto.criteria.ExternalConfigurationStoreEntrySearchCriteria;
import com.garravan.irt.common.model.ExternalConfigurationStoreEntry;
import com.garravan.irt.dao.ExternalConfigurationStoreEntryMapper;
import com.garravan.irt.dao.config.DaoComponent;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@DaoComponent
public class ExternalConfigurationStoreEntryDao extends AbstractDao<ExternalConfigurationStoreEntryMapper> {

    /**
     * both the default mapper and the one qualified as batchExternalConfigurationStoreEntryMapper
     * are handed to AbstractDao together with the session factory.
     */
    public ExternalConfigurationStoreEntryDao(
        ExternalConfigurationStoreEntryMapper externalConfigurationStoreEntryMapper,
        @Qualifier("batchExternalConfigurationStoreEntryMapper") ExternalConfigurationStoreEntryMapper batchExternalConfigurationStoreEntryMapper,
        SqlSessionFactory sqlSessionFactory
    ) {
        super(externalConfigurationStoreEntryMapper, batchExternalConfigurationStoreEntryMapper, sqlSessionFactory);
    }

    /**
     * the mapper is resolved once, when the method reference is built, before the helper handles
     * any id; the helper's int result is returned unchanged.
     */
    public int deleteByIds(List<String> ids, boolean batchMode) {
        return applyMethodWithStringCollectionArgumentAndThatReturnInt(
            ids,
            this.getMapperWithCurrentContext(batchMode)::deleteByIds
        );
    }

    public List<ExternalConfigurationStoreEntry> searchByCriteria(
        ExternalConfigurationStoreEntrySearchCriteria externalConfigurationStoreEntrySearchCriteria,
        boolean batchMode
    ) {
        // CollectionUtils.size returns 0 for a null id list, so a search without ids reports zero
        // elements to performPartialOperation.
        int numberOfElements = CollectionUtils.size(externalConfigurationStoreEntrySearchCriteria.getExternalConfigurationStoreEntryIds());
        // rows from every part are appended in the order the parts run, e.g. parts returning 3 and
        // 2 rows give a list of 5.
        List<ExternalConfigurationStoreEntry> externalConfigurationStoreEntries = new ArrayList<>();
        ExternalConfigurationStoreEntrySearchCriteria partialExternalConfigurationStoreEntrySearchCriteria =
            ExternalConfigurationStoreEntrySearchCriteria.copyExternalConfigurationStoreEntrySearchCriteria(
                externalConfigurationStoreEntrySearchCriteria
            );

        // the ids are queried part by part, each part through the same copy of the criteria
        performPartialOperation(
            numberOfElements,
            externalConfigurationStoreEntrySearchCriteria.getExternalConfigurationStoreEntryIds(),
            sublist -> {
                // this overwrites the ids left on the copy by the previous part, so each query
                // sees only its own sublist plus the other criteria taken from the original.
                partialExternalConfigurationStoreEntrySearchCriteria.setExternalConfigurationStoreEntryIds(sublist);

                // the mapper is looked up again for every part, with the same batchMode flag each
                // time.
                externalConfigurationStoreEntries.addAll(this.getMapperWithCurrentContext(batchMode).searchByCriteria(
                    partialExternalConfigurationStoreEntrySearchCriteria
                ));
            }
        );
        // empty when no part returned a row.
        return externalConfigurationStoreEntries;
    }

    public ExternalConfigurationStoreEntry getById(String id, boolean batchMode) {
        // the id goes to the mapper as given, with no splitting.
        return this.getMapperWithCurrentContext(batchMode).getById(id);
    }

    public int insert(ExternalConfigurationStoreEntry externalConfigurationStoreEntry, boolean batchMode) {
        // returns the mapper's int result unchanged.
        return this.getMapperWithCurrentContext(batchMode).insert(externalConfigurationStoreEntry);
    }

    public int update(ExternalConfigurationStoreEntry externalConfigurationStoreEntry, boolean batchMode) {
        return this.getMapperWithCurrentContext(batchMode).update(externalConfigurationStoreEntry);
    }
}
