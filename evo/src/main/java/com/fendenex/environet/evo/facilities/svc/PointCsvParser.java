/*
 * Converts lists of PointDto to CSV text and back, using one fixed 42-column header whose order
 * both directions share. Export builds each row cell by cell. addAlertConfigToCsv writes the same
 * 12-cell block for the alarm config and then for the warning config, so every row has as many
 * cells as the header. Import hands each cell to setDtoField through the inherited parseCsv.
 * setDtoField creates the location, alarm, warning, SNMP and history sub-objects on demand and
 * attaches one only when a branch for its column runs. Some import branches read values that
 * earlier columns set, so they depend on the header order.
 */
package com.fendenex.environet.evo.facilities.svc;

import com.fendenex.common.util.CommonUtils;
import com.fendenex.environet.evo.facilities.jaxrs.dto.AlarmClassDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.CircuitDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.DeviceDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.LocationDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.PointDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.PointDto.AlarmConfig;
import com.fendenex.environet.evo.facilities.jaxrs.dto.PointDto.HistoryConfig;
import com.fendenex.environet.evo.facilities.jaxrs.dto.PointDto.ProxyConfig;
import com.fendenex.environet.evo.facilities.jaxrs.dto.SnmpPointConfigDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.TenantDto;
import com.fendenex.environet.evo.groups.jaxrs.dto.GroupDto;
import com.fendenex.environet.evo.itequipment.jaxrs.dto.RackDto;
import com.fendenex.environet.evo.metadata.svc.SystemUnits;
import com.fendenex.environet.evo.svc.CommonCsvParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;

@Service
public class PointCsvParser extends CommonCsvParser<PointDto> {

    // Common field names
    private static final String SITE = "Site";
    private static final String POINT_NAME = "Point Name";
    private static final String POINT_PATH = "Point Path";
    private static final String ENABLED = "Enabled";
    private static final String POINT_TYPE = "Point Type";
    private static final String PARENT_TYPE = "Point Assigned to";

    private static final String SOURCE = "Source";
    
    private static final String ALARM_LOW_ENABLED = "Alarm Low Enabled";
    private static final String ALARM_LOW = "Alarm Low";
    private static final String WARNING_LOW_ENABLED = "Warning Low Enabled";
    private static final String WARNING_LOW = "Warning Low";
    private static final String WARNING_HIGH_ENABLED  = "Warning High Enabled";
    private static final String WARNING_HIGH  = "Warning High";
    private static final String ALARM_HIGH_ENABLED  = "Alarm High Enabled";
    private static final String ALARM_HIGH  = "Alarm High";


    private static final String ALARM_ENABLED = "Alarm Enabled";
    private static final String ALARM_VALUES = "Alarm Values";
    private static final String WARNING_ENABLED = "Warning Enabled";
    private static final String WARNING_VALUES = "Warning Values";
    private static final String ALARM_CLASS = "Alarm Class";
    private static final String ALARM_MESSAGE = "Alarm Message";
    private static final String ALARM_NORMAL_MESSAGE = "Alarm Return to Normal Message";
    private static final String ALARM_INSTRUCTIONS = "Alarm Instructions";
    private static final String WARNING_CLASS = "Warning Class";
    private static final String WARNING_MESSAGE = "Warning Message";
    private static final String WARNING_NORMAL_MESSAGE  = "Warning Return to Normal Message";
    private static final String WARNING_INSTRUCTIONS = "Warning Instructions";
    private static final String ALARM_DEADBAND = "Alarm Deadband";
    private static final String ALARM_DELAY = "Alarm Time Delay";
    private static final String WARNING_DEADBAND = "Warning Deadband";
    private static final String WARNING_DELAY = "Warning Time Delay";
    private static final String NORMAL_RANGE_MIN = "Normal Range Min";
    private static final String NORMAL_RANGE_MAX = "Normal Range Max";
    private static final String OUT_OF_NORMAL_DELAY = "Out of Normal Delay";
    private static final String HISTORY_ENABLED = "History Enabled";
    private static final String HISTORY_INTERVAL = "History Interval";

    private static final String HISTORY_TOLERANCE = "History Tolerance";
    private static final String MAX_RECORDS = "Max Records";
    private static final String UNITS = "Units";
    private static final String PRECISION = "Precision";
    private static final String PROPAGATE_FAULT = "Propagate Fault";

