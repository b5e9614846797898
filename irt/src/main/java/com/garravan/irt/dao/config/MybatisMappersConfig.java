/*
 * Declares the Spring beans through which the DAO layer reaches its MyBatis mappers, plus the
 * Jackson ObjectMapper variants the application injects. Almost every mapper interface gets two
 * MapperFactoryBean beans. One is marked @Primary and is built on the SqlSessionTemplate resolved
 * by type. The other carries a "batch" prefix and is built on the template named
 * batchSqlSessionTemplate. Plain type injection therefore yields the primary proxy, and the other
 * is reached only by naming it with @Qualifier. The templates are not created here and must be
 * resolvable when these methods run; all beans wait for the bean named liquibase, and components
 * under the daowrapper package are scanned in too.
 */
package com.garravan.irt.dao.config;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;
import com.garravan.irt.dao.AgentMapper;
import com.garravan.irt.dao.AgentToNamingConventionRuleTagMapper;
import com.garravan.irt.dao.AgentVersionChangeInfoMapper;
import com.garravan.irt.dao.AlertMapper;
import com.garravan.irt.dao.ApiManagementAlertMetadataMapper;
import com.garravan.irt.dao.AuditEntryMapper;
import com.garravan.irt.dao.BlobStoreEntryMapper;
import com.garravan.irt.dao.ComparisonSettingsMapper;
import com.garravan.irt.dao.ConsumerMapper;
import com.garravan.irt.dao.CpiAlertMetadataMapper;
import com.garravan.irt.dao.CpiEndpointMapper;
import com.garravan.irt.dao.CpiIntegrationObjectDataMapper;
import com.garravan.irt.dao.ExternalConfigurationStoreEntryMapper;
import com.garravan.irt.dao.ExternalIntegrationMapper;
import com.garravan.irt.dao.IntegrationObjectMapper;
import com.garravan.irt.dao.IrtLicenseMapper;
import com.garravan.irt.dao.IrtOauthClientMapper;
import com.garravan.irt.dao.LandscapeMapper;
import com.garravan.irt.dao.MessageDataMapper;
import com.garravan.irt.dao.MessageMapper;
import com.garravan.irt.dao.MessageMonitorFilterMapper;
import com.garravan.irt.dao.MessageRunMapper;
import com.garravan.irt.dao.MetricAlertMetadataMapper;
import com.garravan.irt.dao.MetricMapper;
import com.garravan.irt.dao.MigrationTemplateMapper;
import com.garravan.irt.dao.NamingConventionRulesMapper;
import com.garravan.irt.dao.ObjectVersionChangedByGarravanMapper;
import com.garravan.irt.dao.OrganizationMapper;
import com.garravan.irt.dao.ProAlertMetadataMapper;
import com.garravan.irt.dao.ProIntegrationObjectDataMapper;
import com.garravan.irt.dao.PropertyMapper;
import com.garravan.irt.dao.RecordingRequestMapper;
import com.garravan.irt.dao.ReleaseMapper;
import com.garravan.irt.dao.ReprocessMapper;
import com.garravan.irt.dao.RuleMapper;
import com.garravan.irt.dao.ScriptTestCaseMapper;
import com.garravan.irt.dao.SecurityContentCredentialMapper;
import com.garravan.irt.dao.TagMapper;
import com.garravan.irt.dao.TaggingRuleMapper;
import com.garravan.irt.dao.TaggingRuleToAgentLinkMapper;
import com.garravan.irt.dao.TestCaseMapper;
import com.garravan.irt.dao.TestRunMapper;
import com.garravan.irt.dao.TestRunResultMapper;
import com.garravan.irt.dao.TestingTemplateMapper;
import com.garravan.irt.dao.TestingTemplateRunMapper;
import com.garravan.irt.dao.TicketMapper;
import com.garravan.irt.dao.TrackedObjectNameMappingMapper;
import com.garravan.irt.dao.TrackedObjectPayloadMapper;
import com.garravan.irt.dao.TrackedObjectsMapper;
import com.garravan.irt.dao.TransportConfigurationMapper;
import com.garravan.irt.dao.TransportHistoryEdgeMapper;
import com.garravan.irt.dao.TransportMapper;
import com.garravan.irt.dao.TransportsOverviewMapper;
import com.garravan.irt.dao.UserMapper;
import com.garravan.irt.dao.UserRoleMapper;
import com.garravan.irt.dao.migration.Migration_2108_Mapper;
import com.garravan.irt.dao.migration.Migration_2_11_Mapper;
import com.garravan.irt.dao.migration.Migration_2_13_Mapper;
import com.garravan.irt.dao.migration.Migration_2_15_Mapper;
import com.garravan.irt.users_dao.UsersDaoConfig;

import org.mybatis.spring.SqlSessionTemplate;
import org.mybatis.spring.mapper.MapperFactoryBean;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;
import org.springframework.context.annotation.Import;
import org.springframework.context.annotation.Primary;

@Configuration
@DependsOn("liquibase")
@Import({UsersDaoConfig.class, MyBatisMappersParentConfig.class})
@ComponentScan({"com.garravan.irt.dao.daowrapper"})
public class MybatisMappersConfig {

    private static final Logger log = LoggerFactory.getLogger(MybatisMappersConfig.class);

    // The annotation value, not the method name, fixes the bean name, so callers reach this proxy
    // with @Qualifier("batchAuditEntryMapper"). Its twin auditEntryMapper is @Primary, so a
    // single-valued AuditEntryMapper injection without a qualifier does not land here. A
    // collection of AuditEntryMapper beans would contain both.
    @Bean("batchAuditEntryMapper")
    public MapperFactoryBean<AuditEntryMapper> batchAuditEntryMapper(
            @Qualifier("batchSqlSessionTemplate") SqlSessionTemplate batchSqlSessionTemplate
    ) {
        // MapperFactoryBean is a Spring FactoryBean. The context stores the factory under the bean
        // name but injects the object from its getObject, a proxy that implements
        // AuditEntryMapper. Consumers therefore declare the mapper interface as their field or
        // parameter type, not MapperFactoryBean.
        MapperFactoryBean<AuditEntryMapper> mapper = new MapperFactoryBean<>();
        // Mandatory: the factory's startup check rejects a null interface. The same check adds the
        // interface to the template's MyBatis configuration when it is not registered yet, which
        // is what lets the proxy resolve its mapped statements.
        mapper.setMapperInterface(AuditEntryMapper.class);
        // With the @Qualifier on the parameter, Spring considers only the bean named
        // batchSqlSessionTemplate. If that bean is absent, the context fails to start rather than
        // falling back to some other SqlSessionTemplate.
        mapper.setSqlSessionTemplate(batchSqlSessionTemplate);
        // Spring calls the factory's afterPropertiesSet after this method returns and before any
        // proxy is handed out, so both setters must run here. A factory returned without its
        // template fails that check.
        return mapper;
    }

    // @Primary settles the tie with batchAuditEntryMapper, since both factories yield
    // AuditEntryMapper, so an unqualified AuditEntryMapper injection point gets this bean. Taking
    // @Primary off any pair in this class turns such injection points into a
    // NoUniqueBeanDefinitionException at startup.
    @Bean("auditEntryMapper")
    @Primary
    public MapperFactoryBean<AuditEntryMapper> auditEntryMapper(SqlSessionTemplate sqlSessionTemplate) {
        // Singleton scope is the default, so Spring invokes this method once per context, and
        // every consumer of auditEntryMapper shares the one proxy it produces.
        MapperFactoryBean<AuditEntryMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(AuditEntryMapper.class);
        // The parameter has no qualifier, so Spring resolves it by type. Among several
        // SqlSessionTemplate beans it takes a primary one, and failing that the one whose bean
        // name equals the parameter name. Renaming the parameter can therefore change or break
        // which template arrives.
        mapper.setSqlSessionTemplate(sqlSessionTemplate);
        return mapper;
    }

    // This pair has the same two-bean layout as the audit entries, with only the names changed.
    // Code that wants this variant writes, for example, @Qualifier("batchAgentMapper") AgentMapper
    // agents.
    @Bean("batchAgentMapper")
    public MapperFactoryBean<AgentMapper> batchAgentMapper(
            @Qualifier("batchSqlSessionTemplate") SqlSessionTemplate batchSqlSessionTemplate
    ) {
        MapperFactoryBean<AgentMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(AgentMapper.class);
        // The factory adds no executor or flush settings of its own. How and when statements
        // issued through this proxy reach the database is decided entirely by the
        // batchSqlSessionTemplate bean.
        mapper.setSqlSessionTemplate(batchSqlSessionTemplate);
        return mapper;
    }

