/*
 * Spring component that reads, inserts and deletes SecurityContentCredential records through
 * MyBatis mappers held by its base class. It is built with a regular mapper and a batch mapper of
 * the same type. Each method fetches a mapper from the base class and delegates a single call to
 * it. Overloads taking batchMode pass that flag to the lookup, while the rest use the no-argument
 * lookup.
 */
package com.garravan.irt.dao.daowrapper;

import com.garravan.irt.common.model.SecurityContentCredential;
import com.garravan.irt.dao.SecurityContentCredentialMapper;
import com.garravan.irt.dao.config.DaoComponent;

import java.util.List;

import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@DaoComponent
public class SecurityContentCredentialDao extends AbstractDao<SecurityContentCredentialMapper> {

    /**
     * Both mappers have the same type, so the qualifier is what tells Spring which bean becomes
     * the batch mapper.
     */
    public SecurityContentCredentialDao(
            SecurityContentCredentialMapper mapper,
            @Qualifier("batchSecurityContentCredentialMapper") SecurityContentCredentialMapper batchMapper,
            SqlSessionFactory sqlSessionFactory
    ) {
        super(mapper, batchMapper, sqlSessionFactory);
    }

    public SecurityContentCredential selectById(String id, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).selectById(id);
    }
    
    public SecurityContentCredential selectByTrackedObjectId(String trackedObjectId) {
        return getMapperWithCurrentContext().selectByTrackedObjectId(trackedObjectId);
    }

    public List<SecurityContentCredential> selectByTrackedObjectIds(List<String> trackedObjectIds) {
        // The mapper is looked up once, when this method reference is built, before the helper
        // receives the id list.
        return applyMethodWithStringCollectionArgumentAndThatReturnList(
                trackedObjectIds,
                getMapperWithCurrentContext()::selectByTrackedObjectIds
        );
    }

    /**
     * A true batchMode lets a caller send the insert to the batch mapper, while the one-argument
     * overload below leaves that choice to the no-argument lookup.
     */
    public void insert(SecurityContentCredential securityContentCredential, boolean batchMode) {
        getMapperWithCurrentContext(batchMode).insert(securityContentCredential);
    }

    public void insert(SecurityContentCredential securityContentCredential) {
        getMapperWithCurrentContext().insert(securityContentCredential);
    }

    public void deleteById(String id) {
        getMapperWithCurrentContext().deleteById(id);
    }
}
