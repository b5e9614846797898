package com.garravan.irt.pro.simplequery.dto;

import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.util.IrtUtils;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import org.apache.commons.lang3.StringUtils;

/**
 * Equality and hash use only id and swcId, so objects differing in version, date or other fields
 * count as equal in sets and maps. linkedObjects is left out of toString.
 */
@Getter
@Setter
@EqualsAndHashCode(of = {"id", "swcId"})
@ToString(exclude = "linkedObjects")
public abstract class ProObject implements Serializable {

    // general tracked attributes

    private String id;
    private String versionId;
    private String swcId;
    private TrackedObjectType objectType;
    private Date lastChangeDate;
    private String changeBy;

    private String readObjectParameters;

    private Set<String> linkedObjects;

    private Map<String, Object> additionalParameters;

    // This constructor leaves swcId null, so such objects compare equal by id alone among others
    // that also have no swcId.
    public ProObject(String id, String versionId, TrackedObjectType objectType, Date lastChangeDate, String changeBy,
                     String readObjectParameters, Set<String> linkedObjects) {
        this.id = id;
        this.versionId = versionId;
        this.objectType = objectType;
        this.lastChangeDate = lastChangeDate;
        this.changeBy = changeBy;
        this.readObjectParameters = readObjectParameters;
        this.linkedObjects = linkedObjects;
    }

    public ProObject(String id, String versionId, String swcId, TrackedObjectType objectType, Date lastChangeDate, String changeBy,
                     String readObjectParameters, Set<String> linkedObjects) {
        this.id = id;
        this.versionId = versionId;
        this.swcId = swcId;
        this.objectType = objectType;
        this.lastChangeDate = lastChangeDate;
        this.changeBy = changeBy;
        this.readObjectParameters = readObjectParameters;
        this.linkedObjects = linkedObjects;
    }

    public ProObject(String id, String versionId, String swcId, TrackedObjectType objectType, Date lastChangeDate, String changeBy,
                     String readObjectParameters, Set<String> linkedObjects, Map<String, Object> additionalParameters) {
        this.id = id;
        this.versionId = versionId;
        this.swcId = swcId;
        this.objectType = objectType;
        this.lastChangeDate = lastChangeDate;
        this.changeBy = changeBy;
        this.readObjectParameters = readObjectParameters;
        this.linkedObjects = linkedObjects;
        this.additionalParameters = additionalParameters;
    }

    public abstract String getName();

    /**
     * Returns the registry type matched to the object type
     *
     * @return Type of particular registry
     */
    public RegistryType getRegistryType() {
        return TrackedObjectType.getRegistryTypeByObjectType(objectType);
    }

    /**
     * Returns swc version id if this object belongs to swc and <code>null</code> if no.
     *
     * @return swc version id
     */
    public String getSWCVersionId() {
        return null;
    }

    /**
     * Returns friendly displayName of its served swc component
     *
     * @return displayable swc name
     */
    public String getSWCName() {
        return null;
    }

    /**
     * Returns Xml namespace or null if it is N/A
     *
     * @return xmlns or null
     */
    public String getXmlNamespace() {
        return null;
    }

    /**
     * Checks if current object matches to the parameter value
     *
     * @param objectType Object type value
     * @return <code>true</code> if types are the same
     */
    public boolean is(TrackedObjectType objectType) {
        // Throws NullPointerException when this object's type is null; a null argument just gives
        // false.
        return this.objectType.equals(objectType);
    }

    /**
     * Casts current object to the given subtype
     *
     * @param subtype Subtype to cast to
     * @return Current object as the subtype
     */
    public <T extends ProObject> T as(Class<T> subtype) {
        return (T) this;
    }

    public Set<ESRepositoryObject> getLinkedObjectsToSynchronize() {
        return new HashSet<>();
    }

    protected String buildName(String... params) {
        // Joins with "|"; for example buildName("a", "b") gives "a|b". A null element becomes an
        // empty string.
        return StringUtils.join(Arrays.asList(params), "|");
    }

    public ProObject getSelf() {
        return this;
    }

    // Creates the map lazily so callers can always add to the returned map, which is the stored
    // field itself.
    public Map<String, Object> getAdditionalParameters() {
        if (additionalParameters == null) {
            additionalParameters = new HashMap<>();
        }
        return additionalParameters;
    }

    public String getIdAndSwcId() {
        return IrtUtils.joinIds(id, swcId);
    }

}
