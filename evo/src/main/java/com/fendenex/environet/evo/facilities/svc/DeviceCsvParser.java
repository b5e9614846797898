/*
 * Turns device records into CSV text for export and CSV text back into DeviceDto objects for
 * import. convertToCsv writes the fixed HEADERS row and then one row per device in the same column
 * order, writing blanks for any network, SNMP, Modbus or BACnet section the device lacks. parseCsv
 * hands the text to the shared CommonCsvParser along with Site and Device Name, and calls
 * setDtoField for each header and value pair. setDtoField resolves the header to its canonical
 * constant and then fills the DTO, creating nested config objects only when a value arrives. The
 * three lazily injected services supply template formulas, KPI references and alarm-class lookups.
 */
package com.fendenex.environet.evo.facilities.svc;

import com.fendenex.common.DeviceType;
import com.fendenex.common.NetworkProtocol;
import com.fendenex.common.protocol.snmp.SnmpV3Authentication;
import com.fendenex.common.protocol.snmp.SnmpV3Privacy;
import com.fendenex.common.protocol.snmp.SnmpVersion;
import com.fendenex.common.util.CommonUtils;
import com.fendenex.common.util.DateTimeUtils;
import com.fendenex.common.util.StringUtils;
import com.fendenex.environet.evo.contacts.jaxrs.dto.ContactDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.AlarmClassDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.BacnetNetworkConfigDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.DeviceDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.DeviceTemplateDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.LocationDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.ModbusNetworkConfigDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.NetworkConfigDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.PointDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.SnmpNetworkConfigDto;
import com.fendenex.environet.evo.jaxrs.CsvParseException;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.locale.svc.MessageKeys;
import com.fendenex.environet.evo.svc.CommonCsvParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

/**
 * Spring singleton bean. Its only state is the injected services and the static constants, so one
 * instance serves concurrent exports and imports.
 */
@Service
public class DeviceCsvParser extends CommonCsvParser<DeviceDto> {

    /**
     * Turns a non-UUID alarm-class cell into an AlarmClassDto during import, through
     * getAlarmClassDtoForValue.
     */
    private final AlarmClassService alarmClassService;
    /**
     * Used only on export, to render each KPI point as the reference text written to the KPI
     * columns.
     */
    private final DeviceService deviceService;
    /**
     * Used only on export: when it returns a formula for a description, model or serial value, the
     * formula is written instead of the display text.
     */
    private final DeviceTemplateMappingService deviceTemplateMappingService;

    /**
     * Header texts for export and for import. getHeaderFieldName matches incoming headers against
     * these ignoring case, and the switch in setDtoField uses the returned constant.
     */
    private static final String SITE = "Site";
    private static final String DEVICE_NAME = "Device Name";
    private static final String DEVICE_TEMPLATE = "Device Template";
    private static final String IP_ADDRESS = "IPv4 Address";
    private static final String ENABLED = "Enabled";
    private static final String DEVICE_TYPE = "Device Type";
    private static final String DESCRIPTION = "Description";
    private static final String LOCATION_DETAIL = "Location Detail";
    private static final String MODEL_NUMBER = "Model Number";
    private static final String SERIAL_NUMBER = "Serial Number";
    private static final String DATE_OF_INSTALLATION = "Date of Installation";
    private static final String DATE_OF_MANUFACTURE = "Date of Manufacture";
    private static final String CONTACT_NAME = "Contact Name";
    private static final String POLL_ENABLED = "Poll Enabled";
    private static final String POLL_FREQUENCY = "Poll Frequency";
    private static final String RETRY_COUNT = "Retry Count";
    private static final String RESPONSE_TIMEOUT = "Response Timeout";
    private static final String PORT = "Port";
    private static final String PING_FAILURE_ALARM_CLASS = "Ping Failure Alarm Class";
    private static final String SNMP_VERSION = "SNMP Version";
    private static final String SNMP_COMMUNITY = "SNMP v1v2c Community";
    private static final String SNMP_V3_USER = "SNMP v3 User";
    private static final String SNMP_TRAP_ENABLED = "SNMP Traps Enabled";
    private static final String FORCE_SNMP_POLL = "Force SNMP Poll";
    private static final String TRAP_ALARM_CLASS = "Trap Alarm Class";
    private static final String KPI1 = "KPI 1";
    private static final String KPI2 = "KPI 2";
    private static final String KPI3 = "KPI 3";
    private static final String GROUPS = "Groups";
    private static final String NETWORK_PROTOCOL = "Network Protocol";
    private static final String MODBUS_DEVICE_ADDRESS = "Modbus Device Address";
    private static final String MODBUS_PING_ADDRESS = "Modbus Ping Address";
    private static final String MODBUS_PING_DATA_TYPE = "Modbus Ping Address Data Type";
    private static final String MODBUS_PING_REG_TYPE = "Modbus Ping Address Register Type";
    private static final String MODBUS_FLOAT_BYTE_ORDER = "Modbus Float Byte Order";
    private static final String MODBUS_LONG_BYTE_ORDER = "Modbus Long Byte Order";
    private static final String MODBUS_RX_PROCESS_MODE = "Modbus Process Mode";
    private static final String BACNET_NETWORK_NUMBER = "BACnet Network Number";
    private static final String BACNET_OBJECT_ID = "BACnet Object Id";
    /**
     * Apply Points is not in HEADERS, so export never writes it. Import accepts it as an alias
     * that sets the same flag as Apply Template.
     */
    private static final String APPLY_TEMPLATE = "Apply Template";
    private static final String APPLY_POINTS = "Apply Points";