    // Unqualified AgentMapper injection resolves to this bean. Its proxy implements the same
    // interface as the one from batchAgentMapper, so switching a consumer between them needs only
    // a qualifier change, not a change to the calls it makes.
    @Bean("agentMapper")
    @Primary
    public MapperFactoryBean<AgentMapper> agentMapper(SqlSessionTemplate sqlSessionTemplate) {
        MapperFactoryBean<AgentMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(AgentMapper.class);
        mapper.setSqlSessionTemplate(sqlSessionTemplate);
        return mapper;
    }

    // The name string is the only link to qualified injection sites. Renaming
    // "batchPropertyMapper" still compiles and only shows up at startup, when a @Qualifier that
    // still uses the old name finds no bean.
    @Bean("batchPropertyMapper")
    public MapperFactoryBean<PropertyMapper> batchPropertyMapper(
            @Qualifier("batchSqlSessionTemplate") SqlSessionTemplate batchSqlSessionTemplate
    ) {
        MapperFactoryBean<PropertyMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(PropertyMapper.class);
        mapper.setSqlSessionTemplate(batchSqlSessionTemplate);
        return mapper;
    }

    // This is the default PropertyMapper: constructor or field injection without a qualifier gets
    // the proxy built here.
    @Bean("propertyMapper")
    @Primary
    public MapperFactoryBean<PropertyMapper> propertyMapper(SqlSessionTemplate sqlSessionTemplate) {
        MapperFactoryBean<PropertyMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(PropertyMapper.class);
        mapper.setSqlSessionTemplate(sqlSessionTemplate);
        return mapper;
    }

    // Message and message-data mappers are wired independently, and nothing ties a caller's choice
    // for one to the other. Code meant to run both through the same template must pick matching
    // variants, both primary or both batch.
    @Bean("batchMessageMapper")
    public MapperFactoryBean<MessageMapper> batchMessageMapper(
            @Qualifier("batchSqlSessionTemplate") SqlSessionTemplate batchSqlSessionTemplate
    ) {
        MapperFactoryBean<MessageMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(MessageMapper.class);
        mapper.setSqlSessionTemplate(batchSqlSessionTemplate);
        return mapper;
    }

    @Bean("messageMapper")
    @Primary
    public MapperFactoryBean<MessageMapper> messageMapper(SqlSessionTemplate sqlSessionTemplate) {
        MapperFactoryBean<MessageMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(MessageMapper.class);
        mapper.setSqlSessionTemplate(sqlSessionTemplate);
        return mapper;
    }

    @Bean("batchMessageDataMapper")
    public MapperFactoryBean<MessageDataMapper> batchMessageDataMapper(
            @Qualifier("batchSqlSessionTemplate") SqlSessionTemplate batchSqlSessionTemplate
    ) {
        MapperFactoryBean<MessageDataMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(MessageDataMapper.class);
        mapper.setSqlSessionTemplate(batchSqlSessionTemplate);
        return mapper;
    }

    @Bean("messageDataMapper")
    @Primary
    public MapperFactoryBean<MessageDataMapper> messageDataMapper(SqlSessionTemplate sqlSessionTemplate) {
        MapperFactoryBean<MessageDataMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(MessageDataMapper.class);
        mapper.setSqlSessionTemplate(sqlSessionTemplate);
        return mapper;
    }

    // setMapperInterface is typed Class<T>, so the compiler rejects a class that differs from the
    // factory's type argument. The bean's exposed type then comes from that class through the
    // factory's getObjectType.
    @Bean("batchTestRunResultMapper")
    public MapperFactoryBean<TestRunResultMapper> batchTestRunResultMapper(
            @Qualifier("batchSqlSessionTemplate") SqlSessionTemplate batchSqlSessionTemplate
    ) {
        MapperFactoryBean<TestRunResultMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(TestRunResultMapper.class);
        mapper.setSqlSessionTemplate(batchSqlSessionTemplate);
        return mapper;
    }

    // Spring reads getObjectType, here TestRunResultMapper, to match this factory against
    // injection points by type before it has built the proxy.
    @Bean("testRunResultMapper")
    @Primary
    public MapperFactoryBean<TestRunResultMapper> testRunResultMapper(SqlSessionTemplate sqlSessionTemplate) {
        MapperFactoryBean<TestRunResultMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(TestRunResultMapper.class);
        mapper.setSqlSessionTemplate(sqlSessionTemplate);
        return mapper;
    }

    // Recording requests follow the standard pair with the batch factory listed first. Declaration
    // order inside a @Configuration class has no effect on which bean wins injection; only
    // @Primary and qualifiers decide that.
    @Bean("batchRecordingRequestMapper")
    public MapperFactoryBean<RecordingRequestMapper> batchRecordingRequestMapper(
            @Qualifier("batchSqlSessionTemplate") SqlSessionTemplate batchSqlSessionTemplate
    ) {
        MapperFactoryBean<RecordingRequestMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(RecordingRequestMapper.class);
        mapper.setSqlSessionTemplate(batchSqlSessionTemplate);
        return mapper;
    }

    @Bean("recordingRequestMapper")
    @Primary
    public MapperFactoryBean<RecordingRequestMapper> recordingRequestMapper(SqlSessionTemplate sqlSessionTemplate) {
        MapperFactoryBean<RecordingRequestMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(RecordingRequestMapper.class);
        mapper.setSqlSessionTemplate(sqlSessionTemplate);
        return mapper;
    }

    // Testing templates, their runs and test runs each keep the two-method layout. A new mapper
    // added beside them needs both methods, two distinct bean names and @Primary on exactly one of
    // the two. Two primaries of the same type also make by-type injection fail.
    @Bean("batchTestingTemplateMapper")
    public MapperFactoryBean<TestingTemplateMapper> batchTestingTemplateMapper(
            @Qualifier("batchSqlSessionTemplate") SqlSessionTemplate batchSqlSessionTemplate
    ) {
        MapperFactoryBean<TestingTemplateMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(TestingTemplateMapper.class);
        mapper.setSqlSessionTemplate(batchSqlSessionTemplate);
        return mapper;
    }

    @Bean("testingTemplateMapper")
    @Primary
    public MapperFactoryBean<TestingTemplateMapper> testingTemplateMapper(SqlSessionTemplate sqlSessionTemplate) {
        MapperFactoryBean<TestingTemplateMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(TestingTemplateMapper.class);
        mapper.setSqlSessionTemplate(sqlSessionTemplate);
        return mapper;
    }

    @Bean("batchTestingTemplateRunMapper")
    public MapperFactoryBean<TestingTemplateRunMapper> batchTestingTemplateRunMapper(
            @Qualifier("batchSqlSessionTemplate") SqlSessionTemplate batchSqlSessionTemplate
    ) {
        MapperFactoryBean<TestingTemplateRunMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(TestingTemplateRunMapper.class);
        mapper.setSqlSessionTemplate(batchSqlSessionTemplate);
        return mapper;
    }

    @Bean("testingTemplateRunMapper")
    @Primary
    public MapperFactoryBean<TestingTemplateRunMapper> testingTemplateRunMapper(SqlSessionTemplate sqlSessionTemplate) {
        MapperFactoryBean<TestingTemplateRunMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(TestingTemplateRunMapper.class);
        mapper.setSqlSessionTemplate(sqlSessionTemplate);
        return mapper;
    }

    // Test runs and the test-run results above are separate interfaces, each with its own primary
    // bean. Both primaries resolve their template by identical rules and parameter names, so a
    // service using both gets two proxies on the same by-type SqlSessionTemplate.
    @Bean("batchTestRunMapper")
    public MapperFactoryBean<TestRunMapper> batchTestRunMapper(
            @Qualifier("batchSqlSessionTemplate") SqlSessionTemplate batchSqlSessionTemplate
    ) {
        MapperFactoryBean<TestRunMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(TestRunMapper.class);
        mapper.setSqlSessionTemplate(batchSqlSessionTemplate);
        return mapper;
    }