    private static final String UNLIMITED_MAX_RECORDS ="Unlimited max records"; 
    /**
     * Gives the column order for both export and import. Each exported row adds its cells in
     * exactly this order, 42 in all, so adding, removing or moving a header needs the matching
     * change in convertToCsv and addAlertConfigToCsv.
     */
    private static final List<String> HEADERS = new ArrayList<>();

    static {
        // Source must stay before the Normal Range columns, and Point Path before Point Assigned
        // to, because setDtoField reads the proxy source and the point path while it handles those
        // later columns.
        HEADERS.add(SITE);
        HEADERS.add(POINT_NAME);
        HEADERS.add(POINT_PATH);
        HEADERS.add(ENABLED);
        HEADERS.add(POINT_TYPE);
        HEADERS.add(PARENT_TYPE);
        HEADERS.add(SOURCE);
        HEADERS.add(ALARM_LOW_ENABLED);
        HEADERS.add(ALARM_LOW);
        HEADERS.add(ALARM_HIGH_ENABLED);
        HEADERS.add(ALARM_HIGH);
        HEADERS.add(ALARM_ENABLED);
        HEADERS.add(ALARM_VALUES);
        HEADERS.add(ALARM_CLASS);
        HEADERS.add(ALARM_MESSAGE);
        HEADERS.add(ALARM_NORMAL_MESSAGE);
        HEADERS.add(ALARM_INSTRUCTIONS);
        HEADERS.add(ALARM_DEADBAND);
        HEADERS.add(ALARM_DELAY);
        HEADERS.add(WARNING_LOW_ENABLED);
        HEADERS.add(WARNING_LOW);
        HEADERS.add(WARNING_HIGH_ENABLED);
        HEADERS.add(WARNING_HIGH);
        HEADERS.add(WARNING_ENABLED);
        HEADERS.add(WARNING_VALUES);
        HEADERS.add(WARNING_CLASS);
        HEADERS.add(WARNING_MESSAGE);
        HEADERS.add(WARNING_NORMAL_MESSAGE);
        HEADERS.add(WARNING_INSTRUCTIONS);
        HEADERS.add(WARNING_DEADBAND);
        HEADERS.add(WARNING_DELAY);
        HEADERS.add(NORMAL_RANGE_MIN);
        HEADERS.add(NORMAL_RANGE_MAX);
        HEADERS.add(OUT_OF_NORMAL_DELAY);
        HEADERS.add(HISTORY_ENABLED);
        HEADERS.add(HISTORY_INTERVAL);
        HEADERS.add(HISTORY_TOLERANCE);
        HEADERS.add(MAX_RECORDS);
        HEADERS.add(UNLIMITED_MAX_RECORDS);
        HEADERS.add(PRECISION);
        HEADERS.add(UNITS);
        HEADERS.add(PROPAGATE_FAULT);
    }

    /**
     * Returns "" for null and otherwise the value unchanged, except that -Infinity in any letter
     * case gets a leading apostrophe. For example, "-Infinity" is written as "'-Infinity", and
     * setLowLimit removes the apostrophe again on import.
     */
    private String exportLowLimit(String lowLimit) {
        if(lowLimit!=null) {
            return lowLimit.equalsIgnoreCase("-Infinity") ? "'"+lowLimit : lowLimit;
        } else {
            return "";
        }
    }

    /**
     * Reverses exportLowLimit: only a value equal to "'-Infinity", in any case, loses its first
     * character, so "'-Infinity" becomes "-Infinity". Any other text, including a plain
     * "-Infinity", is kept as is, and null becomes "".
     */
    private String setLowLimit(String lowLimit) {
        if(lowLimit!= null) {
            return lowLimit.equalsIgnoreCase("'-Infinity") ? lowLimit.substring(1) : lowLimit;
        } else {
            return "";
        }
    }

