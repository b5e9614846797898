package com.fendenex.environet.evo.facilities.svc;

import com.fendenex.common.CaseInsensitiveMap;
import com.fendenex.common.util.CommonUtils;
import com.fendenex.common.util.StringUtils;
import com.fendenex.environet.evo.dashboards.jaxrs.dto.DashboardDto;
import com.fendenex.environet.evo.dashboards.svc.DashboardService;
import com.fendenex.environet.evo.facilities.data.entity.CircuitEntity;
import com.fendenex.environet.evo.facilities.data.entity.CollectionEntity;
import com.fendenex.environet.evo.facilities.data.entity.DeviceEntity;
import com.fendenex.environet.evo.facilities.data.entity.PointEntity;
import com.fendenex.environet.evo.facilities.jaxrs.dto.BacnetNetworkConfigDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.BacnetPointConfigDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.CircuitDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.CollectionDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.DeviceDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.ModbusNetworkConfigDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.ModbusPointConfigDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.NetworkConfigDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.PointDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.SnmpNetworkConfigDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.SnmpPointConfigDto;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.jaxrs.dto.BatchResultDto;
import com.fendenex.environet.evo.locale.svc.LocaleService;
import com.fendenex.environet.evo.locale.svc.MessageKeys;
import com.fendenex.environet.evo.templates.svc.DeviceTemplateService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.persistence.EntityManager;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.stereotype.Service;

@Service
public class DeviceTemplateMappingService {

    private final CircuitService circuitService;
    private final CollectionService collectionService;
    private final DashboardService dashboardService;
    private final DeviceService deviceService;
    private final DeviceTemplateService deviceTemplateService;
    private final PointService pointService;

    public DeviceTemplateMappingService(
            CircuitService circuitService,
            CollectionService collectionService,
            DashboardService dashboardService,
            DeviceService deviceService,
            DeviceTemplateService deviceTemplateService,
            PointService pointService
    ) {
        this.circuitService = circuitService;
        this.collectionService = collectionService;
        this.dashboardService = dashboardService;
        this.deviceService = deviceService;
        this.deviceTemplateService = deviceTemplateService;
        this.pointService = pointService;
    }

    /**
     * Creates the points and/or circuits required for the given device based on its
     * template.
     *
     * If there are existing points for the device, applying the device template will update
     * output points for the device. This will include enabling or disabling points for the device
     * and adding any new points required from the template. If no circuits exist, then new circuits
     * will be created using the device template.
     *
     * @param deviceEntity the device that will be tagged with the template.
     * @param oidMap the map of oids that we know are supported by this device.
     *               If supplied, the enabled status of SNMP points and the template points that get
     *               added are decided by this list.
     * @param em the {@link javax.persistence.EntityManager} for the current transaction.
     * @return the {@link BatchResultDto} with the result counts and messages.
     */
    BatchResultDto applyTemplate(final DeviceEntity deviceEntity, final Map<String, String> oidMap, EntityManager em) {
        // A null oidMap turns off all SNMP validation: template SNMP points are added regardless
        // and no device point is disabled for a missing oid.
        boolean validatePoints = (oidMap != null);
        if (deviceEntity == null) {
            throw new InvalidParameterException(MessageKeys.DEVICE_NULL_DEFINITION);
        }

        if (deviceEntity.getDeviceTemplate() == null || StringUtils.isNullOrBlank(deviceEntity.getDeviceTemplate().getId())) {
            throw new InvalidParameterException(MessageKeys.DEVICE_MISSING_TEMPLATE);
        }

        final DeviceDto deviceDtoTemplate = this.deviceTemplateService.getDeviceDtoFromTemplateInTransaction(
                deviceEntity.getDeviceTemplate().getId(), em);
        if (deviceDtoTemplate == null) {
            throw new InvalidParameterException(MessageKeys.DEVICE_TEMPLATE_ID_NOT_FOUND, deviceEntity.getDeviceTemplate().getId());
        }
        if (deviceDtoTemplate.getCollection() == null) {
            // Missing collection or output points are replaced with empties so the mapping below
            // can read the template points without null checks.
            deviceDtoTemplate.setCollection(new CollectionDto());
        }
        if (deviceDtoTemplate.getCollection().getOutputPoints() == null) {
            deviceDtoTemplate.getCollection().setOutputPoints(new ArrayList<>());
        }

        final BatchResultDto batchResultDto = new BatchResultDto();
        CollectionDto collectionDto = this.collectionService.convertToDto(deviceEntity.getCollection(), false);
        final DeviceDto deviceDto = this.deviceService.convertToDto(deviceEntity, false);
        // A version of 0 means the device has never been updated, which is used as the sign of a
        // device being created.
        final boolean isDeviceCreate = deviceDto.getVersion() == 0;

        applyTemplateOutputPoints(deviceDtoTemplate, collectionDto, deviceDto, oidMap, batchResultDto);

        // Update the collection to include any new points that were created.
        collectionDto = this.collectionService.updateCollectionInTransaction(collectionDto, em);

        // Now that the output points are mostly up to date, we can copy the template circuits over.
        // We will need the new output point ids from the device to update the formulas on any
        // of the circuit output points.
        final Map<String, String> updatedIdMap = getUpdatedOutputPointIdMap(collectionDto, deviceDtoTemplate);
        boolean circuitsToBeAdded = false;
        boolean deviceDisabled = false;
        // Enclosure settings are copied only for a device with no circuits and no enclosure
        // positions yet, so existing layouts are never overwritten.
        if (deviceDto.getCircuits() == null &&
                CollectionUtils.isNotEmpty(collectionDto.getOutputPoints()) &&
                    deviceDto.getEnclosurePositions() == null) {
            deviceDto.setEnclosurePositions(deviceDtoTemplate.getEnclosurePositions());
            deviceDto.setEnclosureColumns(deviceDtoTemplate.getEnclosureColumns());
            deviceDto.setEnclosureLayout(deviceDtoTemplate.getEnclosureLayout());
            deviceDto.setEnclosurePhase(deviceDtoTemplate.getEnclosurePhase());
            circuitsToBeAdded = true;
        }

        boolean hasEnabledPoints = false;
        if (CollectionUtils.isNotEmpty(collectionDto.getOutputPoints())) {
            for (final PointDto pointDto : collectionDto.getOutputPoints()) {
                if (Boolean.TRUE.equals(pointDto.getEnabled())) {
                    hasEnabledPoints = true;
                    break;
                }
            }
        }

        // If we are validating points against a map of supported oids and no enabled points exist
        // for this device, then disable the device.
        if (validatePoints && !hasEnabledPoints) {
            // An already disabled device is not counted again, so no message is added.
            if (Boolean.TRUE.equals(deviceDto.getEnabled())) {
                deviceDisabled = true;
                deviceDto.setEnabled(false);
                batchResultDto.addInfoMessage(
                        deviceDto.getId(),
                        deviceDto.getName(),
                        LocaleService.formatMessage(MessageKeys.DEVICE_BATCH_RESULT_DISABLED_NO_SNMP_POINTS)
                );
            }
        }

        if (deviceDisabled || circuitsToBeAdded) {
            // The device is saved only when something here changed it, avoiding an extra version
            // bump.
            this.deviceService.updateDeviceInTransaction(deviceDto, false, em);
        }

        if (CollectionUtils.isNotEmpty(collectionDto.getOutputPoints())) {
            // clear out the live values before the collection is stored again.
            collectionDto.getOutputPoints().forEach(pointDto -> pointDto.setLiveValue(null));
            // Formulas are remapped after the first save so template ids can be replaced with the
            // device ids that save assigned.
            remapOutputPointFormulas(collectionDto.getOutputPoints(), updatedIdMap);
            this.collectionService.updateCollectionInTransaction(collectionDto, em);
            // Circuits are only created when the device has output points, because their formulas
            // need the device point ids.
            createTemplateCircuits(deviceDtoTemplate, deviceEntity, updatedIdMap, batchResultDto, em);
        }

        // During device create, if a template is applied, then template kpi's and metadata should be added
        // to the new device.
        if (isDeviceCreate) {
            // KPI and metadata references use names so they resolve to this device's new point
            // ids.
            final CaseInsensitiveMap<String, String> pointReferenceIdMap = getPointReferenceToIdMap(collectionDto, deviceEntity);
            final boolean kpiChanged = this.deviceService.applyKpiTemplateChangesToDevice(
                    deviceDto, deviceDtoTemplate, pointReferenceIdMap);
            final boolean metadataChanged = this.deviceService.applyMetadataPoints(
                    deviceDto, deviceDtoTemplate, false, pointReferenceIdMap);
            if (kpiChanged || metadataChanged) {
                this.deviceService.updateDeviceInTransaction(deviceDto, false, em);
            }
        }

        return batchResultDto;
    }

