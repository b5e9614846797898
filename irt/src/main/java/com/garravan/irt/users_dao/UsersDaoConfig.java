/*
 * Registers one MyBatis MapperFactoryBean for each mapper interface, each bound to the shared
 * SqlSessionTemplate and marked primary, so an injection point that asks for the mapper type
 * without a qualifier gets these beans.
 */
package com.garravan.irt.users_dao;

import com.garravan.irt.dao.IrtOauthClientMapper;
import com.garravan.irt.dao.UserMapper;
import com.garravan.irt.dao.UserRoleMapper;

import org.mybatis.spring.SqlSessionTemplate;
import org.mybatis.spring.mapper.MapperFactoryBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;

/**
 * The default (non-batch) mappers of users, roles and OAuth clients. Their batch variants are
 * declared in MybatisMappersConfig.
 */
@Configuration
public class UsersDaoConfig {

    /**
     * The factory yields a proxy of the interface whose calls run through the template; the fixed
     * bean name lets a qualifier select it.
     */
    @Bean("userMapper")
    @Primary
    public MapperFactoryBean<UserMapper> userMapper(SqlSessionTemplate sqlSessionTemplate) {
        MapperFactoryBean<UserMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(UserMapper.class);
        mapper.setSqlSessionTemplate(sqlSessionTemplate);
        return mapper;
    }

    @Bean("userRoleMapper")
    @Primary
    public MapperFactoryBean<UserRoleMapper> userRoleMapper(SqlSessionTemplate sqlSessionTemplate) {
        MapperFactoryBean<UserRoleMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(UserRoleMapper.class);
        mapper.setSqlSessionTemplate(sqlSessionTemplate);
        return mapper;
    }

    @Bean("irtOauthClientMapper")
    @Primary
    public MapperFactoryBean<IrtOauthClientMapper> irtOauthClientMapper(SqlSessionTemplate sqlSessionTemplate) {
        MapperFactoryBean<IrtOauthClientMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(IrtOauthClientMapper.class);
        mapper.setSqlSessionTemplate(sqlSessionTemplate);
        return mapper;
    }
}
