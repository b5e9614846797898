/*
 * Request holding a test value and a message mapping object. Lombok still generates public
 * accessors for these package-private fields.
 */
package com.garravan.irt.common.dto.request;

import com.garravan.irt.common.model.util.MessageMappingObject;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@ToString
@Getter
@Setter
public class TestMessageMappingFunctionRequest {

    String testValue;

    MessageMappingObject messageMappingObject;
}