    /**
     * The goal of exporting a device template is to build a set of points, circuits, device details,
     * and dashboard (optional), that can later be imported and used on another device.
     *
     * We start by building the DeviceDto that will be used for the template based on the device info
     * first. Next, we add the output points and build up a collection of points that we added so far.
     * We then loop through the circuits and add their template points to the complete list of template
     * points. Finally, we remap the formulas to point names and remove the ids from all of the template
     * points.
     *
     * @param deviceEntity the device entity that will be used to export the template from.
     * @param dashboardDto the optional dashboard to include in the template.
     * @return the {@link DeviceDto} representing the exported template.
     */
    DeviceDto exportTemplate(final DeviceEntity deviceEntity, final DashboardDto dashboardDto) {
        DeviceDto deviceTemplateDto = null;
        if (deviceEntity != null) {
            final DeviceDto deviceDto = this.deviceService.convertToDto(deviceEntity, false);

            deviceTemplateDto = new DeviceDto();
            // Exported templates are always disabled so importing one does not start polling a
            // device before it is configured.
            deviceTemplateDto.setEnabled(false);
            deviceTemplateDto.setDeviceType(deviceDto.getDeviceType());
            // Description, model and serial number survive only as point-name formulas; plain text
            // in these fields is not exported.
            deviceTemplateDto.setDescription(getMetadataTemplateFormula(deviceDto.getDescription()));
            deviceTemplateDto.setModelNumber(getMetadataTemplateFormula(deviceDto.getModelNumber()));
            deviceTemplateDto.setSerialNumber(getMetadataTemplateFormula(deviceDto.getSerialNumber()));
            deviceTemplateDto.setEnclosurePhase(deviceDto.getEnclosurePhase());
            deviceTemplateDto.setEnclosurePositions(deviceDto.getEnclosurePositions());
            deviceTemplateDto.setEnclosureColumns(deviceDto.getEnclosureColumns());
            deviceTemplateDto.setEnclosureLayout(deviceDto.getEnclosureLayout());

            final NetworkConfigDto networkConfig = deviceDto.getNetworkConfig();
            if (networkConfig != null) {
                final NetworkConfigDto templateNetworkConfig = new NetworkConfigDto();
                templateNetworkConfig.setNetworkProtocol(networkConfig.getNetworkProtocol());
                templateNetworkConfig.setPollEnabled(networkConfig.getPollEnabled());
                templateNetworkConfig.setPollFrequency(networkConfig.getPollFrequency());
                templateNetworkConfig.setRetryCount(networkConfig.getRetryCount());
                templateNetworkConfig.setResponseTimeout(networkConfig.getResponseTimeout());
                templateNetworkConfig.setPort(networkConfig.getPort());

                final SnmpNetworkConfigDto snmpConfig = networkConfig.getSnmpConfig();
                if (snmpConfig != null) {
                    final SnmpNetworkConfigDto templateSnmpConfig = new SnmpNetworkConfigDto();
                    templateSnmpConfig.setVersion(snmpConfig.getVersion());
                    templateSnmpConfig.setTransport(snmpConfig.getTransport());
                    templateSnmpConfig.setPingOids(snmpConfig.getPingOids());
                    // The community string is copied into the template, whereas for SNMPv3 only
                    // the user name and protocols are kept.
                    templateSnmpConfig.setCommunityString(snmpConfig.getCommunityString());
                    templateSnmpConfig.setMibFile(snmpConfig.getMibFile());
                    templateSnmpConfig.setV3UserName(snmpConfig.getV3UserName());
                    templateSnmpConfig.setV3AuthProtocol(snmpConfig.getV3AuthProtocol());
                    templateSnmpConfig.setV3PrivacyProtocol(snmpConfig.getV3PrivacyProtocol());
                    templateSnmpConfig.setTrapsEnabled(snmpConfig.getTrapsEnabled());
                    templateSnmpConfig.setForcePollOnTrap(snmpConfig.getForcePollOnTrap());
                    templateSnmpConfig.setTrapAlarmClass(snmpConfig.getTrapAlarmClass());
                    templateNetworkConfig.setSnmpConfig(templateSnmpConfig);
                }

                final ModbusNetworkConfigDto modbusConfig = networkConfig.getModbusConfig();
                if (modbusConfig != null) {
                    final ModbusNetworkConfigDto templateModbusConfig = new ModbusNetworkConfigDto();
                    templateModbusConfig.setPingAddress(modbusConfig.getPingAddress());
                    templateModbusConfig.setPingAddressDataType(modbusConfig.getPingAddressDataType());
                    templateModbusConfig.setPingAddressRegType(modbusConfig.getPingAddressRegType());
                    templateModbusConfig.setFloatByteOrder(modbusConfig.getFloatByteOrder());
                    templateModbusConfig.setLongByteOrder(modbusConfig.getLongByteOrder());
                    templateModbusConfig.setRxProcessMode(modbusConfig.getRxProcessMode());
                    templateNetworkConfig.setModbusConfig(templateModbusConfig);
                }

                final BacnetNetworkConfigDto bacnetNetworkConfig = networkConfig.getBacnetConfig();
                if (bacnetNetworkConfig != null) {
                    final BacnetNetworkConfigDto templateBacnetNetworkConfig = new BacnetNetworkConfigDto();
                    templateBacnetNetworkConfig.setNetworkNumber(bacnetNetworkConfig.getNetworkNumber());
                    templateBacnetNetworkConfig.setObjectId(bacnetNetworkConfig.getObjectId());
                    templateNetworkConfig.setBacnetConfig(templateBacnetNetworkConfig);
                }

                deviceTemplateDto.setNetworkConfig(templateNetworkConfig);
            }

            if (deviceDto.getKpi1() != null) {
                final PointDto pointDto = new PointDto();
                // KPIs are stored by reference name, not id, since ids do not carry over to
                // another device.
                pointDto.setName(this.deviceService.getDeviceKpiReference(deviceDto.getKpi1()));
                deviceTemplateDto.setKpi1(pointDto);
            }

            if (deviceDto.getKpi2() != null) {
                final PointDto pointDto = new PointDto();
                pointDto.setName(this.deviceService.getDeviceKpiReference(deviceDto.getKpi2()));
                deviceTemplateDto.setKpi2(pointDto);
            }

            if (deviceDto.getKpi3() != null) {
                final PointDto pointDto = new PointDto();
                pointDto.setName(this.deviceService.getDeviceKpiReference(deviceDto.getKpi3()));
                deviceTemplateDto.setKpi3(pointDto);
            }

            List<PointDto> templatePointDtos = new ArrayList<>();
            final CollectionEntity collectionEntity = deviceEntity.getCollection();
            if (collectionEntity != null && CollectionUtils.isNotEmpty(collectionEntity.getOutputPoints())) {
                final CollectionDto collectionDto = new CollectionDto();

                List<PointDto> outputPointDtos = this.pointService.convertToDtoList(collectionEntity.getOutputPoints(), false);
                // we want to take out any derived points that depend on inputs outside of the device points.
                outputPointDtos = removeOutputPointsDerivedFromInputs(outputPointDtos);
                List<PointDto> templatePoints = getTemplatePointDtos(outputPointDtos);

                collectionDto.setOutputPoints(templatePoints);
                templatePointDtos.addAll(templatePoints);

                deviceTemplateDto.setCollection(collectionDto);
            }

            Map<String, String> pointIdToNameMap = new HashMap<>();
            // Only device output points are in this map, so circuit point formulas that refer to
            // other circuit points keep their ids when remapped below.
            templatePointDtos.forEach(pointDto -> pointIdToNameMap.put(pointDto.getId(), pointDto.getName()));

            final List<CircuitEntity> circuits = deviceEntity.getCircuits();
            if (CollectionUtils.isNotEmpty(circuits)) {
                deviceTemplateDto.setCircuits(new ArrayList<>());
                // We will need this for lookup later when evaluating proxy formulas on
                // circuit points.
                final Set<String> deviceOutputPointIds = new HashSet<>();
                templatePointDtos.forEach(pointDto -> deviceOutputPointIds.add(pointDto.getId()));

                for (CircuitEntity circuitEntity : circuits) {
                    final CircuitDto circuitDto = this.circuitService.convertToDto(circuitEntity, false);
                    final CircuitDto templateCircuitDto = new CircuitDto();
                    templateCircuitDto.setName(circuitDto.getName());
                    templateCircuitDto.setPhase(circuitDto.getPhase());
                    templateCircuitDto.setIsInput(circuitDto.getIsInput());
                    templateCircuitDto.setCircuitType(circuitDto.getCircuitType());
                    templateCircuitDto.setPosition(circuitDto.getPosition());

                    /*
                     * Use the mapper to assign each template point to the template circuit by its
                     * electrical property, and add the template point to the list of all template
                     * points that represent the device.
                     */
                    final CircuitPointMapper circuitPointMapper = new CircuitPointMapper(templateCircuitDto);
                    for (PointEntity outputPoint : circuitEntity.getCollection().getOutputPoints()) {
                        String proxyPointReference = null;
                        if (PointValueSource.PROXY.equals(outputPoint.getValueSource())) {
                            final Map<Integer, List<CollectionToken>> tokenValuesByType = CollectionFormulaParser.getTokenValuesByType(
                                    outputPoint.getDerivedFormula(), new Integer[]{CollectionToken.TYPE_POINT_UUID});
                            if (tokenValuesByType.containsKey(CollectionToken.TYPE_POINT_UUID) &&
                                    tokenValuesByType.get(CollectionToken.TYPE_POINT_UUID).size() == 1) {
                                proxyPointReference = tokenValuesByType.get(CollectionToken.TYPE_POINT_UUID).get(0).getName();
                            }
                        }

                        // proxy points that reference a point outside of the device output points are skipped.
                        if (proxyPointReference == null || deviceOutputPointIds.contains(proxyPointReference)) {
                            final PointDto pointDto = this.pointService.convertToDto(outputPoint, false);

                            // derived circuit outputs are exported without their formula.
                            if (PointValueSource.DERIVED.equals(outputPoint.getValueSource())) {
                                // This assumes convertToDto always yields a proxy config for a
                                // derived point; the formula is dropped so the template never
                                // carries a circuit formula that may point at ids outside the
                                // device.
                                pointDto.getProxyConfig().setDerivedFormula(null);
                            }
                            // Circuit points are copied with isCircuitPoint true, so electrical
                            // property, writable, units and precision are left off; the mapper
                            // below places the point by the entity's electrical property instead.
                            final PointDto templatePointDto = getTemplatePointDto(pointDto, true);
                            templatePointDtos.add(templatePointDto);
                            circuitPointMapper.set(outputPoint.getElectricalProperty(), templatePointDto);
                        }
                    }

                    deviceTemplateDto.getCircuits().add(templateCircuitDto);
                }
            }

            // Formulas are remapped from ids to names before the ids are nulled, because the name
            // is the only stable reference once the template is applied to another device, e.g.
            // "{abc-123}" becomes "{Voltage}".
            remapOutputPointFormulas(templatePointDtos, pointIdToNameMap);
            // Ids are cleared last; the id-to-name map and deviceOutputPointIds above both depend
            // on the ids still being present.
            templatePointDtos.forEach(pointDto -> pointDto.setId(null));

            if (dashboardDto != null) {
                // Instance fields are removed from the given dashboard object itself, so the
                // caller's DTO is modified.
                this.dashboardService.removeInstanceFields(dashboardDto);
                deviceTemplateDto.setDashboard(dashboardDto);
            }
        }

        return deviceTemplateDto;
    }