    @Bean("testRunMapper")
    @Primary
    public MapperFactoryBean<TestRunMapper> testRunMapper(SqlSessionTemplate sqlSessionTemplate) {
        MapperFactoryBean<TestRunMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(TestRunMapper.class);
        mapper.setSqlSessionTemplate(sqlSessionTemplate);
        return mapper;
    }

    // Integration objects and the two data interfaces below get separate pairs, one interface per
    // pair. Each data mapper can therefore be injected on its own, and choosing the batch variant
    // for one does not affect the others.
    @Bean("batchIntegrationObjectMapper")
    public MapperFactoryBean<IntegrationObjectMapper> batchIntegrationObjectMapper(
            @Qualifier("batchSqlSessionTemplate") SqlSessionTemplate batchSqlSessionTemplate
    ) {
        MapperFactoryBean<IntegrationObjectMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(IntegrationObjectMapper.class);
        mapper.setSqlSessionTemplate(batchSqlSessionTemplate);
        return mapper;
    }

    @Bean("integrationObjectMapper")
    @Primary
    public MapperFactoryBean<IntegrationObjectMapper> integrationObjectMapper(SqlSessionTemplate sqlSessionTemplate) {
        MapperFactoryBean<IntegrationObjectMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(IntegrationObjectMapper.class);
        mapper.setSqlSessionTemplate(sqlSessionTemplate);
        return mapper;
    }

    @Bean("batchProIntegrationObjectDataMapper")
    public MapperFactoryBean<ProIntegrationObjectDataMapper> batchProIntegrationObjectDataMapper(
            @Qualifier("batchSqlSessionTemplate") SqlSessionTemplate batchSqlSessionTemplate
    ) {
        MapperFactoryBean<ProIntegrationObjectDataMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(ProIntegrationObjectDataMapper.class);
        mapper.setSqlSessionTemplate(batchSqlSessionTemplate);
        return mapper;
    }

    @Bean("proIntegrationObjectDataMapper")
    @Primary
    public MapperFactoryBean<ProIntegrationObjectDataMapper> proIntegrationObjectDataMapper(SqlSessionTemplate sqlSessionTemplate) {
        MapperFactoryBean<ProIntegrationObjectDataMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(ProIntegrationObjectDataMapper.class);
        mapper.setSqlSessionTemplate(sqlSessionTemplate);
        return mapper;
    }

    @Bean("batchCpiIntegrationObjectDataMapper")
    public MapperFactoryBean<CpiIntegrationObjectDataMapper> batchCpiIntegrationObjectDataMapper(
            @Qualifier("batchSqlSessionTemplate") SqlSessionTemplate batchSqlSessionTemplate
    ) {
        MapperFactoryBean<CpiIntegrationObjectDataMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(CpiIntegrationObjectDataMapper.class);
        mapper.setSqlSessionTemplate(batchSqlSessionTemplate);
        return mapper;
    }

    @Bean("cpiIntegrationObjectDataMapper")
    @Primary
    public MapperFactoryBean<CpiIntegrationObjectDataMapper> cpiIntegrationObjectDataMapper(SqlSessionTemplate sqlSessionTemplate) {
        MapperFactoryBean<CpiIntegrationObjectDataMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(CpiIntegrationObjectDataMapper.class);
        mapper.setSqlSessionTemplate(sqlSessionTemplate);
        return mapper;
    }

    // The SQL run by this proxy is defined in the MyBatis mapping for its interface, not in this
    // class. Changing a query for the external configuration store or the blob store entries never
    // requires touching these bean methods.
    @Bean("batchExternalConfigurationStoreEntryMapper")
    public MapperFactoryBean<ExternalConfigurationStoreEntryMapper> batchExternalConfigurationStoreEntryMapper(
            @Qualifier("batchSqlSessionTemplate") SqlSessionTemplate batchSqlSessionTemplate
    ) {
        MapperFactoryBean<ExternalConfigurationStoreEntryMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(ExternalConfigurationStoreEntryMapper.class);
        mapper.setSqlSessionTemplate(batchSqlSessionTemplate);
        return mapper;
    }

    @Bean("externalConfigurationStoreEntryMapper")
    @Primary
    public MapperFactoryBean<ExternalConfigurationStoreEntryMapper> externalConfigurationStoreEntryMapper(SqlSessionTemplate sqlSessionTemplate) {
        MapperFactoryBean<ExternalConfigurationStoreEntryMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(ExternalConfigurationStoreEntryMapper.class);
        mapper.setSqlSessionTemplate(sqlSessionTemplate);
        return mapper;
    }

    @Bean("batchBlobStoreEntryMapper")
    public MapperFactoryBean<BlobStoreEntryMapper> batchBlobStoreEntryMapper(
            @Qualifier("batchSqlSessionTemplate") SqlSessionTemplate batchSqlSessionTemplate
    ) {
        MapperFactoryBean<BlobStoreEntryMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(BlobStoreEntryMapper.class);
        mapper.setSqlSessionTemplate(batchSqlSessionTemplate);
        return mapper;
    }

    @Bean("blobStoreEntryMapper")
    @Primary
    public MapperFactoryBean<BlobStoreEntryMapper> blobStoreEntryMapper(SqlSessionTemplate sqlSessionTemplate) {
        MapperFactoryBean<BlobStoreEntryMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(BlobStoreEntryMapper.class);
        mapper.setSqlSessionTemplate(sqlSessionTemplate);
        return mapper;
    }

    // Users get only a batch-bound factory here, with no @Primary UserMapper beside it. Among the
    // beans declared in this class it is the sole UserMapper, so an unqualified UserMapper
    // injection point has no primary twin from this class to prefer over it.
    @Bean("batchUserMapper")
    public MapperFactoryBean<UserMapper> batchUserMapper(
            @Qualifier("batchSqlSessionTemplate") SqlSessionTemplate batchSqlSessionTemplate
    ) {
        MapperFactoryBean<UserMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(UserMapper.class);
        mapper.setSqlSessionTemplate(batchSqlSessionTemplate);
        return mapper;
    }

    // Organizations return to the usual pair, so unlike UserMapper an unqualified
    // OrganizationMapper goes to the primary bean below.
    @Bean("batchOrganizationMapper")
    public MapperFactoryBean<OrganizationMapper> batchOrganizationMapper(
            @Qualifier("batchSqlSessionTemplate") SqlSessionTemplate batchSqlSessionTemplate
    ) {
        MapperFactoryBean<OrganizationMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(OrganizationMapper.class);
        mapper.setSqlSessionTemplate(batchSqlSessionTemplate);
        return mapper;
    }

    @Bean("organizationMapper")
    @Primary
    public MapperFactoryBean<OrganizationMapper> organizationMapper(SqlSessionTemplate sqlSessionTemplate) {
        MapperFactoryBean<OrganizationMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(OrganizationMapper.class);
        mapper.setSqlSessionTemplate(sqlSessionTemplate);
        return mapper;
    }

    // The method name is spelled "batchtestCaseMapper" with a lowercase t, but the bean is
    // registered as "batchTestCaseMapper" because the annotation value overrides the method name.
    // Qualifiers must use the annotation's spelling.
    @Bean("batchTestCaseMapper")
    public MapperFactoryBean<TestCaseMapper> batchtestCaseMapper(
            @Qualifier("batchSqlSessionTemplate") SqlSessionTemplate batchSqlSessionTemplate
    ) {
        MapperFactoryBean<TestCaseMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(TestCaseMapper.class);
        mapper.setSqlSessionTemplate(batchSqlSessionTemplate);
        return mapper;
    }

    @Bean("testCaseMapper")
    @Primary
    public MapperFactoryBean<TestCaseMapper> testCaseMapper(SqlSessionTemplate sqlSessionTemplate) {
        MapperFactoryBean<TestCaseMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(TestCaseMapper.class);
        mapper.setSqlSessionTemplate(sqlSessionTemplate);
        return mapper;
    }

    // As with users, user roles have only this batch-bound factory in this class. The @Primary
    // tie-breaking used by the other mappers does not come into play for UserRoleMapper here.
    @Bean("batchUserRoleMapper")
    public MapperFactoryBean<UserRoleMapper> batchUserRoleMapper(
            @Qualifier("batchSqlSessionTemplate") SqlSessionTemplate batchSqlSessionTemplate
    ) {
        MapperFactoryBean<UserRoleMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(UserRoleMapper.class);
        mapper.setSqlSessionTemplate(batchSqlSessionTemplate);
        return mapper;
    }

