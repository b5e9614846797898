/*
 * Converts an already-built component graph of a main process, and for the LOCAL_PROCESSES profile
 * also its local processes and their exception subprocesses, into CPI iFlow BPMN XML. Each process
 * is flattened depth-first into an ordered list with depths. A canvas width is derived from the
 * deepest component, and a type-specific converter then writes each component into one shared
 * BpmnConverterContext before the enclosing participant shape is drawn. The context must be
 * switched to each local process, and then to its exception subprocess, before their components
 * are converted. The finished model is validated and serialized, its diagram is optionally swapped
 * for an externally computed one, subprocesses are expanded, and namespace prefixes are rewritten
 * into iFlow form.
 */
package com.garravan.irt.devops.pitocpimigration.bpmn.converter;

import com.garravan.irt.common.model.ctt.IFlowBpmnModelInstance;
import com.garravan.irt.devops.pitocpimigration.bpmn.diagrambuilder.DrawShape;
import com.garravan.irt.devops.pitocpimigration.bpmn.dto.GraphToBpmnConversionResult;
import com.garravan.irt.devops.pitocpimigration.conversion.ConversionException;
import com.garravan.irt.devops.pitocpimigration.conversion.ConversionResult;
import com.garravan.irt.devops.pitocpimigration.conversion.ExceptionSubprocessConversionResult;
import com.garravan.irt.devops.pitocpimigration.conversion.LocalProcessConversionResult;
import com.garravan.irt.devops.pitocpimigration.conversion.MainProcessConversionResult;
import com.garravan.irt.devops.pitocpimigration.conversion.localintegrationprocesses.LocalIntegrationProcessesCreator;
import com.garravan.irt.devops.pitocpimigration.conversion.xslt.XsltData;
import com.garravan.irt.devops.pitocpimigration.conversion.xslt.XsltKey;
import com.garravan.irt.devops.pitocpimigration.dto.MigrationOptions;
import com.garravan.irt.devops.pitocpimigration.dto.ProfileType;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogData;
import com.garravan.irt.devops.pitocpimigration.model.component.CPIComponentType;
import com.garravan.irt.devops.pitocpimigration.model.component.CPIFlowComponent;
import com.garravan.irt.devops.pitocpimigration.model.component.CpiFlowComponentsWithNextAndSameDepth;
import com.garravan.irt.devops.pitocpimigration.model.edge.CPIIFlowEdge;
import com.garravan.irt.devops.pitocpimigration.utils.BpmnUtils;
import com.garravan.irt.devops.pitocpimigration.utils.XmlJdom2Utils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.camunda.bpm.model.bpmn.Bpmn;
import org.jdom2.Attribute;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.Namespace;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GraphToBpmnConverter {

    private static final Logger log = LoggerFactory.getLogger(GraphToBpmnConverter.class);

    private final MigrationOptions migrationOptions;
    /**
     * Empty when built with the single-argument constructor; only handed on to
     * LocalIntegrationProcessesCreator.
     */
    private final Map<XsltKey, XsltData> xsltMap;
    /**
     * Stays null unless withMigrationLogData is called, and is passed as is to every converter and
     * to the local process creator.
     */
    private MigrationLogData migrationLogData;

    public GraphToBpmnConverter(MigrationOptions migrationOptions) {
        this.migrationOptions = migrationOptions;
        this.xsltMap = Collections.emptyMap();
    }

    public GraphToBpmnConverter(MigrationOptions migrationOptions, Map<XsltKey, XsltData> xsltMap) {
        this.migrationOptions = migrationOptions;
        this.xsltMap = xsltMap;
    }

    /**
     * Returns this so it can be chained after construction; it must run before convert for the log
     * data to reach the converters.
     */
    public GraphToBpmnConverter withMigrationLogData(MigrationLogData migrationLogData) {
        this.migrationLogData = migrationLogData;
        return this;
    }

    @Deprecated
    public GraphToBpmnConversionResult convert(MainProcessConversionResult conversionResult) {
        // Passing null makes the StringUtils.isNotEmpty check fail later, so the generated
        // BPMNDiagram is kept.
        return convert(conversionResult, null);
    }

    public GraphToBpmnConversionResult convert(MainProcessConversionResult conversionResult, String bpmnXmlCalculatedExternally) {

        List<LocalProcessConversionResult> localProcessConversionResults;
        // Any other profile yields an empty list, so the local process loop below does nothing.
        if (ProfileType.LOCAL_PROCESSES.equals(migrationOptions.getProfileType())) {
            LocalIntegrationProcessesCreator localIntegrationProcessesCreator =
                new LocalIntegrationProcessesCreator(migrationOptions, xsltMap).withMigrationLogData(migrationLogData);
            localProcessConversionResults = localIntegrationProcessesCreator.create(conversionResult);
        } else {
            localProcessConversionResults = Collections.emptyList();
        }

        CPIFlowComponent rootCpiFlowComponent = conversionResult.getRootElement();
        List<CPIFlowComponent> orderedCpiFlowComponents = new ArrayList<>();
        // Starts at depth 0 on the root; the list order is also the order in which components are
        // converted.
        buildOrderedListOfCPIFlowComponents(conversionResult, rootCpiFlowComponent, orderedCpiFlowComponents, 0);

        int canvasWidth = calculateCanvasWidth(orderedCpiFlowComponents, ConversionResult.IntegrationProcessType.MAIN);

        BpmnConverterContext bpmnConverterContext = new BpmnConverterContext(conversionResult);
        // The main element converter runs with a null component, before any component converter,
        // so the shared context is prepared first; the canvas width is stored afterwards, but
        // still before any component is converted.
        ConverterFactory.getMainElementConverter()
            .withMigrationLogData(migrationLogData)
            .convert(bpmnConverterContext, null);
        bpmnConverterContext.setCanvasWidth(canvasWidth);
        convertOrderedCpiIFlowElements(
            orderedCpiFlowComponents,
            bpmnConverterContext
        );
        // Drawn only after all main components are converted, so the context's canvas height
        // already covers them; 100 and 50 are added as margins to height and width.
        DrawShape.drawElementShape(bpmnConverterContext, bpmnConverterContext.getParticipant(), 160, 0, bpmnConverterContext.getCanvasHeight() + 100, bpmnConverterContext.getCanvasWidth() + 50);

        for (LocalProcessConversionResult localProcessConversionResult : localProcessConversionResults) {
            // The context must point at this local process before its converters run, or their
            // output would land in the previous process.
            bpmnConverterContext.useLocalProcessConversionResult(localProcessConversionResult);

            // Saved so the local participant box can start 50 above the point where this process's
            // drawing began.
            int canvasHeightBeforeProcessingLocalIntegrationProcess = bpmnConverterContext.getCanvasHeight();

            List<CPIFlowComponent> localProcessOrderedCpiFlowComponents = new ArrayList<>();
            buildOrderedListOfCPIFlowComponents(
                localProcessConversionResult,
                localProcessConversionResult.getRootElement(),
                localProcessOrderedCpiFlowComponents,
                0
            );

            // Local processes use (maxDepth + 1) * 200: a max depth of 3 gives 800 here but 600
            // for the main process.
            canvasWidth = calculateCanvasWidth(localProcessOrderedCpiFlowComponents, ConversionResult.IntegrationProcessType.LOCAL);
            bpmnConverterContext.setCanvasWidth(canvasWidth);

            LocalIntegrationProcessConverter localIntegrationProcessConverter = new LocalIntegrationProcessConverter();
            localIntegrationProcessConverter.convert(bpmnConverterContext, null);

            convertOrderedCpiIFlowElements(localProcessOrderedCpiFlowComponents, bpmnConverterContext);

            ExceptionSubprocessConversionResult exceptionSubprocessConversionResult = localProcessConversionResult.getExceptionSubprocessConversionResult();
            // An extra 200 in height leaves room for the exception subprocess box, which is drawn
            // near the bottom of the canvas.
            int height = bpmnConverterContext.getLocalCanvasHeight();
            if (exceptionSubprocessConversionResult != null) {
                height += 200;
            }
            int width = bpmnConverterContext.getCanvasWidth() + 100;

            DrawShape.drawElementShape(
                bpmnConverterContext,
                bpmnConverterContext.getLocalParticipant(),
                CPIComponentType.SENDER.equals(localProcessConversionResult.getRootElement().getCpiComponentType()) ? 160 : -50,
                canvasHeightBeforeProcessingLocalIntegrationProcess - 50,
                height,
                width
            );

            if (exceptionSubprocessConversionResult == null) {
                continue;
            }

            // Switches the context to the current local process's exception subprocess, so the
            // following converters write into it.
            bpmnConverterContext.useExceptionSubprocessConversionResult();

            List<CPIFlowComponent> exceptionSubprocessOrderedCpiFlowComponents = new ArrayList<>();
            buildOrderedListOfCPIFlowComponents(
                exceptionSubprocessConversionResult,
                exceptionSubprocessConversionResult.getRootElement(),
                exceptionSubprocessOrderedCpiFlowComponents,
                0
            );

            ExceptionSubprocessConverter exceptionSubprocessConverter = new ExceptionSubprocessConverter();
            exceptionSubprocessConverter.convert(bpmnConverterContext, null);

            convertOrderedCpiIFlowElements(exceptionSubprocessOrderedCpiFlowComponents, bpmnConverterContext);

            // Fixed 150 by 600 box, placed 180 above the current canvas height, that is, inside
            // the space reserved above.
            DrawShape.drawElementShape(
                bpmnConverterContext,
                bpmnConverterContext.getExceptionSubProcess(),
                -40,
                bpmnConverterContext.getCanvasHeight() - 180,
                150,
                600
            );
        }

        // Throws if the assembled model fails BPMN schema validation, so no XML is produced from
        // an invalid model.
        Bpmn.validateModel(bpmnConverterContext.getModelInstance());

        String bpmnXml = expandSubprocessesAndReplaceBpmnDiagramIfPossible(
            bpmnXmlCalculatedExternally,
            Bpmn.convertToString(bpmnConverterContext.getModelInstance())
        );

        // Namespace customization runs last, on the XML after diagram replacement and subprocess
        // expansion.
        return GraphToBpmnConversionResult.of(
            customizeBpmnXmlToCpiIflowStructure(bpmnXml),
            bpmnConverterContext.getPiReceiverInfoToIFlowElementId()
        );
    }

    /**
     * The converter comes from the component type, and each component also gets the neighbour
     * lists computed from its position in the ordered list, so the list must be in depth-first
     * order with depths already set.
     */
    private void convertOrderedCpiIFlowElements(List<CPIFlowComponent> orderedCpiFlowComponents, BpmnConverterContext bpmnConverterContext) {
        log.debug("Convert ordered elements of {}", bpmnConverterContext.getCurrentProcessId());
        for (int i = 0; i < orderedCpiFlowComponents.size(); i++) {
            CPIFlowComponent cpiFlowComponent = orderedCpiFlowComponents.get(i);
            log.debug("{}: {}", i, cpiFlowComponent.getName());
            AbstractConverter converter = ConverterFactory.getConverter(cpiFlowComponent.getCpiComponentType())
                .withMigrationLogData(migrationLogData);
            CpiFlowComponentsWithNextAndSameDepth cpiFlowComponentsWithNextAndSameDepth =
                calculateCpiFlowComponentsWithNextAndSameDepth(orderedCpiFlowComponents, i);
            converter.convert(bpmnConverterContext, cpiFlowComponent, cpiFlowComponentsWithNextAndSameDepth);
        }
    }

    /**
     * If any step fails, the exception is logged and the unmodified serialized XML is returned, so
     * neither the diagram swap nor subprocess expansion is applied; bpmnXml is reassigned only
     * once every step has succeeded.
     */
    private String expandSubprocessesAndReplaceBpmnDiagramIfPossible(String bpmnXmlCalculatedExternally, String bpmnXml) {
        try {
            Document currentBpmnDocument = XmlJdom2Utils.getDocument(bpmnXml.getBytes(StandardCharsets.UTF_8));
            if (StringUtils.isNotEmpty(bpmnXmlCalculatedExternally)) {
                Element oldBpmnDiagram = getBpmnDiagramElement(currentBpmnDocument);
                // Removing the generated diagram first leaves exactly one BPMNDiagram in the
                // document.
                oldBpmnDiagram.detach();

                Document bpmnDocumentCalculatedExternally = XmlJdom2Utils.getDocument(bpmnXmlCalculatedExternally.getBytes(StandardCharsets.UTF_8));
                Element newBpmnDiagram = getBpmnDiagramElement(bpmnDocumentCalculatedExternally);
                // A JDOM element can have only one parent, so it must be detached from its source
                // document before it is added here.
                newBpmnDiagram.detach();

                currentBpmnDocument.getRootElement().addContent(newBpmnDiagram);
            }
            BpmnUtils.expandSubprocesses(currentBpmnDocument);
            bpmnXml = XmlJdom2Utils.xmlDocumentToString(currentBpmnDocument);
        } catch (Exception ex) {
            log.error("Can't replace BPMN diagram: ", ex);
        }
        return bpmnXml;
    }

    /**
     * Matching on local-name() finds the diagram whatever prefix it uses; if none exists, the
     * IllegalArgumentException is caught in expandSubprocessesAndReplaceBpmnDiagramIfPossible.
     */
    private Element getBpmnDiagramElement(Document document) {
        return XmlJdom2Utils
            .getSingleElementByXPath(document, "//*[local-name()='BPMNDiagram']")
            .orElseThrow(() -> new IllegalArgumentException("BPMN model doesn't have BPMNDiagram element"));
    }

    /**
     * Builds neighbour lists for the component at index. Example list: S(depth 0), R router(1),
     * A(2), B(3), C(2). For A, the closest shallower element is R, a router, so its siblings are
     * R's children [A, C], and A gets (empty, [A, C]). For S no shallower element exists, so S
     * itself is used; S is not a router, its only child R is, so S gets ([A, C], empty).
     */
    CpiFlowComponentsWithNextAndSameDepth calculateCpiFlowComponentsWithNextAndSameDepth(
        List<CPIFlowComponent> orderedCpiFlowComponents,
        int index
    ) {
        CPIFlowComponent cpiFlowComponent = orderedCpiFlowComponents.get(index);
        CPIFlowComponent cpiFlowComponentWithPreviousDepth =
            getTheClosestCPIFlowComponentWithPreviousDepth(orderedCpiFlowComponents, index);
        List<CPIFlowComponent> cpiFlowComponentsWithNextDepth =
            getCpiFlowComponentsWithNextDepth(orderedCpiFlowComponents, index);

        CpiFlowComponentsWithNextAndSameDepth cpiFlowComponentsWithNextAndSameDepth;
        // The parent is a branching element, so the current component is one branch of it and gets
        // the list of all branches.
        if (cpiFlowComponentWithPreviousDepth.getCpiComponentType() == CPIComponentType.ROUTER
            || cpiFlowComponentWithPreviousDepth.getCpiComponentType() == CPIComponentType.PARALLEL_MULTICAST) {
            List<CPIFlowComponent> cpiFlowComponentsWithTheSameDepth =
                getCpiFlowComponentsWithNextDepth(
                    orderedCpiFlowComponents,
                    orderedCpiFlowComponents.indexOf(cpiFlowComponentWithPreviousDepth)
                );
            // A router or multicast nested inside a branch also needs its own branches as the
            // next-depth list.
            if (cpiFlowComponent.getCpiComponentType() == CPIComponentType.ROUTER
                || cpiFlowComponent.getCpiComponentType() == CPIComponentType.PARALLEL_MULTICAST) {
                cpiFlowComponentsWithNextAndSameDepth =
                    new CpiFlowComponentsWithNextAndSameDepth(
                        cpiFlowComponentsWithNextDepth,
                        cpiFlowComponentsWithTheSameDepth);
            } else {
                cpiFlowComponentsWithNextAndSameDepth =
                    new CpiFlowComponentsWithNextAndSameDepth(
                        new ArrayList<>(),
                        cpiFlowComponentsWithTheSameDepth);
            }
        } else {
            // A single child that is a router or multicast makes that child's branches the
            // next-depth list, for example S above.
            if (cpiFlowComponentsWithNextDepth.size() == 1
                && (cpiFlowComponentsWithNextDepth.get(0).getCpiComponentType() == CPIComponentType.ROUTER
                || cpiFlowComponentsWithNextDepth.get(0).getCpiComponentType() == CPIComponentType.PARALLEL_MULTICAST)) {
                cpiFlowComponentsWithNextAndSameDepth =
                    new CpiFlowComponentsWithNextAndSameDepth(
                        getCpiFlowComponentsWithNextDepth(
                            orderedCpiFlowComponents,
                            orderedCpiFlowComponents.indexOf(cpiFlowComponentsWithNextDepth.get(0))
                        ),
                        new ArrayList<>()
                    );
            } else {
                if (cpiFlowComponent.getCpiComponentType() == CPIComponentType.ROUTER
                    || cpiFlowComponent.getCpiComponentType() == CPIComponentType.PARALLEL_MULTICAST) {
                    // A branching element whose parent does not branch gets only its own branches.
                    cpiFlowComponentsWithNextAndSameDepth = new CpiFlowComponentsWithNextAndSameDepth(
                        cpiFlowComponentsWithNextDepth,
                        new ArrayList<>()
                    );
                } else {
                    // Plain components outside any branching context get the default instance.
                    cpiFlowComponentsWithNextAndSameDepth = new CpiFlowComponentsWithNextAndSameDepth();
                }
            }
        }
        return cpiFlowComponentsWithNextAndSameDepth;
    }

    /**
     * Recursive pre-order walk that appends each component and sets its depth in place. A
     * component reached through several edges is appended once per path and keeps the depth of its
     * last visit.
     */
    private void buildOrderedListOfCPIFlowComponents(
        ConversionResult conversionResult,
        CPIFlowComponent cpiFlowComponent,
        List<CPIFlowComponent> cpiFlowComponents,
        int depth
    ) {
        // Post-increment stores the current depth on this component, while its children are
        // visited at depth + 1.
        cpiFlowComponent.setDepth(depth++);

        cpiFlowComponents.add(cpiFlowComponent);
        Set<CPIIFlowEdge> outgoingEdges = conversionResult.outgoingEdgesOf(cpiFlowComponent);
        // Multicast branches are ordered by the number in names of the form "Branch N",
        // numerically, so "Branch 2" comes before "Branch 10". A name not of that form is left
        // unchanged by replaceAll, so toInt gives 0 and it sorts first. LinkedHashSet keeps the
        // sorted order.
        if (CPIComponentType.PARALLEL_MULTICAST.equals(cpiFlowComponent.getCpiComponentType())) {
            outgoingEdges = outgoingEdges
                .stream()
                .sorted(Comparator.comparing(outgoingEdge -> NumberUtils.toInt(outgoingEdge.getName().replaceAll("^Branch (\\d+)$", "$1"), 0)))
                .collect(Collectors.toCollection(LinkedHashSet::new));
        }
        for (CPIIFlowEdge outgoingEdge : outgoingEdges) {
            CPIFlowComponent nextCpiFlowComponent = conversionResult.getEdgeTarget(outgoingEdge);
            buildOrderedListOfCPIFlowComponents(conversionResult, nextCpiFlowComponent, cpiFlowComponents, depth);
        }
    }

    /**
     * Senders and receivers are ignored when finding the max depth. For S(0), A(1), B(2),
     * receiver(3), maxDepth is 2, so the main width is 400. A main process whose only non-sender,
     * non-receiver components are at depth 0 gets 0 and throws.
     */
    private int calculateCanvasWidth(List<CPIFlowComponent> orderedCpiFlowComponents, ConversionResult.IntegrationProcessType integrationProcessType) {
        int maxDepth = orderedCpiFlowComponents
            .stream()
            .filter(cpiFlowComponent -> !Arrays.asList(CPIComponentType.SENDER, CPIComponentType.RECEIVER).contains(cpiFlowComponent.getCpiComponentType()))
            .mapToInt(CPIFlowComponent::getDepth)
            .max()
            .orElse(0);
        int canvasWidth;
        if (ConversionResult.IntegrationProcessType.MAIN.equals(integrationProcessType)) {
            canvasWidth = maxDepth * 200;
        } else {
            canvasWidth = (maxDepth + 1) * 200;
        }
        if (canvasWidth <= 0) {
            throw new ConversionException(
                String.format("Canvas width calculated as %d but it should be greater than 0", canvasWidth)
            );
        }
        return canvasWidth;
    }

    /**
     * Parses the XML, renames the ns0 prefix to ifl throughout the tree, serializes, and then
     * prefixes BPMN element names by plain text replacement. Parse failures become
     * IllegalArgumentException.
     */
    private String customizeBpmnXmlToCpiIflowStructure(String bpmnXml) {
        String bpmnXmlCpiIflow;
        try {
            Document document = XmlJdom2Utils.getDocument(bpmnXml.getBytes(StandardCharsets.UTF_8));
            Element rootElement = document.getRootElement();
            Namespace namespace = rootElement.getNamespace("ns0");
            updateNsPrefixRecursively(rootElement, namespace, Namespace.getNamespace("ifl", namespace.getURI()));
            bpmnXmlCpiIflow = XmlJdom2Utils.xmlElementToString(rootElement);
        } catch (IOException | JDOMException ex) {
            throw new IllegalArgumentException("Cannot customize BPMN xml to CPI IFlow structure: " + ex.getMessage(), ex);
        }
        // The default namespace declaration becomes a bpmn2 declaration, so every element that was
        // unprefixed has to gain bpmn2: through the replacements below.
        bpmnXmlCpiIflow = bpmnXmlCpiIflow.replace("xmlns=", "xmlns:bpmn2=");
        // Must run while the tag is still "<definitions "; once it becomes "<bpmn2:definitions"
        // this pattern no longer matches. The xsi declaration is needed by the xsi:type added to
        // conditionExpression.
        bpmnXmlCpiIflow = bpmnXmlCpiIflow.replace("<definitions ", "<definitions xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" ");
        bpmnXmlCpiIflow = IFlowBpmnModelInstance.replaceNamespaceForKeyAndValueProperties(bpmnXmlCpiIflow, "ifl:key", "key", "ifl:value", "value");
        bpmnXmlCpiIflow = bpmnXmlCpiIflow.replace("<definitions", "<bpmn2:definitions");
        bpmnXmlCpiIflow = bpmnXmlCpiIflow.replace("</definitions>", "</bpmn2:definitions>");
        bpmnXmlCpiIflow = bpmnXmlCpiIflow.replace("<collaboration", "<bpmn2:collaboration");
        bpmnXmlCpiIflow = bpmnXmlCpiIflow.replace("</collaboration>", "</bpmn2:collaboration>");
        bpmnXmlCpiIflow = bpmnXmlCpiIflow.replace("<participant", "<bpmn2:participant");
        bpmnXmlCpiIflow = bpmnXmlCpiIflow.replace("</participant>", "</bpmn2:participant>");
        bpmnXmlCpiIflow = bpmnXmlCpiIflow.replace("<extensionElements", "<bpmn2:extensionElements");
        bpmnXmlCpiIflow = bpmnXmlCpiIflow.replace("</extensionElements>", "</bpmn2:extensionElements>");
        bpmnXmlCpiIflow = bpmnXmlCpiIflow.replace("<messageFlow", "<bpmn2:messageFlow");
        bpmnXmlCpiIflow = bpmnXmlCpiIflow.replace("</messageFlow>", "</bpmn2:messageFlow>");
        bpmnXmlCpiIflow = bpmnXmlCpiIflow.replace("<messageEventDefinition", "<bpmn2:messageEventDefinition");
        bpmnXmlCpiIflow = bpmnXmlCpiIflow.replace("</messageEventDefinition>", "");
        bpmnXmlCpiIflow = bpmnXmlCpiIflow.replace("<errorEventDefinition", "<bpmn2:errorEventDefinition");
        bpmnXmlCpiIflow = bpmnXmlCpiIflow.replace("</errorEventDefinition>", "</bpmn2:errorEventDefinition>");
        bpmnXmlCpiIflow = bpmnXmlCpiIflow.replace("<process", "<bpmn2:process");
        bpmnXmlCpiIflow = bpmnXmlCpiIflow.replace("</process>", "</bpmn2:process>");
        bpmnXmlCpiIflow = bpmnXmlCpiIflow.replace("<subProcess", "<bpmn2:subProcess");
        bpmnXmlCpiIflow = bpmnXmlCpiIflow.replace("</subProcess>", "</bpmn2:subProcess>");
        bpmnXmlCpiIflow = bpmnXmlCpiIflow.replace("<startEvent", "<bpmn2:startEvent");
        bpmnXmlCpiIflow = bpmnXmlCpiIflow.replace("</startEvent>", "</bpmn2:startEvent>");
        bpmnXmlCpiIflow = bpmnXmlCpiIflow.replace("<endEvent", "<bpmn2:endEvent");
        bpmnXmlCpiIflow = bpmnXmlCpiIflow.replace("</endEvent>", "</bpmn2:endEvent>");
        bpmnXmlCpiIflow = bpmnXmlCpiIflow.replace("<callActivity", "<bpmn2:callActivity");
        bpmnXmlCpiIflow = bpmnXmlCpiIflow.replace("</callActivity>", "</bpmn2:callActivity>");
        bpmnXmlCpiIflow = bpmnXmlCpiIflow.replace("<serviceTask", "<bpmn2:serviceTask");
        bpmnXmlCpiIflow = bpmnXmlCpiIflow.replace("</serviceTask>", "</bpmn2:serviceTask>");
        bpmnXmlCpiIflow = bpmnXmlCpiIflow.replace("<parallelGateway", "<bpmn2:parallelGateway");
        bpmnXmlCpiIflow = bpmnXmlCpiIflow.replace("</parallelGateway>", "</bpmn2:parallelGateway>");
        bpmnXmlCpiIflow = bpmnXmlCpiIflow.replace("<exclusiveGateway", "<bpmn2:exclusiveGateway");
        bpmnXmlCpiIflow = bpmnXmlCpiIflow.replace("</exclusiveGateway>", "</bpmn2:exclusiveGateway>");
        // Adds xsi:type with the formal expression type to each condition expression; this relies
        // on the xsi namespace declared on definitions above.
        bpmnXmlCpiIflow = bpmnXmlCpiIflow.replace("<conditionExpression", "<bpmn2:conditionExpression xsi:type=\"bpmn2:tFormalExpression\"");
        bpmnXmlCpiIflow = bpmnXmlCpiIflow.replace("</conditionExpression>", "</bpmn2:conditionExpression>");
        bpmnXmlCpiIflow = bpmnXmlCpiIflow.replace("<sequenceFlow", "<bpmn2:sequenceFlow");
        bpmnXmlCpiIflow = bpmnXmlCpiIflow.replace("</sequenceFlow>", "</bpmn2:sequenceFlow>");
        bpmnXmlCpiIflow = bpmnXmlCpiIflow.replace("<incoming", "<bpmn2:incoming");
        bpmnXmlCpiIflow = bpmnXmlCpiIflow.replace("</incoming>", "</bpmn2:incoming>");
        bpmnXmlCpiIflow = bpmnXmlCpiIflow.replace("<outgoing", "<bpmn2:outgoing");
        bpmnXmlCpiIflow = bpmnXmlCpiIflow.replace("</outgoing>", "</bpmn2:outgoing>");
        return bpmnXmlCpiIflow;
    }

    /**
     * Moves a prefix to a new one with the same URI: namespace declarations are swapped where they
     * are declared, and elements and attributes are re-bound by comparing prefix strings,
     * recursing into all child elements.
     */
    private void updateNsPrefixRecursively(final Element currentElement,
                                           final Namespace sourceNamespace,
                                           final Namespace targetNamespace) {
        if (currentElement.getAdditionalNamespaces().contains(sourceNamespace)) {
            currentElement.removeNamespaceDeclaration(sourceNamespace);
            currentElement.addNamespaceDeclaration(targetNamespace);
        }
        if (currentElement.getNamespacePrefix().equals(sourceNamespace.getPrefix())) {
            currentElement.setNamespace(targetNamespace);
        }
        for (Attribute attribute : currentElement.getAttributes()) {
            if (attribute.getNamespacePrefix().equals(sourceNamespace.getPrefix())) {
                attribute.setNamespace(targetNamespace);
            }
        }
        for (Element childElement : currentElement.getChildren()) {
            updateNsPrefixRecursively(childElement, sourceNamespace, targetNamespace);
        }
    }

    /**
     * In a pre-order list, scanning back for the nearest element one level shallower finds the
     * parent. When there is none, as for index 0, the first element is returned, which can be the
     * component itself.
     */
    private CPIFlowComponent getTheClosestCPIFlowComponentWithPreviousDepth(
        List<CPIFlowComponent> cpiFlowComponents,
        int currentCpiFlowComponentIndex
    ) {
        for (int ind = currentCpiFlowComponentIndex - 1; ind >= 0; ind--) {
            if (cpiFlowComponents.get(ind).getDepth() == cpiFlowComponents.get(currentCpiFlowComponentIndex).getDepth() - 1) {
                return cpiFlowComponents.get(ind);
            }
        }
        return cpiFlowComponents.get(0);
    }

    /**
     * Takes the elements after the current one up to the next element at the same depth, which is
     * the end of its subtree, then keeps only those one level deeper, its direct children. For R
     * in S(0), R(1), A(2), B(3), C(2), no later depth-1 element exists, so [A, B, C] is filtered
     * to [A, C].
     */
    private List<CPIFlowComponent> getCpiFlowComponentsWithNextDepth(List<CPIFlowComponent> cpiFlowComponents, int currentCpiFlowComponentIndex) {
        CPIFlowComponent currentCpiFlowComponent = cpiFlowComponents.get(currentCpiFlowComponentIndex);
        List<CPIFlowComponent> initialCpiFlowComponentsWithNextDepth =
            new ArrayList<>(cpiFlowComponents.subList(currentCpiFlowComponentIndex + 1, cpiFlowComponents.size()));
        List<CPIFlowComponent> cpiFlowComponentsWithNextDepth =
            initialCpiFlowComponentsWithNextDepth
                .stream()
                .filter(cpiFlowComponentWithNextDepth -> currentCpiFlowComponent.getDepth() == cpiFlowComponentWithNextDepth.getDepth())
                .findFirst()
                .map(cpiFlowComponent -> initialCpiFlowComponentsWithNextDepth.subList(0, initialCpiFlowComponentsWithNextDepth.indexOf(cpiFlowComponent)))
                .orElse(initialCpiFlowComponentsWithNextDepth);
        // removeIf works on a sublist view of the copied list, so only the copy changes, never the
        // caller's ordered list.
        cpiFlowComponentsWithNextDepth.removeIf(orderedCpiFlowComponent -> orderedCpiFlowComponent.getDepth() != currentCpiFlowComponent.getDepth() + 1);
        return cpiFlowComponentsWithNextDepth;
    }
}
