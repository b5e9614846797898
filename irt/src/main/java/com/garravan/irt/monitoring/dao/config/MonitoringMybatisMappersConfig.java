/*
 * Registers twelve mapper beans, two for each of six monitoring mapper interfaces, which differ
 * only in the SqlSessionTemplate given to MapperFactoryBean. Spring exposes each factory bean as a
 * proxy of its mapper interface, so a constructor can ask for the interface type itself. The DAO
 * wrappers in this module take the @Primary bean of a type by type and the batch bean by name
 * through @Qualifier, then pick one of the two on each call from a batchMode flag. @DependsOn
 * makes Spring create the bean named liquibase before this configuration and its mappers.
 */
package com.garravan.irt.monitoring.dao.config;

import com.garravan.irt.monitoring.dao.CpiMonitoredMessageMetadataMapper;
import com.garravan.irt.monitoring.dao.CpiMonitoredMessageRunMapper;
import com.garravan.irt.monitoring.dao.CpiMonitoredMessageRunStepMapper;
import com.garravan.irt.monitoring.dao.IntegrationObjectMonitorMapper;
import com.garravan.irt.monitoring.dao.MonitoredMessageMapper;
import com.garravan.irt.monitoring.dao.ProMonitoredMessageMetadataMapper;

import org.mybatis.spring.SqlSessionTemplate;
import org.mybatis.spring.mapper.MapperFactoryBean;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;
import org.springframework.context.annotation.Primary;

/**
 * The MyBatis mappers of the monitoring module, each as a default variant and, under the name
 * "batch" + mapper name, a variant that runs through the batch session, as the monitoring DAOs
 * expect.
 */
@Configuration
@DependsOn("liquibase")
public class MonitoringMybatisMappersConfig {

    @Bean("batchIntegrationObjectMonitorMapper")
    public MapperFactoryBean<IntegrationObjectMonitorMapper> batchIntegrationObjectMonitorMapper(
            @Qualifier("batchSqlSessionTemplate") SqlSessionTemplate batchSqlSessionTemplate
    ) {
        // The interface set on the factory is what the produced proxy implements, and the template
        // set here is the session that each call of that proxy goes through; the factory needs
        // both before Spring asks it for the object.
        MapperFactoryBean<IntegrationObjectMonitorMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(IntegrationObjectMonitorMapper.class);
        mapper.setSqlSessionTemplate(batchSqlSessionTemplate);
        return mapper;
    }

    @Bean("integrationObjectMonitorMapper")
    @Primary
    public MapperFactoryBean<IntegrationObjectMonitorMapper> integrationObjectMonitorMapper(SqlSessionTemplate sqlSessionTemplate) {
        MapperFactoryBean<IntegrationObjectMonitorMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(IntegrationObjectMonitorMapper.class);
        mapper.setSqlSessionTemplate(sqlSessionTemplate);
        return mapper;
    }

    /**
     * MonitoredMessageDao asks for this bean by the name batchMonitoredMessageMapper.
     */
    @Bean("batchMonitoredMessageMapper")
    public MapperFactoryBean<MonitoredMessageMapper> batchMonitoredMessageMapper(
            @Qualifier("batchSqlSessionTemplate") SqlSessionTemplate batchSqlSessionTemplate
    ) {
        MapperFactoryBean<MonitoredMessageMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(MonitoredMessageMapper.class);
        mapper.setSqlSessionTemplate(batchSqlSessionTemplate);
        return mapper;
    }

    @Bean("monitoredMessageMapper")
    @Primary
    public MapperFactoryBean<MonitoredMessageMapper> monitoredMessageMapper(SqlSessionTemplate sqlSessionTemplate) {
        MapperFactoryBean<MonitoredMessageMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(MonitoredMessageMapper.class);
        mapper.setSqlSessionTemplate(sqlSessionTemplate);
        return mapper;
    }