    // Tracked objects and their name mappings are separate interfaces with separate pairs. A
    // consumer that needs both injects both and chooses the variant of each on its own.
    @Bean("batchTrackedObjectsMapper")
    public MapperFactoryBean<TrackedObjectsMapper> batchTrackedObjectsMapper(
            @Qualifier("batchSqlSessionTemplate") SqlSessionTemplate batchSqlSessionTemplate
    ) {
        MapperFactoryBean<TrackedObjectsMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(TrackedObjectsMapper.class);
        mapper.setSqlSessionTemplate(batchSqlSessionTemplate);
        return mapper;
    }

    @Bean("trackedObjectsMapper")
    @Primary
    public MapperFactoryBean<TrackedObjectsMapper> trackedObjectsMapper(SqlSessionTemplate sqlSessionTemplate) {
        MapperFactoryBean<TrackedObjectsMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(TrackedObjectsMapper.class);
        mapper.setSqlSessionTemplate(sqlSessionTemplate);
        return mapper;
    }

    // Name mappings follow the same rule: trackedObjectNameMappingMapper below is @Primary, so
    // reaching this batch proxy takes its qualifier.
    @Bean("batchTrackedObjectNameMappingMapper")
    public MapperFactoryBean<TrackedObjectNameMappingMapper> batchTrackedObjectNameMappingMapper(
            @Qualifier("batchSqlSessionTemplate") SqlSessionTemplate batchSqlSessionTemplate
    ) {
        MapperFactoryBean<TrackedObjectNameMappingMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(TrackedObjectNameMappingMapper.class);
        mapper.setSqlSessionTemplate(batchSqlSessionTemplate);
        return mapper;
    }

    @Bean("trackedObjectNameMappingMapper")
    @Primary
    public MapperFactoryBean<TrackedObjectNameMappingMapper> trackedObjectNameMappingMapper(SqlSessionTemplate sqlSessionTemplate) {
        MapperFactoryBean<TrackedObjectNameMappingMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(TrackedObjectNameMappingMapper.class);
        mapper.setSqlSessionTemplate(sqlSessionTemplate);
        return mapper;
    }

    // Outside a Spring-managed transaction, SqlSessionTemplate opens a session for each proxy call
    // and commits and closes it afterwards. Inside one, calls through the same template reuse the
    // transaction's session. That holds for every proxy declared here, whichever template it is
    // given.
    @Bean("batchConsumerMapper")
    public MapperFactoryBean<ConsumerMapper> batchConsumerMapper(
            @Qualifier("batchSqlSessionTemplate") SqlSessionTemplate batchSqlSessionTemplate
    ) {
        MapperFactoryBean<ConsumerMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(ConsumerMapper.class);
        mapper.setSqlSessionTemplate(batchSqlSessionTemplate);
        return mapper;
    }

    @Bean("consumerMapper")
    @Primary
    public MapperFactoryBean<ConsumerMapper> consumerMapper(SqlSessionTemplate sqlSessionTemplate) {
        MapperFactoryBean<ConsumerMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(ConsumerMapper.class);
        mapper.setSqlSessionTemplate(sqlSessionTemplate);
        return mapper;
    }

    // The proxies are singletons shared across threads. That works because SqlSessionTemplate
    // picks a session per call or per transaction rather than holding one, so consumers need no
    // locking around these mappers.
    @Bean("batchRuleMapper")
    public MapperFactoryBean<RuleMapper> batchRuleMapper(
            @Qualifier("batchSqlSessionTemplate") SqlSessionTemplate batchSqlSessionTemplate
    ) {
        MapperFactoryBean<RuleMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(RuleMapper.class);
        mapper.setSqlSessionTemplate(batchSqlSessionTemplate);
        return mapper;
    }

    @Bean("ruleMapper")
    @Primary
    public MapperFactoryBean<RuleMapper> ruleMapper(SqlSessionTemplate sqlSessionTemplate) {
        MapperFactoryBean<RuleMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(RuleMapper.class);
        mapper.setSqlSessionTemplate(sqlSessionTemplate);
        return mapper;
    }

    // MyBatis persistence errors raised through this proxy reach callers as Spring
    // DataAccessException subclasses rather than raw MyBatis exceptions, because
    // SqlSessionTemplate translates them.
    @Bean("batchAlertMapper")
    public MapperFactoryBean<AlertMapper> batchAlertMapper(
            @Qualifier("batchSqlSessionTemplate") SqlSessionTemplate batchSqlSessionTemplate
    ) {
        MapperFactoryBean<AlertMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(AlertMapper.class);
        mapper.setSqlSessionTemplate(batchSqlSessionTemplate);
        return mapper;
    }

    @Bean("alertMapper")
    @Primary
    public MapperFactoryBean<AlertMapper> alertMapper(SqlSessionTemplate sqlSessionTemplate) {
        MapperFactoryBean<AlertMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(AlertMapper.class);
        mapper.setSqlSessionTemplate(sqlSessionTemplate);
        return mapper;
    }

    // Four alert-metadata interfaces get a pair each, here and in the three pairs that follow. An
    // alert consumer picks its metadata mapper by interface type, and each of the four has its own
    // primary bean.
    @Bean("batchProAlertMetadataMapper")
    public MapperFactoryBean<ProAlertMetadataMapper> batchProAlertMetadataMapper(
            @Qualifier("batchSqlSessionTemplate") SqlSessionTemplate batchSqlSessionTemplate
    ) {
        MapperFactoryBean<ProAlertMetadataMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(ProAlertMetadataMapper.class);
        mapper.setSqlSessionTemplate(batchSqlSessionTemplate);
        return mapper;
    }

    @Bean("proAlertMetadataMapper")
    @Primary
    public MapperFactoryBean<ProAlertMetadataMapper> proAlertMetadataMapper(SqlSessionTemplate sqlSessionTemplate) {
        MapperFactoryBean<ProAlertMetadataMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(ProAlertMetadataMapper.class);
        mapper.setSqlSessionTemplate(sqlSessionTemplate);
        return mapper;
    }

    @Bean("batchCpiAlertMetadataMapper")
    public MapperFactoryBean<CpiAlertMetadataMapper> batchCpiAlertMetadataMapper(
            @Qualifier("batchSqlSessionTemplate") SqlSessionTemplate batchSqlSessionTemplate
    ) {
        MapperFactoryBean<CpiAlertMetadataMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(CpiAlertMetadataMapper.class);
        mapper.setSqlSessionTemplate(batchSqlSessionTemplate);
        return mapper;
    }

    @Bean("cpiAlertMetadataMapper")
    @Primary
    public MapperFactoryBean<CpiAlertMetadataMapper> cpiAlertMetadataMapper(SqlSessionTemplate sqlSessionTemplate) {
        MapperFactoryBean<CpiAlertMetadataMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(CpiAlertMetadataMapper.class);
        mapper.setSqlSessionTemplate(sqlSessionTemplate);
        return mapper;
    }

    @Bean("batchApiManagementAlertMetadataMapper")
    public MapperFactoryBean<ApiManagementAlertMetadataMapper> batchApiManagementAlertMetadataMapper(
            @Qualifier("batchSqlSessionTemplate") SqlSessionTemplate batchSqlSessionTemplate
    ) {
        MapperFactoryBean<ApiManagementAlertMetadataMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(ApiManagementAlertMetadataMapper.class);
        mapper.setSqlSessionTemplate(batchSqlSessionTemplate);
        return mapper;
    }

    @Bean("apiManagementAlertMetadataMapper")
    @Primary
    public MapperFactoryBean<ApiManagementAlertMetadataMapper> apiManagementAlertMetadataMapper(SqlSessionTemplate sqlSessionTemplate) {
        MapperFactoryBean<ApiManagementAlertMetadataMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(ApiManagementAlertMetadataMapper.class);
        mapper.setSqlSessionTemplate(sqlSessionTemplate);
        return mapper;
    }

    @Bean("batchMetricAlertMetadataMapper")
    public MapperFactoryBean<MetricAlertMetadataMapper> batchMetricAlertMetadataMapper(
            @Qualifier("batchSqlSessionTemplate") SqlSessionTemplate batchSqlSessionTemplate
    ) {
        MapperFactoryBean<MetricAlertMetadataMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(MetricAlertMetadataMapper.class);
        mapper.setSqlSessionTemplate(batchSqlSessionTemplate);
        return mapper;
    }

