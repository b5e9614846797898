/*
 * Converts conditions from the directory web-service DTO form into SAP XI condition objects, and
 * offers small factory methods for building both forms. mapCondition walks the DTO: each
 * AtomicConditionBlock becomes one Minterm, and each AtomicCondition inside it becomes an
 * Expression. The left and right extractors of that Expression are converted by mapExtractor
 * according to their type code. The createWs* and createXi* helpers build the same shapes directly
 * from parts, which lets callers assemble one form to compare with the other.
 */
package com.garravan.irt.devops.transport.transportprocess.execution.pi.icoximodelupdate;

import com.garravan.integration.directory.dto.AtomicCondition;
import com.garravan.integration.directory.dto.AtomicConditionBlock;
import com.garravan.integration.directory.dto.ExtractorTypeCode;
import com.sap.aii.ib.bom.condition.Condition;
import com.sap.aii.ib.bom.condition.Expression;
import com.sap.aii.ib.bom.condition.Minterm;
import com.sap.aii.utilxi.extractor.Extractor;
import com.sap.aii.utilxi.misc.api.BaseException;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class WsToXiConditionMapper {

    private static final Logger log = LoggerFactory.getLogger(WsToXiConditionMapper.class);

    /**
     * A null DTO yields null instead of an empty condition. Blocks and conditions keep their list
     * order, so a DTO with two blocks of one and two conditions gives two minterms holding one and
     * two expressions.
     */
    public static Condition mapCondition(com.garravan.integration.directory.dto.Condition wsCondition) throws BaseException {
        if (wsCondition == null) {
            return null;
        }

        Condition xiCondition = new Condition();
        for (AtomicConditionBlock wsConditionBlock : wsCondition.getAtomicConditionBlock()) {
            Minterm minterm = new Minterm();
            // The minterm is attached before it is filled. It still receives its expressions,
            // because the loop below adds to the same object.
            xiCondition.addMinterm(minterm);
            for (AtomicCondition atomicCondition : wsConditionBlock.getAtomicCondition()) {
                minterm.addExpression(
                    createXiExpression(
                        mapExtractor(atomicCondition.getLeftExtractor()),
                        mapExtractor(atomicCondition.getRightExtractor()),
                        atomicCondition.getOperator()
                    )
                );
            }
        }
        // Validation runs only after every minterm and expression has been added, so it sees the
        // complete condition. This step is not applied by createXiCondition below.
        xiCondition.check();

        return xiCondition;
    }

    /**
     * A null extractor maps to null, so a missing side of an AtomicCondition becomes a null side
     * of the Expression. A null type ID makes the switch throw NullPointerException. XPath
     * extractors are always created with multiline set to true.
     */
    public static Extractor mapExtractor(com.garravan.integration.directory.dto.Extractor wsExtractor) {
        if (wsExtractor == null) {
            return null;
        }
        switch (wsExtractor.getTypeID()) {
            case X_PATH:
                return createXiXPathExtractor(wsExtractor.getDatatype(), wsExtractor.getValue(), true);
            case CONSTANT:
                return createXiConstantExtractor(wsExtractor.getDatatype(), wsExtractor.getValue());
            case TECHNICAL_CONTEXT_OBJECT:
                return createXiTechnicalContextObjectExtractor(wsExtractor.getContextObjectName(), wsExtractor.getContextObjectNamespace());
            case MESSAGE_HEADER_FIELD:
                return createXiMessageHeaderExtractor(wsExtractor.getContextObjectName());
            case CONTEXT_OBJECT:
                // Context-object extractors are rejected outright, so any condition that contains
                // one fails the whole mapCondition call.
                throw new IllegalArgumentException("Recovery of conditions that use context objects is not supported at that moment");
            default:
                throw new IllegalArgumentException("Unexpected extractor type: " + wsExtractor.getTypeID());
        }
    }

    /**
     * The blocks are appended to the DTO's own block list in argument order. Calling it with no
     * arguments gives a condition with no blocks.
     */
    public static com.garravan.integration.directory.dto.Condition createWsCondition(AtomicConditionBlock... atomicConditionBlocks) {
        com.garravan.integration.directory.dto.Condition wsCondition = new com.garravan.integration.directory.dto.Condition();

        wsCondition.getAtomicConditionBlock().addAll(Arrays.asList(atomicConditionBlocks));

        return wsCondition;
    }

    public static AtomicConditionBlock createWsAtomicConditionBlock(AtomicCondition... atomicConditions) {
        AtomicConditionBlock conditionBlock = new AtomicConditionBlock();
        conditionBlock.getAtomicCondition().addAll(Arrays.asList(atomicConditions));
        return conditionBlock;
    }

    public static AtomicCondition createWsAtomicCondition(
        com.garravan.integration.directory.dto.Extractor leftExtractor,
        com.garravan.integration.directory.dto.Extractor rightExtractor,
        String operator
    ) {
        AtomicCondition atomicCondition = new AtomicCondition();
        atomicCondition.setLeftExtractor(leftExtractor);
        atomicCondition.setRightExtractor(rightExtractor);
        atomicCondition.setOperator(operator);
        return atomicCondition;
    }

    public static com.garravan.integration.directory.dto.Extractor createWsConditionXPathExtractor(String dataType, String value) {
        return createWsConditionExtractor(ExtractorTypeCode.X_PATH, dataType, null, null, value);
    }

    public static com.garravan.integration.directory.dto.Extractor createWsConditionConstantExtractor(String dataType, String value) {
        return createWsConditionExtractor(ExtractorTypeCode.CONSTANT, dataType, null, null, value);
    }

    public static com.garravan.integration.directory.dto.Extractor createWsConditionTechnicalContextObjectExtractor(
        String contextObjectName,
        String contextObjectNamespace
    ) {
        // Technical context objects are always typed as xsd:string and carry an empty value. Name
        // and namespace identify the object instead.
        return createWsConditionExtractor(ExtractorTypeCode.TECHNICAL_CONTEXT_OBJECT, "xsd:string", contextObjectName, contextObjectNamespace, "");
    }

    public static com.garravan.integration.directory.dto.Extractor createWsConditionMessageHeaderExtractor(String contextObjectName) {
        // Message header extractors use a fixed namespace, so only the field name varies.
        return createWsConditionExtractor(ExtractorTypeCode.MESSAGE_HEADER_FIELD, "xsd:string", contextObjectName, "http://sap.com/xi/XI/System", "");
    }

    /**
     * Fields that do not apply to a type are passed as null or empty by the wrappers above, and
     * are stored as given.
     */
    public static com.garravan.integration.directory.dto.Extractor createWsConditionExtractor(
        ExtractorTypeCode typeId,
        String dataType,
        String contextObjectName,
        String contextObjectNamespace,
        String value) {

        com.garravan.integration.directory.dto.Extractor extractor = new com.garravan.integration.directory.dto.Extractor();
        extractor.setTypeID(typeId);
        extractor.setDatatype(dataType);
        extractor.setContextObjectName(contextObjectName);
        extractor.setContextObjectNamespace(contextObjectNamespace);
        extractor.setValue(value);
        return extractor;
    }


    /**
     * Minterms are added in argument order without validation, unlike mapCondition.
     */
    public static Condition createXiCondition(Minterm... minterms) {
        Condition xiCondition = new Condition();

        for (Minterm minterm : minterms) {
            xiCondition.addMinterm(minterm);
        }
        return xiCondition;
    }

    public static Minterm createXiMinterm(Expression... expressions) {
        Minterm minterm = new Minterm();

        for (Expression expression : expressions) {
            minterm.addExpression(expression);
        }
        return minterm;
    }

    public static Expression createXiExpression(Extractor leftExtractor, Extractor rightExtractor, String operator) {
        Expression xiExpression = new Expression();
        xiExpression.setLeftSide(leftExtractor);
        xiExpression.setRightSide(rightExtractor);
        xiExpression.setOperator(operator);
        return xiExpression;
    }

    public static Extractor createXiXPathExtractor(String dataType, String xPath, boolean multiline) {
        // The XI factory takes the XPath first and the data type second, the reverse of this
        // method's parameters.
        return Extractor.createExtractorXP(xPath, dataType, multiline);
    }

    public static Extractor createXiConstantExtractor(String dataType, String value) {
        // The constant extractor likewise takes the value before the data type.
        return Extractor.createExtractorKO(value, dataType);
    }

    public static Extractor createXiTechnicalContextObjectExtractor(String contextObjectName, String contextObjectNamespace) {
        // The namespace is passed before the name, the reverse of this method's parameter order.
        return Extractor.createExtractorCOTEC(contextObjectNamespace, contextObjectName);
    }

    public static Extractor createXiMessageHeaderExtractor(String contextObjectName) {
        return Extractor.createExtractorHE(contextObjectName);
    }


}
