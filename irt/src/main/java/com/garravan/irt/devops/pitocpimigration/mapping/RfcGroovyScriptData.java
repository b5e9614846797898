/*
 * Builds the text of a Groovy function stub from the name and parameter counts, with the template
 * element placed in a block comment inside the body. For example, name "f" with two inputs and one
 * output gives "def void f(String[] i1, String[] i2, Output O1, MappingContext context) {".
 */
package com.garravan.irt.devops.pitocpimigration.mapping;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class RfcGroovyScriptData {

    private String name;
    private String rfcTemplateElement;
    private int inputParamsNumber;
    private int outputParamsNumber;

    @SuppressWarnings("StringBufferReplaceableByString")
    public String buildFunction() {
        StringBuilder stringBuilder = new StringBuilder("def void ");
        stringBuilder.append(name).append("(");

        // Counts of zero add no parameters, leaving only MappingContext; MappingContext always
        // comes last, so no trailing comma remains.
        for (int i = 1; i <= inputParamsNumber; i++) {
            stringBuilder.append("String[] i").append(i).append(", ");
        }

        for (int i = 1; i <= outputParamsNumber; i++) {
            stringBuilder.append("Output O").append(i).append(", ");
        }

        stringBuilder.append("MappingContext context) {\n");
        stringBuilder.append("  //TODO remove function or fill it interface\n  \n  /*\n ");
        stringBuilder.append(rfcTemplateElement);
        stringBuilder.append("\n*/\n");
        stringBuilder.append("}\n\n");

        return stringBuilder.toString();
    }
}
