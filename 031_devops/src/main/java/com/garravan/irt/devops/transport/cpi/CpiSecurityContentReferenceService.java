/*
 * Finds the user credentials and keystore entries that an iFlow's receiver channels refer to, and
 * reports which of them are absent on an agent. `getSecurityContentReferences` reads names from
 * the iFlow's BPMN message flows. `getSecurityContentReferenceStorage` fetches the agent's
 * credentials and keystore entries into name-keyed maps. `checkSecurityContentReferences` matches
 * the first against the second, so one storage can be fetched once and reused for many checks.
 */
package com.garravan.irt.devops.transport.cpi;

import com.garravan.commons.Utils;
import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.cpi.client.SecurityContentClient;
import com.garravan.integration.cpi.entity.security.KeystoreEntry;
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
import org.apache.commons.lang3.StringUtils;
import org.camunda.bpm.model.bpmn.BpmnModelInstance;
import org.camunda.bpm.model.bpmn.instance.MessageFlow;
import org.springframework.stereotype.Service;

@Service
@AllArgsConstructor
public class CpiSecurityContentReferenceService {

    private final AgentDao agentDao;
    private final BlobStoreEntryDao blobStoreEntryDao;
    private final RequestContextCreationService requestContextCreationService;
    private final SecurityContentClient securityContentClient;

    /**
     * Makes two calls to the agent's security content API. User credentials are keyed by name and
     * keystore entries by alias, matching how references are looked up later.
     */
    public SecurityContentReferenceStorage getSecurityContentReferenceStorage(String agentId, boolean batchMode) {
        Agent agent = agentDao.getById(agentId, batchMode);
        RequestContext requestContext = requestContextCreationService.createRequestContext(agent);

        List<UserCredentials> userCredentialsList = securityContentClient.getUserCredentialsList(requestContext);
        List<KeystoreEntry> keystoreEntryList = securityContentClient.getKeystoreEntryList(requestContext);

        Map<String, UserCredentials> nameToUserCredentialsMap = Utils.buildIdToObjectMap(
            userCredentialsList,
            UserCredentials::getName
        );
        Map<String, KeystoreEntry> nameToKeystoreEntryMap = Utils.buildIdToObjectMap(
            keystoreEntryList,
            KeystoreEntry::getAlias
        );

        return new SecurityContentReferenceStorage(nameToUserCredentialsMap, nameToKeystoreEntryMap);
    }

    /**
     * Returns the references that have no entry with the same name, in input order. A reference
     * whose type is not USER_CREDENTIALS is looked up among keystore entries. An empty input gives
     * an empty list.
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

    public List<SecurityContentReference> getSecurityContentReferences(TrackedObject trackedObject, boolean batchMode) {
        // The set collapses repeated references, for example the same credential used on two
        // channels, according to SecurityContentReference's equality. The returned list therefore
        // has no guaranteed order.
        Set<SecurityContentReference> securityContentReferences = new HashSet<>();
        try {
            BlobStoreEntry payload = blobStoreEntryDao.getByIdAndOrganizationId(trackedObject.getPayloadId(), trackedObject.getOrganizationId(), batchMode);
            // The entry is decompressed in place, so getPayload below yields the raw BPMN XML
            // rather than compressed bytes.
            payload.decompress();

            byte[] bpmnModelXml = payload.getPayload();
            BpmnModelInstance modelInstance = IFlowBpmnModelInstance.create(bpmnModelXml).getModelInstance();
            Collection<MessageFlow> messageFlows = modelInstance.getModelElementsByType(MessageFlow.class);

            for (MessageFlow messageFlow : messageFlows) {
                Map<String, String> properties = CpiIFlowUtils.getProperties(messageFlow, modelInstance);
                String direction = properties.get("direction");

                // Only channels whose direction property is exactly "Receiver" are inspected.
                // Sender channels and flows without a direction contribute nothing.
                if ("Receiver".equals(direction)) {
                    String credentialName = getCredentialName(properties);
                    // Null or blank names, including those for channels whose ComponentType is
                    // missing, are skipped, so only concrete names are checked against the agent.
                    if (StringUtils.isNotBlank(credentialName)) {
                        securityContentReferences.add(
                            new SecurityContentReference(credentialName, SecurityContentReferenceType.USER_CREDENTIALS)
                        );
                    }

                    String keystoreEntryName = getKeystoreEntryName(properties);
                    if (StringUtils.isNotBlank(keystoreEntryName)) {
                        securityContentReferences.add(
                            new SecurityContentReference(keystoreEntryName, SecurityContentReferenceType.KEYSTORE_ENTRY)
                        );
                    }
                }
            }
        } catch (Exception ex) {
            throw new ApplicationException("Cannot get security content references: ", ex);
        }

        return new ArrayList<>(securityContentReferences);
    }

    /**
     * Chooses which channel property holds the credential name from the adapter's ComponentType,
     * and returns null when there is no ComponentType. Unlisted adapter types fall back to
     * "credentialName".
     */
    private String getCredentialName(Map<String, String> properties) {
        String componentType = properties.get("ComponentType");
        if (componentType == null) {
            return null;
        }

        return switch (componentType) {
            case "HCIOData", "ODC", "SuccessFactors" ->
                properties.get("alias");
            case "LDAP" -> properties.get("ldapCredentialName");
            case "Mail" -> properties.get("user");
            case "OpenConnectors" ->
                properties.get("openConnectorAlias");
            // For SFTP, the credential name is in "credential_name" only when authentication is
            // "user_password". In any other case, including an absent authentication property, the
            // "username" property is returned.
            case "SFTP" -> {
                String authentication = properties.get("authentication");
                if ("user_password".equals(authentication)) {
                    yield properties.get("credential_name");
                }
                yield properties.get("username");
            }
            case "XI" ->
                properties.get("BasicAuthCredentialName");
            default -> properties.get("credentialName");
        };
    }

    /**
     * AS4 channels name their key in "samlAlias" when authenticationType is "saml" and in
     * "authPrivateKeyAlias" otherwise. Every other adapter type uses "privateKeyAlias", which may
     * be absent and then yields null.
     */
    private String getKeystoreEntryName(Map<String, String> properties) {
        String componentType = properties.get("ComponentType");
        if (componentType == null) {
            return null;
        }

        if ("AS4".equals(componentType)) {
            String authenticationType = properties.get("authenticationType");
            if ("saml".equals(authenticationType)) {
                return properties.get("samlAlias");
            } else {
                return properties.get("authPrivateKeyAlias");
            }
        }
        return properties.get("privateKeyAlias");
    }
}
