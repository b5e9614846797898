/*
 * Declares three pairs of MapperFactoryBeans, one pair per statistics mapper interface, that
 * differ only in the SqlSessionTemplate they are bound to and so in the MyBatis executor their
 * statements run on. Injection by type with no qualifier gets the @Primary simple-template bean;
 * the batch bean is reached only through @Qualifier with its name, as MplStatisticsConfigDao does.
 * @DependsOn makes Spring create the liquibase bean before any of these.
 */
package com.garravan.irt.cpimessagestatistics.dao.config;

import com.garravan.irt.cpimessagestatistics.dao.MplStatisticsConfigMapper;
import com.garravan.irt.cpimessagestatistics.dao.MplStatisticsGapMapper;
import com.garravan.irt.cpimessagestatistics.dao.MplStatisticsMapper;

import org.mybatis.spring.SqlSessionTemplate;
import org.mybatis.spring.mapper.MapperFactoryBean;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;
import org.springframework.context.annotation.Primary;

/**
 * The MyBatis mappers of the Cloud Integration message statistics, each as a default variant and,
 * under the name "batch" + mapper name, a variant that runs through the batch session, as the
 * statistics DAOs expect.
 */
@Configuration
@DependsOn("liquibase")
public class CpiMessageStatisticsMybatisMappersConfig {

    /**
     * Bound to the batch template, so update statements issued through this proxy are queued by
     * the MyBatis batch executor and sent as a JDBC batch when the session flushes or commits.
     */
    @Bean("batchMplStatisticsMapper")
    public MapperFactoryBean<MplStatisticsMapper> batchMplStatisticsMapper(
            @Qualifier("batchSqlSessionTemplate") SqlSessionTemplate batchSqlSessionTemplate
    ) {
        MapperFactoryBean<MplStatisticsMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(MplStatisticsMapper.class);
        // The template, not the interface, decides the executor; pointing this at the primary
        // template would make the batch bean behave like the simple one.
        mapper.setSqlSessionTemplate(batchSqlSessionTemplate);
        return mapper;
    }

    @Bean("mplStatisticsMapper")
    @Primary
    public MapperFactoryBean<MplStatisticsMapper> mplStatisticsMapper(SqlSessionTemplate sqlSessionTemplate) {
        MapperFactoryBean<MplStatisticsMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(MplStatisticsMapper.class);
        mapper.setSqlSessionTemplate(sqlSessionTemplate);
        return mapper;
    }

    @Bean("batchMplStatisticsGapMapper")
    public MapperFactoryBean<MplStatisticsGapMapper> batchMplStatisticsGapMapper(
            @Qualifier("batchSqlSessionTemplate") SqlSessionTemplate batchSqlSessionTemplate
    ) {
        MapperFactoryBean<MplStatisticsGapMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(MplStatisticsGapMapper.class);
        mapper.setSqlSessionTemplate(batchSqlSessionTemplate);
        return mapper;
    }

    @Bean("mplStatisticsGapMapper")
    @Primary
    public MapperFactoryBean<MplStatisticsGapMapper> mplStatisticsGapMapper(SqlSessionTemplate sqlSessionTemplate) {
        MapperFactoryBean<MplStatisticsGapMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(MplStatisticsGapMapper.class);
        mapper.setSqlSessionTemplate(sqlSessionTemplate);
        return mapper;
    }

    /**
     * MplStatisticsConfigDao asks for this bean by name, so renaming it breaks that constructor
     * injection.
     */
    @Bean("batchMplStatisticsConfigMapper")
    public MapperFactoryBean<MplStatisticsConfigMapper> batchMplStatisticsConfigMapper(
            @Qualifier("batchSqlSessionTemplate") SqlSessionTemplate batchSqlSessionTemplate
    ) {
        MapperFactoryBean<MplStatisticsConfigMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(MplStatisticsConfigMapper.class);
        mapper.setSqlSessionTemplate(batchSqlSessionTemplate);
        return mapper;
    }

    /**
     * Received as the default mapper by the unqualified parameter of MplStatisticsConfigDao.
     */
    @Bean("mplStatisticsConfigMapper")
    @Primary
    public MapperFactoryBean<MplStatisticsConfigMapper> mplStatisticsConfigMapper(SqlSessionTemplate sqlSessionTemplate) {
        MapperFactoryBean<MplStatisticsConfigMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(MplStatisticsConfigMapper.class);
        mapper.setSqlSessionTemplate(sqlSessionTemplate);
        return mapper;
    }
}
