/*
 * Handler that ignores the previous result and passes the input on unchanged as a one-element
 * list.
 */
package com.garravan.irt.devops.pitocpimigration.conversion;

import java.util.Collections;
import java.util.List;

public class DummyConversionHandler extends ConversionHandler {

    @Override
    public List<ConversionInputData> handle(MainProcessConversionResult resultFromPreviousStage, ConversionInputData conversionInputData) {
        return Collections.singletonList(conversionInputData);
    }
}
