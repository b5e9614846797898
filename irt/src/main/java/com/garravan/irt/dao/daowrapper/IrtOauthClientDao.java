/*
 * Exposes two reads of the OAuth client mapper, a criteria search and a lookup by client id,
 * passing arguments and results straight through.
 */
package com.garravan.irt.dao.daowrapper;

import com.garravan.irt.common.dto.criteria.IrtOauthClientSearchCriteria;
import com.garravan.irt.common.model.IrtOauthClient;
import com.garravan.irt.dao.IrtOauthClientMapper;
import com.garravan.irt.dao.config.DaoComponent;

import java.util.List;

import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Each method chooses the normal or batch mapper through AbstractDao; no other logic is added.
 */
@Component
@DaoComponent
public class IrtOauthClientDao extends AbstractDao<IrtOauthClientMapper> {

    /**
     * The batch mapper is matched by the bean name batchIrtOauthClientMapper; if no bean has that
     * name, Spring cannot build this DAO.
     */
    public IrtOauthClientDao(
            IrtOauthClientMapper irtOauthClientMapper,
            @Qualifier("batchIrtOauthClientMapper") IrtOauthClientMapper batchIrtOauthClientMapper,
            SqlSessionFactory sqlSessionFactory
    ) {
        super(irtOauthClientMapper, batchIrtOauthClientMapper, sqlSessionFactory);
    }

    /**
     * Returns the mapper's list as is; this method adds no filtering of its own.
     */
    public List<IrtOauthClient> searchByCriteria(IrtOauthClientSearchCriteria criteria, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).searchByCriteria(criteria);
    }

    public IrtOauthClient selectByClientId(String clientId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).selectByClientId(clientId);
    }
}