    private List<PointDto> getTemplatePointDtos(final List<PointDto> pointDtos) {
        List<PointDto> templatePointDtos = new ArrayList<>();
        if (CollectionUtils.isNotEmpty(pointDtos)) {
            pointDtos.forEach(pointDto -> templatePointDtos.add(getTemplatePointDto(pointDto, false)));
        }

        return templatePointDtos;
    }

    String getMetadataTemplateFormula(final String fieldValue) {
        if (fieldValue == null) {
            return null;
        }

        // if the field value is an actual template formula, we need to convert the id in the
        // formula to a name so that it can be mapped to a point in another device.
        final List<String> regexMatch = StringUtils.getRegexNamedGroup(fieldValue, "\\{(?<id>[-\\s\\w]*)}", "id");
        // Only the first {…} reference is used; if the point id is unknown the field is dropped
        // rather than exported with a stale id.
        if (!regexMatch.isEmpty()) {
            final PointDto metadataPoint = this.pointService.getPoint(regexMatch.get(0), true);
            // The point is looked up by the id inside the braces, e.g. "{abc}" becomes "{Inlet
            // Temp}" if point abc is named Inlet Temp.
            return (metadataPoint != null) ? "{" + metadataPoint.getName() + "}" : null;
        }
        // if either the field wasn't a formula or no matches, nothing to return.
        return null;
    }

