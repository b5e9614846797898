/*
 * MyBatis mapper declaring reads, insert and delete-by-id for security content credentials, looked
 * up by their own id, by one tracked object id or by a list of them.
 */
package com.garravan.irt.dao;

import com.garravan.irt.common.model.SecurityContentCredential;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface SecurityContentCredentialMapper {

    SecurityContentCredential selectById(String id);

    SecurityContentCredential selectByTrackedObjectId(String trackedObjectId);

    List<SecurityContentCredential> selectByTrackedObjectIds(List<String> trackedObjectIds);

    void insert(SecurityContentCredential securityContentCredential);

    void deleteById(String id);
}