    @Bean("metricAlertMetadataMapper")
    @Primary
    public MapperFactoryBean<MetricAlertMetadataMapper> metricAlertMetadataMapper(SqlSessionTemplate sqlSessionTemplate) {
        MapperFactoryBean<MetricAlertMetadataMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(MetricAlertMetadataMapper.class);
        mapper.setSqlSessionTemplate(sqlSessionTemplate);
        return mapper;
    }

    // Singleton beans are created eagerly. If this interface cannot be added to the MyBatis
    // configuration, the factory fails the whole context at startup instead of at the first
    // reprocess call.
    @Bean("batchReprocessMapper")
    public MapperFactoryBean<ReprocessMapper> batchReprocessMapper(
            @Qualifier("batchSqlSessionTemplate") SqlSessionTemplate batchSqlSessionTemplate
    ) {
        MapperFactoryBean<ReprocessMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(ReprocessMapper.class);
        mapper.setSqlSessionTemplate(batchSqlSessionTemplate);
        return mapper;
    }

    @Bean("reprocessMapper")
    @Primary
    public MapperFactoryBean<ReprocessMapper> reprocessMapper(SqlSessionTemplate sqlSessionTemplate) {
        MapperFactoryBean<ReprocessMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(ReprocessMapper.class);
        mapper.setSqlSessionTemplate(sqlSessionTemplate);
        return mapper;
    }

    // Bean methods here must stay public and non-final, because Spring subclasses @Configuration
    // classes at runtime to manage bean method calls. That applies to this method and every other
    // one in the class.
    @Bean("batchTicketMapper")
    public MapperFactoryBean<TicketMapper> batchTicketMapper(
            @Qualifier("batchSqlSessionTemplate") SqlSessionTemplate batchSqlSessionTemplate
    ) {
        MapperFactoryBean<TicketMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(TicketMapper.class);
        mapper.setSqlSessionTemplate(batchSqlSessionTemplate);
        return mapper;
    }

    @Bean("ticketMapper")
    @Primary
    public MapperFactoryBean<TicketMapper> ticketMapper(SqlSessionTemplate sqlSessionTemplate) {
        MapperFactoryBean<TicketMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(TicketMapper.class);
        mapper.setSqlSessionTemplate(sqlSessionTemplate);
        return mapper;
    }

    // Both external-integration beans appear in a List<ExternalIntegrationMapper> or Map<String,
    // ExternalIntegrationMapper> injection. The map is keyed by their bean names, only
    // single-valued injection is decided by @Primary.
    @Bean("batchExternalIntegrationMapper")
    public MapperFactoryBean<ExternalIntegrationMapper> batchExternalIntegrationMapper(
            @Qualifier("batchSqlSessionTemplate") SqlSessionTemplate batchSqlSessionTemplate
    ) {
        MapperFactoryBean<ExternalIntegrationMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(ExternalIntegrationMapper.class);
        mapper.setSqlSessionTemplate(batchSqlSessionTemplate);
        return mapper;
    }

    @Bean("externalIntegrationMapper")
    @Primary
    public MapperFactoryBean<ExternalIntegrationMapper> externalIntegrationMapper(SqlSessionTemplate sqlSessionTemplate) {
        MapperFactoryBean<ExternalIntegrationMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(ExternalIntegrationMapper.class);
        mapper.setSqlSessionTemplate(sqlSessionTemplate);
        return mapper;
    }

    // Landscape, transport and transport-configuration mappers are independent pairs. A code path
    // that mixes a batch transport proxy with a primary landscape proxy runs its statements
    // through two different templates.
    @Bean("batchLandscapeMapper")
    public MapperFactoryBean<LandscapeMapper> batchLandscapeMapper(
            @Qualifier("batchSqlSessionTemplate") SqlSessionTemplate batchSqlSessionTemplate
    ) {
        MapperFactoryBean<LandscapeMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(LandscapeMapper.class);
        mapper.setSqlSessionTemplate(batchSqlSessionTemplate);
        return mapper;
    }

    @Bean("landscapeMapper")
    @Primary
    public MapperFactoryBean<LandscapeMapper> landscapeMapper(SqlSessionTemplate sqlSessionTemplate) {
        MapperFactoryBean<LandscapeMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(LandscapeMapper.class);
        mapper.setSqlSessionTemplate(sqlSessionTemplate);
        return mapper;
    }

    // Transports get a pair here, and the history-edge and overview interfaces get pairs near the
    // end of the class. They are not grouped, but the beans are independent, so their position
    // changes nothing.
    @Bean("batchTransportMapper")
    public MapperFactoryBean<TransportMapper> batchTransportMapper(
            @Qualifier("batchSqlSessionTemplate") SqlSessionTemplate batchSqlSessionTemplate
    ) {
        MapperFactoryBean<TransportMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(TransportMapper.class);
        mapper.setSqlSessionTemplate(batchSqlSessionTemplate);
        return mapper;
    }

    @Bean("transportMapper")
    @Primary
    public MapperFactoryBean<TransportMapper> transportMapper(SqlSessionTemplate sqlSessionTemplate) {
        MapperFactoryBean<TransportMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(TransportMapper.class);
        mapper.setSqlSessionTemplate(sqlSessionTemplate);
        return mapper;
    }

    @Bean("batchTransportConfigurationMapper")
    public MapperFactoryBean<TransportConfigurationMapper> batchTransportConfigurationMapper(
            @Qualifier("batchSqlSessionTemplate") SqlSessionTemplate batchSqlSessionTemplate
    ) {
        MapperFactoryBean<TransportConfigurationMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(TransportConfigurationMapper.class);
        mapper.setSqlSessionTemplate(batchSqlSessionTemplate);
        return mapper;
    }

    @Bean("transportConfigurationMapper")
    @Primary
    public MapperFactoryBean<TransportConfigurationMapper> transportConfigurationMapper(SqlSessionTemplate sqlSessionTemplate) {
        MapperFactoryBean<TransportConfigurationMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(TransportConfigurationMapper.class);
        mapper.setSqlSessionTemplate(sqlSessionTemplate);
        return mapper;
    }

    // Metrics have their own pair, separate from the metric-alert metadata pair above. The two
    // interfaces share part of a name but no wiring.
    @Bean("batchMetricMapper")
    public MapperFactoryBean<MetricMapper> batchMetricMapper(
            @Qualifier("batchSqlSessionTemplate") SqlSessionTemplate batchSqlSessionTemplate
    ) {
        MapperFactoryBean<MetricMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(MetricMapper.class);
        mapper.setSqlSessionTemplate(batchSqlSessionTemplate);
        return mapper;
    }

    @Bean("metricMapper")
    @Primary
    public MapperFactoryBean<MetricMapper> metricMapper(SqlSessionTemplate sqlSessionTemplate) {
        MapperFactoryBean<MetricMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(MetricMapper.class);
        mapper.setSqlSessionTemplate(sqlSessionTemplate);
        return mapper;
    }

    // A consumer needing the batch variant puts the qualifier on its own parameter, the same way
    // the batch methods here select their template: @Qualifier("batchMessageMonitorFilterMapper")
    // MessageMonitorFilterMapper filters.
    @Bean("batchMessageMonitorFilterMapper")
    public MapperFactoryBean<MessageMonitorFilterMapper> batchMessageMonitorFilterMapper(
            @Qualifier("batchSqlSessionTemplate") SqlSessionTemplate batchSqlSessionTemplate
    ) {
        MapperFactoryBean<MessageMonitorFilterMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(MessageMonitorFilterMapper.class);
        mapper.setSqlSessionTemplate(batchSqlSessionTemplate);
        return mapper;
    }

    @Bean("messageMonitorFilterMapper")
    @Primary
    public MapperFactoryBean<MessageMonitorFilterMapper> messageMonitorFilterMapper(SqlSessionTemplate sqlSessionTemplate) {
        MapperFactoryBean<MessageMonitorFilterMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(MessageMonitorFilterMapper.class);
        mapper.setSqlSessionTemplate(sqlSessionTemplate);
        return mapper;
    }

