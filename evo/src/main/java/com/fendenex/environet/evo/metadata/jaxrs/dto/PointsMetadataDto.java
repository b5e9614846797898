/*
 * A JAXB-serializable summary of a set of points, filled by passing each PointDto to
 * feedMetadataFromPoint. Each call increments one counter for the point's value source and one for
 * its type. Enum points also narrow a hidden set of ordinal/label pairs down to those shared by
 * every enum point so far. Lombok generates the accessors. The public enum value list is rebuilt
 * from that hidden set whenever it is non-empty, so the two must be kept in step.
 */
package com.fendenex.environet.evo.metadata.jaxrs.dto;

import com.fendenex.environet.evo.facilities.jaxrs.dto.PointDto;
import com.fendenex.environet.evo.facilities.svc.EnumValuesUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import lombok.AccessLevel;
import lombok.Data;
import lombok.Getter;
import lombok.Setter;

@Data
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class PointsMetadataDto {
    private int snmpPoints;
    private int modbusPoints;
    private int bacnetPoints;
    private int numericPoints;
    private int numericBitsPoints;
    private int booleanPoints;
    private int registerBitPoints;
    private int enumPoints;
    private int stringPoints;

    /**
     * This is the serialized form of the shared enum values. It may be stale until getEnumValues
     * rebuilds it.
     */
    private List<EnumValue> enumValues = new ArrayList<EnumValue>();

    @XmlAccessorType(XmlAccessType.FIELD)
    @Data
    public static class EnumValue {
        private int ordinal;
        private String value;
    }

    /**
     * Hidden from both Lombok accessors and XML. Entries compare by key and value, so the same
     * ordinal with a different label counts as a different value: for example, {1:On} and
     * {1:Running} share nothing.
     */
    @Getter(AccessLevel.NONE)
    @Setter(AccessLevel.NONE)
    @XmlTransient
    protected Set<Map.Entry<Integer, String>> enumValuesSet = new HashSet<>();

    /**
     * Replaces only the list and leaves the set alone. If the set is non-empty, the next
     * getEnumValues call overwrites what was passed in here.
     */
    public void setEnumValues(List<EnumValue> newEnumValues) {
        enumValues = newEnumValues;
    }

    /**
     * When the set is empty, the list is returned as-is, for example after unmarshalling or a
     * setter call. Otherwise it is cleared and refilled. The order follows HashSet iteration, not
     * ordinal.
     */
    public List<EnumValue> getEnumValues() {
        if (!enumValuesSet.isEmpty()) {
            enumValues.clear();
            List<EnumValue> retainedValues = new ArrayList<EnumValue>();
            for (Map.Entry<Integer, String> enumValue : enumValuesSet) {
                EnumValue value = new EnumValue();
                value.setOrdinal(enumValue.getKey().intValue());
                value.setValue(enumValue.getValue());
                retainedValues.add(value);
            }
            enumValues.addAll(retainedValues);
        }

        return enumValues;
    }

    /**
     * Returns this so that calls can be chained or folded over a stream of points. A null proxy
     * config throws, and so does a null value source or type, because switching on a null enum
     * throws NullPointerException.
     */
    public PointsMetadataDto feedMetadataFromPoint(PointDto pointDto) {
        switch(pointDto.getProxyConfig().getValueSource()) {
            case SNMP:
                snmpPoints++;
                break;
            case BACNET:
                bacnetPoints++;
                break;
            case MODBUS:
                modbusPoints++;
                break;
            default:
                break;
        }
        switch(pointDto.getType()) {
            case NUMERIC:
                numericPoints++;
                break;
            case NUMERIC_BITS:
                numericBitsPoints++;
                break;
            case BOOLEAN:
                booleanPoints++;
                break;
            case ENUM:
                enumPoints++;
                // Keep only the enum values shared by all enum points fed so far
                Map<Integer, String> pointEnums = EnumValuesUtils.getEnumValuesMap(pointDto.getEnumValues());
                // The first enum point seeds the set and later ones narrow it, so once an
                // intersection becomes empty it stays empty. Example: {0:Off,1:On}
                // then {1:On,2:Auto} keeps {1:On}.
                if (enumPoints == 1) {
                    enumValuesSet.addAll(pointEnums.entrySet());
                } else {
                    enumValuesSet.retainAll(pointEnums.entrySet());
                }

                // The explicit clear is needed because getEnumValues leaves the list untouched
                // when the set has become empty. Without it, values from an earlier enum point
                // would survive an intersection that came out empty.
                enumValues.clear();
                getEnumValues();

                break;
            case STRING:
                stringPoints++;
                break;
            case REGISTER_BIT:
                registerBitPoints++;
                break;
            default:
                break;
        }

        return this;
    }
}