    /**
     * Builds one header row plus one 42-cell row per point and hands them to the inherited toCsv.
     * A null or empty list gives a CSV with only the header row.
     */
    public String convertToCsv(List<PointDto> pointDtoList) throws IOException {
        List<String[]> csvRows = new ArrayList<>();
        // Add the common headers
        csvRows.add(HEADERS.toArray(new String[0]));

        if (pointDtoList != null && !pointDtoList.isEmpty()) {
            for (PointDto pointDto : pointDtoList) {
                List<String> row = new ArrayList<>();
                LocationDto locationDto = pointDto.getLocation();

                
                // Common fields
                boolean isNumericPoint = pointDto.getType() == PointType.NUMERIC;
                // The numeric flag computed above decides whether the limit columns or the Enabled
                // and Values columns are filled, and whether the SNMP range is written. A missing
                // location writes an empty Site cell.
                row.add(locationDto != null ? locationDto.getName() : "");
                row.add(pointDto.getName());
                row.add(pointDto.getPointPath());
                row.add(String.valueOf(pointDto.getEnabled()));
                row.add(String.valueOf(pointDto.getType()));
                row.add(String.valueOf(pointDto.getPointParentType()));
                ProxyConfig proxyConfig = pointDto.getProxyConfig();
                // Source holds the proxy's value source, or a blank when the point has no proxy
                // config.
                row.add(proxyConfig!=null ? String.valueOf(proxyConfig.getValueSource()) : "");

                // Alarm config
                AlarmConfig alarmConfig = pointDto.getAlarmConfig();
                // The alarm block and then the warning block each add exactly 12 cells, matching
                // the two header blocks.
                addAlertConfigToCsv(row, isNumericPoint, alarmConfig);

                // Warning config
                AlarmConfig warningConfig = pointDto.getWarningConfig();

                addAlertConfigToCsv(row, isNumericPoint, warningConfig);
                // SNMP config

                SnmpPointConfigDto snmpConfig = pointDto.getSnmpConfig();
                // The three SNMP cells are filled only for numeric points that have an SNMP
                // config. Any other point gets three blanks so the columns stay aligned.
                if (snmpConfig != null && isNumericPoint) {
                    row.add(exportLowLimit(snmpConfig.getNormalRangeMin()));
                    row.add(snmpConfig.getNormalRangeMax() != null ? snmpConfig.getNormalRangeMax() : "");
                    row.add(snmpConfig.getOutOfNormalLimit()!=null ? String.valueOf(snmpConfig.getOutOfNormalLimit()) : "");
                } else {
                    row.addAll(Arrays.asList("", "", ""));
                }

                // History config
                HistoryConfig historyConfig = pointDto.getHistoryConfig();
                // Writes five history cells in header order: enabled, interval, tolerance, max
                // records and unlimited. A point with no history config gets five blanks instead.
                if (historyConfig != null) {
                    row.add(String.valueOf(historyConfig.getEnabled()));
                    row.add(historyConfig.getForceInterval() != null ? String.valueOf(historyConfig.getForceInterval()) : null);
                    row.add(historyConfig.getChangeTolerance());
                    row.add(historyConfig.getRecordCapacity() != null ? String.valueOf(historyConfig.getRecordCapacity()) : "");
                    row.add(historyConfig.getUnlimitedRecordCapacity()!=null ? String.valueOf(historyConfig.getUnlimitedRecordCapacity()) : "");
                } else {
                    row.addAll(Arrays.asList("", "", "", "", ""));
                }
        

                // The last three cells follow the header's Precision, Units and Propagate Fault
                // order, with a blank for each null value.
                row.add(pointDto.getPrecision() == null ? "" : String.valueOf(pointDto.getPrecision()));

                row.add(pointDto.getUnits() == null ? "" : String.valueOf(pointDto.getUnits()));
                
                row.add((pointDto.getPropagateErrors() == null ? "" :String.valueOf(pointDto.getPropagateErrors())));

                csvRows.add(row.toArray(new String[0]));
            }
        }

        // The header row was added first, so toCsv always receives at least one row.
        return toCsv(csvRows);
    }