    /**
     * Lists the allowed enum choices, quoted, for the SNMP v3 user header text. The header then
     * documents the five semicolon-separated parts that setSnmpV3Config reads by position.
     */
    private static final String AUTH_PROTOCOLS = StringUtils.quotedChoices(SnmpV3Authentication.class, "'");
    private static final String PRIV_PROTOCOLS = StringUtils.quotedChoices(SnmpV3Privacy.class, "'");
    private static final String SNMP_V3_USER_FIELD_DESC = String.format("(Username;AuthProtocol (%s);AuthPassword;PrivacyProtocol (%s);PrivacyPassword)", AUTH_PROTOCOLS, PRIV_PROTOCOLS);

    /**
     * Column order of the export; convertToCsv must append each row's values in exactly this
     * order. It holds 40 entries, and every export row also has 40 values: 13 device fields, 7
     * network, 6 SNMP, 7 Modbus, 2 BACnet, 3 KPI, Groups and Apply Template.
     */
    private static final List<String> HEADERS = new ArrayList<>();
    static {
        HEADERS.add(SITE);
        HEADERS.add(DEVICE_NAME);
        HEADERS.add(DEVICE_TEMPLATE);
        HEADERS.add(IP_ADDRESS);
        HEADERS.add(ENABLED);
        HEADERS.add(DEVICE_TYPE);
        HEADERS.add(DESCRIPTION);
        HEADERS.add(LOCATION_DETAIL);
        HEADERS.add(MODEL_NUMBER);
        HEADERS.add(SERIAL_NUMBER);
        HEADERS.add(DATE_OF_INSTALLATION);
        HEADERS.add(DATE_OF_MANUFACTURE);
        HEADERS.add(CONTACT_NAME);
        HEADERS.add(POLL_ENABLED);
        HEADERS.add(POLL_FREQUENCY);
        HEADERS.add(RETRY_COUNT);
        HEADERS.add(RESPONSE_TIMEOUT);
        HEADERS.add(NETWORK_PROTOCOL);
        HEADERS.add(PORT);
        HEADERS.add(PING_FAILURE_ALARM_CLASS);
        HEADERS.add(SNMP_VERSION);
        HEADERS.add(SNMP_COMMUNITY);
        // The only header that carries extra text. Import matches it by prefix in
        // getHeaderFieldName, so a file with just "SNMP v3 User" as the header is still accepted.
        HEADERS.add(SNMP_V3_USER + " " + SNMP_V3_USER_FIELD_DESC);
        HEADERS.add(SNMP_TRAP_ENABLED);
        HEADERS.add(TRAP_ALARM_CLASS);
        HEADERS.add(FORCE_SNMP_POLL);
        HEADERS.add(MODBUS_DEVICE_ADDRESS);
        HEADERS.add(MODBUS_PING_ADDRESS);
        HEADERS.add(MODBUS_PING_DATA_TYPE);
        HEADERS.add(MODBUS_PING_REG_TYPE);
        HEADERS.add(MODBUS_FLOAT_BYTE_ORDER);
        HEADERS.add(MODBUS_LONG_BYTE_ORDER);
        HEADERS.add(MODBUS_RX_PROCESS_MODE);
        HEADERS.add(BACNET_NETWORK_NUMBER);
        HEADERS.add(BACNET_OBJECT_ID);
        HEADERS.add(KPI1);
        HEADERS.add(KPI2);
        HEADERS.add(KPI3);
        HEADERS.add(GROUPS);
        HEADERS.add(APPLY_TEMPLATE);
    }