    // The OAuth client interface, like users and user roles, has only a batch-bound factory in
    // this class. Among the beans declared here, an unqualified injection of it can only match
    // this one.
    @Bean("batchIrtOauthClientMapper")
    public MapperFactoryBean<IrtOauthClientMapper> batchIrtOauthClientMapper(
            @Qualifier("batchSqlSessionTemplate") SqlSessionTemplate batchSqlSessionTemplate
    ) {
        MapperFactoryBean<IrtOauthClientMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(IrtOauthClientMapper.class);
        mapper.setSqlSessionTemplate(batchSqlSessionTemplate);
        return mapper;
    }

    @Bean("batchReleaseMapper")
    public MapperFactoryBean<ReleaseMapper> batchReleaseMapper(
            @Qualifier("batchSqlSessionTemplate") SqlSessionTemplate batchSqlSessionTemplate
    ) {
        MapperFactoryBean<ReleaseMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(ReleaseMapper.class);
        mapper.setSqlSessionTemplate(batchSqlSessionTemplate);
        return mapper;
    }

    @Bean("releaseMapper")
    @Primary
    public MapperFactoryBean<ReleaseMapper> releaseMapper(SqlSessionTemplate sqlSessionTemplate) {
        MapperFactoryBean<ReleaseMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(ReleaseMapper.class);
        mapper.setSqlSessionTemplate(sqlSessionTemplate);
        return mapper;
    }

    @Bean("batchIrtLicenseMapper")
    public MapperFactoryBean<IrtLicenseMapper> batchIrtLicenseMapper(
            @Qualifier("batchSqlSessionTemplate") SqlSessionTemplate batchSqlSessionTemplate
    ) {
        MapperFactoryBean<IrtLicenseMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(IrtLicenseMapper.class);
        mapper.setSqlSessionTemplate(batchSqlSessionTemplate);
        return mapper;
    }

    @Bean("irtLicenseMapper")
    @Primary
    public MapperFactoryBean<IrtLicenseMapper> irtLicenseMapper(SqlSessionTemplate sqlSessionTemplate) {
        MapperFactoryBean<IrtLicenseMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(IrtLicenseMapper.class);
        mapper.setSqlSessionTemplate(sqlSessionTemplate);
        return mapper;
    }

    // Nothing in the factory restricts the proxy to reads or writes, so the batch proxy exposes
    // every method of ComparisonSettingsMapper just as the primary one does.
    @Bean("batchComparisonSettingsMapper")
    public MapperFactoryBean<ComparisonSettingsMapper> batchComparisonSettingsMapper(
            @Qualifier("batchSqlSessionTemplate") SqlSessionTemplate batchSqlSessionTemplate
    ) {
        MapperFactoryBean<ComparisonSettingsMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(ComparisonSettingsMapper.class);
        mapper.setSqlSessionTemplate(batchSqlSessionTemplate);
        return mapper;
    }

    @Bean("comparisonSettingsMapper")
    @Primary
    public MapperFactoryBean<ComparisonSettingsMapper> comparisonSettingsMapper(SqlSessionTemplate sqlSessionTemplate) {
        MapperFactoryBean<ComparisonSettingsMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(ComparisonSettingsMapper.class);
        mapper.setSqlSessionTemplate(sqlSessionTemplate);
        return mapper;
    }

    @Bean("batchTagMapper")
    public MapperFactoryBean<TagMapper> batchTagMapper(
            @Qualifier("batchSqlSessionTemplate") SqlSessionTemplate batchSqlSessionTemplate
    ) {
        MapperFactoryBean<TagMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(TagMapper.class);
        mapper.setSqlSessionTemplate(batchSqlSessionTemplate);
        return mapper;
    }

    @Bean("tagMapper")
    @Primary
    public MapperFactoryBean<TagMapper> tagMapper(SqlSessionTemplate sqlSessionTemplate) {
        MapperFactoryBean<TagMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(TagMapper.class);
        mapper.setSqlSessionTemplate(sqlSessionTemplate);
        return mapper;
    }

    // The annotation gives no name, so the bean is called jsonObjectMapper after the method. This
    // class declares four ObjectMapper beans, since XmlMapper is an ObjectMapper subclass.
    // @Primary makes this plain JSON one the answer to any unqualified ObjectMapper injection.
    @Bean
    @Primary
    public ObjectMapper jsonObjectMapper() {
        // This instance is shared by every consumer of the bean. A setting changed on it at
        // runtime by one consumer would be seen by all of them, but not by the three other
        // ObjectMapper beans.
        ObjectMapper jsonMapper = new ObjectMapper();
        // Jdk8Module adds support for Optional and related types. An Optional<Integer> holding 5
        // serializes as 5 and an empty one as null, and reading a JSON null into an Optional field
        // gives Optional.empty().
        jsonMapper.registerModule(new Jdk8Module());
        // Unknown JSON properties are skipped instead of raising an error. Reading
        // {"id":1,"extra":true} into a class that has only id yields an object with id 1, and
        // extra is ignored.
        jsonMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        // A bean with no serializable properties is written as {} instead of making serialization
        // throw.
        jsonMapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
        return jsonMapper;
    }

    @Bean("xmlObjectMapper")
    public ObjectMapper xmlObjectMapper() {
        // XmlMapper extends ObjectMapper, which is why it can be returned under that type and why
        // this bean also competes for ObjectMapper injection. Consumers must ask for it with
        // @Qualifier("xmlObjectMapper").
        ObjectMapper xmlMapper = new XmlMapper();
        // The module and feature choices match the JSON mapper, so Optional fields and unknown
        // elements behave the same way in XML.
        xmlMapper.registerModule(new Jdk8Module());
        xmlMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        xmlMapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
        // Pretty-printing is enabled only here and in jsonObjectMapperWithIndentOutput; the
        // primary JSON mapper writes compact output.
        xmlMapper.enable(SerializationFeature.INDENT_OUTPUT);
        return xmlMapper;
    }

    // This bean is identical to jsonObjectMapper apart from indentation. With INDENT_OUTPUT the
    // value {"a":1} is written across three lines: an opening brace, then the indented "a" : 1,
    // then a closing brace.
    @Bean("jsonObjectMapperWithIndentOutput")
    public ObjectMapper jsonObjectMapperWithIndentOutput() {
        ObjectMapper jsonMapper = new ObjectMapper();
        jsonMapper.registerModule(new Jdk8Module());
        jsonMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        jsonMapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
        jsonMapper.enable(SerializationFeature.INDENT_OUTPUT);
        return jsonMapper;
    }

    // The bean is registered as jsonObjectMapperWithNonNullFieldsInclusion, the annotation's name,
    // and a qualifier must use that name. The method name plays no part in lookup.
    @Bean("jsonObjectMapperWithNonNullFieldsInclusion")
    public ObjectMapper jsonObjectMapperWithNonEmptyFieldsInclusion() {
        ObjectMapper jsonMapper = new ObjectMapper();
        jsonMapper.registerModule(new Jdk8Module());
        jsonMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        jsonMapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
        // NON_NULL drops only null-valued properties. An object with name null and tags an empty
        // list serializes as {"tags":[]}, so empty strings and empty collections are still
        // written.
        jsonMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        return jsonMapper;
    }

    // The numbered migration mappers use the same pair layout as the domain mappers, so migration
    // code can run its statements through either template.
    @Bean("batchMigration_2_11_Mapper")
    public MapperFactoryBean<Migration_2_11_Mapper> batchMigration_2_11_Mapper(
            @Qualifier("batchSqlSessionTemplate") SqlSessionTemplate batchSqlSessionTemplate
    ) {
        MapperFactoryBean<Migration_2_11_Mapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(Migration_2_11_Mapper.class);
        mapper.setSqlSessionTemplate(batchSqlSessionTemplate);
        return mapper;
    }

    @Bean("migration_2_11_Mapper")
    @Primary
    public MapperFactoryBean<Migration_2_11_Mapper> migration_2_11_Mapper(SqlSessionTemplate sqlSessionTemplate) {
        MapperFactoryBean<Migration_2_11_Mapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(Migration_2_11_Mapper.class);
        mapper.setSqlSessionTemplate(sqlSessionTemplate);
        return mapper;
    }

    @Bean("batchMigration_2_13_Mapper")
    public MapperFactoryBean<Migration_2_13_Mapper> batchMigration_2_13_Mapper(
            @Qualifier("batchSqlSessionTemplate") SqlSessionTemplate batchSqlSessionTemplate
    ) {
        MapperFactoryBean<Migration_2_13_Mapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(Migration_2_13_Mapper.class);
        mapper.setSqlSessionTemplate(batchSqlSessionTemplate);
        return mapper;
    }

