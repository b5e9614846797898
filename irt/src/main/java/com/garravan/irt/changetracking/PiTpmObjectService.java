/*
 * Synchronizes six kinds of TPM objects, read through per-type clients, with the tracked-object
 * versions stored for an agent. prepareTpmObjectsForSync loads the agent's last registered
 * versions of one type and keys them by a hash of agent id and external id. It then queries the
 * matching client, marshals each fetched object to XML, wraps it in a new TrackedObject and pairs
 * it with the stored version under the same key. syncTpmObject takes one such pair. It inserts the
 * object when there is no old version, reports it unchanged when the payload hashes match, and
 * otherwise creates a new version. Both methods take values from Camel headers and body, and the
 * pairs from the first feed the second.
 */
package com.garravan.irt.changetracking;

import com.garravan.commons.HashBuilder;
import com.garravan.irt.changetracking.synchronization.PiTpmTrackedObjectsFactory;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.dto.synchronization.CttObjectSynchronizationResult;
import com.garravan.irt.common.dto.synchronization.CttSynchronizationResultItem;
import com.garravan.irt.common.dto.synchronization.ObjectVersionsPair;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.exception.LicenseException;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.TagDao;
import com.garravan.irt.dao.daowrapper.TicketDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.devops.landscape.LandscapeSearchService;
import com.garravan.irt.devops.landscape.LandscapeService;
import com.garravan.irt.license.ProductLicense;
import com.garravan.irt.pro.integration.tpm.PiTpmAgreementPiTpmClient;
import com.garravan.irt.pro.integration.tpm.PiTpmCertificateProfileClient;
import com.garravan.irt.pro.integration.tpm.PiTpmCodelistClient;
import com.garravan.irt.pro.integration.tpm.PiTpmFunctionalProfileClient;
import com.garravan.irt.pro.integration.tpm.PiTpmPartnerClient;
import com.garravan.irt.pro.integration.tpm.PiTpmTemplateClient;
import com.garravan.irt.pro.integration.tpm.dto.TPMAgreement;
import com.garravan.irt.pro.integration.tpm.dto.TPMCertificateProfile;
import com.garravan.irt.pro.integration.tpm.dto.TPMCodelist;
import com.garravan.irt.pro.integration.tpm.dto.TPMFunctionalProfile;
import com.garravan.irt.pro.integration.tpm.dto.TPMPartner;
import com.garravan.irt.pro.integration.tpm.dto.TPMTemplate;
import com.garravan.irt.pro.integration.util.IntegrationDirectoryUtils;
import com.garravan.irt.service.LicenseService;
import com.garravan.irt.service.UserService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBElement;
import javax.xml.namespace.QName;
import javax.xml.transform.stream.StreamResult;

import org.apache.camel.Body;
import org.apache.camel.Header;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.oxm.jaxb.Jaxb2Marshaller;
import org.springframework.stereotype.Service;

@Service
public class PiTpmObjectService extends TrackedObjectsService {

    private static final Logger log = LoggerFactory.getLogger(PiTpmObjectService.class);
    /**
     * Each client is read by exactly one sync method, and prepareTpmObjectsForSync picks that
     * method by object type.
     */
    private final PiTpmAgreementPiTpmClient piTpmAgreementClient;
    private final PiTpmCertificateProfileClient certificateProfileClient;
    private final PiTpmCodelistClient codelistClient;
    private final PiTpmFunctionalProfileClient functionalProfileClient;
    private final PiTpmPartnerClient partnerClient;
    private final PiTpmTemplateClient templateClient;
    /**
     * Marshaller bean chosen by the qualifier "TpmMarshaller"; all six serializeTPMObject
     * overloads share it.
     */
    private final Jaxb2Marshaller tpmMarshaller;

