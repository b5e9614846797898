/*
 * Unit tests of the transport rule objects, run without a Spring context, with every input built
 * in memory. They cover TransportDenyingRules matching, ParameterMappingRule name rewriting and
 * validation, and the version comparator. They also cover the deletion entry each object
 * comparator logs when the new version is null, security content reference enrichment,
 * routing-rule application on ICOs, and equality of parsed warnings. Services are built with null
 * collaborators, and an anonymous subclass returning empty storage stands in where a lookup is
 * needed. The routing-rule method is reached by reflection, so its name and parameter types are
 * bound to the lookup in applyEmptyRoutingRulesConfig.
 */
package com.garravan.irt.devops;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.tuple;

import com.garravan.integration.directory.dto.BusinessComponent;
import com.garravan.integration.directory.dto.BusinessSystem;
import com.garravan.integration.directory.dto.CommunicationChannel;
import com.garravan.integration.directory.dto.CommunicationChannelID;
import com.garravan.integration.directory.dto.CommunicationComponentID;
import com.garravan.integration.directory.dto.CommunicationParty;
import com.garravan.integration.directory.dto.ConfigurationScenario;
import com.garravan.integration.directory.dto.IntegratedConfiguration;
import com.garravan.integration.directory.dto.IntegratedConfigurationReceiverInterfaceRule;
import com.garravan.integration.directory.dto.IntegratedConfigurationReceiverRule;
import com.garravan.integration.directory.dto.LogMessageItem;
import com.garravan.integration.directory.dto.LogMessageMessageHeader;
import com.garravan.integration.directory.dto.MessageHeaderID;
import com.garravan.integration.directory.dto.ReceiverAgreement;
import com.garravan.integration.directory.dto.ReceiverInterfaces;
import com.garravan.integration.directory.dto.Receivers;
import com.garravan.integration.directory.dto.SenderAgreement;
import com.garravan.integration.directory.dto.global.LONGDescription;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.LandscapeItem;
import com.garravan.irt.common.model.SecurityContentReference;
import com.garravan.irt.common.model.Tag;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.devops.TransportDenyingRules;
import com.garravan.irt.common.model.devops.TransportDenyingRules.CheckResult;
import com.garravan.irt.common.model.devops.TransportDenyingRules.Criteria;
import com.garravan.irt.common.model.devops.parametermappingrules.ParameterMappingRule;
import com.garravan.irt.common.model.devops.parametermappingrules.ParameterType;
import com.garravan.irt.common.model.devops.parametermappingrules.RuleType;
import com.garravan.irt.common.model.devops.routingrules.RoutingRulesConfig;
import com.garravan.irt.common.model.enumeration.SecurityContentReferenceType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.transport.CpiIflowTransportConfigurationData;
import com.garravan.irt.common.model.transport.CpiIflowTransportConfigurationParameterMetadata;
import com.garravan.irt.common.model.transport.ProIcoTransportConfigurationData;
import com.garravan.irt.common.model.transport.TransportConfigurationParameterData;
import com.garravan.irt.devops.transport.cpi.CpiSecurityContentReferenceService;
import com.garravan.irt.devops.transport.dto.CurrentTransportConfiguration;
import com.garravan.irt.devops.transport.dto.SecurityContentReferenceStorage;
import com.garravan.irt.devops.transport.objectcomparison.BusinessComponentComparator;
import com.garravan.irt.devops.transport.objectcomparison.BusinessSystemComparator;
import com.garravan.irt.devops.transport.objectcomparison.CommunicationChannelComparator;
import com.garravan.irt.devops.transport.objectcomparison.CommunicationPartyComparator;
import com.garravan.irt.devops.transport.objectcomparison.ConfigurationScenarioComparator;
import com.garravan.irt.devops.transport.objectcomparison.IntegratedConfigurationComparator;
import com.garravan.irt.devops.transport.objectcomparison.ObjectComparator;
import com.garravan.irt.devops.transport.objectcomparison.ReceiverAgreementComparator;
import com.garravan.irt.devops.transport.objectcomparison.SenderAgreementComparator;
import com.garravan.irt.devops.transport.transportconfiguration.cpi.CpiIFlowTransportConfigurationService;
import com.garravan.irt.devops.transport.transportconfiguration.pi.ProIcoSourceObjectStateProcessor;
import com.garravan.irt.devops.transport.transportconfiguration.pi.dto.ChangeOperation;
import com.garravan.irt.devops.transport.transportconfiguration.pi.dto.ChangeScope;
import com.garravan.irt.devops.transport.transportconfiguration.pi.dto.TransportChangeLogEntry;
import com.garravan.irt.devops.transport.transportprocess.execution.cpi.comparison.VersionNumberComparator;
import com.garravan.irt.devops.transport.transportprocess.execution.pi.icoximodelupdate.errorinfo.WsErrorInfo;
import com.garravan.irt.pro.integration.util.CommonIntegratedConfiguration;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** The rules transports and landscapes rest on: transport denying rules (J56, J64) and object name mappings (J52, J64). */
class DevOpsRulesTest {