    @Bean("migration_2_13_Mapper")
    @Primary
    public MapperFactoryBean<Migration_2_13_Mapper> migration_2_13_Mapper(SqlSessionTemplate sqlSessionTemplate) {
        MapperFactoryBean<Migration_2_13_Mapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(Migration_2_13_Mapper.class);
        mapper.setSqlSessionTemplate(sqlSessionTemplate);
        return mapper;
    }

    // Unlike every other batch factory in this class, this one is marked @Primary and has no twin.
    // An unqualified Migration_2_15_Mapper injection therefore receives this batch-template proxy.
    // A second @Primary factory for the same interface would make that injection fail.
    @Bean("batchMigration_2_15_Mapper")
    @Primary
    public MapperFactoryBean<Migration_2_15_Mapper> batchMigration_2_15_Mapper(
            @Qualifier("batchSqlSessionTemplate") SqlSessionTemplate batchSqlSessionTemplate
    ) {
        MapperFactoryBean<Migration_2_15_Mapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(Migration_2_15_Mapper.class);
        mapper.setSqlSessionTemplate(batchSqlSessionTemplate);
        return mapper;
    }

    // Message runs are wired separately from the message and message-data pairs near the top of
    // the class, and each of the three interfaces gets its own pair.
    @Bean("batchMessageRunMapper")
    public MapperFactoryBean<MessageRunMapper> batchMessageRunMapper(
            @Qualifier("batchSqlSessionTemplate") SqlSessionTemplate batchSqlSessionTemplate
    ) {
        MapperFactoryBean<MessageRunMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(MessageRunMapper.class);
        mapper.setSqlSessionTemplate(batchSqlSessionTemplate);
        return mapper;
    }

    @Bean("messageRunMapper")
    @Primary
    public MapperFactoryBean<MessageRunMapper> messageRunMapper(SqlSessionTemplate sqlSessionTemplate) {
        MapperFactoryBean<MessageRunMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(MessageRunMapper.class);
        mapper.setSqlSessionTemplate(sqlSessionTemplate);
        return mapper;
    }

    // The migration interface numbered 2108 keeps the standard pair, with @Primary on the
    // non-batch bean, unlike the 2_15 migration above.
    @Bean("batchMigration_2108_Mapper")
    public MapperFactoryBean<Migration_2108_Mapper> batchMigration_2108_Mapper(
            @Qualifier("batchSqlSessionTemplate") SqlSessionTemplate batchSqlSessionTemplate
    ) {
        MapperFactoryBean<Migration_2108_Mapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(Migration_2108_Mapper.class);
        mapper.setSqlSessionTemplate(batchSqlSessionTemplate);
        return mapper;
    }

    @Bean("migration_2108_Mapper")
    @Primary
    public MapperFactoryBean<Migration_2108_Mapper> migration_2108_Mapper(SqlSessionTemplate sqlSessionTemplate) {
        MapperFactoryBean<Migration_2108_Mapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(Migration_2108_Mapper.class);
        mapper.setSqlSessionTemplate(sqlSessionTemplate);
        return mapper;
    }

    // From here on, the batch methods name their parameter sqlSessionTemplate, but the @Qualifier
    // still selects batchSqlSessionTemplate. These factories bind to the batch template exactly
    // like the earlier ones, because the parameter name is ignored once a qualifier matches.
    @Bean("batchAgentToNamingConventionRuleTagMapper")
    public MapperFactoryBean<AgentToNamingConventionRuleTagMapper> batchAgentToNamingConventionRuleTagMapper(
            @Qualifier("batchSqlSessionTemplate") SqlSessionTemplate sqlSessionTemplate
    ) {
        MapperFactoryBean<AgentToNamingConventionRuleTagMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(AgentToNamingConventionRuleTagMapper.class);
        mapper.setSqlSessionTemplate(sqlSessionTemplate);
        return mapper;
    }

    @Bean("agentToNamingConventionRuleTagMapper")
    @Primary
    public MapperFactoryBean<AgentToNamingConventionRuleTagMapper> agentToNamingConventionRuleTagMapper(SqlSessionTemplate sqlSessionTemplate) {
        MapperFactoryBean<AgentToNamingConventionRuleTagMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(AgentToNamingConventionRuleTagMapper.class);
        mapper.setSqlSessionTemplate(sqlSessionTemplate);
        return mapper;
    }

    @Bean("batchNamingConventionRulesMapper")
    public MapperFactoryBean<NamingConventionRulesMapper> batchNamingConventionRulesMapper(
            @Qualifier("batchSqlSessionTemplate") SqlSessionTemplate sqlSessionTemplate
    ) {
        MapperFactoryBean<NamingConventionRulesMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(NamingConventionRulesMapper.class);
        mapper.setSqlSessionTemplate(sqlSessionTemplate);
        return mapper;
    }

    @Bean("namingConventionRulesMapper")
    @Primary
    public MapperFactoryBean<NamingConventionRulesMapper> namingConventionRulesMapper(SqlSessionTemplate sqlSessionTemplate) {
        MapperFactoryBean<NamingConventionRulesMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(NamingConventionRulesMapper.class);
        mapper.setSqlSessionTemplate(sqlSessionTemplate);
        return mapper;
    }

    // In this primary method the unqualified parameter shares its name with the batch method's
    // parameter below. For the primary methods that name can matter in Spring's fallback match;
    // for the qualified batch methods it does not.
    @Bean("transportHistoryEdgeMapper")
    @Primary
    public MapperFactoryBean<TransportHistoryEdgeMapper> transportHistoryEdgeMapper(SqlSessionTemplate sqlSessionTemplate) {
        MapperFactoryBean<TransportHistoryEdgeMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(TransportHistoryEdgeMapper.class);
        mapper.setSqlSessionTemplate(sqlSessionTemplate);
        return mapper;
    }

    @Bean("batchTransportHistoryEdgeMapper")
    public MapperFactoryBean<TransportHistoryEdgeMapper> batchTransportHistoryEdgeMapper(
            @Qualifier("batchSqlSessionTemplate") SqlSessionTemplate sqlSessionTemplate
    ) {
        MapperFactoryBean<TransportHistoryEdgeMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(TransportHistoryEdgeMapper.class);
        mapper.setSqlSessionTemplate(sqlSessionTemplate);
        return mapper;
    }

    // The overview and history-edge interfaces share no factory with transportMapper, so three
    // separate primary beans serve the three transport-related interfaces.
    @Bean("transportsOverviewMapper")
    @Primary
    public MapperFactoryBean<TransportsOverviewMapper> transportsOverviewMapper(SqlSessionTemplate sqlSessionTemplate) {
        MapperFactoryBean<TransportsOverviewMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(TransportsOverviewMapper.class);
        mapper.setSqlSessionTemplate(sqlSessionTemplate);
        return mapper;
    }

    @Bean("batchTransportsOverviewMapper")
    public MapperFactoryBean<TransportsOverviewMapper> batchTransportsOverviewMapper(
            @Qualifier("batchSqlSessionTemplate") SqlSessionTemplate sqlSessionTemplate
    ) {
        MapperFactoryBean<TransportsOverviewMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(TransportsOverviewMapper.class);
        mapper.setSqlSessionTemplate(sqlSessionTemplate);
        return mapper;
    }

    // No type handlers or other MyBatis settings are attached at the factory level. Any conversion
    // this payload mapper needs comes from the configuration behind its template.
    @Bean("trackedObjectPayloadMapper")
    @Primary
    public MapperFactoryBean<TrackedObjectPayloadMapper> trackedObjectPayloadMapper(SqlSessionTemplate sqlSessionTemplate) {
        MapperFactoryBean<TrackedObjectPayloadMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(TrackedObjectPayloadMapper.class);
        mapper.setSqlSessionTemplate(sqlSessionTemplate);
        return mapper;
    }

    @Bean("batchTrackedObjectPayloadMapper")
    public MapperFactoryBean<TrackedObjectPayloadMapper> batchTrackedObjectPayloadMapper(
            @Qualifier("batchSqlSessionTemplate") SqlSessionTemplate sqlSessionTemplate
    ) {
        MapperFactoryBean<TrackedObjectPayloadMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(TrackedObjectPayloadMapper.class);
        mapper.setSqlSessionTemplate(sqlSessionTemplate);
        return mapper;
    }

