// Stand-in for the maker's client library, written from its callers in the irt code.
package com.garravan.integration.cpi.entity.message_processing;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class MessageProcessingLogErrorInformation implements java.io.Serializable {

    private String errorMessage;

    private String lastErrorModelStepId;
}