    /**
     * Appends one 12-cell alert block for either the alarm config or the warning config. The first
     * six cells depend on the point kind. The last six are shared: class id, alarm message, normal
     * message, instructions, deadband and time delay.
     */
    private void addAlertConfigToCsv(List<String> row, boolean isNumericPoint, AlarmConfig alarmConfig) {
        if (alarmConfig != null) {
            // Numeric points fill the low and high limit columns and leave Enabled and Values
            // blank; other points do the reverse. For example, a numeric point with both limits
            // enabled at 10 and 90 writes "true", "10", "true", "90", "", "".
            if (isNumericPoint) {
                row.add(String.valueOf(alarmConfig.getLowLimitEnabled()));
                row.add(exportLowLimit(alarmConfig.getLowLimit()));
                row.add(String.valueOf(alarmConfig.getHighLimitEnabled()));
                row.add(alarmConfig.getHighLimit() != null ? alarmConfig.getHighLimit() : "");
                row.addAll(Arrays.asList("",""));
            } else {
                row.addAll(Arrays.asList("", "","",""));
                row.add(String.valueOf(alarmConfig.getEnabled()));
                // Joins the alarm values with ";", so ["OPEN","FAULT"] becomes "OPEN;FAULT".
                // setDtoField splits on the same character, so a value that itself contains ";"
                // comes back as separate values.
                if(alarmConfig.getAlarmValues() != null && !alarmConfig.getAlarmValues().isEmpty())
                    row.add(String.join(";", alarmConfig.getAlarmValues()));
                else
                    row.add("");
            }
            // Only the alarm class id is exported. On import it becomes a new AlarmClassDto that
            // carries just that id.
            row.add(alarmConfig.getAlarmClass() != null ? alarmConfig.getAlarmClass().getId() : "");
            row.add(alarmConfig.getAlarmMessage());
            row.add(alarmConfig.getNormalMessage());
            row.add(alarmConfig.getInstructions());
            row.add(alarmConfig.getDeadband() != null ? String.valueOf(alarmConfig.getDeadband()) : "");
            row.add(alarmConfig.getTimeDelay() != null ? String.valueOf(alarmConfig.getTimeDelay()) : "");
        } else {
            // Twelve blanks take the place of a missing config so that later columns stay aligned.
            row.addAll(Arrays.asList("", "", "", "", "", "", "", "", "", "", "", ""));
        }
    }

    /**
     * Delegates to the inherited parser, passing the Site, Point Name and Point Assigned to column
     * names. The callback sends each cell to setDtoField, with groupPathMap captured for resolving
     * group paths.
     */
    public CsvParseResult<PointDto> parseCsv(String csv, Map<String,String> groupPathMap) throws IOException {
        return parseCsv(PointDto.class, csv, new String[]{SITE, POINT_NAME, PARENT_TYPE},((dto, fieldName, fieldValue) -> setDtoField(dto, fieldName, fieldValue, groupPathMap)));
    }

