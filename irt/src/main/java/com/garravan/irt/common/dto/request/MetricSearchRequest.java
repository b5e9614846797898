/*
 * Turns a metric query into a MetricSearchCriteria whose window ends at toDate and reaches back by
 * the chosen TimePeriod. The nested enum maps each period both to its start date and to a fixed
 * number of points.
 */
package com.garravan.irt.common.dto.request;

import com.garravan.irt.common.dto.criteria.MetricSearchCriteria;
import com.garravan.irt.common.model.enumeration.MetricType;
import com.garravan.irt.common.model.exception.ApplicationModelException;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import org.apache.commons.lang3.time.DateUtils;

@Getter
@Setter
@ToString
public class MetricSearchRequest {

    private String agentId;
    private MetricType metricType;
    /**
     * With these defaults an empty request means the hour up to the moment the object was created.
     */
    private TimePeriod timePeriod = TimePeriod.ONE_HOUR;
    private Date toDate = new Date();

    public MetricSearchCriteria toMetricSearchCriteria(String organizationId) {
        // The start is derived from the end. For example, ONE_DAY with toDate at 12:00 gives
        // fromDate at 12:00 the day before. A null timePeriod makes the switch throw
        // NullPointerException.
        Date fromDate = TimePeriod.getDateByTimePeriod(timePeriod, toDate);
        MetricSearchCriteria metricSearchCriteria = new MetricSearchCriteria(organizationId);
        metricSearchCriteria.setAgentId(agentId);
        metricSearchCriteria.setFromDate(fromDate);
        metricSearchCriteria.setToDate(toDate);
        metricSearchCriteria.setMetricType(metricType);
        return metricSearchCriteria;
    }

    public enum TimePeriod {

        ONE_HOUR,
        SIX_HOURS,
        TWELVE_HOURS,
        ONE_DAY,
        TWO_DAYS,
        FOUR_DAYS,
        SEVEN_DAYS,
        FOURTEEN_DAYS,
        THIRTY_DAYS;

        /**
         * Returns a new Date shifted back from toDate by whole hours or days. The default branch
         * is reached only by a constant that has no case here.
         */
        public static Date getDateByTimePeriod(TimePeriod timePeriod, Date toDate) {
            switch (timePeriod) {
                case ONE_HOUR:
                    return DateUtils.addHours(toDate, -1);
                case SIX_HOURS:
                    return DateUtils.addHours(toDate, -6);
                case TWELVE_HOURS:
                    return DateUtils.addHours(toDate, -12);
                case ONE_DAY:
                    return DateUtils.addDays(toDate, -1);
                case TWO_DAYS:
                    return DateUtils.addDays(toDate, -2);
                case FOUR_DAYS:
                    return DateUtils.addDays(toDate, -4);
                case SEVEN_DAYS:
                    return DateUtils.addDays(toDate, -7);
                case FOURTEEN_DAYS:
                    return DateUtils.addDays(toDate, -14);
                case THIRTY_DAYS:
                    return DateUtils.addDays(toDate, -30);
                default:
                    throw new ApplicationModelException(String.format("Value %s is not expected", timePeriod));
            }
        }

        /**
         * Returns a fixed point count for each period. Up to ONE_DAY this is one point per five
         * minutes: ONE_HOUR gives 60/5 = 12 and ONE_DAY gives 1440/5 = 288. Longer periods keep
         * 288, 336 or 360 points, so the spacing widens. SEVEN_DAYS gives 10080/336 = 30 minutes,
         * and THIRTY_DAYS gives 43200/360 = 120 minutes.
         */
        public static int getMaxNumberOfPointsByTimePeriod(TimePeriod timePeriod) {
            switch (timePeriod) {
                case ONE_HOUR:
                    return 12;
                case SIX_HOURS:
                    return 72;
                case TWELVE_HOURS:
                    return 144;
                case ONE_DAY:
                    return 288;
                case TWO_DAYS:
                    return 288;
                case FOUR_DAYS:
                    return 288;
                case SEVEN_DAYS:
                    return 336;
                case FOURTEEN_DAYS:
                    return 336;
                case THIRTY_DAYS:
                    return 360;
                default:
                    throw new ApplicationModelException(String.format("Value %s is not expected", timePeriod));
            }
        }

    }
}
