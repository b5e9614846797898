/*
 * Rewrites user emails that contain a slash, one organization at a time. For each user of the
 * organization, such an email is replaced by AuthorizationUtils.getPrincipalName applied to it,
 * the old and new values are logged, and the user is saved. Emails without a slash are neither
 * changed nor written.
 */
package com.garravan.irt.dao.migration.v2201;

import com.garravan.irt.common.model.User;
import com.garravan.irt.dao.daowrapper.OrganizationDao;
import com.garravan.irt.dao.daowrapper.PropertyDao;
import com.garravan.irt.dao.daowrapper.UserDao;
import com.garravan.irt.dao.migration.DataMigration;
import com.garravan.irt.framework.util.AuthorizationUtils;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;

@Service
public class RemoveRedundantPrefixFromEmail extends DataMigration {

    private static final Logger log = LoggerFactory.getLogger(RemoveRedundantPrefixFromEmail.class);

    /**
     * Returned by getPropertyName as this migration's property name.
     */
    private static final String PROPERTY_NAME = "redundantPrefixFromEmailWasRemoved";

    private final UserDao userDao;

    public RemoveRedundantPrefixFromEmail(UserDao userDao,
                                          PlatformTransactionManager platformTransactionManager,
                                          OrganizationDao organizationDao,
                                          PropertyDao propertyDao,
                                          @Value("${irt.deployment-type}") String deploymentType) {
        super(platformTransactionManager, organizationDao, propertyDao, deploymentType);
        this.userDao = userDao;
    }

    @Override
    protected String getMigrationName() {
        return "RemoveRedundantPrefixFromEmail";
    }

    @Override
    protected String getPropertyName() {
        return PROPERTY_NAME;
    }

    @Override
    protected void processForOrganization(String organizationId, boolean batchMode) {
        // Every user of the organization is checked; the per-user test below decides whether
        // anything is written.
        List<User> users = userDao.getByOrganizationId(organizationId, batchMode);
        for (User user : users) {
            String email = user.getEmail();
            // Each user's email must be non-null, because contains is called on it directly. The
            // test is a plain substring check: "a/b" matches and "ab" does not.
            if (email.contains("/")) {
                String newEmail = AuthorizationUtils.getPrincipalName(email);
                user.setEmail(newEmail);
                log.info("Update email: {}. New email: {}", email, newEmail);
                // The write happens only inside the slash branch, so unchanged users cause no
                // update.
                userDao.update(user, batchMode);
            }
        }
    }

}