    private PointDto getTemplatePointDto(final PointDto pointDto, final boolean isCircuitPoint) {
        PointDto templatePointDto = null;
        if (pointDto != null) {
            templatePointDto = new PointDto();
            templatePointDto.setId(pointDto.getId());
            templatePointDto.setName(pointDto.getName());
            templatePointDto.setGddId(pointDto.getGddId());
            templatePointDto.setEnabled(pointDto.getEnabled());
            templatePointDto.setPropagateErrors(pointDto.getPropagateErrors());
            templatePointDto.setEnumValues(pointDto.getEnumValues());
            templatePointDto.setType(pointDto.getType());

            // we don't export these values for circuits.
            if (!isCircuitPoint) {
                templatePointDto.setElectricalProperty(pointDto.getElectricalProperty());
                templatePointDto.setWritable(pointDto.getWritable());
                templatePointDto.setUnits(pointDto.getUnits());
                templatePointDto.setPrecision(pointDto.getPrecision());
            }

            templatePointDto.setAlarmConfig(getTemplateAlarmConfig(pointDto.getAlarmConfig()));
            templatePointDto.setWarningConfig(getTemplateAlarmConfig(pointDto.getWarningConfig()));

            final PointDto.HistoryConfig historyConfig = pointDto.getHistoryConfig();
            if (historyConfig != null) {
                final PointDto.HistoryConfig templateHistoryConfig = new PointDto.HistoryConfig();
                // History is always exported disabled while its limits and intervals are kept.
                templateHistoryConfig.setEnabled(false);
                templateHistoryConfig.setForceInterval(historyConfig.getForceInterval());
                templateHistoryConfig.setChangeTolerance(historyConfig.getChangeTolerance());
                templateHistoryConfig.setRecordCapacity(historyConfig.getRecordCapacity());
                templateHistoryConfig.setUnlimitedRecordCapacity(historyConfig.getUnlimitedRecordCapacity());
                templatePointDto.setHistoryConfig(templateHistoryConfig);
            }

            final PointDto.ProxyConfig proxyConfig = pointDto.getProxyConfig();
            if (proxyConfig != null) {
                final PointDto.ProxyConfig templateProxyConfig = new PointDto.ProxyConfig();
                templateProxyConfig.setValueSource(proxyConfig.getValueSource());
                templateProxyConfig.setValueConversion(proxyConfig.getValueConversion());
                templateProxyConfig.setValueOffset(proxyConfig.getValueOffset());
                templateProxyConfig.setValueScale(proxyConfig.getValueScale());
                templateProxyConfig.setDerivedFormula(proxyConfig.getDerivedFormula());
                templatePointDto.setProxyConfig(templateProxyConfig);
            }

            final SnmpPointConfigDto snmpConfig = pointDto.getSnmpConfig();
            if (snmpConfig != null) {
                final SnmpPointConfigDto templateSnmpConfig = new SnmpPointConfigDto();
                templateSnmpConfig.setOid(snmpConfig.getOid());
                templateSnmpConfig.setDataType(snmpConfig.getDataType());
                templateSnmpConfig.setNormalRangeMax(snmpConfig.getNormalRangeMax());
                templateSnmpConfig.setNormalRangeMin(snmpConfig.getNormalRangeMin());
                templateSnmpConfig.setOutOfNormalLimit(snmpConfig.getOutOfNormalLimit());
                templatePointDto.setSnmpConfig(templateSnmpConfig);
            }

            final ModbusPointConfigDto modbusConfig = pointDto.getModbusConfig();
            if (modbusConfig != null) {
                final ModbusPointConfigDto templateModbusConfig = new ModbusPointConfigDto();
                templateModbusConfig.setDataAddressValue(modbusConfig.getDataAddressValue());
                templateModbusConfig.setDataType(modbusConfig.getDataType());
                templateModbusConfig.setBeginningBit(modbusConfig.getBeginningBit());
                templateModbusConfig.setNumberOfBits(modbusConfig.getNumberOfBits());
                templateModbusConfig.setBitNumber(modbusConfig.getBitNumber());
                templatePointDto.setModbusConfig(templateModbusConfig);
            }

            final BacnetPointConfigDto bacnetPointConfig = pointDto.getBacnetConfig();
            if (bacnetPointConfig != null) {
                final BacnetPointConfigDto templateBacnetConfig = new BacnetPointConfigDto();
                templateBacnetConfig.setObjectType(bacnetPointConfig.getObjectType());
                templateBacnetConfig.setPropertyId(bacnetPointConfig.getPropertyId());
                templateBacnetConfig.setObjectInstanceNumber(bacnetPointConfig.getObjectInstanceNumber());
                templatePointDto.setBacnetConfig(templateBacnetConfig);
            }
        }

        return templatePointDto;
    }

