/*
 * Entity holding one serialized payload of a tracked object, tagged by payload type, which callers
 * read back as a typed object.
 */
package com.garravan.irt.common.model;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.garravan.irt.common.model.enumeration.TrackedObjectPayloadType;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class TrackedObjectPayload extends AbstractEntity {

    private String trackedObjectId;

    private TrackedObjectPayloadType payloadType;

    private String payload;

    /**
     * Parses the stored string into the given class with the jsonMapper in scope; malformed JSON
     * throws JsonProcessingException.
     */
    public <T> T getPayloadAs(Class<T> clazz) throws JsonProcessingException {
        return jsonMapper.readValue(payload, clazz);
    }
}