    @Test
    void commonCriteriaChecksObjectTypesBeforeNamesAndTags() {
        // Both an object type and a name pattern are configured in the common criteria.
        TransportDenyingRules rules = TransportDenyingRules.builder()
            .commonCriteria(Criteria.builder().objectTypes(List.of(TrackedObjectType.VALUE_MAPPING)).objectNamePatterns(List.of("Order.*")).build())
            .build();

        // OrderSync fits the Order.* pattern but is a CPI_IFLOW, not a VALUE_MAPPING, and does not
        // match, so the type check gates the name check.
        assertThat(rules.checkIfObjectMatches(object("OrderSync", TrackedObjectType.CPI_IFLOW)).isMatches()).isFalse();
        // The value mapping named Mapping fits only by type, and the reported rule names that
        // type.
        assertThat(rules.checkIfObjectMatches(object("Mapping", TrackedObjectType.VALUE_MAPPING)).getMatchedRule()).isEqualTo("ObjectType:VALUE_MAPPING");
    }

    @Test
    void allowIfMatchesCriteriaDecidesWheneverItIsConfigured() {
        // Invoice is a CPI_IFLOW, so the deny criteria would cover it by type, yet the result
        // below comes from the allow criteria alone.
        TransportDenyingRules rules = TransportDenyingRules.builder()
            .allowIfMatchesCriteria(Criteria.builder().objectNamePatterns(List.of("Order.*")).build())
            .denyIfObjectExistsCriteria(Criteria.builder().objectTypes(List.of(TrackedObjectType.CPI_IFLOW)).build())
            .build();

        // Invoice does not fit Order.*, so the result is no match, and the message is the
        // allow-criteria text rather than anything from the deny criteria.
        CheckResult other = rules.checkIfObjectMatches(object("Invoice", TrackedObjectType.CPI_IFLOW));
        assertThat(other.isMatches()).isFalse();
        assertThat(other.getMatchedRule()).isEqualTo("[Allow If Matches Criteria] Object matches none of the criteria.");
        // OrderSync fits the allow pattern and is reported as a match.
        assertThat(rules.checkIfObjectMatches(object("OrderSync", TrackedObjectType.CPI_IFLOW)).isMatches()).isTrue();
    }