    private PointDto.AlarmConfig getTemplateAlarmConfig(final PointDto.AlarmConfig alarmConfig) {
        PointDto.AlarmConfig templateAlarmConfig = null;
        if (alarmConfig != null) {
            templateAlarmConfig = new PointDto.AlarmConfig();
            // for alarm/warning configs, we disable them all by default.
            templateAlarmConfig.setEnabled(false);
            templateAlarmConfig.setLowLimitEnabled(false);
            templateAlarmConfig.setHighLimitEnabled(false);
            templateAlarmConfig.setAlarmValues(alarmConfig.getAlarmValues());
            templateAlarmConfig.setLowLimit(alarmConfig.getLowLimit());
            templateAlarmConfig.setHighLimit(alarmConfig.getHighLimit());
            templateAlarmConfig.setTimeDelay(alarmConfig.getTimeDelay());
            templateAlarmConfig.setDeadband(alarmConfig.getDeadband());
            templateAlarmConfig.setAlarmMessage(alarmConfig.getAlarmMessage());
            templateAlarmConfig.setNormalMessage(alarmConfig.getNormalMessage());
            templateAlarmConfig.setInstructions(alarmConfig.getInstructions());
            templateAlarmConfig.setAlarmClass(alarmConfig.getAlarmClass());
        }
        return templateAlarmConfig;
    }

    private List<PointDto> removeOutputPointsDerivedFromInputs(final List<PointDto> outputPointDtos) {
        List<PointDto> outputPointsToKeep = new ArrayList<>();
        boolean removedPoint = false;
        final Set<String> outputPointIds = new HashSet<>();

        for(final PointDto outputPointDto : outputPointDtos) {
            outputPointIds.add(outputPointDto.getId());
        }

        for (final PointDto outputPointDto : outputPointDtos) {
            if (shouldKeepOutputPoint(outputPointDto, outputPointIds)) {
                outputPointsToKeep.add(outputPointDto);
            } else {
                removedPoint = true;
            }
        }

        // Removing a point can orphan another derived point that referenced it, so the filter
        // repeats until a pass removes nothing or nothing is left; each recursion shrinks the
        // list, so it ends after at most one pass per point.
        if (removedPoint && !outputPointsToKeep.isEmpty()) {
            outputPointsToKeep = removeOutputPointsDerivedFromInputs(outputPointsToKeep);
        }

        return outputPointsToKeep;
    }

    private boolean shouldKeepOutputPoint(final PointDto pointDto, final Set<String> outputPointIds) {
        boolean keepOutput = true;
        if (pointDto.getProxyConfig() != null && PointValueSource.DERIVED == pointDto.getProxyConfig().getValueSource()) {
            final String formula = pointDto.getProxyConfig().getDerivedFormula();
            final Map<Integer, List<CollectionToken>> tokenValuesByType = CollectionFormulaParser.getTokenValuesByType(
                    formula, new Integer[]{CollectionToken.TYPE_UNKNOWN, CollectionToken.TYPE_REFERENCE, CollectionToken.TYPE_POINT_UUID, CollectionToken.FUNCTION_PREVIOUS_VALUE});
            if (tokenValuesByType.containsKey(CollectionToken.TYPE_UNKNOWN) || tokenValuesByType.containsKey(CollectionToken.TYPE_REFERENCE) ||
                    tokenValuesByType.containsKey(CollectionToken.FUNCTION_PREVIOUS_VALUE)) {
                keepOutput = false;
            } else if (tokenValuesByType.containsKey(CollectionToken.TYPE_POINT_UUID)) {
                // If it is derived from another point within this device, then we need to keep it. But if it is
                // derived from a point outside of this device, we will exclude it from the export.
                final List<CollectionToken> collectionTokens = tokenValuesByType.get(CollectionToken.TYPE_POINT_UUID);
                for (final CollectionToken collectionToken : collectionTokens) {
                    // The token name is compared against point ids, so a reference by name rather
                    // than id here is treated as outside the device.
                    if (!outputPointIds.contains(collectionToken.getName())) {
                        keepOutput = false;
                        break;
                    }
                }
            }
        }
        return keepOutput;
    }