    /**
     * The first eleven arguments go to TrackedObjectsService, whose trackedObjectDao and
     * blobStoreEntryDao fields this class reads directly; the remaining ones are kept for TPM
     * access and marshalling.
     */
    public PiTpmObjectService(
        TrackedObjectDao trackedObjectDao,
        BlobStoreEntryDao blobStoreEntryDao,
        TicketDao ticketDao,
        AgentDao agentDao,
        TagDao tagDao,
        LicenseService licenseService,
        TrackedObjectDeletionService trackedObjectDeletionService,
        UserService userService,
        LandscapeService landscapeService,
        LandscapeSearchService landscapeSearchService,
        RequestContextCreationService requestContextCreationService,
        PiTpmAgreementPiTpmClient piTpmAgreementClient,
        PiTpmCertificateProfileClient certificateProfileClient,
        PiTpmCodelistClient codelistClient,
        PiTpmFunctionalProfileClient functionalProfileClient,
        PiTpmPartnerClient partnerClient,
        PiTpmTemplateClient templateClient,
        @Qualifier("TpmMarshaller") Jaxb2Marshaller tpmMarshaller
    ) {
        super(
            trackedObjectDao,
            blobStoreEntryDao,
            ticketDao,
            agentDao,
            tagDao,
            licenseService,
            trackedObjectDeletionService,
            userService,
            landscapeService,
            landscapeSearchService,
            requestContextCreationService
        );
        this.piTpmAgreementClient = piTpmAgreementClient;
        this.certificateProfileClient = certificateProfileClient;
        this.codelistClient = codelistClient;
        this.functionalProfileClient = functionalProfileClient;
        this.partnerClient = partnerClient;
        this.templateClient = templateClient;
        this.tpmMarshaller = tpmMarshaller;
    }

    /**
     * Agent and objectType are read from exchange headers. The result holds one pair per object
     * the remote client returns, with the new TrackedObject first and the stored last version
     * second, or null when no stored version has the same agent and external id.
     */
    public List<ObjectVersionsPair> prepareTpmObjectsForSync(
        @Header("agent")
        Agent agent,
        @Header("objectType")
        TrackedObjectType objectType
    ) {
        log.debug("#prepareTpmObjectsForSync(Agent agent, TrackedObjectType objectType): {}, {}", agent, objectType);

        // Narrows the search to the agent's organization, the agent itself, this single object
        // type and only the latest stored version of each object.
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(agent.getOrganizationId());
        trackedObjectSearchCriteria.setAgentId(agent.getId());
        trackedObjectSearchCriteria.setObjectTypes(Collections.singletonList(objectType));
        trackedObjectSearchCriteria.setIsLastObjects(true);
        List<TrackedObject> lastRegisteredVersions = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria);
        // The key is the same agentId plus externalId hash that the sync methods build, so lookups
        // only match when both parts are equal; if two stored objects hash to one key, the later
        // one in the search result overwrites the earlier.
        Map<String, TrackedObject> lastRegisteredVersionsMap = new HashMap<>();
        for (TrackedObject trackedObject : lastRegisteredVersions) {
            lastRegisteredVersionsMap.put(
                HashBuilder.init()
                    .append(trackedObject.getAgentId())
                    .append(trackedObject.getExternalId())
                    .build(),
                trackedObject
            );
        }