    @Test
    void denyIfObjectExistsCriteriaMatchesByTagWhenNothingElseApplies() {
        // Only tags are configured here, with no types or name patterns.
        TransportDenyingRules rules = TransportDenyingRules.builder()
            .denyIfObjectExistsCriteria(Criteria.builder().objectTags(List.of("legacy", "frozen")).build())
            .build();
        TrackedObject tagged = object("Invoice", TrackedObjectType.CPI_IFLOW);
        tagged.setTags(List.of(Tag.builder().name("frozen").build()));

        // The object carries one of the two listed tags (frozen), and the matched rule lists every
        // configured tag in order, not only the one found.
        assertThat(rules.checkIfObjectMatches(tagged).getMatchedRule()).isEqualTo("[Not Exists Criteria] ObjectTags:[legacy, frozen]");
        // The same object without tags does not match, so the tag criterion is the only thing
        // deciding.
        assertThat(rules.checkIfObjectMatches(object("Invoice", TrackedObjectType.CPI_IFLOW)).isMatches()).isFalse();
    }

    @Test
    void nameMappingRulesGiveTheTargetName() {
        // The regex replaces the whole name with group 1 plus _QA. The custom mapping gives an
        // exact name its own target.
        ParameterMappingRule regex = ParameterMappingRule.builder().objectType(TrackedObjectType.CPI_IFLOW).parameterType(ParameterType.TECHNICAL_NAME)
            .ruleType(RuleType.REPLACE_BY_REGEX).sourceValueRegex("(.*)_DEV").targetValueTemplate("$1_QA").customMappings(Map.of("Special_DEV", "Special")).build();
        ParameterMappingRule removePrefix = ParameterMappingRule.createRemovePrefixRule(TrackedObjectType.CPI_IFLOW, ParameterType.TECHNICAL_NAME, "Dev_");

        // Order_DEV gives group Order and so Order_QA.
        assertThat(regex.getTargetName("Order_DEV")).isEqualTo("Order_QA");
        // Order does not fit the regex and comes back unchanged.
        assertThat(regex.getTargetName("Order")).isEqualTo("Order");
        // The custom mapping wins over the regex, which would have given Special_QA.
        assertThat(regex.getTargetName("Special_DEV")).isEqualTo("Special");
        // The remove-prefix rule strips Dev_ only at the start: Dev_Order becomes Order.
        assertThat(removePrefix.getTargetName("Dev_Order")).isEqualTo("Order");
        // Order_Dev_ ends with the prefix text but stays as it is.
        assertThat(removePrefix.getTargetName("Order_Dev_")).isEqualTo("Order_Dev_");
    }

    /** J56: a replaced prefix that a queue name may hold ("$") is written as it stands. */
    @Test
    void replacedPrefixIsWrittenAsItStands() {
        // QA$ contains a dollar sign, which a regex replacement template reads as a group
        // reference.
        ParameterMappingRule rule = ParameterMappingRule.createReplacePrefixRule(TrackedObjectType.CPI_IFLOW, ParameterType.QUEUE_NAME, "DEV_", "QA$");

        assertThat(rule.validate()).isEmpty();
        // The rule validates with no messages and gives QA$Orders, so the prefix text is inserted
        // literally rather than interpreted.
        assertThat(rule.getTargetName("DEV_Orders")).isEqualTo("QA$Orders");
    }

    @Test
    void nameMappingRuleRefusesCharactersTheObjectNameCannotHold() {
        // A space and an exclamation mark make the prefix invalid for a PACKAGE technical name,
        // and the message quotes the prefix.
        assertThat(ParameterMappingRule.createAddPrefixRule(TrackedObjectType.PACKAGE, ParameterType.TECHNICAL_NAME, "bad name!").validate())
            .contains("'bad name!' contains not available characters");
        // Z. (a letter and a dot) passes with no messages.
        assertThat(ParameterMappingRule.createAddPrefixRule(TrackedObjectType.PACKAGE, ParameterType.TECHNICAL_NAME, "Z.").validate()).isEmpty();
    }

    /** J56: the versions a CPI transport compares are padded with zero segments to the longer one, every segment counting. */
    @Test
    void j56VersionsCompareOverAllSegmentsOfTheLongerOne() {
        VersionNumberComparator comparator = new VersionNumberComparator();

        // Missing segments count as zero, so 1 against 1.0.1 compares 1.0.0 with 1.0.1; the third
        // segment gives 0 < 1, a negative result.
        assertThat(comparator.compare("1", "1.0.1")).isNegative();
        assertThat(comparator.compare("1.0.0.1", "1")).isPositive();
    }