    /**
     * Builds the export CSV. deviceGroupPathMap maps a device id to its group paths. It must not
     * be null, because containsKey is called on it for every device. applyTemplate is written
     * unchanged into the last column of every row.
     */
    public String convertToCsv(List<DeviceDto> deviceDtoList, Map<String, List<String>> deviceGroupPathMap, boolean applyTemplate) throws IOException {
        List<String[]> csvRows = new ArrayList<>();
        // The header row is always written, so a null or empty device list yields a CSV with only
        // the header line.
        csvRows.add(HEADERS.toArray(new String[0]));
        if (deviceDtoList != null && !deviceDtoList.isEmpty()) {
            for (DeviceDto deviceDto : deviceDtoList) {
                List<String> row = new ArrayList<>();
                LocationDto locationDto = deviceDto.getLocation();
                NetworkConfigDto networkConfig = deviceDto.getNetworkConfig();
                row.add(locationDto != null ? locationDto.getName() : "");
                row.add(deviceDto.getName());
                row.add(deviceDto.getDeviceTemplate() != null ? deviceDto.getDeviceTemplate().getName() : "");
                row.add(networkConfig != null ? networkConfig.getIpAddress() : "");
                // A null enabled flag exports as False, unlike the network and SNMP booleans,
                // which export null as a blank.
                row.add(Boolean.TRUE.equals(deviceDto.getEnabled()) ? "True" : "False");
                row.add(deviceDto.getDeviceType() != null ? deviceDto.getDeviceType().name() : "");
                // A non-null formula from the mapping service wins. Otherwise the display text is
                // written. The same rule applies to model and serial number below.
                String description = deviceTemplateMappingService.getMetadataTemplateFormula(deviceDto.getDescription());
                row.add(description != null ? description : deviceDto.getDescriptionDisplay());
                row.add(deviceDto.getLocationDetail());
                String model = deviceTemplateMappingService.getMetadataTemplateFormula(deviceDto.getModelNumber());
                row.add(model != null ? model : deviceDto.getModelNumberDisplay());
                String serialNumber = deviceTemplateMappingService.getMetadataTemplateFormula(deviceDto.getSerialNumber());
                row.add(serialNumber != null ? serialNumber : deviceDto.getSerialNumberDisplay());
                row.add(DateTimeUtils.getIso8601TimeStamp(deviceDto.getDateOfInstallation()));
                row.add(DateTimeUtils.getIso8601TimeStamp(deviceDto.getDateOfManufacture()));
                String contactName = "";
                if (deviceDto.getContact() != null) {
                    contactName = deviceDto.getContact().getName();
                }
                row.add(contactName);
                if(networkConfig != null) {
                    row.add(getStringValueForBoolean(networkConfig.getPollEnabled()));
                    // A device with a BACnet config gets blank poll frequency, retry count and
                    // response timeout cells. The three blanks in the else branch keep later
                    // columns aligned.
                    if(networkConfig.getBacnetConfig() == null) {
                        row.add(String.valueOf(networkConfig.getPollFrequency()));
                        row.add(String.valueOf(networkConfig.getRetryCount()));
                        row.add(String.valueOf(networkConfig.getResponseTimeout()));
                    }  else {
                        row.addAll(Arrays.asList("","",""));
                    }
                    row.add(networkConfig.getNetworkProtocol() != null ? networkConfig.getNetworkProtocol().name() : "");
                    row.add(getCsvValue(networkConfig.getPort()));
                    row.add(networkConfig.getAlarmClass() != null ? networkConfig.getAlarmClass().getName() : "");
                }  else {
                    // Seven blanks stand for poll enabled, poll frequency, retry count, response
                    // timeout, network protocol, port and ping alarm class. The count must match
                    // the if branch, or every later column shifts.
                    row.addAll(Arrays.asList("","","","","","",""));
                }
                if(networkConfig != null && networkConfig.getSnmpConfig() != null) {
                    row.add(networkConfig.getSnmpConfig().getVersion() != null ? networkConfig.getSnmpConfig().getVersion().name() :"");
                    row.add(networkConfig.getSnmpConfig().getCommunityString());
                    row.add(getSnmpV3UserCsvValue(networkConfig.getSnmpConfig()));
                    row.add(getStringValueForBoolean(networkConfig.getSnmpConfig().getTrapsEnabled()));
                    row.add(networkConfig.getSnmpConfig().getTrapAlarmClass() != null ? networkConfig.getSnmpConfig().getTrapAlarmClass().getName() :"");
                    row.add(getStringValueForBoolean(networkConfig.getSnmpConfig().getForcePollOnTrap()));
                } else {
                    // Six blanks, one per SNMP column from SNMP Version to Force SNMP Poll, in
                    // header order.
                    row.addAll(Arrays.asList("","","","","",""));
                }
                if(networkConfig != null && networkConfig.getModbusConfig() != null) {
                    ModbusNetworkConfigDto modbusConfig = networkConfig.getModbusConfig();
                    row.add(getCsvValue(modbusConfig.getDeviceAddress()));
                    row.add(modbusConfig.getPingAddress() != null ? modbusConfig.getPingAddress() : "");
                    row.add(modbusConfig.getPingAddressDataType() != null ? modbusConfig.getPingAddressDataType().name() : "");
                    row.add(modbusConfig.getPingAddressRegType() != null ? modbusConfig.getPingAddressRegType().name() : "");
                    row.add(modbusConfig.getFloatByteOrder() != null ? modbusConfig.getFloatByteOrder().name() : "");
                    row.add(modbusConfig.getLongByteOrder() != null ? modbusConfig.getLongByteOrder().name() : "");
                    row.add(modbusConfig.getRxProcessMode() != null ? modbusConfig.getRxProcessMode().name() : "");
                }  else {
                    // Seven blanks covering the seven Modbus columns, matching the seven values
                    // written in the branch above.
                    row.addAll(Arrays.asList("","","","","","",""));
                }
                if(networkConfig != null && networkConfig.getBacnetConfig() != null) {
                    BacnetNetworkConfigDto bacnetConfig = networkConfig.getBacnetConfig();
                    row.add(String.valueOf(bacnetConfig.getNetworkNumber()));
                    row.add(String.valueOf(bacnetConfig.getObjectId()));
                } else {
                    // Two blanks for BACnet Network Number and BACnet Object Id.
                    row.addAll(Arrays.asList("",""));
                }
                // A KPI point is exported as the reference text from deviceService. On import only
                // a point name is kept, in a new PointDto.
                row.add(deviceDto.getKpi1() != null ? deviceService.getDeviceKpiReference(deviceDto.getKpi1()) : "");
                row.add(deviceDto.getKpi2() != null ? deviceService.getDeviceKpiReference(deviceDto.getKpi2()) : "");
                row.add(deviceDto.getKpi3() != null ? deviceService.getDeviceKpiReference(deviceDto.getKpi3()) : "");
                // Group paths are joined with semicolons. For example, paths "Site/Floor1" and
                // "Critical" give "Site/Floor1;Critical". A device with no map entry gets a blank
                // cell.
                if (deviceGroupPathMap.containsKey(deviceDto.getId())) {
                    String groups = String.join(";", deviceGroupPathMap.get(deviceDto.getId()));
                    row.add(groups);
                } else {
                    row.add("");
                }
                row.add(String.valueOf(applyTemplate));

                csvRows.add(row.toArray(new String[0]));
            }
        }
        // toCsv in the base class serialises the header row and the data rows into the returned
        // text.
        return toCsv(csvRows);
    }