        // Any type outside the six TPM types throws IllegalArgumentException, and a null
        // objectType throws NullPointerException at the switch; both happen after the database
        // search has already run.
        switch (objectType) {
            case PI_AGREEMENT:
                return syncAgreements(agent, lastRegisteredVersionsMap);
            case PI_CPROFILE:
                return syncCProfiles(agent, lastRegisteredVersionsMap);
            case PI_CODELIST:
                return syncCodelists(agent, lastRegisteredVersionsMap);
            case PI_FPROFILE:
                return syncFProfiles(agent, lastRegisteredVersionsMap);
            case PI_PARTNER:
                return syncPartners(agent, lastRegisteredVersionsMap);
            case PI_TEMPLATE:
                return syncTemplates(agent, lastRegisteredVersionsMap);
            default:
                throw new IllegalArgumentException("Unexpected tpm object type " + objectType);
        }
    }

    /**
     * Handles one pair from prepareTpmObjectsForSync, with the pair as the exchange body and the
     * agent from a header. The three trailing flags of the result are true,false,false for a first
     * insert, false,true,false for an unchanged object and false,false,false when a new version
     * was created.
     */
    public CttObjectSynchronizationResult syncTpmObject(
        @Header("agent")
        Agent agent,
        @Body
        ObjectVersionsPair newAndOldObjectState,
        ProductLicense productLicense
    ) throws IOException, LicenseException {
        // newState must be non-null on every path; a null oldState means no stored version matched
        // its key.
        TrackedObject oldState = newAndOldObjectState.getOldVersionObject();
        TrackedObject newState = newAndOldObjectState.getNewVersionObject();
        if (oldState != null) {
            // The stored payload is loaded by the old state's payloadId within its organization,
            // and its hash comes from the deserialized additional data.
            BlobStoreEntry lastRegisteredObjectVersionPayload = blobStoreEntryDao.getByIdAndOrganizationId(oldState.getPayloadId(), oldState.getOrganizationId());

            // The object counts as unchanged only when both hashes are present and equal and the
            // old version is not marked deleted; an equal hash on a deleted old version still
            // takes the new-version branch.
            if (compareVersionsWhileSync(
                lastRegisteredObjectVersionPayload.getDeserializedAdditionalData().getPayloadHash(),
                newState.getPayloadEntry().getDeserializedAdditionalData().getPayloadHash()
            ) && !oldState.isDeleted()) {
                // No writes happen here; the result carries no previous id and takes its group id
                // from the old state.
                return new CttObjectSynchronizationResult(newState.getId(), null, newState.getName(), newState.getObjectType(), oldState.getGroupId(), false, true, false);
            } else {

                log.debug("Creating new version for {} {}", newState.getObjectType().getTitle(), newState.getName());

                // Inherited from TrackedObjectsService, which stores newState as a version
                // following oldState using the new payload entry and the given license.
                createNewVersionAndUpdatePrevious(oldState, newState, newState.getPayloadEntry(), null, productLicense, true);

                // The result names the old state's id as the previous version and keeps the old
                // group id.
                return new CttObjectSynchronizationResult(newState.getId(), oldState.getId(), newState.getName(), newState.getObjectType(), oldState.getGroupId(), false, false, false);
            }
        } else {
            log.debug("Last version not found for {} {}", newState.getObjectType().getTitle(), newState.getName());

            // The blob entry is compressed and stored first, then clearPayload is called on it,
            // and only after that is the tracked object inserted.
            newState.getPayloadEntry().compress();
            blobStoreEntryDao.insert(newState.getPayloadEntry());
            newState.getPayloadEntry().clearPayload();
            trackedObjectDao.insert(newState);

            // A first insert has no previous version, so the group id comes from the new state
            // itself.
            return new CttObjectSynchronizationResult(newState.getId(), null, newState.getName(), newState.getObjectType(), newState.getGroupId(), true, false, false);
        }
    }

    /**
     * Connection properties are extracted from the agent, and each agreement is named by its
     * description. Any exception, whether from the query, the factory or marshalling, is rethrown
     * as ApplicationException, so one failing object aborts the whole list. The five other sync
     * methods follow the same steps with their own client, type and name field.
     */
    private List<ObjectVersionsPair> syncAgreements(Agent agent, Map<String, TrackedObject> lastRegisteredVersionsMap) {
        try {
            List<TPMAgreement> objects = piTpmAgreementClient.query(IntegrationDirectoryUtils.extractConnectionPropertiesFromAgent(agent));

            List<ObjectVersionsPair> preparedObjects = new ArrayList<>();
            for (TPMAgreement object : objects) {
                TrackedObject trackedObject = PiTpmTrackedObjectsFactory.createAndFillTpmTrackedObject(agent, TrackedObjectType.PI_AGREEMENT, object.getDescription(), serializeTPMObject(object));
                // The lookup key is built exactly as in prepareTpmObjectsForSync; if the factory's
                // external id differs from the stored one, get returns null and syncTpmObject
                // treats the object as new.
                preparedObjects.add(
                    new ObjectVersionsPair(
                        trackedObject,
                        lastRegisteredVersionsMap.get(
                            HashBuilder.init().append(trackedObject.getAgentId()).append(trackedObject.getExternalId()).build()
                        )
                    )
                );
            }
            return preparedObjects;
        } catch (Exception ex) {
            throw new ApplicationException("Error occurred while synchronizing TPMAgreements: " + ex.getMessage(), ex);
        }
    }

    /**
     * Certificate profiles are named by getProfileName and tracked as PI_CPROFILE.
     */
    private List<ObjectVersionsPair> syncCProfiles(Agent agent, Map<String, TrackedObject> lastRegisteredVersionsMap) {
        try {
            List<TPMCertificateProfile> objects = certificateProfileClient.query(IntegrationDirectoryUtils.extractConnectionPropertiesFromAgent(agent));

            List<ObjectVersionsPair> preparedObjects = new ArrayList<>();
            for (TPMCertificateProfile object : objects) {
                TrackedObject trackedObject = PiTpmTrackedObjectsFactory.createAndFillTpmTrackedObject(agent, TrackedObjectType.PI_CPROFILE, object.getProfileName(), serializeTPMObject(object));
                preparedObjects.add(
                    new ObjectVersionsPair(
                        trackedObject,
                        lastRegisteredVersionsMap.get(
                            HashBuilder.init().append(trackedObject.getAgentId()).append(trackedObject.getExternalId()).build()
                        )
                    )
                );
            }
            return preparedObjects;
        } catch (Exception ex) {
            throw new ApplicationException("Error occurred while synchronizing TPMCertificateProfiles: " + ex.getMessage(), ex);
        }
    }

    /**
     * Codelists are named by getCodelistName and tracked as PI_CODELIST.
     */
    private List<ObjectVersionsPair> syncCodelists(Agent agent, Map<String, TrackedObject> lastRegisteredVersionsMap) {
        try {
            List<TPMCodelist> objects = codelistClient.query(IntegrationDirectoryUtils.extractConnectionPropertiesFromAgent(agent));

            List<ObjectVersionsPair> preparedObjects = new ArrayList<>();
            for (TPMCodelist object : objects) {
                TrackedObject trackedObject = PiTpmTrackedObjectsFactory.createAndFillTpmTrackedObject(agent, TrackedObjectType.PI_CODELIST, object.getCodelistName(), serializeTPMObject(object));
                preparedObjects.add(
                    new ObjectVersionsPair(
                        trackedObject,
                        lastRegisteredVersionsMap.get(
                            HashBuilder.init().append(trackedObject.getAgentId()).append(trackedObject.getExternalId()).build()
                        )
                    )
                );
            }
            return preparedObjects;
        } catch (Exception ex) {
            throw new ApplicationException("Error occurred while synchronizing TPMCodelists: " + ex.getMessage(), ex);
        }
    }

    /**
     * Functional profiles are named by getFunctionalProfileName and tracked as PI_FPROFILE.
     */
    private List<ObjectVersionsPair> syncFProfiles(Agent agent, Map<String, TrackedObject> lastRegisteredVersionsMap) {
        try {
            List<TPMFunctionalProfile> objects = functionalProfileClient.query(IntegrationDirectoryUtils.extractConnectionPropertiesFromAgent(agent));

            List<ObjectVersionsPair> preparedObjects = new ArrayList<>();
            for (TPMFunctionalProfile object : objects) {
                TrackedObject trackedObject = PiTpmTrackedObjectsFactory.createAndFillTpmTrackedObject(agent, TrackedObjectType.PI_FPROFILE, object.getFunctionalProfileName(), serializeTPMObject(object));
                preparedObjects.add(
                    new ObjectVersionsPair(
                        trackedObject,
                        lastRegisteredVersionsMap.get(
                            HashBuilder.init().append(trackedObject.getAgentId()).append(trackedObject.getExternalId()).build()
                        )
                    )
                );
            }
            return preparedObjects;
        } catch (Exception ex) {
            throw new ApplicationException("Error occurred while synchronizing TPMFunctionalProfiles: " + ex.getMessage(), ex);
        }
    }

    /**
     * Partners are named by getPartnerName and tracked as PI_PARTNER.
     */
    private List<ObjectVersionsPair> syncPartners(Agent agent, Map<String, TrackedObject> lastRegisteredVersionsMap) {
        try {
            List<TPMPartner> objects = partnerClient.query(IntegrationDirectoryUtils.extractConnectionPropertiesFromAgent(agent));

            List<ObjectVersionsPair> preparedObjects = new ArrayList<>();
            for (TPMPartner object : objects) {
                TrackedObject trackedObject = PiTpmTrackedObjectsFactory.createAndFillTpmTrackedObject(agent, TrackedObjectType.PI_PARTNER, object.getPartnerName(), serializeTPMObject(object));
                preparedObjects.add(
                    new ObjectVersionsPair(
                        trackedObject,
                        lastRegisteredVersionsMap.get(
                            HashBuilder.init().append(trackedObject.getAgentId()).append(trackedObject.getExternalId()).build()
                        )
                    )
                );
            }
            return preparedObjects;
        } catch (Exception ex) {
            throw new ApplicationException("Error occurred while synchronizing TPMPartners: " + ex.getMessage(), ex);
        }
    }

    /**
     * Templates are named by getTemplateName and tracked as PI_TEMPLATE.
     */
    private List<ObjectVersionsPair> syncTemplates(Agent agent, Map<String, TrackedObject> lastRegisteredVersionsMap) {
        try {
            List<TPMTemplate> objects = templateClient.query(IntegrationDirectoryUtils.extractConnectionPropertiesFromAgent(agent));

            List<ObjectVersionsPair> preparedObjects = new ArrayList<>();
            for (TPMTemplate object : objects) {
                TrackedObject trackedObject = PiTpmTrackedObjectsFactory.createAndFillTpmTrackedObject(agent, TrackedObjectType.PI_TEMPLATE, object.getTemplateName(), serializeTPMObject(object));
                preparedObjects.add(
                    new ObjectVersionsPair(
                        trackedObject,
                        lastRegisteredVersionsMap.get(
                            HashBuilder.init().append(trackedObject.getAgentId()).append(trackedObject.getExternalId()).build()
                        )
                    )
                );
            }
            return preparedObjects;
        } catch (Exception ex) {
            throw new ApplicationException("Error occurred while synchronizing TPMTemplates: " + ex.getMessage(), ex);
        }
    }

    /**
     * Marshals an agreement to XML bytes with the root element TPMAgreement in the TPM API
     * namespace. The JAXBElement supplies that root name, so marshalling does not depend on the
     * class declaring its own root element. The bytes become the payload of the new TrackedObject,
     * whose hash syncTpmObject later compares.
     */
    private byte[] serializeTPMObject(TPMAgreement lastTpmState) {
        ByteArrayOutputStream baos = null;
        try {
            baos = new ByteArrayOutputStream();
            tpmMarshaller.marshal(
                new JAXBElement<>(
                    new QName("http://sap.com/aii/b2b/tpm/api/", "TPMAgreement"),
                    TPMAgreement.class,
                    lastTpmState
                ),
                new StreamResult(baos)
            );
            // The bytes are copied before the stream is closed; closing a ByteArrayOutputStream
            // has no effect on its contents.
            return baos.toByteArray();
        } finally {
            try {
                if (baos != null) {
                    baos.close();
                }
            } catch (IOException ex) {
                log.error("Exception in the finally block, while closing byte array output stream: ", ex);
            }
        }
    }

    /**
     * Same marshalling steps as the agreement overload, with the root element
     * TPMCertificateProfile.
     */
    private byte[] serializeTPMObject(TPMCertificateProfile lastTpmState) {
        ByteArrayOutputStream baos = null;
        try {
            baos = new ByteArrayOutputStream();
            tpmMarshaller.marshal(
                new JAXBElement<>(
                    new QName("http://sap.com/aii/b2b/tpm/api/", "TPMCertificateProfile"),
                    TPMCertificateProfile.class,
                    lastTpmState
                ),
                new StreamResult(baos)
            );
            return baos.toByteArray();
        } finally {
            try {
                if (baos != null) {
                    baos.close();
                }
            } catch (IOException ex) {
                log.error("Exception in the finally block, while closing byte array output stream: ", ex);
            }
        }
    }

    /**
     * Same marshalling steps as the agreement overload, with the root element TPMCodelist.
     */
    private byte[] serializeTPMObject(TPMCodelist lastTpmState) {
        ByteArrayOutputStream baos = null;
        try {
            baos = new ByteArrayOutputStream();
            tpmMarshaller.marshal(
                new JAXBElement<>(
                    new QName("http://sap.com/aii/b2b/tpm/api/", "TPMCodelist"),
                    TPMCodelist.class,
                    lastTpmState
                ),
                new StreamResult(baos)
            );
            return baos.toByteArray();
        } finally {
            try {
                if (baos != null) {
                    baos.close();
                }
            } catch (IOException ex) {
                log.error("Exception in the finally block, while closing byte array output stream: ", ex);
            }
        }
    }

    /**
     * Same marshalling steps as the agreement overload, with the root element
     * TPMFunctionalProfile.
     */
    private byte[] serializeTPMObject(TPMFunctionalProfile lastTpmState) {
        ByteArrayOutputStream baos = null;
        try {
            baos = new ByteArrayOutputStream();
            tpmMarshaller.marshal(
                new JAXBElement<>(
                    new QName("http://sap.com/aii/b2b/tpm/api/", "TPMFunctionalProfile"),
                    TPMFunctionalProfile.class,
                    lastTpmState
                ),
                new StreamResult(baos)
            );
            return baos.toByteArray();
        } finally {
            try {
                if (baos != null) {
                    baos.close();
                }
            } catch (IOException ex) {
                log.error("Exception in the finally block, while closing byte array output stream: ", ex);
            }
        }
    }

    /**
     * Same marshalling steps as the agreement overload, with the root element TPMPartner.
     */
    private byte[] serializeTPMObject(TPMPartner lastTpmState) {
        ByteArrayOutputStream baos = null;
        try {
            baos = new ByteArrayOutputStream();
            tpmMarshaller.marshal(
                new JAXBElement<>(
                    new QName("http://sap.com/aii/b2b/tpm/api/", "TPMPartner"),
                    TPMPartner.class,
                    lastTpmState
                ),
                new StreamResult(baos)
            );
            return baos.toByteArray();
        } finally {
            try {
                if (baos != null) {
                    baos.close();
                }
            } catch (IOException ex) {
                log.error("Exception in the finally block, while closing byte array output stream: ", ex);
            }
        }
    }

    /**
     * Same marshalling steps as the agreement overload, with the root element TPMTemplate.
     */
    private byte[] serializeTPMObject(TPMTemplate lastTpmState) {
        ByteArrayOutputStream baos = null;
        try {
            baos = new ByteArrayOutputStream();
            tpmMarshaller.marshal(
                new JAXBElement<>(
                    new QName("http://sap.com/aii/b2b/tpm/api/", "TPMTemplate"),
                    TPMTemplate.class,
                    lastTpmState
                ),
                new StreamResult(baos)
            );
            return baos.toByteArray();
        } finally {
            try {
                if (baos != null) {
                    baos.close();
                }
            } catch (IOException ex) {
                log.error("Exception in the finally block, while closing byte array output stream: ", ex);
            }
        }
    }

    /**
     * Returns true only for two non-null, equal hashes, so a missing hash on either side always
     * counts as a change. For example, (null, null) gives false and a new version, while ("x",
     * "x") gives true.
     */
    private boolean compareVersionsWhileSync(
        String lastRegisteredTpmObjectVersionPayloadHash,
        String currentTpmObjectVersionPayloadHash
    ) {
        return lastRegisteredTpmObjectVersionPayloadHash != null &&
            currentTpmObjectVersionPayloadHash != null &&
            lastRegisteredTpmObjectVersionPayloadHash.equals(currentTpmObjectVersionPayloadHash);
    }

    /**
     * Removes only the first element whose name equals the given one and reports whether it
     * removed anything. A null name returns false without scanning, and elements with null names
     * never match.
     */
    private boolean findAndDeleteTrackedObjectsFromCollectionByName(List<TrackedObject> objects, String name) {
        if (name == null) {
            return false;
        }
        Iterator<TrackedObject> trackedObjectIterator = objects.iterator();
        while (trackedObjectIterator.hasNext()) {
            if (name.equals(trackedObjectIterator.next().getName())) {
                // The problem with iterating and removing elements inside a for loop is that it causes a ConcurrentModificationException.
                // This exception is thrown because the ArrayList is being modified while it is being traversed.
                trackedObjectIterator.remove();
                return true;
            }
        }
        return false;
    }

    /**
     * Keeps at most one object per name in preparedObjects and records names seen more than once
     * in result's non-sync list. For names A, A, A, the first A is added, the second removes it
     * and records A, and the third returns early, so no A remains. A name already recorded is
     * skipped before the list is searched.
     */
    private void findDuplicate(CttSynchronizationResultItem result, List<TrackedObject> preparedObjects, TrackedObject tpmObject) {
        if (result.getNonSyncObjectNames().contains(tpmObject.getName())) {
            return;
        }

        boolean delete = findAndDeleteTrackedObjectsFromCollectionByName(preparedObjects, tpmObject.getName());
        if (delete) {
            result.addNonSyncObject(tpmObject.getName());
        } else {
            preparedObjects.add(tpmObject);
        }
    }
}