    private void applyTemplateOutputPoints(
            final DeviceDto deviceDtoTemplate, final CollectionDto collectionDto,
            final DeviceDto deviceDto, final Map<String, String> oidMap, final BatchResultDto batchResultDto) {

        boolean validatePoints = (oidMap != null);
        batchResultDto.setNumberMatched(
                batchResultDto.getNumberMatched() + deviceDtoTemplate.getCollection().getOutputPoints().size());
        int numAdded = 0;
        int numEnabled = 0;
        int numDisabled = 0;

        // if the device already has output points then we create a map keyed by normalized OID, or by name
        // when the point has no OID.
        final Map<String, PointDto> deviceOutputPointMap = getPointTemplateKeyMap(collectionDto.getOutputPoints());
        // if the template has output points, we also build a map keyed the same way.
        final Map<String, PointDto> templateOutputPointMap = getPointTemplateKeyMap(
                deviceDtoTemplate.getCollection().getOutputPoints());

        // now we build up 1 set of the union of map keys from both the device map and the template map.
        final Set<String> allMapKeys = new HashSet<>();
        allMapKeys.addAll(deviceOutputPointMap.keySet());
        allMapKeys.addAll(templateOutputPointMap.keySet());
        // next, we build up a list of output points that will be used for the device. We take the existing
        // output points for the device, if they exist, and we will enable/disable them based on what we did
        // with them in the loop.
        final List<PointDto> allDeviceOutputPoints = (collectionDto.getOutputPoints() != null) ?
                collectionDto.getOutputPoints() : new ArrayList<>();

        // Each key is handled once: template-only keys may add a point, device-only keys may
        // disable one, and shared keys may change the device point's enabled state.
        for (final String mapKey : allMapKeys) {
            final PointDto deviceOutputPointDto = deviceOutputPointMap.get(mapKey);
            final PointDto templateOutputPointDto = templateOutputPointMap.get(mapKey);
            boolean createTemplatePoint = false;
            boolean updateDevicePoint = false;

            // We have a point from the template and we want to determine how we will map it into the device.
            if (templateOutputPointDto != null) {
                if (templateOutputPointDto.getSnmpConfig() != null &&
                        !StringUtils.isNullOrBlank(templateOutputPointDto.getSnmpConfig().getOid())) {
                    final String oid = CommonUtils.normalizeOid(templateOutputPointDto.getSnmpConfig().getOid());

                    // if the device already has output points, then we will allow our enabled state to be changed.
                    if (deviceOutputPointDto != null) {
                        if (validatePoints) {
                            // SNMP table points stay enabled even when their oid is absent from
                            // the map, since the map key is the normalized oid of the table point
                            // itself.
                            final boolean enabledState = oidMap.containsKey(oid) ||
                                    templateOutputPointDto.getProxyConfig().getValueSource() == PointValueSource.SNMP_GET_TABLE;
                            // This assumes the device point's enabled flag is non-null; a null
                            // value would throw here.
                            if (!deviceOutputPointDto.getEnabled().equals(enabledState)) {
                                deviceOutputPointDto.setEnabled(enabledState);
                                updateDevicePoint = true;
                            }
                        }
                    } else {
                        // the template point is added if there is no oid map, if the oid is in the map,
                        // or if it is an SNMP table point.
                        if (!validatePoints || oidMap.containsKey(oid) ||
                                templateOutputPointDto.getProxyConfig().getValueSource() == PointValueSource.SNMP_GET_TABLE) {
                            createTemplatePoint = true;
                        }
                    }
                } else if (templateOutputPointDto.getModbusConfig() != null) {
                    // re-enable a disabled modbus device point, or add the template point if the device lacks it.
                    if (deviceOutputPointDto != null && Boolean.FALSE.equals(deviceOutputPointDto.getEnabled())) {
                        deviceOutputPointDto.setEnabled(true);
                        updateDevicePoint = true;
                    } else if (deviceOutputPointDto == null) {
                        createTemplatePoint = true;
                    }
                } else {
                    // Template points with no SNMP oid and no Modbus config are added when missing
                    // and never change an existing device point.
                    if (deviceOutputPointDto == null) {
                        createTemplatePoint = true;
                    } // else we do nothing, but leave the existing device point intact
                }
            } else {
                // otherwise, we have a point from the device that was not found in the template. If this point
                // has an SNMP proxy, and an oid. We only want to disable points in the case where we have populated an
                // oid map and the current snmp point's oid is not in the list.
                if (deviceOutputPointDto != null && Boolean.TRUE.equals(deviceOutputPointDto.getEnabled()) &&
                    deviceOutputPointDto.getProxyConfig() != null) {
                    // Device points absent from the template are only disabled for SNMP with an
                    // oid map supplied, or always for Modbus; other sources are left unchanged.
                    if (deviceOutputPointDto.getProxyConfig().getValueSource() == PointValueSource.SNMP &&
                        deviceOutputPointDto.getSnmpConfig() != null &&
                            !StringUtils.isNullOrBlank(deviceOutputPointDto.getSnmpConfig().getOid())) {
                        if (validatePoints) {
                            String oid = CommonUtils.normalizeOid(deviceOutputPointDto.getSnmpConfig().getOid());
                            if (!oidMap.containsKey(oid)) {
                                deviceOutputPointDto.setEnabled(false);
                                updateDevicePoint = true;
                            }
                        }
                    }
                    // in the case where the point source is MODBUS and the point does not exist in the template,
                    // then we will disable the point on the device.
                    else if (deviceOutputPointDto.getProxyConfig().getValueSource() == PointValueSource.MODBUS) {
                        deviceOutputPointDto.setEnabled(false);
                        updateDevicePoint = true;
                    }
                }
            }

            if (createTemplatePoint) {
                // A template point with no enabled flag counts as enabled, so a null never reaches
                // the persisted device point.
                if (templateOutputPointDto.getEnabled() == null) {
                    templateOutputPointDto.setEnabled(true);
                }
                // Make sure alarms are enabled on every point added from the template.
                this.pointService.forceEnableAlarms(templateOutputPointDto);
                // The template DTO itself is appended, not a copy, so its id and formula are what
                // the collection update persists; getUpdatedOutputPointIdMap later relies on
                // matching it back by name.
                allDeviceOutputPoints.add(templateOutputPointDto);
                numAdded++;
            }

            if (updateDevicePoint) {
                if (Boolean.TRUE.equals(deviceOutputPointDto.getEnabled())) {
                    numEnabled++;
                } else {
                    numDisabled++;
                }
            }
        }

        // Clear out the live values before storing the points on the collection.
        allDeviceOutputPoints.forEach(pointDto -> pointDto.setLiveValue(null));
        collectionDto.setOutputPoints(allDeviceOutputPoints);

        // Processed counts only real changes, while numberMatched above counts every template
        // point, so matched can exceed processed.
        batchResultDto.setNumberProcessed(batchResultDto.getNumberProcessed() +
                numAdded + numEnabled + numDisabled);
        batchResultDto.addInfoMessage(
                deviceDto.getId(),
                deviceDto.getName(),
                LocaleService.formatMessage(MessageKeys.DEVICE_BATCH_RESULT_POINTS_ADDED, numAdded)
        );
        batchResultDto.addInfoMessage(
                deviceDto.getId(),
                deviceDto.getName(),
                LocaleService.formatMessage(MessageKeys.DEVICE_BATCH_RESULT_POINTS_ENABLED, numEnabled)
        );
        batchResultDto.addInfoMessage(
                deviceDto.getId(),
                deviceDto.getName(),
                LocaleService.formatMessage(MessageKeys.DEVICE_BATCH_RESULT_POINTS_DISABLED, numDisabled)
        );
    }

