/*
 * Declares the single comparison operation that every transport diff strategy implements, where
 * each implementation picks its own result type.
 */
package com.garravan.irt.devops.transport.diff;

import com.garravan.irt.devops.transport.dto.TransportEntitiesContext;
import com.garravan.irt.devops.transport.dto.request.CompareObjectsRequest;

public interface TransportItemComparator<T> {

    T compare(CompareObjectsRequest compareObjectsRequest,
              TransportEntitiesContext transportEntitiesContext,
              boolean batchMode);

}