    /**
     * Sets only name and type; tags stay unset unless a test adds them afterwards.
     */
    private static TrackedObject object(String name, TrackedObjectType type) {
        TrackedObject trackedObject = new TrackedObject();
        trackedObject.setName(name);
        trackedObject.setObjectType(type);
        return trackedObject;
    }

    // Transport preparation: change logs of deleted objects and security content reference checks

    /** J56: a business component that has no new version is logged as deleted. */
    @Test
    void j56DeletedBusinessComponentIsLoggedAsDeletion() {
        BusinessComponent component = new BusinessComponent();
        // Passing null as the new version makes the comparator log the old object as deleted, with
        // party and component ids joined by a pipe: P|C.
        component.setBusinessComponentID(CommunicationComponentID.builder().partyID("P").componentID("C").build());

        assertDeletion(new BusinessComponentComparator(ChangeScope.SOURCE_VS_PREPARED, component, null), "Business Component", "P|C");
    }

    /** J56: a communication channel that has no new version is logged as deleted. */
    @Test
    void j56DeletedCommunicationChannelIsLoggedAsDeletion() {
        CommunicationChannel channel = new CommunicationChannel();
        channel.setCommunicationChannelID(CommunicationChannelID.builder().partyID("P").componentID("C").channelID("CH").build());

        // A channel adds its channel id as a third segment: P|C|CH.
        assertDeletion(new CommunicationChannelComparator(ChangeScope.SOURCE_VS_PREPARED, channel, null), "Communication Channel", "P|C|CH");
    }

    /** J56: a communication party that has no new version is logged as deleted. */
    @Test
    void j56DeletedCommunicationPartyIsLoggedAsDeletion() {
        CommunicationParty party = new CommunicationParty();
        party.setPartyID("P");

        // A party is logged under the title Party with its party id alone.
        assertDeletion(new CommunicationPartyComparator(ChangeScope.SOURCE_VS_PREPARED, party, null), "Party", "P");
    }

    /** J56: a configuration scenario that has no new version is logged as deleted. */
    @Test
    void j56DeletedConfigurationScenarioIsLoggedAsDeletion() {
        ConfigurationScenario scenario = new ConfigurationScenario();
        scenario.setConfigurationScenarioID("S");

        assertDeletion(new ConfigurationScenarioComparator(ChangeScope.SOURCE_VS_PREPARED, scenario, null), "Configuration Scenario", "S");
    }

    /** J56: a business system, integrated configuration, receiver or sender agreement that has no new version is logged as deleted. */
    @Test
    void j56DeletedSystemsConfigurationsAndAgreementsAreLoggedAsDeletions() {
        BusinessSystem system = new BusinessSystem();
        system.setBusinessSystemID(CommunicationComponentID.builder().partyID("P").componentID("B").build());
        // One header id is shared by the ICO, the receiver agreement and the sender agreement, so
        // all three expect header.asString() as the logged old value.
        MessageHeaderID header = MessageHeaderID.builder().senderComponentID("B").interfaceName("Orders").receiverComponentID("R").build();
        IntegratedConfiguration configuration = new IntegratedConfiguration();
        configuration.setIntegratedConfigurationID(header);
        ReceiverAgreement receiverAgreement = new ReceiverAgreement();
        receiverAgreement.setReceiverAgreementID(header);
        SenderAgreement senderAgreement = new SenderAgreement();
        senderAgreement.setSenderAgreementID(header);

        assertDeletion(new BusinessSystemComparator(ChangeScope.SOURCE_VS_PREPARED, system, null), "Business System", "P|B");
        // The ICO comparator takes the configuration wrapped in CommonIntegratedConfiguration.
        // These three titles come from TrackedObjectType rather than literals, so a renamed title
        // changes what is expected.
        assertDeletion(new IntegratedConfigurationComparator(ChangeScope.SOURCE_VS_PREPARED, new CommonIntegratedConfiguration(configuration), null),
            TrackedObjectType.ICO.getTitle(), header.asString());
        assertDeletion(new ReceiverAgreementComparator(ChangeScope.SOURCE_VS_PREPARED, receiverAgreement, null),
            TrackedObjectType.RECEIVER_AGREEMENT.getTitle(), header.asString());
        assertDeletion(new SenderAgreementComparator(ChangeScope.SOURCE_VS_PREPARED, senderAgreement, null),
            TrackedObjectType.SENDER_AGREEMENT.getTitle(), header.asString());
    }

