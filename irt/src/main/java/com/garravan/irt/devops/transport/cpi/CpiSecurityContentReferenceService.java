/*
 * Collects the user-credential names and keystore aliases that an integration flow's receiver
 * channels point to, and reports which of them are absent on a given agent's tenant.
 * getSecurityContentReferences reads the flow's stored BPMN model, and
 * getSecurityContentReferenceStorage fetches the tenant's credentials and keystore entries into
 * two name-keyed maps. checkSecurityContentReferences then looks each reference up in the map that
 * matches its type. The storage is built once per agent and passed in, so a caller can check many
 * flows against a single fetch.
 */
package com.garravan.irt.devops.transport.cpi;

import com.garravan.commons.Utils;
import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.cpi.client.SecurityContentClient;
import com.garravan.integration.cpi.entity.security.KeystoreEntry;
import com.garravan.integration.cpi.entity.security.SecurityContent;
import com.garravan.integration.cpi.entity.security.UserCredentials;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.SecurityContentReference;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.ctt.IFlowBpmnModelInstance;
import com.garravan.irt.common.model.enumeration.SecurityContentReferenceType;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.devops.transport.dto.SecurityContentReferenceStorage;
import com.garravan.irt.hcp.integration.util.CpiIFlowUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.StringUtils;
import org.camunda.bpm.model.bpmn.BpmnModelInstance;
import org.camunda.bpm.model.bpmn.instance.MessageFlow;
import org.springframework.stereotype.Service;

@Service
@Slf4j
@AllArgsConstructor
public class CpiSecurityContentReferenceService {

    private final AgentDao agentDao;
    private final BlobStoreEntryDao blobStoreEntryDao;
    private final RequestContextCreationService requestContextCreationService;
    private final SecurityContentClient securityContentClient;

    /**
     * Makes two remote reads through the same request context, one for credentials and one for
     * keystore entries, so each call costs both lookups; build the result once and reuse it for
     * every flow checked against the same agent.
     */
    public SecurityContentReferenceStorage getSecurityContentReferenceStorage(
        String agentId,
        boolean batchMode
    ) {
        Agent agent = agentDao.getById(agentId, batchMode);
        RequestContext requestContext = requestContextCreationService.createRequestContext(agent);
        List<UserCredentials> userCredentialsList = securityContentClient.getUserCredentialsList(requestContext);
        List<KeystoreEntry> keystoreEntryList = securityContentClient.getKeystoreEntryList(requestContext);
        // Credentials are keyed by name and keystore entries by alias, because those are the
        // values that getCredentialName and getKeystoreEntryName pull from the flow.
        Map<String, UserCredentials> nameToUserCredentialsMap = Utils.buildIdToObjectMap(userCredentialsList, SecurityContent::getName);
        Map<String, KeystoreEntry> nameToKeystoreEntryMap = Utils.buildIdToObjectMap(keystoreEntryList, KeystoreEntry::getAlias);
        return new SecurityContentReferenceStorage(nameToUserCredentialsMap, nameToKeystoreEntryMap);
    }

    /**
     * Returns the references that have no match, so an empty result means every reference was
     * found; empty input also gives an empty list.
     */
    public List<SecurityContentReference> checkSecurityContentReferences(
        List<SecurityContentReference> securityContentReferences,
        SecurityContentReferenceStorage securityContentReferenceStorage
    ) {
        Map<String, UserCredentials> nameToUserCredentialsMap = securityContentReferenceStorage.getNameToUserCredentialsMap();
        Map<String, KeystoreEntry> nameToKeystoreEntryMap = securityContentReferenceStorage.getNameToKeystoreEntryMap();
        List<SecurityContentReference> notFoundSecurityContentReferences = new ArrayList<>();
        for (SecurityContentReference securityContentReference : securityContentReferences) {
            Object foundSecurityContentReference;
            // Any type other than USER_CREDENTIALS, including null, is looked up in the keystore
            // map; e.g. ("myCred", USER_CREDENTIALS) with no "myCred" credential key ends up in
            // the result.
            if (SecurityContentReferenceType.USER_CREDENTIALS.equals(securityContentReference.getType())) {
                foundSecurityContentReference = nameToUserCredentialsMap.get(securityContentReference.getName());
            } else {
                foundSecurityContentReference = nameToKeystoreEntryMap.get(securityContentReference.getName());
            }
            if (foundSecurityContentReference == null) {
                notFoundSecurityContentReferences.add(securityContentReference);
            }
        }
        return notFoundSecurityContentReferences;
    }

