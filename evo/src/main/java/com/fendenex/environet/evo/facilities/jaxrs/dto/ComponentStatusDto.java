/*
 * Holds a component's overall status plus per-status counts of its children, serialized by field
 * through JAXB. The overall status starts as UNKNOWN and names a value transformer for queries.
 * The equals, hashCode and toString are written out in Lombok's style and cover overall and the
 * nine counts, but not the derived total.
 */
package com.fendenex.environet.evo.facilities.jaxrs.dto;

import com.fendenex.environet.evo.facilities.svc.ComponentStatus;
import com.fendenex.environet.evo.query.QueryExtension;
import com.fendenex.environet.evo.query.common.StatusValueTransformer;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import lombok.Getter;
import lombok.Setter;

/**
 * The Class ComponentStatusDto is used for communicating the overall status of a component as well as
 * the status of all of its children.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class ComponentStatusDto {

    /**
     * Defaults to UNKNOWN, so a fresh instance never reports a null status unless one is set;
     * queries on this field use StatusValueTransformer.
     */
    @Getter
    @Setter
    @QueryExtension(valueTransformer = StatusValueTransformer.class)
    private ComponentStatus overall = ComponentStatus.UNKNOWN;

    @Getter
    @Setter
    private int alarmCount;

    @Getter
    @Setter
    private int warningCount;

    @Getter
    @Setter
    private int infoCount;

    @Getter
    @Setter
    private int downCount;

    @Getter
    @Setter
    private int faultCount;

    @Getter
    @Setter
    private int maintenanceCount;

    @Getter
    @Setter
    private int disabledCount;

    @Getter
    @Setter
    private int normalCount;

    @Getter
    @Setter
    private int unknownCount;

    // Derived from the individual counts; there is no totalCount field and no setter.
    public int getTotalCount() {
        // Sums in int arithmetic, so a total above Integer.MAX_VALUE wraps negative; for example
        // alarm 2, warning 3 and all others 0 gives 5.
        return (alarmCount + warningCount + infoCount + downCount + faultCount + maintenanceCount + disabledCount + normalCount + unknownCount);
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof ComponentStatusDto)) {
            return false;
        }
        ComponentStatusDto other = (ComponentStatusDto) o;
        // Asking the other object's canEqual lets a subclass that overrides it refuse equality
        // with a plain instance, which keeps equals symmetric.
        if (!other.canEqual(this)) {
            return false;
        }
        if (this.getAlarmCount() != other.getAlarmCount()) {
            return false;
        }
        if (this.getWarningCount() != other.getWarningCount()) {
            return false;
        }
        if (this.getInfoCount() != other.getInfoCount()) {
            return false;
        }
        if (this.getDownCount() != other.getDownCount()) {
            return false;
        }
        if (this.getFaultCount() != other.getFaultCount()) {
            return false;
        }
        if (this.getMaintenanceCount() != other.getMaintenanceCount()) {
            return false;
        }
        if (this.getDisabledCount() != other.getDisabledCount()) {
            return false;
        }
        if (this.getNormalCount() != other.getNormalCount()) {
            return false;
        }
        if (this.getUnknownCount() != other.getUnknownCount()) {
            return false;
        }
        Object this$overall = this.getOverall();
        Object other$overall = other.getOverall();
        // Null-safe comparison: two null statuses are equal, one null and one set status are not.
        if (this$overall == null ? other$overall != null : !this$overall.equals(other$overall)) {
            return false;
        }
        return true;
    }

    /**
     * A subclass that adds state can override this to accept only its own type, so equals rejects
     * mixed comparisons both ways.
     */
    protected boolean canEqual(Object other) {
        return other instanceof ComponentStatusDto;
    }

    @Override
    public int hashCode() {
        // Folds the fields in the same order equals checks them, multiplying by 59 each step; int
        // overflow just wraps, which is harmless for hashing.
        final int PRIME = 59;
        int result = 1;
        result = result * PRIME + this.getAlarmCount();
        result = result * PRIME + this.getWarningCount();
        result = result * PRIME + this.getInfoCount();
        result = result * PRIME + this.getDownCount();
        result = result * PRIME + this.getFaultCount();
        result = result * PRIME + this.getMaintenanceCount();
        result = result * PRIME + this.getDisabledCount();
        result = result * PRIME + this.getNormalCount();
        result = result * PRIME + this.getUnknownCount();
        Object $overall = this.getOverall();
        // A null overall adds the constant 43, so two instances that are equal with null statuses
        // still hash the same.
        result = result * PRIME + ($overall == null ? 43 : $overall.hashCode());
        return result;
    }

    @Override
    public String toString() {
        // Prints overall and the nine counts; the derived total is left out.
        return "ComponentStatusDto(overall=" + this.getOverall() + ", alarmCount=" + this.getAlarmCount() + ", warningCount=" + this.getWarningCount() + ", infoCount=" + this.getInfoCount() + ", downCount=" + this.getDownCount() + ", faultCount=" + this.getFaultCount() + ", maintenanceCount=" + this.getMaintenanceCount() + ", disabledCount=" + this.getDisabledCount() + ", normalCount=" + this.getNormalCount() + ", unknownCount=" + this.getUnknownCount() + ")";
    }
}
