/*
 * Holds an operation's design object ID, its request message type name and a nullable synchronous
 * flag; the static of(...) takes the three in declaration order.
 */
package com.garravan.irt.devops.pitocpimigration.model.operation;

import com.garravan.integration.directory.dto.DesignObjectID;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor(staticName = "of")
@ToString
public class OperationEntity {

    private DesignObjectID operationId;
    private String requestMessageTypeName;
    private Boolean synchronous;

}
