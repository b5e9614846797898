// Stand-in for the maker's client library, written from its callers in the irt code.
package com.garravan.integration.cpi.entity.message_processing;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@lombok.EqualsAndHashCode(callSuper = true)
@lombok.ToString(callSuper = true)
public class MessageProcessingLogAttachment extends com.garravan.integration.cpi.entity.AdditionalPayloadEntry {

}
