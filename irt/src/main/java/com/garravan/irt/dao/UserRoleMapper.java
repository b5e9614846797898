package com.garravan.irt.dao;

import com.garravan.irt.common.model.UserRole;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;

/**
 * MyBatis mapper for user roles.
 */
@Mapper
public interface UserRoleMapper {

    List<UserRole> getAll();
}
