/*
 * Links a test integration object id to a test case id and carries optional extra data as a JSON
 * string. Equality, hash code and toString use only the two ids. Static helpers turn
 * AdditionalData into JSON and back through the shared jsonMapper, and they turn checked Jackson
 * failures into unchecked model exceptions. Setting the JSON string clears the cached deserialized
 * copy.
 */
package com.garravan.irt.common.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.garravan.irt.common.model.exception.DataDeserializationException;
import com.garravan.irt.common.model.exception.DataSerializationException;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

import java.io.IOException;
import java.io.Serializable;

@Data
@EqualsAndHashCode(callSuper = false, of = {"testIntegrationObjectId", "testCaseId"})
@ToString(callSuper = false, of = {"testIntegrationObjectId", "testCaseId"})
@NoArgsConstructor
public class TestObjectToTestCaseLink extends AbstractEntity {

    private String testIntegrationObjectId;
    private String testCaseId;

    private String additionalData;

    @JsonIgnore
    private AdditionalData deserializedAdditionalData;

    // The checked JsonProcessingException becomes a DataSerializationException whose message
    // includes the toString of the value that failed.
    public static String serializeAdditionalData(AdditionalData additionalData) {
        try {
            return jsonMapper.writeValueAsString(additionalData);
        } catch (JsonProcessingException ex) {
            throw new DataSerializationException(
                String.format("Error occurred while serializing additional data %s for TestObjectToTestCaseLink model.", additionalData),
                ex
            );
        }
    }

    // readValue reports malformed JSON as an IOException, which is rethrown as a
    // DataDeserializationException quoting the input string.
    public static AdditionalData deserializeAdditionalData(String serializedAdditionalData) {
        try {
            return jsonMapper.readValue(serializedAdditionalData, AdditionalData.class);
        } catch (IOException ex) {
            throw new DataDeserializationException(
                String.format("Error occurred while deserializing additional data %s for TestObjectToTestCaseLink model.", serializedAdditionalData),
                ex
            );
        }
    }

    public void setAdditionalData(String additionalData) {
        // The cache is cleared so a later read cannot return data parsed from the previous string.
        this.deserializedAdditionalData = null;
        this.additionalData = additionalData;
    }

    // The public no-arg constructor lets Jackson build the object before it sets
    // testSplitterObjectId.
    @Data
    public static class AdditionalData implements Serializable {

        private String testSplitterObjectId;

        public AdditionalData() {
        }

        public AdditionalData(String testSplitterObjectId) {
            this.testSplitterObjectId = testSplitterObjectId;
        }
    }
}