    /** J57: a reference type that was calculated from the source iFlow, which no longer externalizes it, is not checked on the target. */
    @Test
    void j57StaleCalculatedReferenceTypeIsNotReportedAsMissing() {
        // Built with null dependencies; both overrides return empty results, so the source iFlow
        // reports no security content reference and no lookup reaches a null dependency.
        CpiSecurityContentReferenceService references = new CpiSecurityContentReferenceService(null, null, null, null) {
            @Override
            public SecurityContentReferenceStorage getSecurityContentReferenceStorage(String agentId, boolean batchMode) {
                return new SecurityContentReferenceStorage(Map.of(), Map.of());
            }

            @Override
            public List<SecurityContentReference> getSecurityContentReferences(TrackedObject trackedObject, boolean batchMode) {
                return List.of();
            }
        };
        // The parameter is typed USER_CREDENTIALS, with that type marked as calculated
        // automatically, and holds OldCredential on the target item; the source no longer names
        // any reference.
        CpiIflowTransportConfigurationParameterMetadata metadata = new CpiIflowTransportConfigurationParameterMetadata("Credential");
        metadata.setSecurityContentReferenceType(SecurityContentReferenceType.USER_CREDENTIALS);
        metadata.setSecurityContentReferenceTypeCalculatedAutomatically(true);
        TransportConfigurationParameterData parameter = new TransportConfigurationParameterData();
        parameter.setTransportConfigurationParameterMetadata(metadata);
        parameter.setLandscapeItemIdToValue(Map.of("target", "OldCredential"));
        CpiIflowTransportConfigurationData data = new CpiIflowTransportConfigurationData();
        // A mutable list is passed; the test does not show whether enrichment changes it.
        data.setExternalConfigurationParameters(new ArrayList<>(List.of(parameter)));
        CurrentTransportConfiguration configuration = new CurrentTransportConfiguration(data, Map.of(), List.of());
        LandscapeItem target = new LandscapeItem();
        target.setId("target");
        Landscape landscape = new Landscape();
        landscape.setLandscapeItems(List.of(target));

        // Every constructor argument is null except the boolean true and the stubbed reference
        // service, so the call must reach only these.
        new CpiIFlowTransportConfigurationService(null, null, null, null, null, null, null, null, true, null, null, references, null, null)
            .enrichTransportConfigurationSecurityContentReferencesInfo(configuration, landscape, new TrackedObject(), null, false);

        // The target item gets an entry with an empty list, so it was checked but OldCredential is
        // not reported as missing.
        assertThat(configuration.getLandscapeItemIdToNotFoundSecurityContentReferencesMap()).containsEntry("target", List.of());
    }

    /** J56: an ICO receiver rule that the stored routing-rules config has no entry for keeps its own condition. */
    @Test
    void j56IcoReceiverRuleBeyondTheRoutingRulesConfigIsKept() throws Exception {
        IntegratedConfiguration ico = icoWithReceivers();
        // A blank receiver rule with no counterpart in the empty routing config; the method is
        // expected to return an empty list for it.
        ico.getReceivers().getReceiverRule().add(new IntegratedConfigurationReceiverRule());

        assertThat(applyEmptyRoutingRulesConfig(ico)).isEmpty();
    }

