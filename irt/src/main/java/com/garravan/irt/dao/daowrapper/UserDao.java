/*
 * Looks up and updates users by asking the base class for a UserMapper and forwarding each call to
 * it; all methods except getByEmail pass their batchMode flag into that mapper lookup.
 */
package com.garravan.irt.dao.daowrapper;

import com.garravan.irt.common.model.User;
import com.garravan.irt.dao.UserMapper;
import com.garravan.irt.dao.config.DaoComponent;

import java.util.List;

import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@DaoComponent
public class UserDao extends AbstractDao<UserMapper> {

    /**
     * Two UserMapper beans are injected, the default one and the one qualified as batchUserMapper,
     * and both go to the base class with the session factory.
     */
    public UserDao(UserMapper mapper, @Qualifier("batchUserMapper") UserMapper batchMapper, SqlSessionFactory sqlSessionFactory) {
        super(mapper, batchMapper, sqlSessionFactory);
    }

    public User getByEmail(String email) {
        // Uses the lookup without a flag, so email queries take no batch mode.
        return getMapperWithCurrentContext().getByEmail(email);
    }

    public List<User> getByOrganizationId(String organizationId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).getByOrganizationId(organizationId);
    }

    public List<User> getByOrganizationIdAndEmails(String organizationId, List<String> emails, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).getByOrganizationIdAndEmails(organizationId, emails);
    }

    public int update(User user, boolean batchMode) {
        // Returns the mapper's int result unchanged.
        return getMapperWithCurrentContext(batchMode).update(user);
    }
}