    /**
     * Only message flows whose "direction" property is "Receiver" are read; one flow can add both
     * a credential and a keystore reference.
     */
    public List<SecurityContentReference> getSecurityContentReferences(TrackedObject trackedObject, boolean batchMode) {
        Set<SecurityContentReference> securityContentReferences = new HashSet<>();
        try {
            BlobStoreEntry payload = blobStoreEntryDao.getByIdAndOrganizationId(trackedObject.getPayloadId(), trackedObject.getOrganizationId(), batchMode);
            // The stored payload is decompressed in place before getPayload is read, so the bytes
            // passed to the BPMN parser are plain XML.
            payload.decompress();
            byte[] bpmnModelXml = payload.getPayload();
            IFlowBpmnModelInstance iFlowBpmnModelInstance = IFlowBpmnModelInstance.create(bpmnModelXml);
            BpmnModelInstance modelInstance = iFlowBpmnModelInstance.getModelInstance();
            Collection<MessageFlow> messageFlows = modelInstance.getModelElementsByType(MessageFlow.class);

            for (MessageFlow messageFlow : messageFlows) {
                Map<String, String> properties = CpiIFlowUtils.getProperties(messageFlow, modelInstance);
                String direction = properties.get("direction");
                if ("Receiver".equals(direction)) {
                    String credentialName = getCredentialName(properties);
                    // A null or blank name (for example no ComponentType) adds nothing, so a
                    // channel without security settings leaves no reference.
                    if (StringUtils.isNotBlank(credentialName)) {
                        securityContentReferences.add(new SecurityContentReference(credentialName, SecurityContentReferenceType.USER_CREDENTIALS));
                    }
                    String keystoreEntryName = getKeystoreEntryName(properties);
                    if (StringUtils.isNotBlank(keystoreEntryName)) {
                        securityContentReferences.add(new SecurityContentReference(keystoreEntryName, SecurityContentReferenceType.KEYSTORE_ENTRY));
                    }
                }
            }
        } catch (Exception ex) {
            throw new ApplicationException("Cannot get security content references: ", ex);
        }
        // The HashSet keeps equal references once, but the list order follows set iteration rather
        // than the order of flows in the model.
        return new ArrayList<>(securityContentReferences);
    }

    /**
     * Chooses the property that holds the credential name for each adapter type; for example SFTP
     * with authentication "user_password" returns credential_name, and any other SFTP
     * authentication returns username.
     */
    private String getCredentialName(Map<String, String> properties) {
        String componentType = properties.get("ComponentType");
        if (componentType == null) {
            return null;
        }
        switch (componentType) {
            case "Mail":
                return properties.get("user");
            case "XI":
                return properties.get("BasicAuthCredentialName");
            case "LDAP":
                return properties.get("ldapCredentialName");
            case "SFTP":
                String authentication = properties.get("authentication");
                if ("user_password".equals(authentication)) {
                    return properties.get("credential_name");
                } else {
                    return properties.get("username");
                }
            case "HCIOData":
            case "ODC":
            case "SuccessFactors":
                return properties.get("alias");
            case "OpenConnectors":
                return properties.get("openConnectorAlias");
            default:
                return properties.get("credentialName");
        }
    }

    /**
     * AS4 with authenticationType "saml" returns samlAlias, and other AS4 settings return
     * authPrivateKeyAlias; every other non-null component type uses privateKeyAlias.
     */
    private String getKeystoreEntryName(Map<String, String> properties) {
        String componentType = properties.get("ComponentType");
        if (componentType == null) {
            return null;
        }
        switch (componentType) {
            case "AS4": {
                String authenticationType = properties.get("authenticationType");
                if ("saml".equals(authenticationType)) {
                    return properties.get("samlAlias");
                } else {
                    return properties.get("authPrivateKeyAlias");
                }
            }
            default: {
                return properties.get("privateKeyAlias");
            }
        }
    }
}