    /** J56: the interface rules of an ICO receiver that the stored routing-rules config does not name keep their own conditions. */
    @Test
    void j56IcoReceiverWithoutInterfaceRuleConfigsIsKept() throws Exception {
        IntegratedConfiguration ico = icoWithReceivers();
        ReceiverInterfaces receiverInterfaces = new ReceiverInterfaces();
        // The receiver has an empty party id and component R, which the empty routing config does
        // not name.
        receiverInterfaces.setReceiver(CommunicationComponentID.builder().partyID("").componentID("R").build());
        receiverInterfaces.getReceiverInterfaceRule().add(new IntegratedConfigurationReceiverInterfaceRule());
        ico.getReceiverInterfaces().add(receiverInterfaces);

        assertThat(applyEmptyRoutingRulesConfig(ico)).isEmpty();
    }

    /** J56: two warnings of an inconsistent adapter engine for the same ICO and message are equal. */
    @Test
    void j56SameInconsistentAdapterEngineWarningsAreEqual() {
        // The header has sender B, interface Orders and the adapter-engine message text that the
        // parser reacts to.
        LogMessageMessageHeader header = new LogMessageMessageHeader();
        header.setMessageHeader(MessageHeaderID.builder().senderComponentID("B").interfaceName("Orders").build());
        header.setLogMessageItem(new LogMessageItem());
        header.getLogMessageItem().setMessage(new LONGDescription("EN", "Assigned sender and receiver channels are not configured for the same Adapter Engine"));

        // Each parse returns an Optional whose get() must succeed. The two results need equal
        // equals and hashCode for the HashSet to collapse them to one element.
        assertThat(new HashSet<>(List.of(WsErrorInfo.parseAndCreateIfNeeds(header).get(), WsErrorInfo.parseAndCreateIfNeeds(header).get()))).hasSize(1);
    }

    /**
     * Sets only receivers; one test calls getReceiverInterfaces without setting it, so it relies
     * on that getter supplying a list.
     */
    private static IntegratedConfiguration icoWithReceivers() {
        IntegratedConfiguration ico = new IntegratedConfiguration();
        ico.setReceivers(new Receivers());
        return ico;
    }

    /**
     * Calls applyRoutingRulesConfig with a routing config whose two lists are empty. The method is
     * looked up by its exact name and parameter types, so renaming it or changing its signature
     * makes getDeclaredMethod throw NoSuchMethodException.
     */
    private static List<?> applyEmptyRoutingRulesConfig(IntegratedConfiguration ico) throws Exception {
        ProIcoTransportConfigurationData data = new ProIcoTransportConfigurationData();
        data.setRoutingRulesConfig(new RoutingRulesConfig(new ArrayList<>(), new ArrayList<>()));
        Method apply = ProIcoSourceObjectStateProcessor.class.getDeclaredMethod("applyRoutingRulesConfig", CurrentTransportConfiguration.class, CommonIntegratedConfiguration.class);
        // Lets the reflective call reach a method that is not accessible from this test's package.
        apply.setAccessible(true);
        // The processor is built with seven nulls, and the cast assumes the method returns a List.
        return (List<?>) apply.invoke(new ProIcoSourceObjectStateProcessor(null, null, null, null, null, null, null),
            new CurrentTransportConfiguration(data, Map.of(), List.of()), new CommonIntegratedConfiguration(ico));
    }

    /**
     * Requires exactly one change log entry, with the given title as context, DELETION as
     * operation and the id string as old value; any extra entry fails containsExactly.
     */
    private static void assertDeletion(ObjectComparator comparator, String title, String id) {
        assertThat(comparator.compareAndLogChanges())
            .extracting(TransportChangeLogEntry::getContextOfChange, TransportChangeLogEntry::getChangeOperation, TransportChangeLogEntry::getOldValue)
            .containsExactly(tuple(title, ChangeOperation.DELETION, id));
    }
}
