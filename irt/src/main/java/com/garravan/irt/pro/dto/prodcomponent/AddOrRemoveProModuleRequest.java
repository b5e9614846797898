/*
 * Shared base for the add and remove module requests: it holds the module type and a password flag
 * that travel in JSON, plus two working lists of communication channels kept out of both JSON and
 * Java serialization. Subclasses supply getType(), and getOperationType() combines that string
 * with the module type to pick the operation. The channel lists are created lazily, so callers can
 * append to them without setting them first.
 */
package com.garravan.irt.pro.dto.prodcomponent;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.garravan.integration.directory.dto.CommunicationChannel;
import com.garravan.irt.pro.integration.util.IntegrationConstants;

import java.util.ArrayList;
import java.util.List;

public abstract class AddOrRemoveProModuleRequest extends ScenarioUpdateRequest {

    private IntegrationConstants.ModuleType moduleType;
    private boolean updateChannelsWithPassword;

    /**
     * Marked transient and ignored by Jackson, so these lists live only in memory on the instance
     * that fills them; a request read from JSON or from a Java stream starts with them null until
     * a getter runs.
     */
    @JsonIgnore
    private transient List<CommunicationChannel> channelsToUpdateWithoutPasswordProperties;
    @JsonIgnore
    private transient List<CommunicationChannel> channelsToUpdateWithPasswordProperties;

    public List<CommunicationChannel> getChannelsToUpdateWithoutPasswordProperties() {
        // Lazy creation means this getter never returns null, even after the setter was given
        // null; it hands back the stored list, so additions made through it are kept.
        if (channelsToUpdateWithoutPasswordProperties == null) {
            channelsToUpdateWithoutPasswordProperties = new ArrayList<>();
        }
        return channelsToUpdateWithoutPasswordProperties;
    }

    public List<CommunicationChannel> getChannelsToUpdateWithPasswordProperties() {
        if (channelsToUpdateWithPasswordProperties == null) {
            channelsToUpdateWithPasswordProperties = new ArrayList<>();
        }
        return channelsToUpdateWithPasswordProperties;
    }

    @JsonIgnore
    @Override
    public ScenarioUpdateRequest.OperationType getOperationType() {
        // A missing module type yields null instead of an exception, so callers must handle a null
        // operation.
        if (moduleType == null) {
            return null;
        } else {
            // The type string and the module type together decide the result; for example a
            // RemoveProModuleRequest with IRT_MODULE yields GARRAVAN_MODULE_REMOVED, while any
            // module type not matched below throws IllegalStateException naming both values.
            String type = getType();
            if (type.equals(ADD_PRO_MODULE_REQUEST) && moduleType == IntegrationConstants.ModuleType.IRT_MODULE) {
                return ScenarioUpdateRequest.OperationType.GARRAVAN_MODULE_ADDED;
            } else if (type.equals(REMOVE_PRO_MODULE_REQUEST) && moduleType == IntegrationConstants.ModuleType.IRT_MODULE) {
                return ScenarioUpdateRequest.OperationType.GARRAVAN_MODULE_REMOVED;
            } else if (type.equals(ADD_PRO_MODULE_REQUEST) && moduleType == IntegrationConstants.ModuleType.SAP_LOG_MODULE) {
                return ScenarioUpdateRequest.OperationType.SAP_LOG_MODULE_ADDED;
            } else if (type.equals(REMOVE_PRO_MODULE_REQUEST) && moduleType == IntegrationConstants.ModuleType.SAP_LOG_MODULE) {
                return ScenarioUpdateRequest.OperationType.SAP_LOG_MODULE_REMOVED;
            } else {
                throw new IllegalStateException(String.format("Unexpected combination of request type and module type: %s %s", type, moduleType));
            }
        }
    }

    public IntegrationConstants.ModuleType getModuleType() {
        return this.moduleType;
    }

    public boolean isUpdateChannelsWithPassword() {
        return this.updateChannelsWithPassword;
    }

    public void setModuleType(final IntegrationConstants.ModuleType moduleType) {
        this.moduleType = moduleType;
    }

    public void setUpdateChannelsWithPassword(final boolean updateChannelsWithPassword) {
        this.updateChannelsWithPassword = updateChannelsWithPassword;
    }

    @JsonIgnore
    public void setChannelsToUpdateWithoutPasswordProperties(final List<CommunicationChannel> channelsToUpdateWithoutPasswordProperties) {
        this.channelsToUpdateWithoutPasswordProperties = channelsToUpdateWithoutPasswordProperties;
    }

    @JsonIgnore
    public void setChannelsToUpdateWithPasswordProperties(final List<CommunicationChannel> channelsToUpdateWithPasswordProperties) {
        this.channelsToUpdateWithPasswordProperties = channelsToUpdateWithPasswordProperties;
    }

    @Override
    public String toString() {
        // Goes through the lazy getters, so printing a request creates empty channel lists as a
        // side effect.
        return "AddOrRemoveProModuleRequest(moduleType=" + this.getModuleType() + ", updateChannelsWithPassword=" + this.isUpdateChannelsWithPassword() + ", channelsToUpdateWithoutPasswordProperties=" + this.getChannelsToUpdateWithoutPasswordProperties() + ", channelsToUpdateWithPasswordProperties=" + this.getChannelsToUpdateWithPasswordProperties() + ")";
    }
}
