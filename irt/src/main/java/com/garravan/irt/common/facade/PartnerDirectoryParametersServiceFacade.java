/*
 * Declares create, update, read and delete operations on partner directory parameters for an
 * agent, plus helpers that build a request from raw bytes and rewrite a payload by landscape
 * rules.
 */
package com.garravan.irt.common.facade;

import com.garravan.integration.cpi.entity.partner_directory.PartnerDirectoryParameter;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.partnerdirectory.PartnerDirectoryParameterKey;
import com.garravan.irt.common.model.partnerdirectory.PartnerDirectoryParameterRequest;

import java.util.List;
import java.util.Optional;

public interface PartnerDirectoryParametersServiceFacade {

    /**
     * Update and create take the same arguments, so a caller picks the operation; both return the
     * resulting parameter.
     */
    PartnerDirectoryParameter updatePartnerDirectoryParameter(
            PartnerDirectoryParameterRequest partnerDirectoryParameterRequest,
            Agent agent,
            String organizationId,
            boolean useCache
    );

    PartnerDirectoryParameter createPartnerDirectoryParameter(
            PartnerDirectoryParameterRequest partnerDirectoryParameterRequest,
            Agent agent,
            String organizationId,
            boolean useCache
    );

    /**
     * Binary and string parameters are read through separate methods, each returning an empty
     * Optional when the result is absent.
     */
    Optional<PartnerDirectoryParameter> retrieveBinaryParameter(String partnerId, String parameterKey, Agent agent);

    Optional<PartnerDirectoryParameter> retrieveStringParameter(String partnerId, String parameterKey, Agent agent);

    /**
     * The value travels as a byte array, and the platform is passed as a plain string rather than
     * the Platform enum.
     */
    PartnerDirectoryParameterRequest createPartnerDirectoryParameterRequest(
            String partnerId,
            String parameterKey,
            byte[] value,
            TrackedObject trackedObject,
            String platform
    );

    /**
     * Takes and returns the payload as bytes, so the caller stores the returned array rather than
     * relying on the input.
     */
    byte[] updateInterfaceDeterminationParamPayloadByLandscapeRule(
            Landscape landscape,
            byte[] payload,
            List<String> landscapeRules
    );

    /**
     * Deletes a batch by keys in one call, scoped by organization and agent ids.
     */
    void deletePartnerDirectoryParameters(List<PartnerDirectoryParameterKey> partnerDirectoryParameterKeys, String gcId, String agentId, boolean useCache);
}