    /**
     * Parses the contents of the device csv and creates a list of deviceDto.
     *
     * @param csv Csv content that has to be parsed.
     * @return CsvParseResult object holding the parsed deviceDto list.
     * @throws IOException in case of IO error.
     */
    public CsvParseResult<DeviceDto>  parseCsv(String csv, Map<String, String> groupPathMap) throws IOException {
        // The groupPathMap is captured by the lambda and passed to each setDtoField call, so the
        // GROUPS case can resolve group paths through parseGroups.
        return parseCsv(DeviceDto.class, csv, new String[]{SITE, DEVICE_NAME}, (device, fieldName, fieldValue) -> {
            setDtoField(device, fieldName, fieldValue, groupPathMap);
        });
    }

    /**
     * Generate the SNMPv3 user field in the format imported and exported.
     *
     * @param snmpNetworkConfigDto Snmp network configuration
     * @return String in format UserName;AuthenticationProtocol;AuthPassword;PrivacyProtocol;PrivacyPassword
     */
    private String getSnmpV3UserCsvValue(SnmpNetworkConfigDto snmpNetworkConfigDto) {
        // A null config gives an empty cell. Real passwords are never written: a set password
        // becomes eight asterisks and an unset one stays blank. The result always has five parts,
        // for example "user;auth;********;priv;" when only the auth password is set.
        String csvValue = "";
        if (snmpNetworkConfigDto != null) {
            csvValue = getCsvValue(snmpNetworkConfigDto.getV3UserName()) + ";" + getCsvValue(snmpNetworkConfigDto.getV3AuthProtocol()) + ";"
                    + (StringUtils.isNullOrBlank(snmpNetworkConfigDto.getV3AuthPassword()) ? "": "********") + ";" + getCsvValue(snmpNetworkConfigDto.getV3PrivacyProtocol())
                    + ";" + (StringUtils.isNullOrBlank(snmpNetworkConfigDto.getV3PrivacyPassword()) ? "" : "********");
        }
        return csvValue;
    }

