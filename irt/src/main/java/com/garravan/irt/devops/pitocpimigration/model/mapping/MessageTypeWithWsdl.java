/*
 * An immutable, builder-made holder pairing a message type name with its XI object and WSDL bytes.
 */
package com.garravan.irt.devops.pitocpimigration.model.mapping;

import lombok.Builder;
import lombok.Getter;
import lombok.ToString;

@Builder
@Getter
@ToString
public class MessageTypeWithWsdl {

    private String messageTypeName;
    private byte[] xiObjectPayload;
    private byte[] wsdlPayload;

}
