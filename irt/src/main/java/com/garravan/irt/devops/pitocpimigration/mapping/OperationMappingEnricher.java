/*
 * Fills an OperationMappingEntity from its parsed operation-mapping XML and the tracked object's
 * child objects, and reports problems to migrationLogData instead of throwing. enrich runs three
 * steps in order. First it builds mapping programs for the request, response and fault links, each
 * ordered by kpos. Next it adds splitter, filter, content-modifier and XML-modifier components,
 * but only for a 1:n multiplicity. Last it advises when there are several request-in message
 * targets, listing the mapping programs the first step produced. Every step resolves XML oid
 * attributes through one map of child objects keyed by external id, built in the constructor.
 */
package com.garravan.irt.devops.pitocpimigration.mapping;

import com.garravan.commons.Utils;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogData;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogStage;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogType;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogger;
import com.garravan.irt.devops.pitocpimigration.model.mapping.AbapProgramEntity;
import com.garravan.irt.devops.pitocpimigration.model.mapping.ArchiveProgramEntity;
import com.garravan.irt.devops.pitocpimigration.model.mapping.MessageMappingEntity;
import com.garravan.irt.devops.pitocpimigration.model.operation.MappingProgram;
import com.garravan.irt.devops.pitocpimigration.model.operation.OperationMappingAdditionalComponents;
import com.garravan.irt.devops.pitocpimigration.model.operation.OperationMappingEntity;
import com.garravan.irt.devops.pitocpimigration.model.operation.additionalcomponents.ContentModifier;
import com.garravan.irt.devops.pitocpimigration.model.operation.additionalcomponents.ContentModifierBodyType;
import com.garravan.irt.devops.pitocpimigration.model.operation.additionalcomponents.Filter;
import com.garravan.irt.devops.pitocpimigration.model.operation.additionalcomponents.FilterXPathType;
import com.garravan.irt.devops.pitocpimigration.model.operation.additionalcomponents.Splitter;
import com.garravan.irt.devops.pitocpimigration.model.operation.additionalcomponents.SplitterExpressionType;
import com.garravan.irt.devops.pitocpimigration.model.operation.additionalcomponents.XmlModifier;
import com.garravan.irt.devops.pitocpimigration.utils.MigrationUtils;
import com.garravan.irt.devops.pitocpimigration.utils.XmlJdom2Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.jdom2.Document;
import org.jdom2.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OperationMappingEnricher {

    private static final Logger log = LoggerFactory.getLogger(OperationMappingEnricher.class);

    /**
     * Wrap template for the 1:n content modifier: it puts the current body inside a single
     * Message1 element of the Messages envelope, and ${in.body} is left in place for the
     * expression body type to evaluate.
     */
    public static final String CONTENT_MODIFIER_BODY = "<ns0:Messages xmlns:ns0=\"http://sap.com/xi/XI/SplitAndMerge\">\n" +
            "    <ns0:Message1>${in.body}</ns0:Message1>\n" +
            "</ns0:Messages>";

    private final OperationMappingEntity operationMappingEntity;
    private final MigrationLogData migrationLogData;
    private final TrackedObject operationMappingTrackedObject;

    /**
     * Child tracked objects keyed by external id; oid attributes read from the mapping XML are
     * looked up here to find mapping programs and the request-in message.
     */
    private final Map<String, TrackedObject> externalObjectIdToObjectMap;

    public OperationMappingEnricher(OperationMappingEntity operationMappingEntity,
                                    MigrationLogData migrationLogData,
                                    TrackedObject operationMappingTrackedObject) {
        this.operationMappingEntity = operationMappingEntity;
        this.migrationLogData = migrationLogData;
        this.operationMappingTrackedObject = operationMappingTrackedObject;
        // Built once from the child objects, so each later lookup sees the children as they were
        // at construction time.
        this.externalObjectIdToObjectMap = Utils.buildIdToObjectMap(
                operationMappingTrackedObject.getChildObjects(),
                TrackedObject::getExternalId
        );
    }

    /**
     * Any exception from the component or target steps is logged as an ERROR under
     * OPERATION_MAPPING_HANDLING and not rethrown, so the entity may be left partly enriched.
     * initMappingPrograms catches its own failures, so an error there does not stop the additional
     * components from being built.
     */
    public void enrich() {
        try {
            initMappingPrograms();
            initAdditionalComponents();

            checkOperationMappingTargets();
        } catch (Exception ex) {
            log.error("Can't enrich operation mapping ", ex);
            MigrationLogger.addMessage(
                    migrationLogData,
                    MigrationLogType.ERROR,
                    MigrationLogStage.OPERATION_MAPPING_HANDLING,
                    ExceptionUtils.getMessage(ex),
                    operationMappingTrackedObject.getName()
            );
        }
    }

    /**
     * Collects the ordered link keys per role, then turns each into a MappingProgram and appends
     * it, requests first, then responses, then faults. Null results (unresolved links that are not
     * ABAP) are dropped by addIgnoreNull. A failure stops the remaining conversions, keeps the
     * programs already appended, and is logged under MAPPING_PROGRAMS_SORTING.
     */
    void initMappingPrograms() {
        try {
            List<OperationMappingLinkKey> sortedRequestMappingPrograms = new ArrayList<>();
            List<OperationMappingLinkKey> sortedResponseMappingPrograms = new ArrayList<>();
            List<OperationMappingLinkKey> sortedFaultMappingPrograms = new ArrayList<>();

            sortMappingPrograms(
                    operationMappingTrackedObject,
                    sortedRequestMappingPrograms,
                    sortedResponseMappingPrograms,
                    sortedFaultMappingPrograms
            );

            sortedRequestMappingPrograms.forEach(
                    operationMappingLinkKey -> {
                        CollectionUtils.addIgnoreNull(
                                operationMappingEntity.getMappingPrograms(),
                                createMappingProgram(
                                        externalObjectIdToObjectMap,
                                        operationMappingLinkKey,
                                        MappingProgram.Type.REQUEST
                                )
                        );
                    }
            );

            sortedResponseMappingPrograms.forEach(
                    operationMappingLinkKey -> {
                        CollectionUtils.addIgnoreNull(
                                operationMappingEntity.getMappingPrograms(),
                                createMappingProgram(
                                        externalObjectIdToObjectMap,
                                        operationMappingLinkKey,
                                        MappingProgram.Type.RESPONSE
                                )
                        );
                    }
            );

            sortedFaultMappingPrograms.forEach(
                    operationMappingLinkKey -> {
                        CollectionUtils.addIgnoreNull(
                                operationMappingEntity.getMappingPrograms(),
                                createMappingProgram(
                                        externalObjectIdToObjectMap,
                                        operationMappingLinkKey,
                                        MappingProgram.Type.FAULT
                                )
                        );
                    }
            );
        } catch (Exception ex) {
            log.error("Can't init mapping programs: ", ex);
            MigrationLogger.addMessage(
                    migrationLogData,
                    MigrationLogType.ERROR,
                    MigrationLogStage.MAPPING_PROGRAMS_SORTING,
                    ExceptionUtils.getMessage(ex),
                    operationMappingTrackedObject.getName()
            );
        }
    }

    void initAdditionalComponents() {
        Optional<Element> multiplicityOptional = XmlJdom2Utils.getSingleElementByXPath(
                operationMappingEntity.getOperationMappingDocument(),
                "//*[local-name()='content']/*[local-name()='Mapping']/*[local-name()='Multiplicity']"
        );

        // Stops with no additional components unless the Multiplicity element exists and its text
        // is exactly "1:n"; for example "1:1" or a missing element leaves them unset.
        if (multiplicityOptional.isEmpty() || !"1:n".equals(multiplicityOptional.get().getText())) {
            return;
        }

        // The request-in message key's oid identifies the target message among the child objects;
        // a missing key or oid attribute throws, and enrich catches it.
        Element requestInMesKeyElement = XmlJdom2Utils.getSingleElementByXPathOrThrowExceptionIfNotFound(
                operationMappingEntity.getOperationMappingDocument(),
                "//*[local-name()='lnkRole' and @role='REQUEST_IN_MES']/*[local-name()='lnk']/*[local-name()='key']"
        );

        String oid = XmlJdom2Utils.getAttributeValueOrThrowExceptionIfNotFound(
                requestInMesKeyElement,
                "oid"
        );

        TrackedObject childTrackedObject = externalObjectIdToObjectMap.get(oid);

        // The message name is the part of the child's name before the first "|", e.g.
        // "OrderMsg|urn:a" gives "OrderMsg"; a name with no "|" is used whole.
        String targetMessageName = StringUtils.split(
                childTrackedObject.getName(),
                "|"
        )[0];

        String xmlNamespace = childTrackedObject.getDeserializedAdditionalData().getXmlNamespace();
        // A missing namespace only warns; createSplitter then falls back to an XPath without a
        // namespace prefix.
        if (xmlNamespace == null) {
            MigrationLogger.addMessage(
                    migrationLogData,
                    MigrationLogType.WARNING,
                    MigrationLogStage.OPERATION_MAPPING_HANDLING,
                    String.format("xmlNamespace is null for %s (%s). So XPath without ns will be used", targetMessageName, childTrackedObject.getObjectType()),
                    operationMappingTrackedObject.getName()
            );
        }

        // All four components are built and set together, and they share the same target message
        // name.
        operationMappingEntity.setAdditionalComponents(
                OperationMappingAdditionalComponents.builder()
                        .xmlModifier(createXmlModifier())
                        .contentModifier(createContentModifier())
                        .splitter(createSplitter(targetMessageName, xmlNamespace))
                        .filter(createFilter(targetMessageName))
                        .build()
        );
    }

    /**
     * Must run after initMappingPrograms, because the advice lists the short names of the mapping
     * programs already on the entity. One REQUEST_IN_MES role or none produces no message.
     */
    private void checkOperationMappingTargets() {
        Document operationMappingDocument = operationMappingEntity.getOperationMappingDocument();

        List<Element> linkElements = XmlJdom2Utils.getElementsByXPath(
                operationMappingDocument,
                "//*[local-name()='lnkRole' and @role='REQUEST_IN_MES']"
        );

        if (linkElements.size() > 1) {
            MigrationLogger.addMessage(
                    migrationLogData,
                    MigrationLogType.ADVICE,
                    MigrationLogStage.OPERATION_MAPPING_HANDLING,
                    String.format("Operation mapping with several targets is not fully supported. Edit branch related to the following objects manually: %s",
                            StringUtils.join(Utils.getValuesList(operationMappingEntity.getMappingPrograms(), MappingProgram::getShortName), ", ")
                    ),
                    operationMappingTrackedObject.getName()
            );
        }
    }

    /**
     * Resolves the link's oid in the child map. If the oid is unknown, a MAP_EXT_PROG link yields
     * an ABAP placeholder, and any other link is logged as a warning and yields null, which the
     * caller skips. A known fault program is logged for manual action but is still created.
     * Message mappings keep their design-object id and kpos, and archive programs keep only their
     * name. Any other object type throws ApplicationException, which aborts the remaining programs
     * in initMappingPrograms.
     */
    private MappingProgram createMappingProgram(
            Map<String, TrackedObject> externalObjectIdToObjectMap,
            OperationMappingLinkKey operationMappingLinkKey,
            MappingProgram.Type mappingProgramType
    ) {
        TrackedObject mappingProgramTrackedObject = externalObjectIdToObjectMap.get(operationMappingLinkKey.getOid());
        if (mappingProgramTrackedObject == null) {
            if ("MAP_EXT_PROG".equals(operationMappingLinkKey.getTypeId())) {
                return handleAbapMapping(mappingProgramType);
            } else {
                handleUnexpectedLink(operationMappingLinkKey);
            }

            return null;
        }

        if (MappingProgram.Type.FAULT.equals(mappingProgramType)) {
            handleFaultMappingProgram(mappingProgramTrackedObject);
        }

        switch (mappingProgramTrackedObject.getObjectType()) {
            case MESSAGE_MAPPING -> {
                return new MessageMappingEntity(
                        MigrationUtils.buildDesignObjectId(mappingProgramTrackedObject),
                        mappingProgramType,
                        operationMappingLinkKey.getKpos()
                );
            }
            case ARCHIVE_PROGRAM -> {
                return new ArchiveProgramEntity(
                        mappingProgramTrackedObject.getName(),
                        mappingProgramType
                );
            }
            default -> throw new ApplicationException(
                    String.format(
                            "Object type %s is not expected for mapping program creation",
                            mappingProgramTrackedObject.getObjectType()
                    )
            );
        }
    }

    /**
     * The parameter carries whichever program type is being built, not only responses. Each ABAP
     * link adds its own manual-action message and a placeholder named "ABAP Mapping".
     */
    private AbapProgramEntity handleAbapMapping(MappingProgram.Type response) {
        MigrationLogger.addMessage(
                migrationLogData,
                MigrationLogType.MANUAL_ACTION_REQUIRED,
                MigrationLogStage.OPERATION_MAPPING_HANDLING,
                "ABAP objects are not supported during migration, please consider adding them manually.",
                operationMappingTrackedObject.getName()
        );

        return new AbapProgramEntity("ABAP Mapping", response);
    }

    private void handleUnexpectedLink(OperationMappingLinkKey operationMappingLinkKey) {
        MigrationLogger.addMessage(
                migrationLogData,
                MigrationLogType.WARNING,
                MigrationLogStage.OPERATION_MAPPING_HANDLING,
                String.format("Mapping program with oid '%s' of type '%s' is not found", operationMappingLinkKey.getOid(), operationMappingLinkKey.getTypeId()),
                operationMappingTrackedObject.getName()
        );
    }

    /**
     * Only logs; createMappingProgram still builds the fault program, so it still ends up among
     * the entity's mapping programs.
     */
    private void handleFaultMappingProgram(TrackedObject mappingProgramTrackedObject) {
        MigrationLogger.addMessage(
                migrationLogData,
                MigrationLogType.MANUAL_ACTION_REQUIRED,
                MigrationLogStage.OPERATION_MAPPING_HANDLING,
                String.format(
                        "Fault mapping program '%s' is migrated and added to the IFlow resources but the corresponding IFlow step should be added manually",
                        mappingProgramTrackedObject.getName()
                ),
                operationMappingTrackedObject.getName()
        );
    }

    /**
     * Runs the same XPath shape for the REQUEST_TRAFO, RESPONSE_TRAFO and FAULT_TRAFO roles and
     * appends each ordered result to the matching caller-supplied list. The parameter hides the
     * field of the same name, but both are passed the same object by initMappingPrograms.
     */
    private void sortMappingPrograms(
            TrackedObject operationMappingTrackedObject,
            List<OperationMappingLinkKey> sortedRequestMappingPrograms,
            List<OperationMappingLinkKey> sortedResponseMappingPrograms,
            List<OperationMappingLinkKey> sortedFaultMappingPrograms
    ) {
        String pathToRequestMappings = "//*[local-name()='generic']/*[local-name()='lnks']/*[local-name()='lnkRole' and @role='REQUEST_TRAFO']/*[local-name()='lnk']/*[local-name()='key']";
        List<Element> requestKeyElements = XmlJdom2Utils.getElementsByXPath(
                operationMappingEntity.getOperationMappingDocument(),
                pathToRequestMappings
        );

        String pathToResponseMappings = "//*[local-name()='generic']/*[local-name()='lnks']/*[local-name()='lnkRole' and @role='RESPONSE_TRAFO']/*[local-name()='lnk']/*[local-name()='key']";
        List<Element> responseKeyElements = XmlJdom2Utils.getElementsByXPath(
                operationMappingEntity.getOperationMappingDocument(),
                pathToResponseMappings
        );

        String pathToFaultMappings = "//*[local-name()='generic']/*[local-name()='lnks']/*[local-name()='lnkRole' and @role='FAULT_TRAFO']/*[local-name()='lnk']/*[local-name()='key']";
        List<Element> faultKeyElements = XmlJdom2Utils.getElementsByXPath(
                operationMappingEntity.getOperationMappingDocument(),
                pathToFaultMappings
        );

        sortedRequestMappingPrograms.addAll(sortKeyElements(operationMappingTrackedObject.getName(), requestKeyElements));
        sortedResponseMappingPrograms.addAll(sortKeyElements(operationMappingTrackedObject.getName(), responseKeyElements));
        sortedFaultMappingPrograms.addAll(sortKeyElements(operationMappingTrackedObject.getName(), faultKeyElements));
    }

    /**
     * Places each key at the index given by the kpos of its lnkRole element, so the result follows
     * kpos and not document order. For example, keys whose roles have kpos 1 and 0 come back as
     * [kpos 0, kpos 1]. The array has one slot per key, so kpos values are expected to run from 0
     * to size-1. A value outside that range throws ArrayIndexOutOfBoundsException, and a
     * non-numeric kpos throws NumberFormatException. A missing oid, typeID or kpos throws
     * IllegalStateException naming the operation mapping.
     */
    private List<OperationMappingLinkKey> sortKeyElements(String operationMappingName, List<Element> keyElements) {
        OperationMappingLinkKey[] sortedMappingProgramKeys = new OperationMappingLinkKey[keyElements.size()];
        keyElements.forEach(keyElement -> {
            String id = XmlJdom2Utils.getAttribute(keyElement, "oid")
                    .orElseThrow(() -> new IllegalStateException(String.format(
                            "Cannot sort mapping programs for operation mapping %s, because key element doesn't contain oid attribute",
                            operationMappingName
                    )))
                    .getValue();
            String typeId = XmlJdom2Utils.getAttribute(keyElement, "typeID")
                    .orElseThrow(() -> new IllegalStateException(String.format(
                            "Cannot sort mapping programs for operation mapping %s, because key element doesn't contain typeID attribute",
                            operationMappingName
                    )))
                    .getValue();
            // key sits in lnk, which sits in lnkRole, so the grandparent holds the kpos.
            Element lnkRoleElement = keyElement.getParentElement().getParentElement();
            int pos = Integer.parseInt(
                    XmlJdom2Utils.getAttribute(lnkRoleElement, "kpos")
                            .orElseThrow(() -> new IllegalStateException(String.format(
                                    "Cannot sort mapping programs for operation mapping %s, because lnkRole element doesn't contain kpos attribute",
                                    operationMappingName
                            )))
                            .getValue()
            );
            // kpos is also kept in the key, because message mappings carry it into
            // MessageMappingEntity.
            sortedMappingProgramKeys[pos] = new OperationMappingLinkKey(id, typeId, pos);
        });
        return Arrays.asList(sortedMappingProgramKeys);
    }

    private XmlModifier createXmlModifier() {
        return XmlModifier.builder()
                .removeExternalDTDs(0)
                .removeXmlDeclaration(1)
                .build();
    }

    /**
     * The expression body wraps the incoming content in CONTENT_MODIFIER_BODY, and the property
     * and header tables are left empty.
     */
    private ContentModifier createContentModifier() {
        return ContentModifier.builder()
                .bodyType(ContentModifierBodyType.EXPRESSION)
                .propertyTable("")
                .headerTable("")
                .wrapContent(CONTENT_MODIFIER_BODY)
                .build();
    }

    /**
     * Splits on the target message element. With a namespace, the prefix binding follows the path
     * in the same string, e.g. name "Order" and namespace "urn:a" give //splitterNs:Order
     * xmlns:splitterNs="urn:a". A null or empty namespace gives //Order.
     */
    private Splitter createSplitter(String targetMessageName, String xmlNamespace) {
        String xpath;

        if (StringUtils.isNotEmpty(xmlNamespace)) {
            xpath = String.format("//splitterNs:%s xmlns:splitterNs=\"%s\"", targetMessageName, xmlNamespace);
        } else {
            xpath = String.format("//%s", targetMessageName);
        }

        return Splitter.builder()
                .expressionType(SplitterExpressionType.XPATH)
                .splitExprValue(xpath)
                .build();
    }

    private Filter createFilter(String targetMessageName) {
        return Filter.builder()
                .xpathType(FilterXPathType.NODE)
                .wrapContent(String.format("//*[local-name()='%s']", targetMessageName))
                .build();
    }

    /**
     * One link read from the XML: oid is matched against child external ids, typeId decides the
     * ABAP fallback, and kpos gives the program's position.
     */
    @Getter
    @ToString
    @AllArgsConstructor
    private static class OperationMappingLinkKey {

        private String oid;
        private String typeId;
        private int kpos;
    }
}