    /**
     * Sets the deviceDto fields based on csv header and value.
     *
     * @param deviceDto         DeviceDto object that needs to be updated.
     * @param fieldName         csv header
     * @param fieldValue        csv value corresponding to the header
     * @param groupPathMap      map maintaining group path.
     */
    private void setDtoField(DeviceDto deviceDto, String fieldName, String fieldValue, Map<String, String> groupPathMap) {
        // Reuses nested objects already attached to the DTO, or creates fresh ones. A fresh object
        // is attached only in a case that actually stores a value, so values from several columns
        // accumulate in one config. Blank cells leave that section null, and export then writes
        // blanks for it.
        LocationDto locationDto = deviceDto.getLocation() != null ? deviceDto.getLocation() : new LocationDto();
        NetworkConfigDto networkConfig = deviceDto.getNetworkConfig() != null ? deviceDto.getNetworkConfig() : new NetworkConfigDto();
        SnmpNetworkConfigDto snmpConfig = networkConfig.getSnmpConfig() != null ? networkConfig.getSnmpConfig() : new SnmpNetworkConfigDto();
        ModbusNetworkConfigDto modbusConfig = networkConfig.getModbusConfig() != null ? networkConfig.getModbusConfig() : new ModbusNetworkConfigDto();
        BacnetNetworkConfigDto bacnetConfig = networkConfig.getBacnetConfig() != null ? networkConfig.getBacnetConfig() : new BacnetNetworkConfigDto();
        // An unrecognised header maps to "". No case matches it, so that column is ignored.
        String headerFieldName = getHeaderFieldName(fieldName);
        switch (headerFieldName) {
            case SITE -> {
                locationDto.setName(fieldValue);
                deviceDto.setLocation(locationDto);
            }
            case DEVICE_NAME -> deviceDto.setName(fieldValue);
            case DEVICE_TEMPLATE -> {
                // A blank template cell leaves the template unset. Otherwise only the template
                // name is carried, in a new DeviceTemplateDto.
                if(!fieldValue.trim().isEmpty()) {
                    DeviceTemplateDto deviceTemplateDto  = new DeviceTemplateDto();
                    deviceTemplateDto.setName(fieldValue);
                    deviceDto.setDeviceTemplate(deviceTemplateDto);
                }
            }
            // Any text other than "true", ignoring case, sets false, including a blank cell. No
            // validation happens here, unlike Enabled.
            case APPLY_TEMPLATE, APPLY_POINTS -> deviceDto.setApplyTemplate(fieldValue.equalsIgnoreCase("true"));
            case IP_ADDRESS -> {
                // A blank IP leaves the network config unattached. If no other network column has
                // a value, the device ends up with no network config at all.
                if(!fieldValue.trim().isEmpty()) {
                    networkConfig.setIpAddress(fieldValue);
                    deviceDto.setNetworkConfig(networkConfig);
                }
            }

            case ENABLED -> {
                if(!fieldValue.trim().isEmpty()) {
                    // Validation comes first because Boolean.parseBoolean would silently turn
                    // "yes" into false. Blank cells skip both validation and the setter, leaving
                    // enabled unset.
                    validateBooleanValue(fieldName,fieldValue);
                    deviceDto.setEnabled(Boolean.parseBoolean(fieldValue));
                }
            }
            // The enumLookup result is stored as returned, with no blank check and no null test in
            // this case.
            case DEVICE_TYPE -> deviceDto.setDeviceType(CommonUtils.enumLookup(fieldValue, DeviceType.class));
            case DESCRIPTION -> deviceDto.setDescription(fieldValue);
            case LOCATION_DETAIL -> deviceDto.setLocationDetail(fieldValue);
            case MODEL_NUMBER -> deviceDto.setModelNumber(fieldValue);
            case SERIAL_NUMBER -> deviceDto.setSerialNumber(fieldValue);
            // A non-blank date must parse as ISO 8601. A null result from DateTimeUtils means the
            // text is unparseable, and the CsvParseException carries both the value and the column
            // name.
            case DATE_OF_INSTALLATION -> {
                if(!fieldValue.trim().isEmpty()) {
                    Date dateOfInstallation = DateTimeUtils.getDateFromIso8601String(fieldValue);
                    if (dateOfInstallation == null) {
                        throw new CsvParseException(MessageKeys.CSV_PARSE_INVALID_DATE, fieldValue, fieldName);
                    }
                    deviceDto.setDateOfInstallation(dateOfInstallation);
                }
            }
            case DATE_OF_MANUFACTURE -> {
                if(!fieldValue.trim().isEmpty()) {
                    Date dateOfManufacture = DateTimeUtils.getDateFromIso8601String(fieldValue);
                    if (dateOfManufacture == null) {
                        throw new CsvParseException(MessageKeys.CSV_PARSE_INVALID_DATE, fieldValue, fieldName);
                    }
                    deviceDto.setDateOfManufacture(dateOfManufacture);
                }
            }
            // A ContactDto is always created, even for a blank name. It holds only the name, and
            // any contact already on the DTO is replaced.
            case CONTACT_NAME -> {
                deviceDto.setContact(new ContactDto());
                deviceDto.getContact().setName(fieldValue);
            }
            case POLL_ENABLED -> {
                if(!fieldValue.trim().isEmpty()) {
                    validateBooleanValue(fieldName, fieldValue);
                    networkConfig.setPollEnabled(Boolean.parseBoolean(fieldValue));
                    deviceDto.setNetworkConfig(networkConfig);
                }
            }
            case POLL_FREQUENCY -> {
                if(!fieldValue.trim().isEmpty()) {
                    // The blank check trims, but the parse uses the raw text, so the cell must be
                    // plain digits. For example, " 30" or "30s" throws NumberFormatException. The
                    // retry, timeout, port, Modbus address and BACnet cases below behave the same
                    // way.
                    networkConfig.setPollFrequency(Long.parseLong(fieldValue));
                    deviceDto.setNetworkConfig(networkConfig);
                }
            }
            case RETRY_COUNT -> {
                if(!fieldValue.trim().isEmpty()) {
                    networkConfig.setRetryCount(Integer.parseInt(fieldValue));
                    deviceDto.setNetworkConfig(networkConfig);
                }
            }
            case RESPONSE_TIMEOUT -> {
                if(!fieldValue.trim().isEmpty()) {
                    networkConfig.setResponseTimeout(Long.parseLong(fieldValue));
                    deviceDto.setNetworkConfig(networkConfig);
                }
            }
            case PORT -> {
                if(!fieldValue.trim().isEmpty()) {
                    // Port is parsed as an int. Export writes it through getCsvValue, so this
                    // column round-trips as a number.
                    networkConfig.setPort(Integer.parseInt(fieldValue));
                    deviceDto.setNetworkConfig(networkConfig);
                }
            }
            case PING_FAILURE_ALARM_CLASS -> {
                if(!fieldValue.trim().isEmpty()) {
                    // The cell may hold either an alarm-class UUID or a name.
                    // getAlarmClassDtoForValue decides which.
                    AlarmClassDto alarmClassDto = getAlarmClassDtoForValue(fieldValue);
                    networkConfig.setAlarmClass(alarmClassDto);
                    deviceDto.setNetworkConfig(networkConfig);
                }
            }
            case NETWORK_PROTOCOL -> {
                if (!fieldValue.trim().isEmpty()) {
                    // Unlike Device Type, an unknown protocol name fails the import with
                    // InvalidParameterException, which carries the offending text.
                    NetworkProtocol networkProtocol = CommonUtils.enumLookup(fieldValue, NetworkProtocol.class);
                    if (networkProtocol == null) {
                        throw new InvalidParameterException(MessageKeys.DEVICE_INVALID_NETWORK_PROTOCOL, new Object[]{fieldValue});
                    } else {
                        networkConfig.setNetworkProtocol(networkProtocol);
                        deviceDto.setNetworkConfig(networkConfig);
                    }
                }
            }
            // Only the point name is set. A blank cell still yields a PointDto whose name is
            // blank. KPI 2 and KPI 3 work the same way.
            case KPI1 -> {
                PointDto pointDto = new PointDto();
                pointDto.setName(fieldValue);
                deviceDto.setKpi1(pointDto);
            }
            case KPI2 -> {
                PointDto pointDto = new PointDto();
                pointDto.setName(fieldValue);
                deviceDto.setKpi2(pointDto);
            }
            case KPI3 -> {
                PointDto pointDto = new PointDto();
                pointDto.setName(fieldValue);
                deviceDto.setKpi3(pointDto);
            }
            case GROUPS -> {
                // A blank or null Groups cell leaves any group ids untouched. Otherwise
                // parseGroups turns the semicolon-separated paths into ids, using groupPathMap.
                if(!StringUtils.isNullOrBlank(fieldValue)) {
                    List<String> groupIdList = parseGroups(fieldValue, groupPathMap);
                    deviceDto.setGroupIds(groupIdList);
                }
            }
            // SNMP network configurations
            case SNMP_VERSION -> {
                if (!fieldValue.trim().isEmpty()) {
                    // This enum lookup trims the value first. The other enum lookups in this
                    // switch pass the raw text.
                    SnmpVersion snmpVersion = CommonUtils.enumLookup(fieldValue.trim(), SnmpVersion.class);
                    if (snmpVersion == null) {
                        throw new InvalidParameterException(MessageKeys.SNMP_INVALID_VERSION, new Object[]{fieldValue});
                    } else {
                        snmpConfig.setVersion(snmpVersion);
                        networkConfig.setSnmpConfig(snmpConfig);
                        deviceDto.setNetworkConfig(networkConfig);
                    }
                }
            }
            case SNMP_COMMUNITY -> {
                if(!fieldValue.trim().isEmpty()) {
                    snmpConfig.setCommunityString(fieldValue);
                    networkConfig.setSnmpConfig(snmpConfig);
                    deviceDto.setNetworkConfig(networkConfig);
                }
            }
            case SNMP_V3_USER -> {
                if(!fieldValue.trim().isEmpty()) {
                    // setSnmpV3Config fills user, protocols and passwords into the shared
                    // snmpConfig, which is then attached, so earlier SNMP columns on the same row
                    // are kept.
                    setSnmpV3Config(snmpConfig, fieldValue);
                    networkConfig.setSnmpConfig(snmpConfig);
                    deviceDto.setNetworkConfig(networkConfig);
                }
            }
            case SNMP_TRAP_ENABLED -> {
                if(!fieldValue.trim().isEmpty()) {
                    // Same true/false rule as Enabled: a non-blank value must be true or false,
                    // ignoring case, or the import fails.
                    validateBooleanValue(fieldName, fieldValue);
                    snmpConfig.setTrapsEnabled(Boolean.parseBoolean(fieldValue));
                    networkConfig.setSnmpConfig(snmpConfig);
                    deviceDto.setNetworkConfig(networkConfig);
                }
            }
            case FORCE_SNMP_POLL -> {
                if(!fieldValue.trim().isEmpty()) {
                    validateBooleanValue(fieldName,fieldValue);
                    snmpConfig.setForcePollOnTrap(Boolean.parseBoolean(fieldValue));
                    networkConfig.setSnmpConfig(snmpConfig);
                    deviceDto.setNetworkConfig(networkConfig);
                }
            }
            case TRAP_ALARM_CLASS -> {
                if(!fieldValue.trim().isEmpty()) {
                    // Uses the same UUID-or-name resolution as the ping failure alarm class, but
                    // stores the result on the SNMP config.
                    AlarmClassDto alarmClassDto = getAlarmClassDtoForValue(fieldValue);
                    snmpConfig.setTrapAlarmClass(alarmClassDto);
                    networkConfig.setSnmpConfig(snmpConfig);
                    deviceDto.setNetworkConfig(networkConfig);
                }
            }
            // Modbus network configurations
            case MODBUS_DEVICE_ADDRESS -> {
                if(!fieldValue.trim().isEmpty()) {
                    // The Modbus device address must be plain digits. The blank check alone
                    // attaches nothing, so a device without Modbus cells keeps a null Modbus
                    // config.
                    modbusConfig.setDeviceAddress(Integer.parseInt(fieldValue));
                    networkConfig.setModbusConfig(modbusConfig);
                    deviceDto.setNetworkConfig(networkConfig);
                }

            }
            case MODBUS_PING_ADDRESS -> {
                if(!fieldValue.trim().isEmpty()) {
                    modbusConfig.setPingAddress(fieldValue);
                    networkConfig.setModbusConfig(modbusConfig);
                    deviceDto.setNetworkConfig(networkConfig);
                }
            }
            case MODBUS_PING_DATA_TYPE -> {
                if(!fieldValue.trim().isEmpty()) {
                    // Each Modbus enum column throws its own message key, with the text as given,
                    // when the lookup finds no match.
                    ModbusDataType dataType = CommonUtils.enumLookup(fieldValue, ModbusDataType.class);
                    if (dataType == null) {
                        throw new InvalidParameterException(MessageKeys.MODBUS_INVALID_PING_DATA_TYPE, new Object[]{fieldValue});
                    } else {
                        modbusConfig.setPingAddressDataType(dataType);
                        networkConfig.setModbusConfig(modbusConfig);
                        deviceDto.setNetworkConfig(networkConfig);
                    }
                }
            }
            case MODBUS_PING_REG_TYPE -> {
                if(!fieldValue.trim().isEmpty()) {
                    ModbusRegType regType = CommonUtils.enumLookup(fieldValue, ModbusRegType.class);
                    if (regType == null) {
                        throw new InvalidParameterException(MessageKeys.MODBUS_INVALID_PING_REG_TYPE, new Object[]{fieldValue});
                    } else {
                        modbusConfig.setPingAddressRegType(regType);
                        networkConfig.setModbusConfig(modbusConfig);
                        deviceDto.setNetworkConfig(networkConfig);
                    }
                }
            }
            case MODBUS_FLOAT_BYTE_ORDER -> {
                if(!fieldValue.trim().isEmpty()) {
                    // Float and long byte orders use the same ByteOrder enum, but they are
                    // separate columns with separate error keys.
                    ByteOrder byteOrder = CommonUtils.enumLookup(fieldValue, ByteOrder.class);
                    if (byteOrder == null) {
                        throw new InvalidParameterException(MessageKeys.MODBUS_INVALID_FLOAT_BYTE_ORDER, new Object[]{fieldValue});
                    } else {
                        modbusConfig.setFloatByteOrder(byteOrder);
                        networkConfig.setModbusConfig(modbusConfig);
                        deviceDto.setNetworkConfig(networkConfig);
                    }
                }
            }
            case MODBUS_LONG_BYTE_ORDER -> {
                if(!fieldValue.trim().isEmpty()) {
                    ByteOrder byteOrder = CommonUtils.enumLookup(fieldValue, ByteOrder.class);
                    if (byteOrder == null) {
                        throw new InvalidParameterException(MessageKeys.MODBUS_INVALID_LONG_BYTE_ORDER, new Object[]{fieldValue});
                    } else {
                        modbusConfig.setLongByteOrder(byteOrder);
                        networkConfig.setModbusConfig(modbusConfig);
                        deviceDto.setNetworkConfig(networkConfig);
                    }
                }
            }
            case MODBUS_RX_PROCESS_MODE -> {
                if(!fieldValue.trim().isEmpty()) {
                    // The process mode lookup follows the same pattern: an unknown value fails the
                    // import, and a known one is stored and attaches the Modbus config.
                    ProcessMode processMode = CommonUtils.enumLookup(fieldValue, ProcessMode.class);
                    if (processMode == null) {
                        throw new InvalidParameterException(MessageKeys.MODBUS_INVALID_PROCESS_MODE, new Object[]{fieldValue});
                    } else {
                        modbusConfig.setRxProcessMode(processMode);
                        networkConfig.setModbusConfig(modbusConfig);
                        deviceDto.setNetworkConfig(networkConfig);
                    }
                }
            }
            // Bacnet network configurations
            case BACNET_NETWORK_NUMBER -> {
                if(!fieldValue.trim().isEmpty()) {
                    // Setting either BACnet value attaches a BACnet config. On the next export,
                    // that blanks the poll frequency, retry and timeout columns.
                    bacnetConfig.setNetworkNumber(Integer.parseInt(fieldValue));
                    networkConfig.setBacnetConfig(bacnetConfig);
                    deviceDto.setNetworkConfig(networkConfig);
                }
            }
            case BACNET_OBJECT_ID -> {
                if(!fieldValue.trim().isEmpty()) {
                    bacnetConfig.setObjectId(Integer.parseInt(fieldValue));
                    networkConfig.setBacnetConfig(bacnetConfig);
                    deviceDto.setNetworkConfig(networkConfig);
                }
            }
        }
    }