    /**
     * Build up a map of the old point id on the template to the new point id for the device. We do this by
     * mapping the device point name to the template point id. Then, based on the name, we map the template
     * id to the device id.
     *
     * @param collectionDto the {@link CollectionDto} of current device output points.
     * @param deviceDtoTemplate the {@link DeviceDto} containing the template output points.
     * @return the map of keys to map old template point id to the new device id.
     */
    private Map<String, String> getUpdatedOutputPointIdMap(
            final CollectionDto collectionDto, final DeviceDto deviceDtoTemplate) {
        final Map<String, String> updatedIdMap = new HashMap<>();

        // If there are output points available in the collectionDto, we need a mapping from template id
        // to device point id so that formulas referring to them can be updated.
        if (CollectionUtils.isNotEmpty(collectionDto.getOutputPoints())) {
            final Map<String, String> templateOutputPointNameIdMap = new HashMap<>();

            for (final PointDto templateOutputPoint : deviceDtoTemplate.getCollection().getOutputPoints()) {
                // Names must be unique across template points; on a duplicate name the last
                // template id wins.
                templateOutputPointNameIdMap.put(templateOutputPoint.getName(), templateOutputPoint.getId());
            }

            for (final PointDto deviceOutputPoint : collectionDto.getOutputPoints()) {
                if (templateOutputPointNameIdMap.containsKey(deviceOutputPoint.getName())) {
                    // Both the old template id and the name map to the new device id, so formulas
                    // written either way get rewritten, e.g. {t1}→{d7} and {Voltage}→{d7}.
                    updatedIdMap.put(templateOutputPointNameIdMap.get(deviceOutputPoint.getName()), deviceOutputPoint.getId());

                    // Also map the name reference in case the formula refers to the point by name.
                    updatedIdMap.put(deviceOutputPoint.getName(), deviceOutputPoint.getId());
                }
            }
        }

        return updatedIdMap;
    }

    private CaseInsensitiveMap<String, String> getPointReferenceToIdMap(final CollectionDto collectionDto, final DeviceEntity savedDevice) {
        // This mapping is used to wire up device and circuit kpi's from template to devices that reference
        // the kpi by name rather than id (since we cannot guarantee the point id in the template reference
        // will be the point id if we have to create a device from a template).
        final CaseInsensitiveMap<String, String> kpiReferenceToPointIdMap = new CaseInsensitiveMap<>();
        if (CollectionUtils.isNotEmpty(collectionDto.getOutputPoints())) {
            for (final PointDto deviceOutputPoint : collectionDto.getOutputPoints()) {
                kpiReferenceToPointIdMap.put(this.deviceService.getDeviceKpiReference(deviceOutputPoint), deviceOutputPoint.getId());
            }
        }
        if (CollectionUtils.isNotEmpty(savedDevice.getCircuits())) {
            for (CircuitEntity circuitEntity : savedDevice.getCircuits()) {
                // Circuit point references are added after the device output points, so they win on duplicates.
                for (PointEntity pointEntity : circuitEntity.getCollection().getOutputPoints()) {
                    // Device output points come first and circuit points second, so a circuit
                    // point with the same reference, ignoring case, replaces the device point's
                    // id.
                    kpiReferenceToPointIdMap.put(this.deviceService.getDeviceKpiReference(pointEntity), pointEntity.getId());
                }
            }
        }
        return kpiReferenceToPointIdMap;
    }

    /**
     * Updates the formula for all of the output points with references to the new ids.
     *
     * @param outputPoints the list of output points where we need to update the formulas.
     * @param updatedReferenceMap the map containing the old id to new id mapping.
     */
    private void remapOutputPointFormulas(final List<PointDto> outputPoints, final Map<String, String> updatedReferenceMap) {
        for (final PointDto outputPointDto : outputPoints) {
            if (outputPointDto.getProxyConfig() != null &&
                    !StringUtils.isNullOrBlank(outputPointDto.getProxyConfig().getDerivedFormula())) {
                String formula = outputPointDto.getProxyConfig().getDerivedFormula();
                for (Map.Entry<String, String> updatedIdMapEntry : updatedReferenceMap.entrySet()) {
                    // Null keys or values are skipped, which covers template points whose id or
                    // name was null.
                    if (updatedIdMapEntry.getKey() != null && updatedIdMapEntry.getValue() != null) {
                        // Braces are matched literally and the key is quoted, so "{A}" is replaced
                        // but "{AB}" or a bare "A" is not, and regex characters in ids or names
                        // are taken as text.
                        final String searchFor = "[{]" + Pattern.quote(updatedIdMapEntry.getKey()) + "[}]";
                        // The replacement is quoted, so a value with "$" or "\" is taken as text
                        // by replaceAll.
                        final String replaceWith = "{" + updatedIdMapEntry.getValue() + "}";
                        formula = formula.replaceAll(searchFor, Matcher.quoteReplacement(replaceWith));
                    }
                }

                outputPointDto.getProxyConfig().setDerivedFormula(formula);
            }
        }
    }