    /**
     * Applies one CSV cell to the point. It matches the header name case-insensitively against an
     * else-if chain: the first match wins and unmatched names are ignored. fieldValue must be
     * non-null because it is trimmed. Each call fetches the existing sub-objects or makes fresh
     * ones, but a fresh one reaches the point only when the matching branch calls its setter. A
     * sub-object whose columns are all skipped therefore stays null.
     */
    private void setDtoField(PointDto pointDto, String fieldName, String fieldValue, 
        Map<String,String> groupPathMap) {
        LocationDto locationDto = pointDto.getLocation() != null ? pointDto.getLocation() : new LocationDto();
        AlarmConfig alarmConfig = pointDto.getAlarmConfig() != null ? pointDto.getAlarmConfig() : new AlarmConfig();
        AlarmConfig warningConfig = pointDto.getWarningConfig() != null ? pointDto.getWarningConfig() : new AlarmConfig();
        SnmpPointConfigDto snmpConfig = pointDto.getSnmpConfig() != null ? pointDto.getSnmpConfig() : new SnmpPointConfigDto();
        HistoryConfig historyConfig = pointDto.getHistoryConfig() != null ? pointDto.getHistoryConfig() : new HistoryConfig();
        // Set common fields
        boolean isFieldValueNotEmpty = !fieldValue.trim().isEmpty();
        // Columns checked with isFieldValueNotEmpty are skipped when blank or only whitespace. The
        // others are applied even when empty; for example, a blank Alarm Class still attaches an
        // AlarmClassDto with an empty id.
        if (fieldName.equalsIgnoreCase(SITE)) {
            // Site sets only the location name, creating the location if the point has none yet.
            locationDto.setName(fieldValue);           
            pointDto.setLocation(locationDto);
        } else if (fieldName.equalsIgnoreCase(POINT_NAME)) {
            pointDto.setName(fieldValue);
        } else if (fieldName.equalsIgnoreCase(POINT_PATH)) {
            pointDto.setPointPath(fieldValue);
        } else if (fieldName.equalsIgnoreCase(ENABLED)) {
            // Boolean.valueOf returns true only for "true" in any case, so a blank or misspelled
            // Enabled cell sets false instead of leaving the field unset.
            pointDto.setEnabled(Boolean.valueOf(fieldValue));
        } else if (isFieldValueNotEmpty && fieldName.equalsIgnoreCase(POINT_TYPE)) {
            // No later import branch reads the type set here. On export, the type decides between
            // the limit columns and the value columns.
            pointDto.setType(CommonUtils.enumLookup(fieldValue, PointType.class));
        } else if (isFieldValueNotEmpty && fieldName.equalsIgnoreCase(PARENT_TYPE)) {
            // Each parent type attaches an empty parent DTO of that kind. Java throws
            // NullPointerException when switching on null, so the lookup result must be non-null
            // here.
            PointParentType pointParentType = CommonUtils.enumLookup(fieldValue, PointParentType.class);
            switch (pointParentType) {
                case CIRCUIT:
                    pointDto.setCircuit(new CircuitDto());
                    break;
                case DEVICE:
                    pointDto.setDevice(new DeviceDto());
                    break;
                case RACK:
                    pointDto.setRack(new RackDto());
                    break;
                case GROUP:
                    pointDto.setGroup(new GroupDto());
                    // The group id comes from the point path with its last segment removed. This
                    // depends on Point Path coming before this column, which the header order
                    // gives. A path with no "/" leaves the group id unset, and only the first
                    // resolved group id is used.
                    if (pointDto.getPointPath() != null && pointDto.getPointPath().lastIndexOf('/') >= 0) {
                        String pointPath = pointDto.getPointPath();
                        // For the path "Campus/Hall B/Temp 1" the group path is "Campus/Hall B",
                        // which is passed with groupPathMap to the inherited parseGroups.
                        String groupPath = pointPath.substring(0, pointPath.lastIndexOf('/'));
                        List<String> groupIdList = parseGroups(groupPath, groupPathMap);
                        pointDto.getGroup().setId(groupIdList.get(0)); 
                    }
                    break;
                case TENANT:
                    pointDto.setTenant(new TenantDto());
                    break;
                default:
                    // do nothing
            }
        } else if (isFieldValueNotEmpty && fieldName.equalsIgnoreCase(SOURCE) ) {
            // Each Source cell replaces the proxy config with a new one that holds only the
            // looked-up value source.
            ProxyConfig proxyConfig = new ProxyConfig();
            proxyConfig.setValueSource(CommonUtils.enumLookup(fieldValue,PointValueSource.class));
            pointDto.setProxyConfig(proxyConfig);

        } else if (isFieldValueNotEmpty && fieldName.equalsIgnoreCase(ALARM_LOW_ENABLED)) {
            alarmConfig.setLowLimitEnabled(Boolean.valueOf(fieldValue));
            pointDto.setAlarmConfig(alarmConfig);
        } else if (fieldName.equalsIgnoreCase(ALARM_LOW)) {
            // The low limit goes through setLowLimit, so an exported "'-Infinity" cell comes back
            // as "-Infinity".
            alarmConfig.setLowLimit(setLowLimit(fieldValue));
            pointDto.setAlarmConfig(alarmConfig);
        } else if (isFieldValueNotEmpty && fieldName.equalsIgnoreCase(ALARM_HIGH_ENABLED)) {
            alarmConfig.setHighLimitEnabled(Boolean.valueOf(fieldValue));
            pointDto.setAlarmConfig(alarmConfig);
        } else if (fieldName.equalsIgnoreCase(ALARM_HIGH)) {
            alarmConfig.setHighLimit(fieldValue);
            pointDto.setAlarmConfig(alarmConfig);

        } else if (isFieldValueNotEmpty && fieldName.equalsIgnoreCase(ALARM_ENABLED)) {
            alarmConfig.setEnabled(Boolean.valueOf(fieldValue));
            pointDto.setAlarmConfig(alarmConfig);
        }else if (isFieldValueNotEmpty && fieldName.equalsIgnoreCase(ALARM_VALUES)) {
            // Splits on ";", reversing the export join; for example, "OPEN;FAULT" gives two
            // values. Arrays.asList returns a fixed-size list, so adding to it later throws
            // UnsupportedOperationException.
            alarmConfig.setAlarmValues(Arrays.asList(fieldValue.split(";")));
            pointDto.setAlarmConfig(alarmConfig);
        } else if (fieldName.equalsIgnoreCase(ALARM_CLASS)) {
            // Each class cell builds a new AlarmClassDto with only its id set, and the warning
            // class branch does the same.
            AlarmClassDto alarmClassDto = new AlarmClassDto();
            alarmClassDto.setId(fieldValue);   
            alarmConfig.setAlarmClass(alarmClassDto);
            pointDto.setAlarmConfig(alarmConfig);
        } else if (fieldName.equalsIgnoreCase(ALARM_MESSAGE)) {
            alarmConfig.setAlarmMessage(fieldValue);
            pointDto.setAlarmConfig(alarmConfig);
        }  else if (fieldName.equalsIgnoreCase(ALARM_NORMAL_MESSAGE)) {
            alarmConfig.setNormalMessage(fieldValue);
            pointDto.setAlarmConfig(alarmConfig);
        }  else if (fieldName.equalsIgnoreCase(ALARM_INSTRUCTIONS)) {
            alarmConfig.setInstructions(fieldValue);
            pointDto.setAlarmConfig(alarmConfig);
        } else if (isFieldValueNotEmpty && fieldName.equalsIgnoreCase(ALARM_DEADBAND)) {
            // Deadband and delay text that is not a number makes parseDouble or parseLong throw
            // NumberFormatException, which this method does not catch.
            alarmConfig.setDeadband(Double.parseDouble(fieldValue));
            pointDto.setAlarmConfig(alarmConfig);
        } else if (isFieldValueNotEmpty && fieldName.equalsIgnoreCase(ALARM_DELAY)) {
            alarmConfig.setTimeDelay(Long.parseLong(fieldValue));
            pointDto.setAlarmConfig(alarmConfig);
        } else if (isFieldValueNotEmpty && fieldName.equalsIgnoreCase(WARNING_LOW_ENABLED)) {
            warningConfig.setLowLimitEnabled(Boolean.valueOf(fieldValue));
            pointDto.setWarningConfig(warningConfig);
        } else if (fieldName.equalsIgnoreCase(WARNING_LOW)) {
            warningConfig.setLowLimit(setLowLimit(fieldValue));
            pointDto.setWarningConfig(warningConfig);
        } else if (isFieldValueNotEmpty && fieldName.equalsIgnoreCase(WARNING_HIGH_ENABLED)) {
            warningConfig.setHighLimitEnabled(Boolean.valueOf(fieldValue));
            pointDto.setWarningConfig(warningConfig);
        } else if (fieldName.equalsIgnoreCase(WARNING_HIGH)) {
            warningConfig.setHighLimit(fieldValue);
            pointDto.setWarningConfig(warningConfig);

        } else if (isFieldValueNotEmpty && fieldName.equalsIgnoreCase(WARNING_ENABLED)) {
            warningConfig.setEnabled(Boolean.valueOf(fieldValue));
            pointDto.setWarningConfig(warningConfig);
        }else if (isFieldValueNotEmpty && fieldName.equalsIgnoreCase(WARNING_VALUES)) {
            warningConfig.setAlarmValues(Arrays.asList(fieldValue.split(";")));
            pointDto.setWarningConfig(warningConfig);
        } else if (fieldName.equalsIgnoreCase(WARNING_CLASS)) {
            AlarmClassDto warningClassDto = new AlarmClassDto();
            warningClassDto.setId(fieldValue);   
            warningConfig.setAlarmClass(warningClassDto);
            pointDto.setWarningConfig(warningConfig);
        } else if (fieldName.equalsIgnoreCase(WARNING_MESSAGE)) {
            warningConfig.setAlarmMessage(fieldValue);
            pointDto.setWarningConfig(warningConfig);
        } else if (fieldName.equalsIgnoreCase(WARNING_NORMAL_MESSAGE)) {
            warningConfig.setNormalMessage(fieldValue);
            pointDto.setWarningConfig(warningConfig);
        } else if (fieldName.equalsIgnoreCase(WARNING_INSTRUCTIONS)) {
            warningConfig.setInstructions(fieldValue);
            pointDto.setWarningConfig(warningConfig);
        } else if (isFieldValueNotEmpty && fieldName.equalsIgnoreCase(WARNING_DEADBAND)) {
            warningConfig.setDeadband(Double.parseDouble(fieldValue));
            pointDto.setWarningConfig(warningConfig);
        } else if (isFieldValueNotEmpty && fieldName.equalsIgnoreCase(WARNING_DELAY)) {
            warningConfig.setTimeDelay(Long.parseLong(fieldValue));
            pointDto.setWarningConfig(warningConfig);
        } else if (fieldName.equalsIgnoreCase(NORMAL_RANGE_MIN) && pointDto.getProxyConfig() != null && pointDto.getProxyConfig().getValueSource() == PointValueSource.SNMP) {
            snmpConfig.setNormalRangeMin(setLowLimit(fieldValue));
            pointDto.setSnmpConfig(snmpConfig);
        } else if (fieldName.equalsIgnoreCase(NORMAL_RANGE_MAX) && pointDto.getProxyConfig() != null && pointDto.getProxyConfig().getValueSource() == PointValueSource.SNMP) {
            snmpConfig.setNormalRangeMax(fieldValue);
            pointDto.setSnmpConfig(snmpConfig);
        } else if (isFieldValueNotEmpty && fieldName.equalsIgnoreCase(OUT_OF_NORMAL_DELAY) && pointDto.getProxyConfig() != null && pointDto.getProxyConfig().getValueSource() == PointValueSource.SNMP) {
            // Out of Normal Delay also needs a non-blank cell and is parsed with Long.parseLong.
            snmpConfig.setOutOfNormalLimit(Long.parseLong(fieldValue));
            pointDto.setSnmpConfig(snmpConfig);
        } else if (isFieldValueNotEmpty && fieldName.equalsIgnoreCase(HISTORY_ENABLED)) {
            historyConfig.setEnabled(Boolean.valueOf(fieldValue));
            pointDto.setHistoryConfig(historyConfig);
        } else if (isFieldValueNotEmpty && fieldName.equalsIgnoreCase(HISTORY_INTERVAL)) {
            // Interval, max records and precision are parsed as whole numbers, so a cell such as
            // "15.0" fails with NumberFormatException.
            historyConfig.setForceInterval(Long.parseLong(fieldValue));
            pointDto.setHistoryConfig(historyConfig);

        } else if(fieldName.equalsIgnoreCase(HISTORY_TOLERANCE)) {
            // Tolerance is kept as text and is set even when blank, which attaches the history
            // config.
            historyConfig.setChangeTolerance(fieldValue);
            pointDto.setHistoryConfig(historyConfig);
        }else if (isFieldValueNotEmpty && fieldName.equalsIgnoreCase(MAX_RECORDS)) {
            historyConfig.setRecordCapacity(Integer.parseInt(fieldValue));
            pointDto.setHistoryConfig(historyConfig);
        } else if(isFieldValueNotEmpty && fieldName.equalsIgnoreCase(UNLIMITED_MAX_RECORDS)){
            historyConfig.setUnlimitedRecordCapacity(Boolean.parseBoolean(fieldValue));
        }else if (isFieldValueNotEmpty && fieldName.equalsIgnoreCase(PRECISION)) {
            pointDto.setPrecision(Integer.parseInt(fieldValue));
        } else if (isFieldValueNotEmpty && fieldName.equalsIgnoreCase(UNITS)) {
            // Units are looked up with SystemUnits.valueOf instead of CommonUtils.enumLookup, so a
            // name that valueOf does not recognise fails there.
            pointDto.setUnits(SystemUnits.valueOf(fieldValue));
        } else if (isFieldValueNotEmpty && fieldName.equalsIgnoreCase(PROPAGATE_FAULT)) {
            // Propagate Fault follows the same Boolean.valueOf rule, so any text other than "true"
            // sets false.
            pointDto.setPropagateErrors(Boolean.valueOf(fieldValue));
        } 
    }
}
