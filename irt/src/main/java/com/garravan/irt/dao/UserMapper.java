package com.garravan.irt.dao;

import com.garravan.irt.common.model.User;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;

/**
 * MyBatis mapper for users, their links to user roles and their links to the roles of message
 * monitor filters. The "WithRoles" lookups fill the user's role names.
 */
@Mapper
public interface UserMapper {

    User getByEmail(String email);

    User getWithRolesByEmail(String email);

    User getWithRolesByIdAndOrganizationId(String id, String organizationId);

    List<User> getByOrganizationId(String organizationId);

    List<User> getWithRolesByOrganizationId(String organizationId);

    List<User> getByOrganizationIdAndEmails(String organizationId, List<String> emails);

    int getCountOfUsersByOrganizationId(String organizationId);

    int insert(User user);

    int update(User user);

    int deleteById(String id);

    int addLinkToUserRole(String userId, String userRoleId);

    int deleteLinkToUserRole(String userId, String userRoleId);

    int deleteLinksToUserRolesByUserId(String userId);

    int addLinkToMessageMonitorFilterRole(String userId, String messageMonitorFilterRole);

    int deleteLinksToMessageMonitorFilterRolesByUserId(String userId);

    /**
     * Renames a message monitor filter role in every user's links.
     */
    int updateLinkToMessageMonitorFilterRole(String oldMessageMonitorFilterRole, String newMessageMonitorFilterRole);

    int deleteLinkToMessageMonitorFilterRoleByRole(String messageMonitorFilterRole);
}