    @Bean("batchProMonitoredMessageMetadataMapper")
    public MapperFactoryBean<ProMonitoredMessageMetadataMapper> batchProMonitoredMessageMetadataMapper(
            @Qualifier("batchSqlSessionTemplate") SqlSessionTemplate batchSqlSessionTemplate
    ) {
        MapperFactoryBean<ProMonitoredMessageMetadataMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(ProMonitoredMessageMetadataMapper.class);
        mapper.setSqlSessionTemplate(batchSqlSessionTemplate);
        return mapper;
    }

    @Bean("proMonitoredMessageMetadataMapper")
    @Primary
    public MapperFactoryBean<ProMonitoredMessageMetadataMapper> proMonitoredMessageMetadataMapper(SqlSessionTemplate sqlSessionTemplate) {
        MapperFactoryBean<ProMonitoredMessageMetadataMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(ProMonitoredMessageMetadataMapper.class);
        mapper.setSqlSessionTemplate(sqlSessionTemplate);
        return mapper;
    }

    @Bean("batchCpiMonitoredMessageMetadataMapper")
    public MapperFactoryBean<CpiMonitoredMessageMetadataMapper> batchCpiMonitoredMessageMetadataMapper(
            @Qualifier("batchSqlSessionTemplate") SqlSessionTemplate batchSqlSessionTemplate
    ) {
        MapperFactoryBean<CpiMonitoredMessageMetadataMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(CpiMonitoredMessageMetadataMapper.class);
        mapper.setSqlSessionTemplate(batchSqlSessionTemplate);
        return mapper;
    }

    @Bean("cpiMonitoredMessageMetadataMapper")
    @Primary
    public MapperFactoryBean<CpiMonitoredMessageMetadataMapper> cpiMonitoredMessageMetadataMapper(SqlSessionTemplate sqlSessionTemplate) {
        MapperFactoryBean<CpiMonitoredMessageMetadataMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(CpiMonitoredMessageMetadataMapper.class);
        mapper.setSqlSessionTemplate(sqlSessionTemplate);
        return mapper;
    }

    @Bean("batchCpiMonitoredMessageRunMapper")
    public MapperFactoryBean<CpiMonitoredMessageRunMapper> batchCpiMonitoredMessageRunMapper(
            @Qualifier("batchSqlSessionTemplate") SqlSessionTemplate batchSqlSessionTemplate
    ) {
        MapperFactoryBean<CpiMonitoredMessageRunMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(CpiMonitoredMessageRunMapper.class);
        mapper.setSqlSessionTemplate(batchSqlSessionTemplate);
        return mapper;
    }

    @Bean("cpiMonitoredMessageRunMapper")
    @Primary
    public MapperFactoryBean<CpiMonitoredMessageRunMapper> cpiMonitoredMessageRunMapper(SqlSessionTemplate sqlSessionTemplate) {
        MapperFactoryBean<CpiMonitoredMessageRunMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(CpiMonitoredMessageRunMapper.class);
        mapper.setSqlSessionTemplate(sqlSessionTemplate);
        return mapper;
    }

    @Bean("batchCpiMonitoredMessageRunStepMapper")
    public MapperFactoryBean<CpiMonitoredMessageRunStepMapper> batchCpiMonitoredMessageRunStepMapper(
            @Qualifier("batchSqlSessionTemplate") SqlSessionTemplate batchSqlSessionTemplate
    ) {
        MapperFactoryBean<CpiMonitoredMessageRunStepMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(CpiMonitoredMessageRunStepMapper.class);
        mapper.setSqlSessionTemplate(batchSqlSessionTemplate);
        return mapper;
    }

    @Bean("cpiMonitoredMessageRunStepMapper")
    @Primary
    public MapperFactoryBean<CpiMonitoredMessageRunStepMapper> cpiMonitoredMessageRunStepMapper(SqlSessionTemplate sqlSessionTemplate) {
        MapperFactoryBean<CpiMonitoredMessageRunStepMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(CpiMonitoredMessageRunStepMapper.class);
        mapper.setSqlSessionTemplate(sqlSessionTemplate);
        return mapper;
    }
}
