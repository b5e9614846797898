/*
 * Kinds of transport configuration data, one per tracked object type that carries such data, with
 * conversions in both directions. fromTrackedObjectType picks the data kind for an object type,
 * and toTrackedObjectType goes back. The mapping is one to one, except that KEY_VALUE_MAP and
 * ENCRYPTED_KEY_VALUE_MAP share one data kind, so an encrypted map comes back as KEY_VALUE_MAP.
 */
package com.garravan.irt.common.model.enumeration;

public enum TransportConfigurationDataType {

    PRO_CHANNEL_TRANSPORT_CONFIGURATION_DATA,
    PRO_PARTY_TRANSPORT_CONFIGURATION_DATA,
    PRO_BUSINESS_COMPONENT_TRANSPORT_CONFIGURATION_DATA,
    PRO_BUSINESS_SYSTEM_TRANSPORT_CONFIGURATION_DATA,
    PRO_ICO_TRANSPORT_CONFIGURATION_DATA,
    PRO_SENDER_AGREEMENT_TRANSPORT_CONFIGURATION_DATA,
    PRO_RECEIVER_AGREEMENT_TRANSPORT_CONFIGURATION_DATA,
    PRO_SCENARIO_TRANSPORT_CONFIGURATION_DATA,
    CPI_IFLOW_TRANSPORT_CONFIGURATION_DATA,
    API_PROXY_TRANSPORT_CONFIGURATION_DATA,
    KEY_VALUE_MAP_TRANSPORT_CONFIGURATION_DATA;

    /**
     * Any tracked object type without a case gives null, so callers must handle it; a null
     * argument throws NullPointerException from the enum switch.
     */
    public static TransportConfigurationDataType fromTrackedObjectType(TrackedObjectType trackedObjectType) {
        switch (trackedObjectType) {
            case PARTY:
                return PRO_PARTY_TRANSPORT_CONFIGURATION_DATA;
            case COMPONENT:
                return PRO_BUSINESS_COMPONENT_TRANSPORT_CONFIGURATION_DATA;
            case SYSTEM:
                return PRO_BUSINESS_SYSTEM_TRANSPORT_CONFIGURATION_DATA;
            case CHANNEL:
                return PRO_CHANNEL_TRANSPORT_CONFIGURATION_DATA;
            case SENDER_AGREEMENT:
                return PRO_SENDER_AGREEMENT_TRANSPORT_CONFIGURATION_DATA;
            case RECEIVER_AGREEMENT:
                return PRO_RECEIVER_AGREEMENT_TRANSPORT_CONFIGURATION_DATA;
            case ICO:
                return PRO_ICO_TRANSPORT_CONFIGURATION_DATA;
            case SCENARIO:
                return PRO_SCENARIO_TRANSPORT_CONFIGURATION_DATA;
            case CPI_IFLOW:
                return CPI_IFLOW_TRANSPORT_CONFIGURATION_DATA;
            case API_PROXY:
                return API_PROXY_TRANSPORT_CONFIGURATION_DATA;
            // Both map types collapse here, e.g. ENCRYPTED_KEY_VALUE_MAP gives
            // KEY_VALUE_MAP_TRANSPORT_CONFIGURATION_DATA, which toTrackedObjectType turns into
            // KEY_VALUE_MAP, not the encrypted type.
            case KEY_VALUE_MAP:
            case ENCRYPTED_KEY_VALUE_MAP:
                return KEY_VALUE_MAP_TRANSPORT_CONFIGURATION_DATA;
            default:
                return null;
        }
    }

    /**
     * Inverse of fromTrackedObjectType; every constant has a case, so null comes only from a
     * constant added without one, and a null argument throws NullPointerException.
     */
    public static TrackedObjectType toTrackedObjectType(TransportConfigurationDataType transportConfigurationDataType) {
        switch (transportConfigurationDataType) {
            case PRO_PARTY_TRANSPORT_CONFIGURATION_DATA:
                return TrackedObjectType.PARTY;
            case PRO_BUSINESS_COMPONENT_TRANSPORT_CONFIGURATION_DATA:
                return TrackedObjectType.COMPONENT;
            case PRO_BUSINESS_SYSTEM_TRANSPORT_CONFIGURATION_DATA:
                return TrackedObjectType.SYSTEM;
            case PRO_CHANNEL_TRANSPORT_CONFIGURATION_DATA:
                return TrackedObjectType.CHANNEL;
            case PRO_SENDER_AGREEMENT_TRANSPORT_CONFIGURATION_DATA:
                return TrackedObjectType.SENDER_AGREEMENT;
            case PRO_RECEIVER_AGREEMENT_TRANSPORT_CONFIGURATION_DATA:
                return TrackedObjectType.RECEIVER_AGREEMENT;
            case PRO_ICO_TRANSPORT_CONFIGURATION_DATA:
                return TrackedObjectType.ICO;
            case PRO_SCENARIO_TRANSPORT_CONFIGURATION_DATA:
                return TrackedObjectType.SCENARIO;
            case CPI_IFLOW_TRANSPORT_CONFIGURATION_DATA:
                return TrackedObjectType.CPI_IFLOW;
            case API_PROXY_TRANSPORT_CONFIGURATION_DATA:
                return TrackedObjectType.API_PROXY;
            // The encrypted variant can't be recovered here, since one data kind serves both map
            // types.
            case KEY_VALUE_MAP_TRANSPORT_CONFIGURATION_DATA:
                return TrackedObjectType.KEY_VALUE_MAP;
            default:
                return null;
        }
    }
}
