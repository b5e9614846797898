package com.garravan.irt.pro.simplequery.dto;

import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.util.Date;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * A transport of PI objects, named by its transport id and its direction ("Import" or "Export"),
 * for example "4f2a...|Import".
 */
@Getter
@Setter
@ToString(callSuper = true)
public abstract class TransportObject extends ProObject {

    private static final String IMPORT_DIRECTION = "Import";
    private static final String EXPORT_DIRECTION = "Export";

    /**
     * "Import" or "Export".
     */
    private String direction;

    protected TransportObject(String id, String versionId, String swcId, TrackedObjectType objectType, Date lastChangeDate, String changeBy,
                              String readObjectParameters, Set<String> linkedObjects, String direction) {
        super(id, versionId, swcId, objectType, lastChangeDate, changeBy, readObjectParameters, linkedObjects);
        this.direction = direction;
    }

    /**
     * The name the tracked object of a transport gets, the same that getName gives.
     */
    public static String buildTransportObjectName(String transportId, boolean isImport) {
        return String.join("|", transportId, isImport ? IMPORT_DIRECTION : EXPORT_DIRECTION);
    }

    /**
     * The transport id is the object id.
     */
    @Override
    public String getName() {
        return buildName(getId(), direction);
    }
}
