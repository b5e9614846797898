package com.garravan.irt.dao;

import org.apache.ibatis.annotations.Mapper;

/**
 * MyBatis mapper whose single statement selects a constant; running it through the batch session
 * template binds a BATCH session to the current transaction.
 */
@Mapper
public interface BatchSessionInitializationMapper {

    int queryConstant();
}
