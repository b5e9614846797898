package com.garravan.irt.devops.pitocpimigration.model.component;

import com.garravan.integration.directory.dto.AtomicCondition;
import com.garravan.integration.directory.dto.Extractor;
import com.garravan.integration.directory.dto.ExtractorTypeCode;
import com.garravan.irt.devops.pitocpimigration.conversion.ConversionException;

/**
 * Enum for conditional statement operators<br/>
 * Example:
 * <pre>{@code <ns1:Condition type="Atomic">
 * <ns1:LeftExtractor typeID="XPath" value="/ns0:person/name"/>
 * <ns1:Operator>EQ</ns1:Operator>
 * <ns1:RightExtractor typeID="Constant" value="John"/>
 * </ns1:Condition>}</pre>
 *
 */
public enum PiConditionalOperators {
    NOT_EQUAL("NE", "!="),
    EQUAL("EQ", "="),
    CP("CP", "matches"),
    /**
     * EXIST has an empty CPI form because fromPiToCpiForm builds a count() expression for it
     * instead.
     */
    EXIST("EX", ""),
    /**
     * Here the PI form is a word, not a two-letter code, and fromPiForm matches it ignoring case.
     */
    CONTAINS("contains", "contains");

    private final String piForm;
    private final String cpiForm;

    PiConditionalOperators(String piForm, String cpiForm) {
        this.piForm = piForm;
        this.cpiForm = cpiForm;
    }

    /**
     * @return PI form of the operator
     */
    public String getPiForm() {
        return piForm;
    }

    /**
     * Parses {@link PiConditionalOperators} from string with PI form of conditional operator
     * @param piOperator PI conditional operator
     * @return {@link PiConditionalOperators} enum value
     */
    public static PiConditionalOperators fromPiForm(String piOperator) {
        for (PiConditionalOperators piConditionalOperator : PiConditionalOperators.values()) {
            if (piConditionalOperator.getPiForm().equalsIgnoreCase(piOperator)) {
                return piConditionalOperator;
            }
        }
        // Any operator that isn't listed, null included, fails the conversion instead of falling
        // back to a default.
        throw new ConversionException("Unsupported operator: " + piOperator);
    }

    /**
     * Builds value of xpath statement for router with CPI format based on corresponding PI statement.
     * @param condition atomic condition from PI
     * @return xpath statement in supported CPI format
     */
    public String fromPiToCpiForm(AtomicCondition condition) {
        StringBuilder buffer = new StringBuilder();

        switch (this) {
            case NOT_EQUAL:
            case EQUAL:
                validateRightExtractor(condition.getRightExtractor());
                // For example, left "/ns0:person/name", EQ, right "John" gives
                // /ns0:person/name[.='John'], and NE gives [.!='John']. The right value is put
                // inside quotes as it is, so an XPath right extractor becomes a quoted literal.
                buffer.append(condition.getLeftExtractor().getValue()).append("[.").append(cpiForm).append(
                    "'").append(condition.getRightExtractor().getValue()).append("']");
                break;
            case EXIST:
                // For example, "/a/b" becomes count(/a/b) > 0; the right extractor is not read.
                buffer.append("count(").append(condition.getLeftExtractor().getValue()).append(")").append(" > 0");
                break;
            case CP:
                // Converts the PI wildcards into regex: "+" becomes a single "." and "*" becomes
                // ".*", so "Jo*" gives matches(.,'^Jo.*$'). Other regex characters in the value
                // pass through as they are.
                String value = condition.getRightExtractor().getValue().replace("+", ".").replace("*", ".*");

                // This runs after the right value has already been read, so the value is always
                // computed before the type check can reject it.
                validateRightExtractor(condition.getRightExtractor());

                buffer.append(condition.getLeftExtractor().getValue());
                buffer.append("[");
                buffer.append(cpiForm);
                buffer.append("(.,'^");
                buffer.append(value);
                buffer.append("$')]");
                break;
            case CONTAINS:
                // For example, "/a" and "x" give /a[contains(.,'x')]; the right extractor type is not
                // validated for this operator.
                buffer.append(condition.getLeftExtractor().getValue()).append("[").append(cpiForm).append("(.,'").
                    append(condition.getRightExtractor().getValue()).append("')]");
                break;
            default:
                break;
        }
        return buffer.toString();
    }

    private void validateRightExtractor(Extractor e) {
        // Only XPath and Constant right extractors are accepted; any other type stops the
        // conversion with an exception.
        if (ExtractorTypeCode.X_PATH != e.getTypeID() && ExtractorTypeCode.CONSTANT != e.getTypeID()) {
            throw new ConversionException("Extractor type: " + e.getTypeID() + " not supported");
        }
    }
}
