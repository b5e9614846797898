/*
 * Describes parameters that map directory object names, such as party, component, channel id,
 * sender and receiver, interface and scenario id. The static getters return the fixed parameter
 * names that other code compares against; buildCommunicationChannelID uses the first three. The
 * parameter key is the type name plus the parameter name, with no group segment.
 */
package com.garravan.irt.common.model.transport;

import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.garravan.irt.common.model.enumeration.TransportConfigurationParameterMetadataType;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import static com.garravan.irt.common.model.enumeration.TransportConfigurationParameterMetadataType.PRO_DIRECTORY_OBJECT_NAME_TRANSPORT_CONFIGURATION_PARAMETER_METADATA;

@Getter
@Setter
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
@JsonPropertyOrder({"type", "parameterName", "parameterKey", "inheritFromSource", "calculatedFromRelatedTransportConfiguration"})
public class ProDirectoryObjectNameTransportConfigurationParameterMetadata extends AbstractTransportConfigurationParameterMetadata {

    // These strings are matched with equals against stored parameter names. Changing one means
    // existing parameters under the old name are no longer recognised by that comparison.
    public static String getParameterNameForPartyParameter() {
        return "party";
    }

    public static String getParameterNameForComponentParameter() {
        return "service";
    }

    public static String getParameterNameForChannelParameter() {
        return "channelID";
    }

    public static String getParameterNameForSenderPartyParameter() {
        return "Sender Party";
    }

    public static String getParameterNameForSenderComponentParameter() {
        return "Sender Service";
    }

    public static String getParameterNameForInterfaceNameParameter() {
        return "Interface Name";
    }

    public static String getParameterNameForInterfaceNamespaceParameter() {
        return "Interface Namespace";
    }

    public static String getParameterNameForReceiverPartyParameter() {
        return "Receiver Party";
    }

    public static String getParameterNameForReceiverComponentParameter() {
        return "Receiver Service";
    }

    public static String getParameterNameForScenarioIdParameter() {
        return "Configuration Scenario ID";
    }

    // Defaults to false. Lombok includes it in equals and hashCode, and toString prints it, so two
    // otherwise equal metadata objects differ when this flag differs.
    private boolean calculatedFromRelatedTransportConfiguration = false;

    public ProDirectoryObjectNameTransportConfigurationParameterMetadata(String parameterName) {
        super(parameterName, true);
    }

    @Override
    public TransportConfigurationParameterMetadataType getType() {
        return PRO_DIRECTORY_OBJECT_NAME_TRANSPORT_CONFIGURATION_PARAMETER_METADATA;
    }

    @Override
    public String getParameterKey() {
        // The parameter name "party" gives the key
        // "PRO_DIRECTORY_OBJECT_NAME_TRANSPORT_CONFIGURATION_PARAMETER_METADATA|party". Two
        // instances with the same name always share one key, even when
        // calculatedFromRelatedTransportConfiguration differs.
        return String.format("%s|%s", getType().name(), parameterName);
    }

    @Override
    public String toString() {
        return String.format(
            "{parameterKey=%s, inheritFromSource=%s, calculatedFromRelatedTransportConfiguration=%s}",
            getParameterKey(), isInheritFromSource(), isCalculatedFromRelatedTransportConfiguration()
        );
    }
}