    /**
     * Applies the template's circuits and circuit points to local entities, and references the output point
     * formulas that may refer to the old ids on the template to the updated ids of the device's points.
     *
     * @param deviceDtoTemplate the {@link DeviceDto} of the template.
     * @param deviceEntity the {@link DeviceEntity} that will be populated with the copied template circuits.
     * @param updatedIdMap the {@link Map} of old template keys to device point ids.
     * @param batchResultDto the {@link BatchResultDto} that we will add any informational messages to.
     * @param em the {@link EntityManager} for the current transaction.
     */
    private void createTemplateCircuits(final DeviceDto deviceDtoTemplate, final DeviceEntity deviceEntity,
                                        final Map<String, String> updatedIdMap, final BatchResultDto batchResultDto,
                                        final EntityManager em) {
        int numCircuitsAdded = 0;

        // We only want to create circuits from the template if the template has circuits and if the device
        // doesn't already have circuits.
        if (CollectionUtils.isNotEmpty(deviceDtoTemplate.getCircuits()) &&
                CollectionUtils.isEmpty(deviceEntity.getCircuits())) {
            batchResultDto.setNumberMatched(batchResultDto.getNumberMatched() +
                    deviceDtoTemplate.getCircuits().size());

            if (deviceEntity.getCircuits() == null) {
                deviceEntity.setCircuits(new ArrayList<>());
            }

            for (final CircuitDto circuitDto : deviceDtoTemplate.getCircuits()) {
                // Attach the circuit to this device with a new, empty collection.
                final DeviceDto circuitDeviceDto = new DeviceDto();
                circuitDeviceDto.setId(deviceEntity.getId());
                // The template circuit DTO is modified in place; it is loaded for this call, so
                // changes do not leak into other applications.
                circuitDto.setDevice(circuitDeviceDto);
                final CollectionDto collectionDto = new CollectionDto();
                circuitDto.setCollection(collectionDto);

                final CircuitPointMapper circuitPointMapper = new CircuitPointMapper(circuitDto);

                // Formulas are rewritten before the circuit is created so the persisted circuit
                // points refer to this device's point ids.
                remapCircuitOutputPointFormulas(circuitPointMapper, updatedIdMap);

                final CircuitEntity createdCircuit = this.circuitService.createCircuitEntityInTransaction(circuitDto, false, em);
                // Track the created circuit on the device entity.
                deviceEntity.getCircuits().add(createdCircuit);
                numCircuitsAdded++;
            }

            batchResultDto.setNumberProcessed(batchResultDto.getNumberProcessed() + numCircuitsAdded);
            batchResultDto.addInfoMessage(
                    deviceEntity.getId(),
                    deviceEntity.getName(),
                    LocaleService.formatMessage(MessageKeys.DEVICE_BATCH_RESULT_CIRCUITS_ADDED, numCircuitsAdded)
            );
        }
    }

    private Map<String, PointDto> getPointTemplateKeyMap(final List<PointDto> pointDtos) {
        final Map<String, PointDto> templateToDevicePointMap = new HashMap<>();
        if (pointDtos != null) {
            for (final PointDto pointDto : pointDtos) {
                String key;
                if (pointDto.getSnmpConfig() != null &&
                        !StringUtils.isNullOrBlank(pointDto.getSnmpConfig().getOid())) {
                    key = CommonUtils.normalizeOid(pointDto.getSnmpConfig().getOid());
                } else {
                    // A point with no oid is keyed by name, so a null name becomes a null key,
                    // which HashMap accepts.
                    key = pointDto.getName();
                }

                // Points sharing a key overwrite each other, so only the last point per oid or
                // name takes part in matching.
                templateToDevicePointMap.put(key, pointDto);
            }
        }
        return templateToDevicePointMap;
    }

    /**
     * Converts the point getters to points, and then updates the point formulas with the new reference ids.
     *
     * @param mapper the {@link CircuitPointMapper} of the template circuit to use for translation.
     * @param updatedIdMap the map of template keys to the new device point ids.
     */
    private void remapCircuitOutputPointFormulas(final CircuitPointMapper mapper, final Map<String, String> updatedIdMap) {
        final List<PointDto> circuitOutputPoints = new ArrayList<>();
        for (CircuitPointMapper.MapGetter getter : mapper.getGetters().values()) {
            final PointDto pointDto = getter.get();
            if (pointDto != null) {
                circuitOutputPoints.add(pointDto);
            }
        }

        remapOutputPointFormulas(circuitOutputPoints, updatedIdMap);
        disableInvalidCircuitPoints(circuitOutputPoints, updatedIdMap);
    }

    /**
     * Checks to see if the circuit points are valid and if not, then disable them
     *
     * @param circuitPoints the list of circuit point dto's that will be checked to see if they have invalid
     *                      formulas.
     * @param updatedIdMap the updated id map containing the new output point ids mapped to template keys.
     */
    private void disableInvalidCircuitPoints(final List<PointDto> circuitPoints, final Map<String, String> updatedIdMap) {
        for (final PointDto pointDto : circuitPoints) {
            if (pointDto.getProxyConfig() != null &&
                    pointDto.getProxyConfig().getValueSource() == PointValueSource.PROXY &&
                    !StringUtils.isNullOrBlank(pointDto.getProxyConfig().getDerivedFormula())) {
                final String formula = pointDto.getProxyConfig().getDerivedFormula();
                // we cannot have more than 1 point reference in a proxied point formula, so we just remove
                // any braces and those values should be equal, otherwise we will disable the point since it is
                // not valid.
                final String pointReference = formula.replaceAll("[}{]", "");

                // Only the new device ids are checked, so a formula still holding an unmapped
                // template id or name is treated as invalid.
                if (!updatedIdMap.containsValue(pointReference)) {
                    pointDto.setEnabled(false);
                    // The point is turned into a disabled derived point with no formula instead of
                    // being dropped, so the circuit keeps its slot for that electrical property.
                    pointDto.getProxyConfig().setValueSource(PointValueSource.DERIVED);
                    pointDto.getProxyConfig().setDerivedFormula(null);
                }
            }
        }
    }
}