    // The migration-template mapper comes from the main dao package, unlike the numbered migration
    // mappers imported from the migration subpackage, but its wiring is the same.
    @Bean("migrationTemplateMapper")
    @Primary
    public MapperFactoryBean<MigrationTemplateMapper> migrationTemplateMapper(SqlSessionTemplate sqlSessionTemplate) {
        MapperFactoryBean<MigrationTemplateMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(MigrationTemplateMapper.class);
        mapper.setSqlSessionTemplate(sqlSessionTemplate);
        return mapper;
    }

    @Bean("batchMigrationTemplateMapper")
    public MapperFactoryBean<MigrationTemplateMapper> batchMigrationTemplateMapper(
            @Qualifier("batchSqlSessionTemplate") SqlSessionTemplate sqlSessionTemplate
    ) {
        MapperFactoryBean<MigrationTemplateMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(MigrationTemplateMapper.class);
        mapper.setSqlSessionTemplate(sqlSessionTemplate);
        return mapper;
    }

    @Bean("agentVersionChangeInfoMapper")
    @Primary
    public MapperFactoryBean<AgentVersionChangeInfoMapper> agentVersionChangeInfoMapper(SqlSessionTemplate sqlSessionTemplate) {
        MapperFactoryBean<AgentVersionChangeInfoMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(AgentVersionChangeInfoMapper.class);
        mapper.setSqlSessionTemplate(sqlSessionTemplate);
        return mapper;
    }

    // Agent version-change info gets a pair independent of agentMapper. The factories share no
    // state, and each builds its own proxy from the template it receives.
    @Bean("batchAgentVersionChangeInfoMapper")
    public MapperFactoryBean<AgentVersionChangeInfoMapper> batchAgentVersionChangeInfoMapper(
            @Qualifier("batchSqlSessionTemplate") SqlSessionTemplate sqlSessionTemplate
    ) {
        MapperFactoryBean<AgentVersionChangeInfoMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(AgentVersionChangeInfoMapper.class);
        mapper.setSqlSessionTemplate(sqlSessionTemplate);
        return mapper;
    }

    @Bean("cpiEndpointMapper")
    @Primary
    public MapperFactoryBean<CpiEndpointMapper> cpiEndpointMapper(SqlSessionTemplate sqlSessionTemplate) {
        MapperFactoryBean<CpiEndpointMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(CpiEndpointMapper.class);
        mapper.setSqlSessionTemplate(sqlSessionTemplate);
        return mapper;
    }

    @Bean("batchCpiEndpointMapper")
    public MapperFactoryBean<CpiEndpointMapper> batchCpiEndpointMapper(
            @Qualifier("batchSqlSessionTemplate") SqlSessionTemplate sqlSessionTemplate
    ) {
        MapperFactoryBean<CpiEndpointMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(CpiEndpointMapper.class);
        mapper.setSqlSessionTemplate(sqlSessionTemplate);
        return mapper;
    }

    // Tagging rules and the links between them and agents are separate interfaces with separate
    // pairs, mirroring the naming-convention rule pair above.
    @Bean("taggingRuleMapper")
    @Primary
    public MapperFactoryBean<TaggingRuleMapper> taggingRuleMapper(SqlSessionTemplate sqlSessionTemplate) {
        MapperFactoryBean<TaggingRuleMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(TaggingRuleMapper.class);
        mapper.setSqlSessionTemplate(sqlSessionTemplate);
        return mapper;
    }

    @Bean("batchTaggingRuleMapper")
    public MapperFactoryBean<TaggingRuleMapper> batchTaggingRuleMapper(
            @Qualifier("batchSqlSessionTemplate") SqlSessionTemplate sqlSessionTemplate
    ) {
        MapperFactoryBean<TaggingRuleMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(TaggingRuleMapper.class);
        mapper.setSqlSessionTemplate(sqlSessionTemplate);
        return mapper;
    }

    // As with every pair, the batch twin below differs from this link mapper only in the template
    // it is given.
    @Bean("taggingRuleToAgentLinkMapper")
    @Primary
    public MapperFactoryBean<TaggingRuleToAgentLinkMapper> taggingRuleToAgentLinkMapper(SqlSessionTemplate sqlSessionTemplate) {
        MapperFactoryBean<TaggingRuleToAgentLinkMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(TaggingRuleToAgentLinkMapper.class);
        mapper.setSqlSessionTemplate(sqlSessionTemplate);
        return mapper;
    }

    @Bean("batchTaggingRuleToAgentLinkMapper")
    public MapperFactoryBean<TaggingRuleToAgentLinkMapper> batchTaggingRuleToAgentLinkMapper(
            @Qualifier("batchSqlSessionTemplate") SqlSessionTemplate sqlSessionTemplate
    ) {
        MapperFactoryBean<TaggingRuleToAgentLinkMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(TaggingRuleToAgentLinkMapper.class);
        mapper.setSqlSessionTemplate(sqlSessionTemplate);
        return mapper;
    }

    // Script test cases have their own interface and pair, apart from testCaseMapper and
    // batchTestCaseMapper. The two interfaces are different types, so their proxies are not
    // interchangeable at injection points.
    @Bean("scriptTestCaseMapper")
    @Primary
    public MapperFactoryBean<ScriptTestCaseMapper> scriptTestCaseMapper(SqlSessionTemplate sqlSessionTemplate) {
        MapperFactoryBean<ScriptTestCaseMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(ScriptTestCaseMapper.class);
        mapper.setSqlSessionTemplate(sqlSessionTemplate);
        return mapper;
    }

    @Bean("batchScriptTestCaseMapper")
    public MapperFactoryBean<ScriptTestCaseMapper> batchScriptTestCaseMapper(
            @Qualifier("batchSqlSessionTemplate") SqlSessionTemplate sqlSessionTemplate
    ) {
        MapperFactoryBean<ScriptTestCaseMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(ScriptTestCaseMapper.class);
        mapper.setSqlSessionTemplate(sqlSessionTemplate);
        return mapper;
    }

    @Bean("objectVersionChangedByGarravanMapper")
    @Primary
    public MapperFactoryBean<ObjectVersionChangedByGarravanMapper> objectVersionChangedByGarravanMapper(SqlSessionTemplate sqlSessionTemplate) {
        MapperFactoryBean<ObjectVersionChangedByGarravanMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(ObjectVersionChangedByGarravanMapper.class);
        mapper.setSqlSessionTemplate(sqlSessionTemplate);
        return mapper;
    }

    // This is the batch twin of objectVersionChangedByGarravanMapper. It is injected by the name
    // "batchObjectVersionChangedByGarravanMapper".
    @Bean("batchObjectVersionChangedByGarravanMapper")
    public MapperFactoryBean<ObjectVersionChangedByGarravanMapper> batchObjectVersionChangedByGarravanMapper(
            @Qualifier("batchSqlSessionTemplate") SqlSessionTemplate sqlSessionTemplate
    ) {
        MapperFactoryBean<ObjectVersionChangedByGarravanMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(ObjectVersionChangedByGarravanMapper.class);
        mapper.setSqlSessionTemplate(sqlSessionTemplate);
        return mapper;
    }

    // Security content credentials follow the pair layout. The factory holds no credential data
    // itself, only references to the interface and the template.
    @Bean("securityContentCredentialMapper")
    @Primary
    public MapperFactoryBean<SecurityContentCredentialMapper> securityContentCredentialMapper(SqlSessionTemplate sqlSessionTemplate) {
        MapperFactoryBean<SecurityContentCredentialMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(SecurityContentCredentialMapper.class);
        mapper.setSqlSessionTemplate(sqlSessionTemplate);
        return mapper;
    }

    // This is the last pair in the class: a batch factory for the credential mapper, reached only
    // through @Qualifier("batchSecurityContentCredentialMapper") because its twin above is
    // primary.
    @Bean("batchSecurityContentCredentialMapper")
    public MapperFactoryBean<SecurityContentCredentialMapper> batchSecurityContentCredentialMapper(
            @Qualifier("batchSqlSessionTemplate") SqlSessionTemplate sqlSessionTemplate
    ) {
        MapperFactoryBean<SecurityContentCredentialMapper> mapper = new MapperFactoryBean<>();
        mapper.setMapperInterface(SecurityContentCredentialMapper.class);
        mapper.setSqlSessionTemplate(sqlSessionTemplate);
        return mapper;
    }

}