    /**
     * Accepts only "true" or "false", ignoring case. Values such as "1", "yes" or " true" are
     * rejected. The error reports the column name, not the value.
     */
    private void validateBooleanValue(String fieldName, String fieldValue) {
        if(!(fieldValue.equalsIgnoreCase("true") || fieldValue.equalsIgnoreCase("false"))) {
            throw new InvalidParameterException(MessageKeys.CSV_PARSE_INVALID_BOOLEAN, new Object[]{fieldName});
        }
    }



   /**
    * The prefix test runs first, so a header of "SNMP v3 User" followed by any suffix maps to
    * SNMP_V3_USER. Other headers must equal an entry of HEADERS, ignoring case, and the canonical
    * constant is returned so the switch matches. Apply Points is checked separately because it is
    * not in HEADERS.
    */
   private String getHeaderFieldName(String fieldName) {
        if (fieldName.toLowerCase().startsWith(SNMP_V3_USER.toLowerCase())) {
            return SNMP_V3_USER;
        }
        for(String header : HEADERS) {
            if(fieldName.equalsIgnoreCase(header)) return header;
        }
        if(fieldName.equalsIgnoreCase(APPLY_POINTS)) return APPLY_POINTS;
        return "";
   }


    /**
     * Set SNMP v3 config fields.
     *
     * @param snmpNetworkConfigDto Snmp network configuration.
     * @param fieldValue SNMP v3 user string
     */
    private void setSnmpV3Config(SnmpNetworkConfigDto snmpNetworkConfigDto, String fieldValue) {
        // Reads the parts by position: user, auth protocol, auth password, privacy protocol,
        // privacy password. String.split drops trailing empty parts. For example, "ops;A;;P;"
        // gives four parts, so part five is never read and the privacy password is left unchanged.
        if (fieldValue == null) {
            return;
        }
        String[] userParts = fieldValue.split(";");
        if(userParts.length >0) {
            // The user name is stored without trimming, unlike the protocols and passwords.
            snmpNetworkConfigDto.setV3UserName(userParts[0]);
        }
        if(userParts.length >1) {
            // Part two must name an SnmpV3Authentication constant after trimming. Otherwise the
            // import fails and the error reports the raw part.
            SnmpV3Authentication protocol = CommonUtils.enumLookup(userParts[1].trim(), SnmpV3Authentication.class);
            if (protocol == null) {
                throw new InvalidParameterException(MessageKeys.SNMP_V3_INVALID_AUTHENTICATION, new Object[]{userParts[1]});
            } else {
                snmpNetworkConfigDto.setV3AuthProtocol(protocol);
                // The auth password is stored only when the protocol is not NONE, a third part
                // exists and isIgnoredPassword rejects it. In every other case the current
                // password is left as it is.
                if (!SnmpV3Authentication.NONE.equals(protocol) && userParts.length >2 && !isIgnoredPassword(userParts[2])) {
                    snmpNetworkConfigDto.setV3AuthPassword(userParts[2].trim());
                }
            }
        }
        if(userParts.length >3) {
            // Privacy follows the same rules as authentication, on parts four and five, with its
            // own message key.
            SnmpV3Privacy protocol = CommonUtils.enumLookup(userParts[3].trim(), SnmpV3Privacy.class);
            if (protocol == null) {
                throw new InvalidParameterException(MessageKeys.SNMP_V3_INVALID_PRIVACY, new Object[]{userParts[3]});
            } else {
                snmpNetworkConfigDto.setV3PrivacyProtocol(protocol);
                if (!SnmpV3Privacy.NONE.equals(protocol) && userParts.length >4 && !isIgnoredPassword(userParts[4])) {
                    snmpNetworkConfigDto.setV3PrivacyPassword(userParts[4].trim());
                }
            }
        }
    }

