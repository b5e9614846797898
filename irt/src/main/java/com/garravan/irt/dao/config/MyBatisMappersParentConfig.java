package com.garravan.irt.dao.config;

import com.garravan.irt.dao.BatchSessionInitializationMapper;

import org.apache.ibatis.session.ExecutorType;
import org.apache.ibatis.session.SqlSessionFactory;
import org.mybatis.spring.SqlSessionTemplate;
import org.mybatis.spring.mapper.MapperFactoryBean;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;

/**
 * The two session templates every mapper bean is built on: the primary one runs statements one by
 * one, the batch one ("batchSqlSessionTemplate") collects them into JDBC batches. Both use the
 * same SqlSessionFactory, so inside one transaction the first template used decides the executor
 * (see AbstractDao).
 */
@Configuration
public class MyBatisMappersParentConfig {

    @Bean("sqlSessionTemplate")
    @Primary
    public SqlSessionTemplate sqlSessionTemplate(SqlSessionFactory sqlSessionFactory) {
        return new SqlSessionTemplate(sqlSessionFactory, ExecutorType.SIMPLE);
    }

    @Bean("batchSqlSessionTemplate")
    public SqlSessionTemplate batchSqlSessionTemplate(SqlSessionFactory sqlSessionFactory) {
        return new SqlSessionTemplate(sqlSessionFactory, ExecutorType.BATCH);
    }

    /**
     * Runs on the batch template only: AbstractDao calls it to bind a BATCH session to the current
     * transaction.
     */
    @Bean("batchSessionInitializationMapper")
    public MapperFactoryBean<BatchSessionInitializationMapper> batchSessionInitializationMapper(
            @Qualifier("batchSqlSessionTemplate") SqlSessionTemplate batchSqlSessionTemplate
    ) {
        MapperFactoryBean<BatchSessionInitializationMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(BatchSessionInitializationMapper.class);
        mapper.setSqlSessionTemplate(batchSqlSessionTemplate);
        return mapper;
    }
}
