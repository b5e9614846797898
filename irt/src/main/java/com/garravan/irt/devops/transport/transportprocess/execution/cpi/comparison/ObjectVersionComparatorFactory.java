/*
 * Picks the version comparator for a tracked object type. Partner directory parameters get the
 * plain payload comparison, and security content objects get the comparison that also checks
 * credentials. Both comparators are injected Spring beans, so repeated calls return the same
 * instances.
 */
package com.garravan.irt.devops.transport.transportprocess.execution.cpi.comparison;

import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import lombok.RequiredArgsConstructor;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class ObjectVersionComparatorFactory {

  private final PayloadComparator payloadComparator;
  private final SecurityContentObjectComparator securityContentObjectComparator;

   public ObjectVersionComparator initializeObjectVersionComparator(TrackedObjectType trackedObjectType) {

     if (TrackedObjectType.isPartnerDirectoryParameter(trackedObjectType)) {
       return payloadComparator;
     } else if (TrackedObjectType.isSecurityContentObject(trackedObjectType)){
       return securityContentObjectComparator;
     } else {
       // Any type outside these two families fails here, so callers must check the type before
       // asking for a comparator.
       throw new ApplicationException("Not supported type {} for versionComparator", trackedObjectType);
     }
  }
}