    /**
     * The method creates an appropriate AlarmClassDto based on the value passed in.
     *
     * @param value The value can either be an Alarm Class UUID or name.
     * @return AlarmClassDto which consists of id or name depending on the value passed.
     */
    private AlarmClassDto getAlarmClassDtoForValue(String value) {
        // A valid UUID becomes a DTO that carries only the id, with no lookup. Any other text goes
        // to alarmClassService by name, and whatever that returns is used as is.
        AlarmClassDto alarmClassDto;
        if(CommonUtils.isValidUUID(value)) {
            alarmClassDto = new AlarmClassDto();
            alarmClassDto.setId(value);
        } else {
            alarmClassDto = alarmClassService.getAlarmClassByName(value);
        }
        return alarmClassDto;
    }

    /**
     * Get True/False for boolean value.
     *
     * @param booleanValue boolean object.
     * @return String
     */
    private String getStringValueForBoolean(Boolean booleanValue){
        // A null becomes a blank, so export can tell unset apart from False. On import, the
        // blank-value checks then leave the field unset.
        if(booleanValue == null){
            return "";
        }
        return Boolean.TRUE.equals(booleanValue)?"True":"False";
    }

    public DeviceCsvParser(@Lazy AlarmClassService alarmClassService,  @Lazy DeviceService deviceService,  @Lazy DeviceTemplateMappingService deviceTemplateMappingService) {
        this.alarmClassService = alarmClassService;
        this.deviceService = deviceService;
        this.deviceTemplateMappingService = deviceTemplateMappingService;
    }
}
