/*
 * Decides whether two security content objects are the same version in two steps. It first
 * compares their metadata payloads after removing deployment fields and trimming the description.
 * Only if those match does it compare the stored credential strings. Payloads come from the blob
 * store and credentials from the credential DAO, and both are keyed by the tracked object. A
 * payload that fails to parse becomes null, which is the same result as a missing blob entry.
 */
package com.garravan.irt.devops.transport.transportprocess.execution.cpi.comparison;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.SecurityContentCredential;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.SecurityContentCredentialDao;

import java.util.Objects;
import java.util.Optional;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Service;

@Slf4j
@RequiredArgsConstructor
@Service
public class SecurityContentObjectComparator implements ObjectVersionComparator {

    private final BlobStoreEntryDao blobStoreEntryDao;
    private final SecurityContentCredentialDao contentCredentialDao;

    @Override
    public boolean checkIfVersionsAreEqual(TrackedObject trackedObjectFirst, TrackedObject trackedObjectSecond) {
        log.debug("proceed to compare {}, trackedObjectFirst={}, trackedObjectSecond={}", trackedObjectFirst.getName(), trackedObjectFirst.getId(),
                                                                           trackedObjectSecond.getId());

            String stringifiedPayloadFirst = stringifyPayloadFor(trackedObjectFirst);
            String stringifiedPayloadSecond = stringifyPayloadFor(trackedObjectSecond);

            // A payload difference returns early, so the credential records are never read in that
            // case.
            boolean comparisonResult = comparePayloads(stringifiedPayloadFirst, stringifiedPayloadSecond);
            if(!comparisonResult) {
                return false;
            }

             SecurityContentCredential securityContentCredentialFirst = contentCredentialDao.selectByTrackedObjectId(trackedObjectFirst.getId());
             SecurityContentCredential securityContentCredentialSecond = contentCredentialDao.selectByTrackedObjectId(trackedObjectSecond.getId());

        // A missing credential record maps to null, so two objects without credentials count as
        // equal, while one with a credential and one without differ. The stored strings are
        // compared as they are, without decryption.
        String firstCredential = Optional.ofNullable(contentCredentialDao.selectByTrackedObjectId(trackedObjectFirst.getId()))
            .map(SecurityContentCredential::getCredential)
            .orElse(null);
         String secondCredential =  Optional.ofNullable(contentCredentialDao.selectByTrackedObjectId(trackedObjectSecond.getId()))
            .map(SecurityContentCredential::getCredential)
            .orElse(null);
         boolean credentialsMatch = Objects.equals(firstCredential, secondCredential);
         log.debug("Comparison of securityContentCredential {} and {}: {}", securityContentCredentialFirst, securityContentCredentialSecond, credentialsMatch ? "same": "different");
         return credentialsMatch;
    }
    private String stringifyPayloadFor(TrackedObject trackedObject) {
          BlobStoreEntry blobStoreEntry = blobStoreEntryDao.getById(trackedObject.getPayloadId());
          if (blobStoreEntry == null) {
              return null;
          }
          // The decompressed bytes are parsed as JSON, so a payload that is not valid JSON falls
          // into the catch below.
          byte[] payload = blobStoreEntry.getDecompressedPayload();
          try {

         ObjectMapper mapper = new ObjectMapper();
         JsonNode root = mapper.readTree(payload);

            // Only an object root is normalised, and arrays or scalars are returned unchanged. For
            // example, {"name":"a","status":"X"} and {"name":"a","status":"Y"} both become
            // {"name":"a"}, so objects that differ only in deployedOn, deployedBy or status
            // compare equal.
            if (root instanceof ObjectNode objectNode) {
                objectNode.remove("deployedOn");
                objectNode.remove("deployedBy");
                objectNode.remove("status");

              // Trim whitespace in the description field, if it exists and is a string
              JsonNode descriptionNode = objectNode.get("description");
              // The description is trimmed so that " text " and "text" compare equal. A
              // description that is not a string is left untouched.
              if (descriptionNode != null && descriptionNode.isTextual()) {
                String trimmedDescription = descriptionNode.asText().trim();
                objectNode.put("description", trimmedDescription);
              }
            }
          // toString writes compact JSON with keys in their parsed order, so the same keys in a
          // different order compare unequal.
          return root.toString();

        } catch (Exception e) {
          // Any parse or processing error is logged and gives null, so two unparseable payloads
          // pass the payload step as equal, just as two missing entries do.
          log.error("Failed to parse or modify payload", e);
          return null;
        }
    }


   /**
    * The comparison is null-safe: two nulls are equal, and a null compared with a non-null value
    * is not.
    */
   private boolean comparePayloads(String stringifiedPayloadFirst, String stringifiedPayloadSecond) {
          return Objects.equals(stringifiedPayloadFirst, stringifiedPayloadSecond);
        }

}
