/*
 * Manages devices: creating, reading, updating, deleting, CSV import and export, and applying
 * device templates, with SNMP, Modbus and BACnet network settings. Public entry points open their
 * own transaction through HibernateTransactionManager. The package-level "InTransaction" variants
 * take the caller's EntityManager instead. A write goes through these steps in order: merge the
 * DTO with any template, check it in validateCreateUpdate, copy it onto an entity in
 * convertToExistingEntity, fill defaults, persist it through HibernateDeviceDao, then mirror it to
 * a Niagara component. Batch operations record each device's outcome in a BatchResultDto and queue
 * a single point-validation job batch at the end.
 */
package com.fendenex.environet.evo.facilities.svc;

import com.fendenex.common.CaseInsensitiveMap;
import com.fendenex.common.NetworkProtocol;
import com.fendenex.common.protocol.snmp.SnmpTransport;
import com.fendenex.common.protocol.snmp.SnmpV3Authentication;
import com.fendenex.common.protocol.snmp.SnmpV3Privacy;
import com.fendenex.common.protocol.snmp.SnmpVersion;
import com.fendenex.common.protocol.snmp.svc.SnmpClient;
import com.fendenex.common.protocol.snmp.svc.SnmpConfig;
import com.fendenex.common.protocol.snmp.svc.SnmpConfigService;
import com.fendenex.common.util.CommonUtils;
import com.fendenex.common.util.NetworkUtils;
import com.fendenex.common.util.StringUtils;
import com.fendenex.environet.evo.EvoLogger;
import com.fendenex.environet.evo.contacts.data.entity.ContactEntity;
import com.fendenex.environet.evo.contacts.svc.ContactService;
import com.fendenex.environet.evo.dashboards.jaxrs.dto.DashboardDto;
import com.fendenex.environet.evo.dashboards.svc.DashboardService;
import com.fendenex.environet.evo.data.HibernateTransactionManager;
import com.fendenex.environet.evo.facilities.data.HibernateDeviceDao;
import com.fendenex.environet.evo.facilities.data.entity.AlarmClassEntity;
import com.fendenex.environet.evo.facilities.data.entity.BacnetNetworkConfigEntity;
import com.fendenex.environet.evo.facilities.data.entity.CircuitEntity;
import com.fendenex.environet.evo.facilities.data.entity.CollectionEntity;
import com.fendenex.environet.evo.facilities.data.entity.DeviceEntity;
import com.fendenex.environet.evo.facilities.data.entity.LocationEntity;
import com.fendenex.environet.evo.facilities.data.entity.ModbusDevicePollConfigEntity;
import com.fendenex.environet.evo.facilities.data.entity.ModbusNetworkConfigEntity;
import com.fendenex.environet.evo.facilities.data.entity.NetworkConfigEntity;
import com.fendenex.environet.evo.facilities.data.entity.PointEntity;
import com.fendenex.environet.evo.facilities.data.entity.SnmpNetworkConfigEntity;
import com.fendenex.environet.evo.facilities.jaxrs.dto.AlarmClassDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.BacnetNetworkConfigDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.CachedValuesDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.CircuitDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.CollectionDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.DeviceDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.DeviceTemplateDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.ModbusDevicePollConfigDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.ModbusNetworkConfigDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.NetworkConfigDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.NiagaraComponentDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.PointDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.SnmpNetworkConfigDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.SnmpPointConfigDto;
import com.fendenex.environet.evo.groups.jaxrs.dto.GroupItemDto;
import com.fendenex.environet.evo.groups.jaxrs.dto.GroupItemType;
import com.fendenex.environet.evo.groups.svc.GroupService;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.jaxrs.dto.BatchResultDto;
import com.fendenex.environet.evo.jobbatch.jaxrs.dto.JobBatchDto;
import com.fendenex.environet.evo.jobbatch.svc.JobBatchService;
import com.fendenex.environet.evo.jobbatch.svc.JobBatchType;
import com.fendenex.environet.evo.jobbatch.validatepointsjob.jaxrs.dto.ValidatePointsJobDto;
import com.fendenex.environet.evo.locale.svc.LocaleService;
import com.fendenex.environet.evo.locale.svc.MessageKeys;
import com.fendenex.environet.evo.query.Query;
import com.fendenex.environet.evo.query.QueryResult;
import com.fendenex.environet.evo.svc.BeanMappingUtils;
import com.fendenex.environet.evo.svc.CommonCsvParser;
import com.fendenex.environet.evo.svc.OptimisticLockingHelper;
import com.fendenex.environet.evo.svc.TemplateChangesService;
import com.fendenex.environet.evo.templates.data.entity.DeviceTemplateEntity;
import com.fendenex.environet.evo.templates.svc.DeviceTemplateService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.EntityManager;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

/**
 * A Spring service whose synchronized blocks lock either this bean or the static
 * DEVICE_LICENSE_RESERVATION_LOCK. importFromCsv holds the bean lock while it calls createDevice
 * and updateDevice, which take the static lock. No shown method takes them in the opposite order,
 * and new code should keep that order to avoid lock-order deadlocks. exportToCsv and
 * applyDeviceTemplate take only the bean lock. Create and update take only the static lock.
 */
@Service
public class DeviceService
{
  private final ContactService contactService;
  private final HibernateDeviceDao hibernateDeviceDao;
  private final JobBatchService jobBatchService;
  private final NiagaraComponentService niagaraComponentService;
  private final TemplateChangesService templateChangesSvc;
  private final @Lazy AlarmClassService alarmClassService;
  private final @Lazy CircuitService circuitService;
  private final @Lazy CollectionService collectionService;
  private final @Lazy DashboardService dashboardService;
  private final @Lazy DeviceCsvParser deviceCsvParser;
  private final @Lazy DeviceTemplateMappingService deviceTemplateMappingService;
  private final @Lazy DeviceTemplateService deviceTemplateService;
  private final @Lazy GroupService groupService;
  private final @Lazy LicenseService licenseService;
  private final @Lazy LocationService locationService;
  private final @Lazy PointService pointService;

  /**
   * Obtained from CachedValueService.getInstance() rather than injected. It supplies component
   * status, last-poll times and live point values when entities are turned into DTOs, and the
   * point value read in setMetadataByPointId.
   */
  private final CachedValueService cachedValueService = CachedValueService.getInstance();

  /**
   * Default port written by setDefaultEntityValues when an SNMP device's stored port is still null
   * after the DTO has been copied.
   */
  public static final int DEFAULT_SNMP_PORT = 161;
  /**
   * Default port written by setDefaultEntityValues for a Modbus device whose stored port is null.
   */
  public static final int DEFAULT_MODBUS_PORT = 502;
  public static final int DEFAULT_BACNET_PORT = 47808;
  /**
   * Community string written into an SNMP config entity whose community string is null.
   */
  public static final String DEFAULT_SNMP_READ_COMMUNITY = "public";
  public static final SnmpVersion DEFAULT_SNMP_VERSION = SnmpVersion.V2C;
  public static final SnmpTransport DEFAULT_SNMP_TRANSPORT = SnmpTransport.UDP;
  /**
   * Response timeout default. setDefaultEntityValues skips it for BACnet devices, whose timeout
   * convertToExistingEntity clears to null.
   */
  public static final long DEFAULT_RESPONSE_TIMEOUT = 3000;
  private static final String SYS_DESC_OID = "1.3.6.1.2.1.1.1.0";
	private static final String SYS_OBJECT_ID_OID = "1.3.6.1.2.1.1.2.0";
	private static final String SYS_NAME_OID = "1.3.6.1.2.1.1.5.0";
  /**
   * The three OID constants joined with commas into one string. This becomes the ping OID list of
   * an SNMP config entity that has none.
   */
  private static final String DEFAULT_PING_OIDS = SYS_DESC_OID + "," + SYS_OBJECT_ID_OID + "," + SYS_NAME_OID;
  /**
   * Fallback for a null enabled flag in setDefaultEntityValues. validateCreateUpdate already
   * rejects a null enabled flag on the create and update paths.
   */
  private static final boolean DEFAULT_DEVICE_ENABLED = false;
  private static final boolean DEFAULT_POLL_ENABLED = true;
  private static final String DEFAULT_SNMP_WRITE_COMMUNITY = "public";
  private static final int DEFAULT_POLL_RETRY_COUNT = 3;
  /**
   * Poll frequency default for non-BACnet devices. It uses the same unit as
   * NetworkConfigEntity.getPollFrequency.
   */
  private static final long DEFAULT_POLL_FREQUENCY = 30000;
  /**
   * Used as the id of a transient AlarmClassEntity reference, not as a display name. It is set
   * when a network config has no alarm class.
   */
  private static final String DEFAULT_ALARM_CLASS = "defaultAlarmClass";
  /**
   * JVM-wide lock shared by every DeviceService instance. createDevice and updateDevice hold it
   * across validateCreateUpdate, which runs the device-license check, and the write that follows.
   * Two concurrent creates therefore cannot both pass the check against the same free license.
   */
  private static final Object DEVICE_LICENSE_RESERVATION_LOCK = new Object();
  /**
   * Separator between enclosure layout labels. validateEnclosureProperties requires one label per
   * position.
   */
  public static final String ENCLOSURE_LAYOUT_DELIMITER = ",";
  /**
   * Matches a point reference written as braces around word characters, hyphens and whitespace.
   * For example, "{ab-12}" yields the group "id" with the value "ab-12". getMetadataValue uses it
   * to swap such a reference for the point's live value.
   */
  public static final String METATDATA_POINT_ID_REGEX = "\\{(?<id>[-\\s\\w]*)}";
  public static final String METADATA_POINT_REGEX_GROUP_NAME = "id";

  /**
   * Runs the existence check in a transaction of its own. Use deviceExistsInTransaction when a
   * transaction is already open.
   */
  public boolean deviceExists(String deviceId)
  {
    return HibernateTransactionManager.executeAndReturn(em -> deviceExistsInTransaction(deviceId, em));
  }

  public boolean deviceExistsInTransaction(String deviceId, EntityManager em)
  {
    return hibernateDeviceDao.existsById(deviceId, em);
  }

  /**
   * Creates each DTO independently, so one bad device adds an error message and does not stop the
   * rest. numberMatched is the input size and numberProcessed counts only successes. When
   * validatePoints is set, one job batch covering every created device is submitted after the
   * loop, and its id goes into the result.
   */
  public BatchResultDto createDevices(List<DeviceDto> deviceDtos, String sourceId, boolean validatePoints)
  {
    BatchResultDto batchResultDto = new BatchResultDto();
    // An empty or null list is rejected before anything is written, so the caller gets an
    // exception rather than an empty batch result.
    if (CollectionUtils.isEmpty(deviceDtos))
    {
      throw new InvalidParameterException(MessageKeys.DEVICE_NO_DEFINITIONS);
    }
    batchResultDto.setNumberMatched(deviceDtos.size());
    int numProcessed = 0;
    List<DeviceDto> devicesToApplyPoints = new ArrayList<>();
    DeviceTemplateDto deviceTemplateDto = null;
    // With a sourceId, the source device is exported once as a template, keeping its name. A
    // system template is made from it and then attached to every DTO in the list, replacing any
    // template they carried.
    if (sourceId != null)
    {
      DeviceDto deviceTemplate = getDeviceAsTemplate(sourceId, true);
      if (deviceTemplate == null)
      {
        throw new InvalidParameterException(MessageKeys.DEVICE_ID_NOT_FOUND, sourceId);
      }
      deviceTemplateDto = deviceTemplateService.createSystemTemplateFromDeviceDto(deviceTemplate);
    }
    for (DeviceDto d : deviceDtos)
    {
      // The try wraps one device only. Each createDevice call runs its own transaction, so devices
      // already created stay committed when a later one fails.
      try
      {
        if (deviceTemplateDto != null)
        {
          d.setDeviceTemplate(deviceTemplateDto);
        }
        // submitJob is false so createDevice queues no job of its own. Validation for the whole
        // batch is submitted once after the loop.
        DeviceDto created = createDevice(d, validatePoints, false);
        if (validatePoints)
        {
          devicesToApplyPoints.add(created);
        }
        batchResultDto.getResults().add(created);
        batchResultDto.addInfoMessage(String.valueOf(created.getId()), created.getName(), "Successfully created device");
        numProcessed++;
      }
      catch (Exception ex)
      {
        // An exception without a message is reported with the localized "unknown error" text, so
        // each failed row still carries readable text in the result.
        String errorMessage = ex.getMessage() == null ? LocaleService.formatMessage(MessageKeys.GENERAL_UNKNOWN_ERROR) : ex.getLocalizedMessage();
        batchResultDto.addErrorMessage(null, d.getName(), errorMessage);
        EvoLogger.warning("Error creating device: " + errorMessage, ex);
      }
    }
    // Returns null when no device was collected, for example when validatePoints is false. In that
    // case the batch result keeps no job batch id.
    JobBatchDto jobBatchDto = submitValidatePointsJobBatch(devicesToApplyPoints, LocaleService.formatMessage(MessageKeys.JOB_BATCH_NAME_VALIDATE_DEVICE_POINTS));
    if (jobBatchDto != null)
    {
      batchResultDto.setJobBatchId(jobBatchDto.getId());
    }
    batchResultDto.setNumberProcessed(numProcessed);

    return batchResultDto;
  }

  public DeviceDto getDevice(String id)
  {
    return HibernateTransactionManager.executeAndReturn(em -> getDeviceInTransaction(id, em));
  }

  /**
   * Returns null, not an exception, when no device has this id. Callers such as pingDevice and
   * copyDevicePointConfig turn the null into DEVICE_ID_NOT_FOUND.
   */
  DeviceDto getDeviceInTransaction(String id, EntityManager em)
  {
    DeviceDto deviceDto = null;
    // Full conversion with no cached-values snapshot. convertToDtoUsingCachedValues then fetches
    // cached data per value instead of from one shared snapshot.
    DeviceEntity deviceEntity = hibernateDeviceDao.findById(id, em);
    if (deviceEntity != null)
    {
      deviceDto = convertToDto(deviceEntity, false);
    }
    return deviceDto;
  }

  DeviceEntity getDeviceEntityInTransaction(String id, EntityManager em)
  {
    return hibernateDeviceDao.findById(id, em);
  }

  /**
   * Returns null when the location has no device of that name. importFromCsv uses this to choose
   * between create and update.
   */
  public DeviceDto getDeviceByNameAndLocation(String name, String locationId)
  {
    return HibernateTransactionManager.executeAndReturn(em -> {
      DeviceDto deviceDto = null;
      DeviceEntity deviceEntity = hibernateDeviceDao.findByNameAndLocation(name, locationId, em);
      if (deviceEntity != null)
      {
        deviceDto = convertToDto(deviceEntity, false);
      }
      return deviceDto;
    });
  }

  /**
   * Only the "id" prefilter values allowed by the query narrow the database fetch.
   * Query.executeQuery then applies the rest of the query, such as filtering and paging, to the
   * converted DTOs in memory. A null query loads every device and passes null on to executeQuery.
   */
  public QueryResult<DeviceDto> getDevices(Query query)
  {
    List<String> filterIds = query == null ? null : query.getAllowedPrefilterValues("id", String.class);
    List<DeviceDto> dtos = HibernateTransactionManager.executeAndReturn(em -> getDevicesInTransaction(filterIds, em));
    return Query.executeQuery(query, dtos);
  }

  /**
   * A null or empty id list loads every device. A non-empty list loads only those ids, and ids
   * with no matching row simply yield no DTO.
   */
  public List<DeviceDto> getDevicesInTransaction(List<String> filterIds, EntityManager em)
  {
    List<DeviceEntity> deviceEntities;
    if (CollectionUtils.isNotEmpty(filterIds))
    {
      deviceEntities = hibernateDeviceDao.findByIdList(filterIds, em);
    }
    else
    {
      deviceEntities = hibernateDeviceDao.find(em);
    }
    // Converting the list reads the status, last-poll and point-value caches once and reuses that
    // snapshot for every entity.
    return convertToDtoListUsingCachedValues(deviceEntities, false);
  }

  /**
   * Rack devices are converted with one cached-values snapshot, then filtered, sorted and paged in
   * memory by the query.
   */
  public QueryResult<DeviceDto> getDevicesByRackId(String rackId, Query query)
  {
    List<DeviceDto> dtos = HibernateTransactionManager.executeAndReturn(em -> {
      List<DeviceEntity> deviceEntities = hibernateDeviceDao.findByRack(rackId, em);
      return convertToDtoListUsingCachedValues(deviceEntities, false);
    });
    return Query.executeQuery(query, dtos);
  }

  /**
   * Exports a device, together with its device dashboard, through the template mapping service.
   * Returns null when the id is unknown. With copyName the exported template takes the device's
   * own name.
   */
  private DeviceDto getDeviceAsTemplate(String id, boolean copyName)
  {
    return HibernateTransactionManager.executeAndReturn(em -> {
      DeviceDto deviceTemplateDto = null;
      DeviceEntity deviceEntity = hibernateDeviceDao.findById(id, em);
      if (deviceEntity != null)
      {
        DashboardDto dashboardDto = dashboardService.getDashboardForAssociation(DashboardService.DashboardAssociationType.DEVICE, deviceEntity.getId());
        deviceTemplateDto = deviceTemplateMappingService.exportTemplate(deviceEntity, dashboardDto);
      }
      if (deviceTemplateDto != null && copyName)
      {
        deviceTemplateDto.setName(deviceEntity.getName());
      }
      return deviceTemplateDto;
    });
  }

  /**
   * Maps each device's "Location/Name" path to its id. The map ignores case, so two devices whose
   * paths differ only in letter case share one key and the later one in the DAO's order replaces
   * the earlier.
   */
  CaseInsensitiveMap<String, String> getDevicePathToIdMap()
  {
    CaseInsensitiveMap<String, String> devicePathToIdMap = new CaseInsensitiveMap<>();
    HibernateTransactionManager.execute(em -> {
      List<DeviceEntity> deviceEntities = hibernateDeviceDao.find(em);
      if (CollectionUtils.isNotEmpty(deviceEntities))
      {
        deviceEntities.forEach(deviceEntity -> devicePathToIdMap.put(buildDevicePath(deviceEntity), deviceEntity.getId()));
      }
    });
    return devicePathToIdMap;
  }

  /**
   * Parses the CSV and then, for each row, creates a new device or updates the one with the same
   * name at the same location. Failures are recorded per row, and the import continues. Validation
   * jobs for all created and updated networked, non-Modbus devices are queued in a single batch
   * after the loop. numberMatched counts every parsed row, and numberProcessed counts only rows
   * that finished without error.
   */
  public BatchResultDto importFromCsv(String csv, boolean validatePoints) throws IOException
  {
    BatchResultDto batchResultDto = new BatchResultDto();
    // Group paths are resolved to ids before parsing, so the parser can fill each DTO's group ids
    // from the CSV group column.
    Map<String, String> groupPathMap = groupService.getGroupPathMap();
    CommonCsvParser.CsvParseResult<DeviceDto> parseResult = deviceCsvParser.parseCsv(csv, groupPathMap);

    batchResultDto.setNumberMatched(parseResult.getRows().size());
    int numProcessed = 0;
    List<DeviceDto> devicesToApplyPoints = new ArrayList<>();
    // Serializes imports and exports on this bean. The name-to-id maps built below therefore
    // reflect devices created earlier in the same import, and a concurrent import cannot slip in
    // between.
    synchronized (this)
    {
      if (!parseResult.getRows().isEmpty())
      {
        /* build maps to lookup entity IDs by name */
        CaseInsensitiveMap<String, String> contactNameToIdMap = contactService.getContactNameToIdMap();
        // Built once per import, so a site created while this import runs is not found by name in
        // a later row.
        CaseInsensitiveMap<String, String> locationNameToIdMap = locationService.getLocationNameToIdMap();
        // Remembers the network config of earlier Modbus rows in this import by IP address. Each
        // later row with the same IP must carry matching shared settings.
        Map<String, NetworkConfigDto> modbusNetworkMap = new HashMap<>();
        for (CommonCsvParser.CsvParseResult.Row<DeviceDto> row : parseResult.getRows())
        {
          DeviceDto deviceDto = row.getDto();
          try
          {
            // A row the parser already marked as failed is reported with its row label and message
            // and then skipped. It is not counted as processed.
            if (row.failed())
            {
              batchResultDto.addErrorMessage(null, LocaleService.formatMessage(MessageKeys.GENERAL_ROW_LABEL, row.getRowNumber()), row.getMessage());
              continue;
            }
            else if (deviceDto == null)
            {
              throw new InvalidParameterException(MessageKeys.CSV_PARSE_UNABLE_TO_PARSE_ROW);
            }
            else if (deviceDto.getNetworkConfig() != null && deviceDto.getNetworkConfig().getModbusConfig() != null)
            {
              // The check runs before this row is stored in the map, so a row is compared with the
              // previous row for its IP, not with itself.
              validateModbusNetworkConfig(deviceDto, modbusNetworkMap);
              modbusNetworkMap.put(deviceDto.getNetworkConfig().getIpAddress(), deviceDto.getNetworkConfig());
            }
            // Name and site are checked here, before any lookups. A blank name or a location
            // without a name is reported for this row only.
            if (deviceDto.getName() == null || deviceDto.getName().trim().isEmpty())
            {
              throw new InvalidParameterException(MessageKeys.DEVICE_MISSING_NAME);
            }
            else if (deviceDto.getLocation() == null || deviceDto.getLocation().getName() == null)
            {
              throw new InvalidParameterException(MessageKeys.DEVICE_MISSING_SITE);
            }
            // Location and contact names from the CSV are turned into ids using the maps built
            // before the loop.
            locationService.setLocationIdFromNameLookup(deviceDto.getLocation(), locationNameToIdMap);
            contactService.setContactIdFromNameLookup(deviceDto.getContact(), contactNameToIdMap);
            /* look up device template ID by name */
            DeviceTemplateDto deviceTemplateDto = null;
            // The CSV carries the template by name only. Looking it up replaces the stub with the
            // full template DTO, and an unknown name fails the row.
            if (deviceDto.getDeviceTemplate() != null)
            {
              deviceTemplateDto = deviceTemplateService.getDeviceTemplateByName(deviceDto.getDeviceTemplate().getName());
              if (deviceTemplateDto == null)
              {
                throw new InvalidParameterException(MessageKeys.DEVICE_TEMPLATE_NAME_NOT_FOUND, deviceDto.getDeviceTemplate().getName());
              }
            }
            if (deviceTemplateDto != null)
            {
              deviceDto.setDeviceTemplate(deviceTemplateDto);
            }
            /* check for existing device */
            DeviceDto existing = getDeviceByNameAndLocation(deviceDto.getName(), deviceDto.getLocation().getId());
            // Point validation follows the caller's flag, except where the network config on the
            // next line rules it out.
            boolean validateDevicePoints = validatePoints;
            // When the device already exists, its stored network config decides the protocol,
            // because validateCreateUpdate forbids changing protocol on update.
            NetworkConfigDto networkConfigDto = existing != null ? existing.getNetworkConfig() : deviceDto.getNetworkConfig();
            // Devices without network settings, and Modbus devices, are never queued for point
            // validation, whatever the caller asked.
            if (networkConfigDto == null || NetworkProtocol.MODBUS == networkConfigDto.getNetworkProtocol())
            {
              validateDevicePoints = false;
            }
            // A new name at the location is created. A row whose effective protocol is BACnet also
            // goes through createDevice even when a device with that name already exists there.
            // Every other existing device is updated in place.
            if (existing == null || networkConfigDto != null && networkConfigDto.getNetworkProtocol() == NetworkProtocol.BACNET)
            {
              // submitJob is false so the create queues no job of its own. Devices to validate are
              // collected for the single batch submitted after the loop.
              DeviceDto created = createDevice(deviceDto, validateDevicePoints, false);
              batchResultDto.addInfoMessage(null, "Row " + row.getRowNumber(), "Device successfully created.");
              if (validateDevicePoints && NetworkProtocol.MODBUS != created.getNetworkConfig().getNetworkProtocol())
              {
                devicesToApplyPoints.add(created);
              }
              // The created id is copied back onto the row DTO so the group assignment below can
              // reference it.
              deviceDto.setId(created.getId());
            }
            else
            {
              // The row's values are merged into the stored device only when the row asks for it
              // with applyTemplate set to true. A null flag counts as false.
              if (deviceDto.getApplyTemplate() != null && deviceDto.getApplyTemplate())
              {
                applyTemplateChangesToDevice(existing, deviceDto);
              }
              // KPI references in the row are point names such as "Circuit/Point". They are
              // resolved against the existing device's own points before the update.
              CaseInsensitiveMap<String, String> kpiReferenceToIdMap = getPointReferenceToPointIdMap(existing);
              applyKpiTemplateChangesToDevice(existing, deviceDto, kpiReferenceToIdMap);
              // submitJob false again, because validation for updated devices is collected into
              // the batch submitted after the loop.
              updateDevice(existing, false);
              batchResultDto.addInfoMessage(null, "Row " + row.getRowNumber(), "Device successfully updated.");
              if (validateDevicePoints && NetworkProtocol.MODBUS != existing.getNetworkConfig().getNetworkProtocol())
              {
                devicesToApplyPoints.add(existing);
              }
              deviceDto.setId(existing.getId());
            }
            // Each group listed in the row receives this one device as a group item. A null list
            // leaves group membership unchanged.
            if (deviceDto.getGroupIds() != null)
            {
              GroupItemDto groupItemDto = new GroupItemDto();
              groupItemDto.setId(deviceDto.getId());
              groupItemDto.setType(GroupItemType.DEVICE);
              List<GroupItemDto> groupItemList = new ArrayList<>();
              groupItemList.add(groupItemDto);
              for (String groupId : deviceDto.getGroupIds())
              {
                groupService.addGroupItemsToGroup(groupId, groupItemList);
              }
            }
            numProcessed++;
          }
          catch (Exception ex)
          {
            // Errors are reported under the localized row label. The warning log keeps the full
            // exception.
            String errorMessage = ex.getLocalizedMessage() == null ? LocaleService.formatMessage(MessageKeys.GENERAL_UNKNOWN_ERROR) : ex.getLocalizedMessage();
            batchResultDto.addErrorMessage(null, LocaleService.formatMessage(MessageKeys.GENERAL_ROW_LABEL, row.getRowNumber()), errorMessage);
            EvoLogger.warning(("Error processing CSV: " + ex.getMessage()), ex);
          }
        }
      }
    }
    // The batch is submitted only if the caller asked for validation, even though rows may have
    // been collected.
    if (validatePoints)
    {
      JobBatchDto jobBatchDto = submitValidatePointsJobBatch(devicesToApplyPoints, LocaleService.formatMessage(MessageKeys.JOB_BATCH_NAME_VALIDATE_UPDATE_DEVICE_POINTS));
      if (jobBatchDto != null)
      {
        batchResultDto.setJobBatchId(jobBatchDto.getId());
      }
    }

    batchResultDto.setNumberProcessed(numProcessed);
    return batchResultDto;
  }

  /**
   * Throws when an earlier row in this import with the same IP address had a different port, poll
   * enabled flag, poll frequency, retry count or response timeout. It also throws when both rows
   * have Modbus settings and their rx process modes differ. Example: two rows for the same IP with
   * ports 502 and 503 make the second row fail with MODBUS_IMPORT_INCONSISTENT_NETWORK_CONFIG.
   */
  private void validateModbusNetworkConfig(DeviceDto deviceDto, Map<String, NetworkConfigDto> modbusNetworkMap)
  {
    if (deviceDto.getNetworkConfig() != null && modbusNetworkMap.containsKey(deviceDto.getNetworkConfig().getIpAddress()))
    {
      NetworkConfigDto previousNetworkConfigDto = modbusNetworkMap.get(deviceDto.getNetworkConfig().getIpAddress());
      if (!previousNetworkConfigDto.getPort().equals(deviceDto.getNetworkConfig().getPort()) ||
          !previousNetworkConfigDto.getPollEnabled().equals(deviceDto.getNetworkConfig().getPollEnabled()) ||
          !previousNetworkConfigDto.getPollFrequency().equals(deviceDto.getNetworkConfig().getPollFrequency()) ||
          !previousNetworkConfigDto.getRetryCount().equals(deviceDto.getNetworkConfig().getRetryCount()) ||
          !previousNetworkConfigDto.getResponseTimeout().equals(deviceDto.getNetworkConfig().getResponseTimeout()) ||
          (previousNetworkConfigDto.getModbusConfig() != null && deviceDto.getNetworkConfig().getModbusConfig() != null &&
            previousNetworkConfigDto.getModbusConfig().getRxProcessMode() != deviceDto.getNetworkConfig().getModbusConfig().getRxProcessMode()))
      {
        throw new InvalidParameterException(MessageKeys.MODBUS_IMPORT_INCONSISTENT_NETWORK_CONFIG);
      }
    }
  }

  /**
   * Reads the devices and their group paths under the bean lock, so an import running at the same
   * time cannot change them between the two reads. Building the CSV text happens after the lock is
   * released.
   */
  public String exportToCsv(Query query) throws IOException
  {
    QueryResult<DeviceDto> devices;
    Map<String, List<String>> deviceGroupPathMap;
    synchronized (this)
    {
      devices = getDevices(query);
      deviceGroupPathMap = groupService.getDeviceIdToGroupPathMap();
    }
    return deviceCsvParser.convertToCsv(devices.getResults(), deviceGroupPathMap, query.getApplyTemplate());
  }

  /**
   * Updates one device under the license lock, then reads it back in a fresh transaction. When
   * submitJob is set and the DTO has both a template and a network config, a point-validation
   * batch is queued and its id is set on the returned DTO.
   */
  public DeviceDto updateDevice(DeviceDto deviceDto, boolean submitJob)
  {
    DeviceDto updatedDeviceDto;
    synchronized (DEVICE_LICENSE_RESERVATION_LOCK)
    {
      // Validation is requested only when a job is asked for and the DTO has both a template and a
      // network config. Otherwise validateCreateUpdate would reject the update.
      boolean validatePoints = submitJob && deviceDto.getDeviceTemplate() != null && deviceDto.getNetworkConfig() != null;
      // The entity update, the Niagara component update and any circuit patches run in one
      // transaction lambda.
      HibernateTransactionManager.execute(em -> {
        boolean isComponentPatchNeeded = updateDeviceInTransaction(deviceDto, validatePoints, em);
        // The entity is read again after updateDeviceInTransaction, so the Niagara component is
        // built from the values that were just written.
        DeviceEntity deviceEntity = hibernateDeviceDao.findById(deviceDto.getId(), em);
        NiagaraComponentDto niagaraComponentDto = convertToNiagaraComponentDtoWithoutCircuits(deviceEntity);
        // The device's own Niagara component is always updated. Its circuit components are patched
        // only when the device's name or location changed.
        niagaraComponentService.updateNiagaraComponent(niagaraComponentDto);
        if (isComponentPatchNeeded)
        {
          patchAssociatedNiagaraComponents(deviceEntity);
        }
      });

      // Read back in a new transaction, so the returned DTO has ids, versions and cached status
      // filled in by persistence.
      updatedDeviceDto = getDevice(deviceDto.getId());
      JobBatchDto jobBatchDto = null;
      if (submitJob && validatePoints)
      {
        jobBatchDto = submitValidatePointsJobBatch(Collections.singletonList(updatedDeviceDto), LocaleService.formatMessage(MessageKeys.JOB_BATCH_NAME_UPDATE_DEVICE_POINTS));
      }
      if (jobBatchDto != null)
      {
        updatedDeviceDto.setJobBatchId(jobBatchDto.getId());
      }
    }
    return updatedDeviceDto;
  }

  /**
   * Loads the entity and rewrites metadata point references. It then validates, notes whether
   * circuit components need patching, copies the DTO onto the entity and updates the row. Finally
   * it pushes shared Modbus settings, or BACnet address details, to related devices. Returns
   * whether the caller must patch the circuits' Niagara components.
   */
  boolean updateDeviceInTransaction(DeviceDto deviceDto, boolean validatePoints, EntityManager em)
  {
    DeviceEntity deviceEntity = hibernateDeviceDao.findById(deviceDto.getId(), em);
    // An unknown id fails the update before anything is changed.
    if (deviceEntity == null)
    {
      throw new InvalidParameterException(MessageKeys.DEVICE_ID_NOT_FOUND, deviceDto.getId());
    }
    LocationEntity parentLocation = null;
    // The parent location is loaded only when the DTO names one by id. Otherwise it stays null and
    // validateCreateUpdate rejects the update with DEVICE_MISSING_LOCATION.
    if (deviceDto.getLocation() != null && !StringUtils.isNullOrBlank(deviceDto.getLocation().getId()))
    {
      parentLocation = locationService.getLocationEntityById(deviceDto.getLocation().getId(), em);
    }
    // Maps this device's point references, "Circuit/Point" or bare point names, to point ids.
    // applyMetadataPoints then rewrites "{PointName}" in description, model number and serial
    // number to "{pointId}".
    CaseInsensitiveMap<String, String> pointReferenceToIdMap = getPointReferenceToPointIdMap(deviceDto);
    applyMetadataPoints(deviceDto, deviceDto, true, pointReferenceToIdMap);
    validateCreateUpdate(deviceDto, deviceEntity, parentLocation, validatePoints, em);
    // Computed before convertToExistingEntity, because that call overwrites the name and location
    // being compared.
    boolean isComponentPatchNeeded = isNiagaraComponentPatchNeeded(deviceDto, deviceEntity);
    convertToExistingEntity(deviceDto, deviceEntity, parentLocation);
    // A failed update of the device row is logged and rethrown, so the protocol sync below does
    // not run and the caller sees the error.
    try
    {
      hibernateDeviceDao.update(deviceEntity, em);
    }
    catch (Exception ex)
    {
      EvoLogger.warning("Error updating device entity", ex);
      throw ex;
    }
    // The protocol sync runs inside the same transaction as the device update, so related devices
    // change together with this one.
    if (deviceEntity.getNetworkConfig() != null)
    {
      if (deviceEntity.getNetworkConfig().getNetworkProtocol() == NetworkProtocol.MODBUS)
      {
        updateOverriddenSharedModbusProperties(deviceEntity, em);
      }
      if (deviceEntity.getNetworkConfig().getNetworkProtocol() == NetworkProtocol.BACNET)
      {
        updateInterConnectedBacnetDevice(deviceEntity, em);
      }
    }
    return isComponentPatchNeeded;
  }

  /**
   * Returns true only when the device has circuits and either its name or its location id changed.
   * Example: renaming a device that has two circuits gives true, and renaming a device with no
   * circuits gives false.
   */
  private boolean isNiagaraComponentPatchNeeded(DeviceDto deviceDto, DeviceEntity deviceEntity)
  {
    if (deviceDto == null || deviceEntity == null || CollectionUtils.isEmpty(deviceEntity.getCircuits()))
    {
      return false;
    }
    boolean isTheSame = deviceDto.getName().equals(deviceEntity.getName()) &&
        deviceDto.getLocation().getId().equals(deviceEntity.getLocation().getId());
    return !isTheSame;
  }

  /**
   * Builds one patch DTO per circuit with its input and output point lists set to null, and sends
   * them all in one patchNiagaraComponents call.
   */
  private void patchAssociatedNiagaraComponents(DeviceEntity deviceEntity)
  {
    List<NiagaraComponentDto> componentsToPatch = new ArrayList<>();
    for (CircuitEntity circuitEntity : deviceEntity.getCircuits())
    {
      NiagaraComponentDto niagaraComponentDto = circuitService.convertToNiagaraComponentDto(circuitEntity);
      niagaraComponentDto.setInputPoints(null);
      niagaraComponentDto.setOutputPoints(null);
      componentsToPatch.add(niagaraComponentDto);
    }
    niagaraComponentService.patchNiagaraComponents(componentsToPatch);
  }

  /**
   * Applies the same template DTO to every device matched by the query. A filter is required, so
   * the call cannot update every device at once. Each device is updated on its own with submitJob
   * false. Devices are collected for one validation batch only when the template DTO names a
   * device template.
   */
  public BatchResultDto updateDevices(DeviceDto deviceDto, Query query)
  {
    BatchResultDto result = new BatchResultDto();
    List<DeviceDto> devicesToApplyPoints = new ArrayList<>();

    if (deviceDto == null)
    {
      throw new InvalidParameterException(MessageKeys.DEVICE_NULL_DEFINITION);
    }

    if (query == null || query.getFilter() == null)
    {
      throw new InvalidParameterException(MessageKeys.QUERY_NULL_FILTER);
    }

    // numberMatched is the query's total count, which can exceed the number of results returned
    // when the query pages.
    QueryResult<DeviceDto> queryResult = getDevices(query);
    result.setNumberMatched(queryResult.getTotalCount());
    for (DeviceDto deviceDtoToUpdate : queryResult.getResults())
    {
      try
      {
        // Template values are merged into the matched device first. KPI references are then
        // resolved against that device's own points, so a KPI named "C1/Power" maps to that
        // device's point with that reference.
        applyTemplateChangesToDevice(deviceDtoToUpdate, deviceDto);
        CaseInsensitiveMap<String, String> pointReferenceToIdMap = getPointReferenceToPointIdMap(deviceDtoToUpdate);
        applyKpiTemplateChangesToDevice(deviceDtoToUpdate, deviceDto, pointReferenceToIdMap);
        updateDevice(deviceDtoToUpdate, false);
        result.setNumberProcessed(result.getNumberProcessed() + 1);
        if (deviceDto.getDeviceTemplate() != null)
        {
          devicesToApplyPoints.add(deviceDtoToUpdate);
        }
      }
      catch (Exception e)
      {
        // A failed device records the raw exception message, which may be null. It does not stop
        // the remaining updates.
        result.addErrorMessage(String.valueOf(deviceDtoToUpdate.getId()), deviceDtoToUpdate.getName(), e.getMessage());
      }
    }

    JobBatchDto jobBatchDto = submitValidatePointsJobBatch(devicesToApplyPoints, LocaleService.formatMessage(MessageKeys.JOB_BATCH_NAME_UPDATE_DEVICE_POINTS));
    if (jobBatchDto != null)
    {
      result.setJobBatchId(jobBatchDto.getId());
    }

    return result;
  }

  /**
   * Copies the source device's dashboard to every device matched by the filter. The destination
   * map is keyed by device id with the device name as value, which is what copyDashboard receives.
   */
  public BatchResultDto copyDeviceDashboard(Query query, String sourceDeviceId)
  {
    if (StringUtils.isNullOrBlank(sourceDeviceId))
    {
      throw new InvalidParameterException(MessageKeys.DEVICE_MISSING_SOURCE_ID);
    }
    if (!deviceExists(sourceDeviceId))
    {
      throw new InvalidParameterException(MessageKeys.DEVICE_ID_NOT_FOUND, sourceDeviceId);
    }
    if (query == null || query.getFilter() == null)
    {
      throw new InvalidParameterException(MessageKeys.QUERY_NULL_FILTER);
    }
    QueryResult<DeviceDto> queryResult = getDevices(query);
    Map<String, String> destinationDeviceIdToNameMap = new HashMap<>();
    queryResult.getResults().forEach(deviceDto -> destinationDeviceIdToNameMap.put(deviceDto.getId(), deviceDto.getName()));
    return dashboardService.copyDashboard(DashboardService.DashboardAssociationType.DEVICE, sourceDeviceId, destinationDeviceIdToNameMap);
  }

  /**
   * Copies alarm, warning and history settings, and the SNMP normal-range values, from the source
   * device's output points to same-named points on each matched device. The source must exist and
   * have output points, and a filter is required. A device that throws gets a generic error
   * message while the others continue.
   */
  public BatchResultDto copyDevicePointConfig(Query query, String sourceDeviceId)
  {
    BatchResultDto batchResultDto = new BatchResultDto();
    if (StringUtils.isNullOrBlank(sourceDeviceId))
    {
      throw new InvalidParameterException(MessageKeys.DEVICE_MISSING_SOURCE_ID);
    }
    DeviceDto sourceDevice = getDevice(sourceDeviceId);
    if (sourceDevice == null)
    {
      throw new InvalidParameterException(MessageKeys.DEVICE_ID_NOT_FOUND, sourceDeviceId);
    }
    if (query == null || query.getFilter() == null)
    {
      throw new InvalidParameterException(MessageKeys.QUERY_NULL_FILTER);
    }
    // Points are read from the source device's collection. An empty or null output point list
    // stops the whole call before any destination is touched.
    CollectionDto collectionDto = collectionService.getCollection(sourceDevice.getCollectionId(), false);
    if (CollectionUtils.isEmpty(collectionDto.getOutputPoints()))
    {
      throw new InvalidParameterException(MessageKeys.DEVICE_SOURCE_MISSING_POINTS, sourceDevice.getName());
    }
    // Points are matched by name. If two source points share a name, the later one in the list is
    // the one copied.
    Map<String, PointDto> sourceDevicePointNameMap = new HashMap<>();
    for (PointDto pointDto : collectionDto.getOutputPoints())
    {
      sourceDevicePointNameMap.put(pointDto.getName(), pointDto);
    }
    QueryResult<DeviceDto> queryResult = getDevices(query);
    batchResultDto.setNumberMatched(queryResult.getResults().size());
    for (DeviceDto deviceDto : queryResult.getResults())
    {
      try
      {
        copyDevicePointConfig(deviceDto, sourceDevicePointNameMap, batchResultDto);
        batchResultDto.setNumberProcessed(batchResultDto.getNumberProcessed() + 1);
      }
      catch (Exception e)
      {
        batchResultDto.addErrorMessage(deviceDto.getId(), deviceDto.getName(), LocaleService.formatMessage(MessageKeys.GENERAL_UNKNOWN_ERROR));
        EvoLogger.warning("Error updating device point config", e);
      }
    }
    return batchResultDto;
  }

  /**
   * For each source point, the destination point with the same name receives a trimmed template
   * through pointService.applyTemplateChanges. A source point with no match adds a warning
   * instead. The destination collection is saved once at the end, even when no point matched.
   */
  private void copyDevicePointConfig(DeviceDto destinationDeviceDto, Map<String, PointDto> sourceDevicePointNameMap,
                                     BatchResultDto batchResultDto)
  {
    CollectionDto collectionDto = collectionService.getCollection(destinationDeviceDto.getCollectionId(), false);
    Map<String, PointDto> destinationDevicePointNameMap = new HashMap<>();
    if (collectionDto.getOutputPoints() != null)
    {
      for (PointDto pointDto : collectionDto.getOutputPoints())
      {
        destinationDevicePointNameMap.put(pointDto.getName(), pointDto);
      }
    }
    for (Map.Entry<String, PointDto> point : sourceDevicePointNameMap.entrySet())
    {
      if (destinationDevicePointNameMap.containsKey(point.getKey()))
      {
        PointDto destinationPointDto = destinationDevicePointNameMap.get(point.getKey());
        PointDto sourcePointDto = point.getValue();
        // The template carries only alarm, warning and history settings, plus a new SNMP config
        // holding just the normal-range max, min and out-of-normal limit. Other SNMP fields, such
        // as the OID, are never copied.
        PointDto template = new PointDto();
        template.setAlarmConfig(sourcePointDto.getAlarmConfig());
        template.setWarningConfig(sourcePointDto.getWarningConfig());
        template.setHistoryConfig(sourcePointDto.getHistoryConfig());
        if (sourcePointDto.getSnmpConfig() != null)
        {
          SnmpPointConfigDto snmpConfig = new SnmpPointConfigDto();
          snmpConfig.setNormalRangeMax(sourcePointDto.getSnmpConfig().getNormalRangeMax());
          snmpConfig.setNormalRangeMin(sourcePointDto.getSnmpConfig().getNormalRangeMin());
          snmpConfig.setOutOfNormalLimit(sourcePointDto.getSnmpConfig().getOutOfNormalLimit());
          template.setSnmpConfig(snmpConfig);
        }
        pointService.applyTemplateChanges(destinationPointDto, template);
        batchResultDto.addInfoMessage(destinationDeviceDto.getId(), destinationDeviceDto.getName(), "Point configuration copied: " + point.getKey());
      }
      else
      {
        batchResultDto.addWarningMessage(destinationDeviceDto.getId(), destinationDeviceDto.getName(),
            "Point on source '" + point.getKey() + "' does not exist on destination.");
      }
    }
    collectionService.updateCollection(collectionDto);
  }

  /**
   * Applies the device's linked template to its stored entity, then updates its Niagara component,
   * all in one transaction under the bean lock. With validatePoints, the template's OIDs are first
   * read from the live SNMP device, and the resulting map goes to applyTemplate.
   */
  public BatchResultDto applyDeviceTemplate(String deviceId, boolean validatePoints)
  {
    BatchResultDto dto;
    synchronized (this)
    {
      dto = HibernateTransactionManager.executeAndReturn(em -> {
        DeviceEntity deviceEntity = hibernateDeviceDao.findById(deviceId, em);
        if (deviceEntity == null)
        {
          throw new InvalidParameterException(MessageKeys.DEVICE_ID_NOT_FOUND, deviceId);
        }
        // A device with no linked template is rejected, because there is nothing to apply.
        if (deviceEntity.getDeviceTemplate() == null)
        {
          throw new InvalidParameterException(MessageKeys.DEVICE_TEMPLATE_NOT_ASSOCIATED, deviceEntity.getName());
        }
        Map<String, String> oidMap = null;
        if (validatePoints)
        {
          // Point validation needs an SNMP device with SNMP settings. Any other protocol, or a
          // missing config, fails before the device is contacted.
          if (deviceEntity.getNetworkConfig() == null || deviceEntity.getNetworkConfig().getNetworkProtocol() != NetworkProtocol.SNMP || deviceEntity.getNetworkConfig().getSnmpConfig() == null)
          {
            throw new InvalidParameterException(MessageKeys.SNMP_MISSING_CONFIG);
          }
          String templateId = deviceEntity.getDeviceTemplate().getId();
          DeviceDto deviceDtoTemplate = deviceTemplateService.getDeviceDtoFromTemplateInTransaction(templateId, em);
          List<PointDto> pointsDto = deviceDtoTemplate.getCollection().getOutputPoints();
          List<String> oidList = new ArrayList<>();
          // Only template points with SNMP settings add an OID, and each OID is normalized first.
          // With no such points the list is empty.
          pointsDto.forEach(point -> {
            //Skip points that have no SNMP config
            if (point.getSnmpConfig() != null)
            {
              oidList.add(CommonUtils.normalizeOid(point.getSnmpConfig().getOid()));
            }
          });
          // The stored network config is converted to a DTO and then to the SNMP client config. No
          // cached values are passed, because only connection settings are needed.
          SnmpConfig snmpConfig = SnmpConfigService.convertDeviceSnmpConfigToSnmpConfig(convertNetworkConfigToDto(deviceEntity.getNetworkConfig(), deviceEntity.getCollection().getId(), null));
          oidMap = SnmpClient.getOidMap(deviceEntity.getNetworkConfig().getIpAddress(), snmpConfig, oidList);
          // An empty answer from the device fails the whole apply with the device's IP address.
          // Nothing is applied and the transaction is not committed.
          if (oidMap == null || oidMap.isEmpty())
          {
            throw new InvalidParameterException(MessageKeys.SNMP_MISSING_IDENTIFIERS, (Object) deviceEntity.getNetworkConfig().getIpAddress());
          }
        }
        BatchResultDto batchResultDto = deviceTemplateMappingService.applyTemplate(deviceEntity, oidMap, em);
        // The component is rebuilt from the entity as reloaded after applyTemplate, including one
        // child component per circuit.
        NiagaraComponentDto niagaraComponentDto = convertToNiagaraComponentDtoWithCircuits(deviceEntity.getId(), em);
        niagaraComponentService.updateNiagaraComponent(niagaraComponentDto);
        return batchResultDto;
      });
    }
    return dto;
  }

  /**
   * Does nothing when the id is unknown. Otherwise it deletes, in order, the device's circuits,
   * its device dashboard if any, and the device row, all in one transaction. Its Niagara
   * component, identified by the collection id, is removed last.
   */
  public void deleteDevice(String deviceId)
  {
    HibernateTransactionManager.execute(em -> {
      DeviceEntity deviceEntity = hibernateDeviceDao.findById(deviceId, em);
      if (deviceEntity != null)
      {
        if (deviceEntity.getCircuits() != null)
        {
          for (CircuitEntity circuitEntity : deviceEntity.getCircuits())
          {
            circuitService.deleteCircuitInTransaction(circuitEntity, em);
          }
        }
        DashboardDto dashboardDto = dashboardService.getDashboardForAssociation(DashboardService.DashboardAssociationType.DEVICE, deviceId);
        if (dashboardDto != null)
        {
          dashboardService.deleteDashboardInTransaction(dashboardDto.getId(), em);
        }
        hibernateDeviceDao.delete(deviceEntity.getId(), em);
        niagaraComponentService.deleteNiagaraComponent(deviceEntity.getCollection().getId());
      }
    });
  }

  /**
   * A filter is required, so a missing one throws rather than deleting every device. Each match is
   * deleted in its own transaction, so a failure affects one device only and is recorded with the
   * exception message.
   */
  public BatchResultDto deleteDevices(Query query)
  {
    BatchResultDto batchResultDto = new BatchResultDto();
    if (query != null && query.getFilter() != null)
    {
      QueryResult<DeviceDto> queryResult = getDevices(query);
      batchResultDto.setNumberMatched(queryResult.getResults().size());
      for (DeviceDto deviceDto : queryResult.getResults())
      {
        try
        {
          deleteDevice(deviceDto.getId());
          batchResultDto.setNumberProcessed(batchResultDto.getNumberProcessed() + 1);
        }
        catch (Exception ex)
        {
          batchResultDto.addErrorMessage(String.valueOf(deviceDto.getId()), deviceDto.getName(), ex.getMessage());
        }
      }
    }
    else
    {
      throw new InvalidParameterException(MessageKeys.QUERY_NULL_FILTER);
    }
    return batchResultDto;
  }

  /**
   * The ping goes to the Niagara component identified by the device's collection id. An unknown
   * device id throws before any call is made.
   */
  public void pingDevice(String deviceId)
  {
    DeviceDto device = getDevice(deviceId);
    if (device == null)
    {
      throw new InvalidParameterException(MessageKeys.DEVICE_ID_NOT_FOUND, deviceId);
    }
    niagaraComponentService.pingNetworkedComponent(device.getCollectionId());
  }

  /**
   * The forced poll goes to the device's component, identified by its collection id. The id is
   * checked first, as in pingDevice.
   */
  public void forcePollDevice(String deviceId)
  {
    DeviceDto device = getDevice(deviceId);
    if (device == null)
    {
      throw new InvalidParameterException(MessageKeys.DEVICE_ID_NOT_FOUND, deviceId);
    }
    niagaraComponentService.forcePollNetworkedComponent(device.getCollectionId());
  }

  /**
   * Creates a device under the license lock and in one transaction. When a template is named, the
   * template's device DTO is the base, and the request's values are merged onto it. Modbus devices
   * take shared settings from other devices at the same IP and push them back after insert. The
   * dashboard, template application and Niagara component follow. Returns a fresh read of the
   * created device.
   */
  private DeviceDto createDevice(final DeviceDto deviceDto, boolean validatePoints, boolean submitJob)
  {
    DeviceDto createdDeviceDto;
    synchronized (DEVICE_LICENSE_RESERVATION_LOCK)
    {
      createdDeviceDto = HibernateTransactionManager.executeAndReturn(em -> {
        //If a device template is specified, merge values into template and the resulting object will be the DTO that's used
        DeviceDto deviceToCreate = deviceDto;
        boolean modbusTemplate = false;
        // The template id must resolve. An unknown id throws before anything is written.
        if (deviceDto.getDeviceTemplate() != null)
        {
          DeviceDto deviceDtoFromTemplate = deviceTemplateService.getDeviceDtoFromTemplateInTransaction(deviceDto.getDeviceTemplate().getId(), em);
          if (deviceDtoFromTemplate == null)
          {
            throw new InvalidParameterException(MessageKeys.DEVICE_TEMPLATE_ID_NOT_FOUND, deviceDto.getDeviceTemplate().getId());
          }
          // Request values are merged onto the template's DTO, and that merged DTO becomes the one
          // validated and saved.
          applyTemplateChangesToDevice(deviceDtoFromTemplate, deviceDto);
          NetworkConfigDto deviceDtoNetworkConfig = deviceDto.getNetworkConfig();
          NetworkConfigDto deviceDtoFromTemplateNetworkConfig = deviceDtoFromTemplate.getNetworkConfig();
          //In case the deviceDto from template does not have networkConfig (default template with no networkConfig) we need to use the one specified in deviceDto
          //And in case the deviceDto has networkConfig, but the changed template does not we need to use the one from deviceDto
          if (deviceDtoFromTemplateNetworkConfig == null && deviceDtoNetworkConfig != null)
          {
            deviceDtoFromTemplate.setNetworkConfig(deviceDtoNetworkConfig);
          }
          else if(deviceDtoNetworkConfig != null)
          {
            if (deviceDtoFromTemplateNetworkConfig.getSnmpConfig() == null && deviceDtoNetworkConfig.getSnmpConfig() != null)
            {
              deviceDtoFromTemplateNetworkConfig.setSnmpConfig(deviceDtoNetworkConfig.getSnmpConfig());
            }
            if (deviceDtoFromTemplateNetworkConfig.getModbusConfig() == null && deviceDtoNetworkConfig.getModbusConfig() != null)
            {
              deviceDtoFromTemplateNetworkConfig.setModbusConfig(deviceDtoNetworkConfig.getModbusConfig());
            }
            if (deviceDtoFromTemplateNetworkConfig.getBacnetConfig() == null && deviceDtoNetworkConfig.getBacnetConfig() != null)
            {
              deviceDtoFromTemplateNetworkConfig.setBacnetConfig(deviceDtoNetworkConfig.getBacnetConfig());
            }
          }
          // Only a Modbus template sets this flag. It turns on the shared-settings sync and forces
          // the template to be applied below.
          if(deviceDtoFromTemplateNetworkConfig != null && NetworkProtocol.MODBUS == deviceDtoFromTemplateNetworkConfig.getNetworkProtocol())
          {
            modbusTemplate = true;
          }
          deviceToCreate = deviceDtoFromTemplate;
        }
        LocationEntity parentLocation = null;
        if (deviceDto.getLocation() != null && !StringUtils.isNullOrBlank(deviceDto.getLocation().getId()))
        {
          parentLocation = locationService.getLocationEntityById(deviceDto.getLocation().getId(), em);
        }
        if(modbusTemplate)
        {
          // Fills null shared settings from an existing device at the same IP before validation,
          // so validateCreateUpdate sees the completed values.
          updateSharedModbusProperties(deviceToCreate, em);
        }
        // A null existing entity tells validateCreateUpdate this is a create. Creates require a
        // template whenever a network config is set, and the license check applies to enabled
        // networked devices.
        validateCreateUpdate(deviceToCreate, null, parentLocation, validatePoints, em);
        DeviceEntity deviceEntity = convertToNewEntity(deviceToCreate, parentLocation);
        hibernateDeviceDao.create(deviceEntity, em);
        // After the insert, this device's shared settings are written to every device at the same
        // IP, so they all poll with one configuration.
        if(modbusTemplate)
        {
          updateOverriddenSharedModbusProperties(deviceEntity, em);
        }
        // A dashboard carried by the template is made relative to the new device id before it is
        // created in the same transaction.
        if (deviceToCreate.getDashboard() != null)
        {
          DashboardDto dashboardDto = deviceToCreate.getDashboard();
          dashboardService.relativizeDashboard(dashboardDto, DashboardService.DashboardAssociationType.DEVICE, deviceEntity.getId());
          dashboardService.createDashboardInTransaction(dashboardDto, true, em);
        }
        DeviceDto created = convertToDto(deviceEntity, false);
        // The template is applied now unless point validation was requested, in which case the
        // validation job is expected to apply it. Modbus templates are always applied now, since
        // Modbus devices are never queued for validation by importFromCsv.
        if ((created.getDeviceTemplate() != null && !validatePoints) || modbusTemplate)
        {
          deviceTemplateMappingService.applyTemplate(deviceEntity, null, em);
        }

        // The component is built from the entity as reloaded after applyTemplate, with one child
        // component per circuit, and then created in Niagara.
        NiagaraComponentDto niagaraComponentDto = convertToNiagaraComponentDtoWithCircuits(deviceEntity.getId(), em);
        niagaraComponentService.createNiagaraComponent(niagaraComponentDto);
        return created;
      });
      // The job is queued only after the transaction has committed, so the job can find the
      // device.
      if (submitJob && validatePoints)
      {
        JobBatchDto jobBatchDto = submitValidatePointsJobBatch(Collections.singletonList(createdDeviceDto), LocaleService.formatMessage(MessageKeys.JOB_BATCH_NAME_VALIDATE_DEVICE_POINTS));
        if (jobBatchDto != null)
        {
          createdDeviceDto.setJobBatchId(jobBatchDto.getId());
        }
      }
    }

    // Returns a fresh read of the device, made in a new transaction.
    return getDevice(createdDeviceDto.getId());
  }

  /**
   * Fills null poll enabled flag, poll frequency, response timeout and retry count from the first
   * device the DAO returns at the same Modbus IP. The rx process mode is always replaced by that
   * device's mode when the DTO has Modbus settings. When no other device exists, the DTO is left
   * unchanged.
   */
  private void updateSharedModbusProperties(DeviceDto deviceDto, EntityManager em)
  {
    List<DeviceEntity> deviceEntities = hibernateDeviceDao.findByModbusIp(deviceDto.getNetworkConfig().getIpAddress(), em);

    if (deviceDto.getNetworkConfig() != null && !deviceEntities.isEmpty())
    {
      DeviceEntity deviceEntity = deviceEntities.get(0);
      if (deviceDto.getNetworkConfig().getPollEnabled() == null)
      {
        deviceDto.getNetworkConfig().setPollEnabled(deviceEntity.getNetworkConfig().getPollEnabled());
      }
      if (deviceDto.getNetworkConfig().getPollFrequency() == null)
      {
        deviceDto.getNetworkConfig().setPollFrequency(deviceEntity.getNetworkConfig().getPollFrequency());
      }
      if (deviceDto.getNetworkConfig().getResponseTimeout() == null)
      {
        deviceDto.getNetworkConfig().setResponseTimeout(deviceEntity.getNetworkConfig().getResponseTimeout());
      }
      if (deviceDto.getNetworkConfig().getRetryCount() == null)
      {
        deviceDto.getNetworkConfig().setRetryCount(deviceEntity.getNetworkConfig().getRetryCount());
      }
      if(deviceDto.getNetworkConfig().getModbusConfig() != null)
      {
        deviceDto.getNetworkConfig().getModbusConfig().setRxProcessMode(deviceEntity.getNetworkConfig().getModbusConfig().getRxProcessMode());
      }
    }
  }

  /**
   * Copies the shared network values of the given device to all Modbus devices with the same IP address.
   * @param deviceEntity updated device entity
   */
  private void updateOverriddenSharedModbusProperties(DeviceEntity deviceEntity, EntityManager em)
  {
    // Runs in the caller's transaction after this device was written, so the list can include this
    // device itself, which is then rewritten with its own values.
    List<DeviceEntity> deviceEntities = hibernateDeviceDao.findByModbusIp(deviceEntity.getNetworkConfig().getIpAddress(), em);

    for(DeviceEntity device : deviceEntities)
    {
      // Unlike updateSharedModbusProperties, the port is copied as well, so all devices at the IP
      // end up on this device's port.
      device.getNetworkConfig().setPort(deviceEntity.getNetworkConfig().getPort());
      device.getNetworkConfig().setPollEnabled(deviceEntity.getNetworkConfig().getPollEnabled());
      device.getNetworkConfig().setPollFrequency(deviceEntity.getNetworkConfig().getPollFrequency());
      device.getNetworkConfig().setRetryCount(deviceEntity.getNetworkConfig().getRetryCount());
      device.getNetworkConfig().setResponseTimeout(deviceEntity.getNetworkConfig().getResponseTimeout());
      device.getNetworkConfig().getModbusConfig().setRxProcessMode(deviceEntity.getNetworkConfig().getModbusConfig().getRxProcessMode());

      hibernateDeviceDao.update(device, em);
    }
  }

  /**
   * Updates the ip address and bacnet network number of other devices sharing the bacnet object id.
   * @param deviceEntity updated device entity.
   */
  private void updateInterConnectedBacnetDevice(DeviceEntity deviceEntity, EntityManager em)
  {
    // Devices sharing this BACnet object id take its IP address and network number. The device
    // itself is skipped by id, and each other device is saved in the same transaction.
    List<DeviceEntity> deviceEntities = hibernateDeviceDao.findByBacnetObjectId(deviceEntity.getNetworkConfig().getBacnetConfig().getObjectId(), em);
    for(DeviceEntity device : deviceEntities)
    {
      if(device.getId().equals(deviceEntity.getId()))
      {
        continue;
      }
      device.getNetworkConfig().setIpAddress(deviceEntity.getNetworkConfig().getIpAddress());
      device.getNetworkConfig().getBacnetConfig().setNetworkNumber(deviceEntity.getNetworkConfig().getBacnetConfig().getNetworkNumber());

      hibernateDeviceDao.update(device, em);
    }
  }

  /**
   * Runs the protocol-independent checks used on templates: protocol present, non-negative poll
   * frequency, one consistent sub-config, Modbus and BACnet ranges, enclosure layout and circuit
   * placement. It does not check names, locations, SNMP credentials or licenses.
   */
  public void validateDeviceTemplate(DeviceDto deviceTemplateDto)
  {
    if (deviceTemplateDto == null)
    {
      throw new InvalidParameterException(MessageKeys.DEVICE_NULL_DEFINITION);
    }
    NetworkConfigDto networkConfigDto = deviceTemplateDto.getNetworkConfig();
    if (networkConfigDto.getNetworkProtocol() == null)
    {
      throw new InvalidParameterException(MessageKeys.DEVICE_MISSING_NETWORK_PROTOCOL);
    }
    if (networkConfigDto.getPollFrequency() != null && networkConfigDto.getPollFrequency() < 0)
    {
      throw new InvalidParameterException(MessageKeys.DEVICE_INVALID_POLL_FREQUENCY);
    }
    validateMixedNetworkConfig(networkConfigDto);
    validateModbusNetworkConfig(networkConfigDto);
    validateBacnetNetworkConfig(networkConfigDto);
    validateEnclosureProperties(deviceTemplateDto);
    validateCircuitPlacement(deviceTemplateDto);
  }

  /**
   * Throws InvalidParameterException on the first rule broken, and returns normally otherwise.
   * existingDevice is null for a create. Besides checking, it can change the DTO: a missing or
   * unknown alarm class, or trap alarm class, is replaced with a default and a warning is logged.
   */
  private void validateCreateUpdate(DeviceDto deviceDto, DeviceEntity existingDevice, LocationEntity locationEntity, boolean validatePoints, EntityManager em)
  {
    if (deviceDto == null)
    {
      throw new InvalidParameterException(MessageKeys.DEVICE_NULL_DEFINITION);
    }
    if (StringUtils.isNullOrBlank(deviceDto.getName()))
    {
      throw new InvalidParameterException(MessageKeys.DEVICE_MISSING_NAME);
    }
    // The location entity passed in is the one the caller resolved by id. A null means the DTO
    // named no location or an id that did not resolve.
    if (locationEntity == null)
    {
      throw new InvalidParameterException(MessageKeys.DEVICE_MISSING_LOCATION);
    }
    // The contact named by the DTO is checked by contactService before anything else.
    contactService.validateExists(deviceDto.getContact());
    if (deviceDto.getEnabled() == null)
    {
      throw new InvalidParameterException(MessageKeys.DEVICE_MISSING_ENABLED);
    }
    boolean networkConfigSet = deviceDto.getNetworkConfig() != null;
    boolean deviceTemplateSet = deviceDto.getDeviceTemplate() != null && !StringUtils.isNullOrBlank(deviceDto.getDeviceTemplate().getId());
    if (networkConfigSet)
    {
      NetworkConfigDto networkConfigDto = deviceDto.getNetworkConfig();
      if (networkConfigDto.getNetworkProtocol() == null)
      {
        throw new InvalidParameterException(MessageKeys.DEVICE_MISSING_NETWORK_PROTOCOL);
      }
      // The protocol of an existing device cannot change. Example: an SNMP device updated with a
      // Modbus config is rejected.
      if (existingDevice != null && networkConfigDto.getNetworkProtocol() != existingDevice.getNetworkConfig().getNetworkProtocol())
      {
        throw new InvalidParameterException(MessageKeys.DEVICE_CANNOT_CHANGE_NETWORK_PROTOCOL);
      }
      // A blank IP address is allowed only while the device is disabled.
      if (StringUtils.isNullOrBlank(networkConfigDto.getIpAddress()) && Boolean.TRUE.equals(deviceDto.getEnabled()))
      {
        throw new InvalidParameterException(MessageKeys.DEVICE_ENABLED_WITHOUT_IP);
      }
      if (networkConfigDto.getIpAddress() != null && !NetworkUtils.ipAddressIsValid(networkConfigDto.getIpAddress()))
      {
        throw new InvalidParameterException(MessageKeys.IP_INVALID_ADDRESS, networkConfigDto.getIpAddress());
      }
      if (networkConfigDto.getPort() != null && networkConfigDto.getPort() < 1)
      {
        throw new InvalidParameterException(MessageKeys.DEVICE_INVALID_PORT);
      }
      // An unknown alarm class does not fail the request. The default alarm class is substituted
      // and a warning is logged.
      AlarmClassDto alarmClass = networkConfigDto.getAlarmClass();
      if (alarmClass == null || !alarmClassService.alarmClassExists(alarmClass.getId(), em))
      {
        EvoLogger.warning("Incorrect or missing alarm class in template, setting alarm config for networkConfig id" +
            " = " + networkConfigDto.getId() + " to default alarm class");
        networkConfigDto.setAlarmClass(alarmClassService.getDefaultAlarmClassDto());
      }
      if (networkConfigDto.getPollFrequency() != null && networkConfigDto.getPollFrequency() < 0)
      {
        throw new InvalidParameterException(MessageKeys.DEVICE_INVALID_POLL_FREQUENCY);
      }
      // The sub-config checks run after the generic ones, and each protocol check applies only
      // when that protocol is selected.
      validateMixedNetworkConfig(networkConfigDto);
      validateSnmpNetworkConfig(networkConfigDto, existingDevice, em);
      validateModbusNetworkConfig(networkConfigDto);
      validateBacnetNetworkConfig(networkConfigDto);
    }
    DeviceTemplateDto deviceTemplate = null;
    // When a network config is present, the template id must resolve and the template's protocol
    // must match. Example: a Modbus device with an SNMP template gets
    // DEVICE_INVALID_TEMPLATE_NETWORK_PROTOCOL.
    if (deviceTemplateSet)
    {
      deviceTemplate = deviceTemplateService.getDeviceTemplateInTransaction(deviceDto.getDeviceTemplate().getId(), em);
      if (deviceDto.getNetworkConfig() != null && deviceTemplate == null)
      {
        throw new InvalidParameterException(MessageKeys.DEVICE_TEMPLATE_ID_NOT_FOUND, deviceDto.getDeviceTemplate().getId());
      }
      if (deviceDto.getNetworkConfig() != null && deviceDto.getNetworkConfig().getNetworkProtocol() != deviceTemplate.getNetworkProtocol())
      {
        throw new InvalidParameterException(MessageKeys.DEVICE_INVALID_TEMPLATE_NETWORK_PROTOCOL);
      }
    }
    // Point validation needs a networked device with a template and an IP address, because the
    // validation job reads points from the device.
    if (validatePoints)
    {
      if (!networkConfigSet || !deviceTemplateSet)
      {
        throw new InvalidParameterException(MessageKeys.DEVICE_VALIDATE_POINTS_NOT_NETWORKED);
      }
      if (StringUtils.isNullOrBlank(deviceDto.getNetworkConfig().getIpAddress()))
      {
        throw new InvalidParameterException(MessageKeys.DEVICE_VALIDATE_POINTS_MISSING_IP);
      }
    }
    // A new networked device must name a template. An existing device may be updated without one.
    if (networkConfigSet && existingDevice == null && !deviceTemplateSet)
    {
      throw new InvalidParameterException(MessageKeys.DEVICE_MISSING_TEMPLATE);
    }
    // Names are unique per location. A match with a different id, or any match on create, is a
    // duplicate.
    DeviceEntity deviceByName = hibernateDeviceDao.findByNameAndLocation(deviceDto.getName(), deviceDto.getLocation().getId(), em);
    if (deviceByName != null && (existingDevice == null || !deviceByName.getId().equals(existingDevice.getId())))
    {
      throw new InvalidParameterException(MessageKeys.DEVICE_ALREADY_EXISTS);
    }
    validateEnclosureProperties(deviceDto);
    // Circuit placement is checked only on update and only when circuits are supplied. A new
    // device has no circuits yet.
    if (deviceDto.getCircuits() != null && existingDevice != null)
    {
      validateCircuitPlacement(deviceDto);
    }
    // A license is needed when an enabled networked device is created, or when an existing
    // networked device goes from disabled, or null, to enabled. Example: updating an already
    // enabled device does not consume a license again.
    boolean licenseValidationNeeded = Boolean.TRUE.equals(deviceDto.getEnabled()) &&
        ((existingDevice == null && deviceDto.getNetworkConfig() != null) ||
            (existingDevice != null && existingDevice.getNetworkConfig() != null && !Boolean.TRUE.equals(existingDevice.getEnabled())));
    if (licenseValidationNeeded)
    {
      licenseService.validateDeviceLicenseAvailable();
    }
  }

  /**
   * At most one protocol sub-config may be set, and it must match the protocol. Example: protocol
   * SNMP with a Modbus config fails. A protocol with no sub-config passes.
   */
  private void validateMixedNetworkConfig(NetworkConfigDto networkConfigDto)
  {
    NetworkProtocol networkProtocol = networkConfigDto.getNetworkProtocol();
    boolean snmpConfigSet = networkConfigDto.getSnmpConfig() != null;
    boolean modbusConfigSet = networkConfigDto.getModbusConfig() != null;
    boolean bacnetConfigSet = networkConfigDto.getBacnetConfig() != null;
    if ((snmpConfigSet ? (modbusConfigSet || bacnetConfigSet) : (modbusConfigSet && bacnetConfigSet)) ||
        (networkProtocol == NetworkProtocol.SNMP && (modbusConfigSet || bacnetConfigSet)) ||
        (networkProtocol == NetworkProtocol.MODBUS && (snmpConfigSet || bacnetConfigSet)) ||
        (networkProtocol == NetworkProtocol.BACNET && (snmpConfigSet || modbusConfigSet)))
    {
      throw new InvalidParameterException(MessageKeys.DEVICE_INVALID_SNMP_MODBUS_BACNET);
    }
  }

  /**
   * Checks SNMP settings only when SNMP is selected and a config is present. The trap alarm class
   * falls back to the info alarm class rather than failing. A version is required, and SNMPv3 also
   * needs a user name.
   */
  private void validateSnmpNetworkConfig(NetworkConfigDto networkConfigDto, DeviceEntity existingDevice, EntityManager em)
  {
    if (networkConfigDto.getNetworkProtocol() == NetworkProtocol.SNMP && networkConfigDto.getSnmpConfig() != null)
    {
      SnmpNetworkConfigDto snmpConfig = networkConfigDto.getSnmpConfig();
      AlarmClassDto trapAlarmClass = snmpConfig.getTrapAlarmClass();
      if (trapAlarmClass == null || !alarmClassService.alarmClassExists(trapAlarmClass.getId(), em))
      {
        EvoLogger.warning("Incorrect or missing trap alarm class in template, setting to use default alarm class");
        snmpConfig.setTrapAlarmClass(alarmClassService.getInfoAlarmClassDto());
      }
      if (snmpConfig.getVersion() == null)
      {
        throw new InvalidParameterException(MessageKeys.SNMP_MISSING_VERSION);
      }
      if (SnmpVersion.V3 == snmpConfig.getVersion())
      {
        if (StringUtils.isNullOrBlank(snmpConfig.getV3UserName()))
        {
          throw new InvalidParameterException(MessageKeys.SNMP_V3_MISSING_USERNAME);
        }
        // The auth password rule is checked on create, when the stored device has no SNMP config
        // or no stored password yet, or whenever a password is supplied. An existing device that
        // already stores a password may omit it on update, because the entity keeps the old value
        // when the DTO password is null.
        if (snmpConfig.getV3AuthProtocol() != null && snmpConfig.getV3AuthProtocol() != SnmpV3Authentication.NONE &&
            (existingDevice == null || existingDevice.getNetworkConfig().getSnmpConfig() == null || existingDevice.getNetworkConfig().getSnmpConfig().getV3AuthPassword() == null || snmpConfig.getV3AuthPassword() != null))
        {
          if (StringUtils.isNullOrBlank(snmpConfig.getV3AuthPassword()))
          {
            throw new InvalidParameterException(MessageKeys.SNMP_V3_MISSING_AUTH_PASSWORD);
          }
          // Length is counted after trimming. Example: "  abc1234  " trims to seven characters and
          // is rejected, while "abcd1234" passes.
          if (snmpConfig.getV3AuthPassword().trim().length() < 8)
          {
            throw new InvalidParameterException(MessageKeys.SNMP_V3_INVALID_AUTH_PASSWORD, 8);
          }
        }
        // Same rule as for the auth password. A stored privacy password may be omitted on update,
        // and a supplied one must be at least eight characters after trimming.
        if (snmpConfig.getV3PrivacyProtocol() != null && snmpConfig.getV3PrivacyProtocol() != SnmpV3Privacy.NONE &&
            (existingDevice == null || existingDevice.getNetworkConfig().getSnmpConfig() == null || existingDevice.getNetworkConfig().getSnmpConfig().getV3PrivacyPassword() == null || snmpConfig.getV3PrivacyPassword() != null))
        {
          if (StringUtils.isNullOrBlank(snmpConfig.getV3PrivacyPassword()))
          {
            throw new InvalidParameterException(MessageKeys.SNMP_V3_MISSING_PRIVACY_PASSWORD);
          }
          if (snmpConfig.getV3PrivacyPassword().trim().length() < 8)
          {
            throw new InvalidParameterException(MessageKeys.SNMP_V3_INVALID_PRIVACY_PASSWORD, 8);
          }
        }
      }
    }
  }

  /**
   * The Modbus device address, when present, must be from 0 to 255 inclusive. A null address
   * passes.
   */
  private void validateModbusNetworkConfig(NetworkConfigDto networkConfigDto)
  {
    if (NetworkProtocol.MODBUS == networkConfigDto.getNetworkProtocol() && networkConfigDto.getModbusConfig() != null)
    {
      ModbusNetworkConfigDto modbusConfig = networkConfigDto.getModbusConfig();
      if (modbusConfig.getDeviceAddress() != null && (modbusConfig.getDeviceAddress() < 0 || modbusConfig.getDeviceAddress() > 255))
      {
        throw new InvalidParameterException(MessageKeys.MODBUS_INVALID_ADDRESS);
      }
    }
  }

  /**
   * When present, the BACnet network number must be from 1 to 65535 and the object id from 0 to
   * 4194302, both inclusive. Null values pass.
   */
  private void validateBacnetNetworkConfig(NetworkConfigDto networkConfigDto)
  {
    if (NetworkProtocol.BACNET == networkConfigDto.getNetworkProtocol() && networkConfigDto.getBacnetConfig() != null)
    {
      BacnetNetworkConfigDto bacnetConfig = networkConfigDto.getBacnetConfig();
      if (bacnetConfig.getNetworkNumber() != null && (bacnetConfig.getNetworkNumber() < 1 || bacnetConfig.getNetworkNumber() > 65535))
      {
        throw new InvalidParameterException(MessageKeys.BACNET_INVALID_NETWORK_NUMBER);
      }
      if (bacnetConfig.getObjectId() != null && (bacnetConfig.getObjectId() < 0 || bacnetConfig.getObjectId() > 4194302))
      {
        throw new InvalidParameterException(MessageKeys.BACNET_INVALID_OBJECT_ID);
      }
    }
  }

  /**
   * Each circuit is checked against this device. The first failure is rethrown as
   * DEVICE_CANNOT_PLACE_CIRCUIT with the circuit's name, keeping the original exception as its
   * cause.
   */
  private void validateCircuitPlacement(DeviceDto deviceDto)
  {
    if (CollectionUtils.isNotEmpty(deviceDto.getCircuits()))
    {
      for (CircuitDto circuitDto : deviceDto.getCircuits())
      {
        try
        {
          circuitService.validateCircuitPlacement(circuitDto, deviceDto);
        }
        catch (InvalidParameterException e)
        {
          throw new InvalidParameterException(MessageKeys.DEVICE_CANNOT_PLACE_CIRCUIT, e, circuitDto.getName());
        }
      }
    }
  }

  /**
   * Positions must be zero or more and columns one or more. With several columns, the positions
   * must split evenly into columns and each column evenly into phases. Example: 42 positions, 2
   * columns and 3 phases gives 21 per column, which passes. 40 positions gives 20 per column,
   * which fails the phase check.
   */
  private void validateEnclosureProperties(DeviceDto deviceDto)
  {
    Integer positions = deviceDto.getEnclosurePositions();
    Integer columns = deviceDto.getEnclosureColumns();
    int phaseCount = Phase.getPhaseCount(deviceDto.getEnclosurePhase());
    if (positions != null && positions < 0)
    {
      throw new InvalidParameterException(MessageKeys.DEVICE_INVALID_POSITIONS);
    }
    if (columns != null && columns < 1)
    {
      throw new InvalidParameterException(MessageKeys.DEVICE_INVALID_COLUMNS);
    }
    if (positions != null && columns != null && positions > 0 && columns > 1)
    {
      if (positions % columns != 0)
      {
        throw new InvalidParameterException(MessageKeys.DEVICE_INVALID_COLUMN_POSITIONS);
      }
      int positionsPerColumn = positions / columns;
      if (positionsPerColumn % phaseCount != 0)
      {
        throw new InvalidParameterException(MessageKeys.DEVICE_INVALID_COLUMN_PHASES);
      }
    }
    if (deviceDto.getEnclosureLayout() != null)
    {
      // String.split drops trailing empty strings, so "A,B," yields two labels. The label count
      // must equal the positions, and no label may repeat. Example: "A,B,A" fails as a duplicate.
      String[] enclosureLayout = deviceDto.getEnclosureLayout().split(ENCLOSURE_LAYOUT_DELIMITER);
      if (positions == null || positions != enclosureLayout.length)
      {
        throw new InvalidParameterException(MessageKeys.DEVICE_MISSING_LAYOUT_NAME);
      }
      Set<String> labels = new HashSet<>();
      for (String label : enclosureLayout)
      {
        if (labels.contains(label))
        {
          throw new InvalidParameterException(MessageKeys.DEVICE_DUPLICATE_LAYOUT_NAME);
        }
        labels.add(label);
      }
    }
  }

  /**
   * DTOs without a device template are dropped. Each remaining device becomes one job named
   * "Location Name" with its IP address. Returns null when nothing is left, so callers must check
   * before reading the batch id.
   */
  private JobBatchDto submitValidatePointsJobBatch(List<DeviceDto> devicesToApplyPoints, String batchName)
  {
    JobBatchDto createdJobBatchDto = null;
    if (CollectionUtils.isNotEmpty(devicesToApplyPoints))
    {
      List<ValidatePointsJobDto> jobDtos = devicesToApplyPoints.stream()
          .filter(deviceDto -> deviceDto.getDeviceTemplate() != null)
          .map(deviceDto -> {
            ValidatePointsJobDto job = new ValidatePointsJobDto();
            job.setDeviceId(deviceDto.getId());
            job.setName(deviceDto.getLocation().getName() + " " + deviceDto.getName());
            job.setIpAddress(deviceDto.getNetworkConfig() != null ? deviceDto.getNetworkConfig().getIpAddress() : null);
            return job;
          }).toList();
      if (!jobDtos.isEmpty())
      {
        JobBatchDto jobBatchDto = new JobBatchDto();
        jobBatchDto.setBatchName(batchName);
        jobBatchDto.setBatchType(JobBatchType.VALIDATE_POINTS.name());
        jobBatchDto.setJobs(jobDtos);
        createdJobBatchDto = jobBatchService.createJobBatch(jobBatchDto);
      }
    }
    return createdJobBatchDto;
  }


  /**
   * Each template field is passed to templateChangesSvc.setValue with the target's setter, which
   * decides whether to overwrite. The contact is merged through BeanMappingUtils. Network settings
   * are merged only when the target already has a network config. A null argument returns without
   * changes.
   */
  public void applyTemplateChangesToDevice(DeviceDto deviceDtoToUpdate, DeviceDto deviceDtoTemplate)
  {
    if (deviceDtoToUpdate == null || deviceDtoTemplate == null)
    {
      return;
    }
    templateChangesSvc.setValue(deviceDtoTemplate.getName(), deviceDtoToUpdate::setName);
    templateChangesSvc.setValue(deviceDtoTemplate.getEnabled(), deviceDtoToUpdate::setEnabled);
    templateChangesSvc.setValue(deviceDtoTemplate.getDeviceType(), deviceDtoToUpdate::setDeviceType);
    templateChangesSvc.setValue(deviceDtoTemplate.getLocation(), deviceDtoToUpdate::setLocation);
    templateChangesSvc.setValue(deviceDtoTemplate.getDeviceTemplate(), deviceDtoToUpdate::setDeviceTemplate);
    templateChangesSvc.setValue(deviceDtoTemplate.getDescription(), deviceDtoToUpdate::setDescription);
    templateChangesSvc.setValue(deviceDtoTemplate.getLocationDetail(), deviceDtoToUpdate::setLocationDetail);
    templateChangesSvc.setValue(deviceDtoTemplate.getModelNumber(), deviceDtoToUpdate::setModelNumber);
    templateChangesSvc.setValue(deviceDtoTemplate.getSerialNumber(), deviceDtoToUpdate::setSerialNumber);
    templateChangesSvc.setValue(deviceDtoTemplate.getDateOfInstallation(), deviceDtoToUpdate::setDateOfInstallation);
    templateChangesSvc.setValue(deviceDtoTemplate.getDateOfManufacture(), deviceDtoToUpdate::setDateOfManufacture);
    templateChangesSvc.setValue(deviceDtoTemplate.getUrl(), deviceDtoToUpdate::setUrl);
    templateChangesSvc.setValue(deviceDtoTemplate.getEnclosurePhase(), deviceDtoToUpdate::setEnclosurePhase);
    templateChangesSvc.setValue(deviceDtoTemplate.getEnclosurePositions(), deviceDtoToUpdate::setEnclosurePositions);
    templateChangesSvc.setValue(deviceDtoTemplate.getEnclosureColumns(), deviceDtoToUpdate::setEnclosureColumns);
    templateChangesSvc.setValue(deviceDtoTemplate.getEnclosureLayout(), deviceDtoToUpdate::setEnclosureLayout);
    deviceDtoToUpdate.setContact(BeanMappingUtils.getUpdatedDtoAssociation
        (deviceDtoToUpdate.getContact(), deviceDtoTemplate.getContact()));
    if (deviceDtoToUpdate.getNetworkConfig() != null)
    {
      deviceDtoToUpdate.setNetworkConfig(applyTemplateChangesToNetworkConfig(deviceDtoToUpdate.getNetworkConfig(),
          deviceDtoTemplate.getNetworkConfig()));
    }
  }

  /**
   * Delegates to the DAO in the caller's transaction, so devices whose trap alarm class is the
   * given one are switched to the default alongside the caller's other changes.
   */
  void resetTrapAlarmClassInTransaction(AlarmClassEntity alarmClass, AlarmClassEntity defaultAlarmClass, EntityManager em)
  {
    hibernateDeviceDao.resetTrapAlarmClass(alarmClass, defaultAlarmClass, em);
  }

  /**
   * Point ids shorter than 36 characters, or null, are ignored. Otherwise the point's live value
   * is read from the point-value cache and stored on the devices whose metadata references this
   * point.
   */
  void setMetadataByPointId(String pointId, EntityManager em)
  {
    //Skip ids that are null or shorter than a UUID (36 characters)
    if (pointId == null || pointId.length() < 36)
    {
      return;
    }
    String pointValue = cachedValueService.getPointLiveValue(pointId, cachedValueService.getCachedValues(CachedValueService.CacheType.POINT_VALUE));
    hibernateDeviceDao.setMetadataByPointId(pointId, pointValue, em);
  }

  /**
   * templateChangesSvc.setupDto handles the template and target pair, and the callback offers each
   * generic field. Protocol sub-configs are read from and written back to toUpdate, chosen by
   * toUpdate's own protocol, so a target with no sub-config for its protocol receives none.
   */
  private NetworkConfigDto applyTemplateChangesToNetworkConfig(NetworkConfigDto toUpdate, NetworkConfigDto template)
  {
    return templateChangesSvc.setupDto(template, toUpdate, new NetworkConfigDto(), networkConfig -> {
      templateChangesSvc.setValue(template.getNetworkProtocol(), networkConfig::setNetworkProtocol);
      templateChangesSvc.setValue(template.getMacAddress(), networkConfig::setMacAddress);
      templateChangesSvc.setValue(template.getIpAddress(), networkConfig::setIpAddress);
      templateChangesSvc.setValue(template.getPort(), networkConfig::setPort);
      templateChangesSvc.setValue(template.getPollEnabled(), networkConfig::setPollEnabled);
      templateChangesSvc.setValue(template.getPollFrequency(), networkConfig::setPollFrequency);
      templateChangesSvc.setValue(template.getRetryCount(), networkConfig::setRetryCount);
      templateChangesSvc.setValue(template.getResponseTimeout(), networkConfig::setResponseTimeout);
      templateChangesSvc.setValue(template.getAlarmClass(), networkConfig::setAlarmClass);
      if (NetworkProtocol.SNMP == toUpdate.getNetworkProtocol() && toUpdate.getSnmpConfig() != null)
      {
        toUpdate.setSnmpConfig(applyTemplateChangesToSnmpConfig(toUpdate.getSnmpConfig(), template.getSnmpConfig()));
      }
      if (NetworkProtocol.MODBUS == toUpdate.getNetworkProtocol() && toUpdate.getModbusConfig() != null)
      {
        toUpdate.setModbusConfig(applyTemplateChangesToModbusConfig(toUpdate.getModbusConfig(), template.getModbusConfig()));
      }
      if (NetworkProtocol.BACNET == toUpdate.getNetworkProtocol() && toUpdate.getBacnetConfig() != null)
      {
        toUpdate.setBacnetConfig(applyTemplateChangesToBacnetConfig(toUpdate.getBacnetConfig(), template.getBacnetConfig()));
      }
    });
  }

  /**
   * Offers every SNMP field, passwords included, to templateChangesSvc.setValue on the object that
   * setupDto provides.
   */
  private SnmpNetworkConfigDto applyTemplateChangesToSnmpConfig(SnmpNetworkConfigDto toUpdate, SnmpNetworkConfigDto template)
  {
    return templateChangesSvc.setupDto(template, toUpdate, new SnmpNetworkConfigDto(), snmpConfig -> {
      templateChangesSvc.setValue(template.getVersion(), snmpConfig::setVersion);
      templateChangesSvc.setValue(template.getTransport(), snmpConfig::setTransport);
      templateChangesSvc.setValue(template.getPingOids(), snmpConfig::setPingOids);
      templateChangesSvc.setValue(template.getMibFile(), snmpConfig::setMibFile);
      templateChangesSvc.setValue(template.getCommunityString(), snmpConfig::setCommunityString);
      templateChangesSvc.setValue(template.getV3UserName(), snmpConfig::setV3UserName);
      templateChangesSvc.setValue(template.getV3AuthProtocol(), snmpConfig::setV3AuthProtocol);
      templateChangesSvc.setValue(template.getV3AuthPassword(), snmpConfig::setV3AuthPassword);
      templateChangesSvc.setValue(template.getV3PrivacyProtocol(), snmpConfig::setV3PrivacyProtocol);
      templateChangesSvc.setValue(template.getV3PrivacyPassword(), snmpConfig::setV3PrivacyPassword);
      templateChangesSvc.setValue(template.getTrapsEnabled(), snmpConfig::setTrapsEnabled);
      templateChangesSvc.setValue(template.getForcePollOnTrap(), snmpConfig::setForcePollOnTrap);
      templateChangesSvc.setValue(template.getTrapAlarmClass(), snmpConfig::setTrapAlarmClass);
    });
  }

  /**
   * Offers the Modbus addressing, byte-order and rx-mode fields to templateChangesSvc.setValue, in
   * the same way as the SNMP merge.
   */
  private ModbusNetworkConfigDto applyTemplateChangesToModbusConfig(ModbusNetworkConfigDto toUpdate, ModbusNetworkConfigDto template)
  {
    return templateChangesSvc.setupDto(template, toUpdate, new ModbusNetworkConfigDto(), modbusConfig -> {
      templateChangesSvc.setValue(template.getDeviceAddress(), modbusConfig::setDeviceAddress);
      templateChangesSvc.setValue(template.getPingAddress(), modbusConfig::setPingAddress);
      templateChangesSvc.setValue(template.getPingAddressDataType(), modbusConfig::setPingAddressDataType);
      templateChangesSvc.setValue(template.getPingAddressRegType(), modbusConfig::setPingAddressRegType);
      templateChangesSvc.setValue(template.getFloatByteOrder(), modbusConfig::setFloatByteOrder);
      templateChangesSvc.setValue(template.getLongByteOrder(), modbusConfig::setLongByteOrder);
      templateChangesSvc.setValue(template.getRxProcessMode(), modbusConfig::setRxProcessMode);
    });
  }

  /**
   * Only the network number and object id are offered to the merge.
   */
  private BacnetNetworkConfigDto applyTemplateChangesToBacnetConfig(BacnetNetworkConfigDto toUpdate, BacnetNetworkConfigDto template)
  {
    return templateChangesSvc.setupDto(template, toUpdate, new BacnetNetworkConfigDto(), bacnetConfig -> {
      templateChangesSvc.setValue(template.getNetworkNumber(), bacnetConfig::setNetworkNumber);
      templateChangesSvc.setValue(template.getObjectId(), bacnetConfig::setObjectId);
    });
  }

  /**
   * Each non-null template KPI replaces the target's KPI with the point getKpiPoint resolves. That
   * can be null when a name does not resolve, which clears that KPI. Returns true when any
   * template KPI was present, even if it resolved to null.
   */
  boolean applyKpiTemplateChangesToDevice(DeviceDto deviceDtoToUpdate, DeviceDto deviceDtoTemplate, CaseInsensitiveMap<String, String> kpiReferenceToIdMap)
  {
    boolean changed = false;
    if (deviceDtoTemplate.getKpi1() != null)
    {
      deviceDtoToUpdate.setKpi1(getKpiPoint(kpiReferenceToIdMap, deviceDtoTemplate.getKpi1()));
      changed = true;
    }
    if (deviceDtoTemplate.getKpi2() != null)
    {
      deviceDtoToUpdate.setKpi2(getKpiPoint(kpiReferenceToIdMap, deviceDtoTemplate.getKpi2()));
      changed = true;
    }
    if (deviceDtoTemplate.getKpi3() != null)
    {
      deviceDtoToUpdate.setKpi3(getKpiPoint(kpiReferenceToIdMap, deviceDtoTemplate.getKpi3()));
      changed = true;
    }
    return changed;
  }

  /**
   * Looks for a "{Point Name}" reference in the template's description, model number and serial
   * number. Each one whose name is in the map is rewritten as "{pointId}" on the target. Without
   * overwrite, a field is changed only when its display value is blank. Example: "{Temp}" with
   * Temp mapped to p1 becomes "{p1}". Returns whether any field changed.
   */
  public boolean applyMetadataPoints(DeviceDto deviceToUpdate, DeviceDto template, boolean overwrite,
                                     CaseInsensitiveMap<String, String> pointNameToIdMap)
  {
    boolean changed = false;
    String groupName = "name";
    // The group is greedy, so "{a} and {b}" captures "a} and {b". Only the first match is looked
    // up.
    String regex = "\\{(?<" + groupName + ">.*)}";
    if (template.getDescription() != null &&
        (overwrite || StringUtils.isNullOrBlank(deviceToUpdate.getDescriptionDisplay())))
    {
      List<String> descriptionPointName = StringUtils.getRegexNamedGroup(template.getDescription(), regex, groupName);
      if (!descriptionPointName.isEmpty() && pointNameToIdMap.containsKey(descriptionPointName.get(0)))
      {
        deviceToUpdate.setDescription("{" + pointNameToIdMap.get(descriptionPointName.get(0)) + "}");
        changed = true;
      }
    }
    if (template.getModelNumber() != null &&
        (overwrite || StringUtils.isNullOrBlank(deviceToUpdate.getModelNumberDisplay())))
    {
      List<String> modelNumberPointName = StringUtils.getRegexNamedGroup(template.getModelNumber(), regex, groupName);
      if (!modelNumberPointName.isEmpty() && pointNameToIdMap.containsKey(modelNumberPointName.get(0)))
      {
        deviceToUpdate.setModelNumber("{" + pointNameToIdMap.get(modelNumberPointName.get(0)) + "}");
        changed = true;
      }
    }
    if (template.getSerialNumber() != null &&
        (overwrite || StringUtils.isNullOrBlank(deviceToUpdate.getSerialNumberDisplay())))
    {
      List<String> serialNumberPointName = StringUtils.getRegexNamedGroup(template.getSerialNumber(), regex, groupName);
      if (!serialNumberPointName.isEmpty() && pointNameToIdMap.containsKey(serialNumberPointName.get(0)))
      {
        deviceToUpdate.setSerialNumber("{" + pointNameToIdMap.get(serialNumberPointName.get(0)) + "}");
        changed = true;
      }
    }
    return changed;
  }

  /**
   * Nullifies the SNMPv3 passwords of the given device DTO
   */
  public static void hideDevicePasswords(DeviceDto deviceDto)
  {
    if (deviceDto != null)
    {
      NetworkConfigDto networkConfigDto = deviceDto.getNetworkConfig();
      // Devices without SNMP settings are returned unchanged. Otherwise both SNMPv3 passwords are
      // cleared on the DTO passed in.
      if (networkConfigDto == null || networkConfigDto.getSnmpConfig() == null)
      {
        return;
      }
      networkConfigDto.getSnmpConfig().setV3AuthPassword(null);
      networkConfigDto.getSnmpConfig().setV3PrivacyPassword(null);
    }
  }

  /**
   * A circuit point is referenced as "Circuit/Point" and a device-level point by its name alone.
   * Example: circuit "C1" with point "Power" gives "C1/Power". The DTO variant below builds the
   * same form.
   */
  public String getDeviceKpiReference(PointEntity pointEntity)
  {
    if (pointEntity.getCollection().getCircuit() != null)
    {
      return pointEntity.getCollection().getCircuit().getName() + "/" + pointEntity.getName();
    }
    return pointEntity.getName();
  }

  public String getDeviceKpiReference(PointDto pointDto)
  {
    if (pointDto.getCircuit() != null)
    {
      return pointDto.getCircuit().getName() + "/" + pointDto.getName();
    }
    return pointDto.getName();
  }

  /**
   * Allowed only for Modbus devices or devices without network settings, and the request must
   * carry a Modbus poll-config action. The request's collection id and network config go to
   * Niagara's optimizer. The poll configs it returns, or an empty list, replace those of the
   * stored device, which is then saved without a job.
   */
  public void optimizePolling(String deviceId, DeviceDto deviceDto)
  {
    if (deviceDto == null)
    {
      throw new InvalidParameterException(MessageKeys.DEVICE_NULL_DEFINITION);
    }
    DeviceDto deviceToUpdate = getDevice(deviceId);
    if (deviceToUpdate == null)
    {
      throw new InvalidParameterException(MessageKeys.DEVICE_ID_NOT_FOUND, deviceId);
    }
    if (deviceToUpdate.getNetworkConfig() != null && deviceToUpdate.getNetworkConfig().getNetworkProtocol() != NetworkProtocol.MODBUS)
    {
      throw new InvalidParameterException(MessageKeys.COMPONENT_OPTIMIZE_ONLY_ON_MODBUS);
    }
    if (deviceDto.getNetworkConfig() == null || deviceDto.getNetworkConfig().getModbusConfig() == null ||
        deviceDto.getNetworkConfig().getModbusConfig().getPollConfigAction() == null)
    {
      throw new InvalidParameterException(MessageKeys.DEVICE_MISSING_OPTIMIZE_POLL_ACTION);
    }
    NiagaraComponentDto niagaraComponentDto = new NiagaraComponentDto();
    niagaraComponentDto.setId(deviceDto.getCollectionId());
    niagaraComponentDto.setNetworkConfig(deviceDto.getNetworkConfig());
    niagaraComponentDto = niagaraComponentService.optimizePolling(deviceDto.getCollectionId(), niagaraComponentDto);
    List<ModbusDevicePollConfigDto> modbusDevicePollConfigDtos = new ArrayList<>();
    if (niagaraComponentDto.getNetworkConfig() != null && niagaraComponentDto.getNetworkConfig().getModbusDevicePollConfigs() != null)
    {
      modbusDevicePollConfigDtos = niagaraComponentDto.getNetworkConfig().getModbusDevicePollConfigs();
    }
    if (deviceToUpdate.getNetworkConfig() != null)
    {
      deviceToUpdate.getNetworkConfig().setModbusDevicePollConfigs(modbusDevicePollConfigDtos);
    }
    updateDevice(deviceToUpdate, false);
  }

  /**
   * Lists every point of the device through pointService and keys each point's id by its KPI
   * reference. The map ignores case, so "c1/power" finds "C1/Power".
   */
  private CaseInsensitiveMap<String, String> getPointReferenceToPointIdMap(DeviceDto device)
  {
    CaseInsensitiveMap<String, String> kpiReferenceToPointIdMap = new CaseInsensitiveMap<>();
    QueryResult<PointDto> pointsByDeviceId = pointService.getPointsByDeviceId(device.getId(), null);
    for (PointDto pointDto : pointsByDeviceId.getResults())
    {
      kpiReferenceToPointIdMap.put(getDeviceKpiReference(pointDto), pointDto.getId());
    }
    return kpiReferenceToPointIdMap;
  }

  /**
   * Creates the device with a new collection whose back-reference points to the device. The
   * created fields are filled for both the collection and the device before the DAO insert.
   */
  private DeviceEntity convertToNewEntity(DeviceDto deviceDto, LocationEntity parentLocationEntity)
  {
    DeviceEntity deviceEntity = new DeviceEntity();
    deviceEntity.setCollection(new CollectionEntity());
    BeanMappingUtils.setDefaultCreatedFields(deviceEntity.getCollection());
    deviceEntity.getCollection().setDevice(deviceEntity);
    convertToExistingEntity(deviceDto, deviceEntity, parentLocationEntity);
    BeanMappingUtils.setDefaultCreatedFields(deviceEntity);
    return deviceEntity;
  }

  /**
   * Copies the DTO onto a new or persisted entity, after stamping the updated fields and running
   * the optimistic-locking check. Network sub-configs are created only when missing, so their
   * stored ids survive updates. Null SNMPv3 passwords keep the stored values. Defaults fill any
   * remaining null settings at the end.
   */
  private void convertToExistingEntity(DeviceDto deviceDto, DeviceEntity deviceEntity, LocationEntity parentLocationEntity)
  {
    BeanMappingUtils.setDefaultUpdatedFields(deviceEntity);
    OptimisticLockingHelper.validateVersion(deviceDto, deviceEntity);
    deviceEntity.setName(deviceDto.getName());
    deviceEntity.setDeviceType(deviceDto.getDeviceType());
    deviceEntity.setEnabled(deviceDto.getEnabled());
    //KPI points are only set on an already persisted device
    if (deviceEntity.getId() != null)
    {
      collectionService.convertPointDtosToCollectionKpiEntities(deviceEntity.getCollection(), deviceDto.getKpi1(),
          deviceDto.getKpi2(), deviceDto.getKpi3());
    }
    NetworkConfigDto networkConfigDto = deviceDto.getNetworkConfig();
    if (networkConfigDto != null)
    {
      if (deviceEntity.getNetworkConfig() == null)
      {
        deviceEntity.setNetworkConfig(new NetworkConfigEntity());
      }
      NetworkConfigEntity networkConfigEntity = deviceEntity.getNetworkConfig();
      networkConfigEntity.setNetworkProtocol(networkConfigDto.getNetworkProtocol());
      networkConfigEntity.setMacAddress(networkConfigDto.getMacAddress());
      networkConfigEntity.setIpAddress(networkConfigDto.getIpAddress());
      networkConfigEntity.setPort(networkConfigDto.getPort());
      // The alarm class is stored as a reference by id. validateCreateUpdate has already replaced
      // a missing class, so getAlarmClass() is not null on the create and update paths.
      networkConfigEntity.setAlarmClass(BeanMappingUtils.getTransientEntity(AlarmClassEntity.class, networkConfigDto.getAlarmClass().getId()));
      networkConfigEntity.setPollEnabled(networkConfigDto.getPollEnabled());
      networkConfigEntity.setPollFrequency(networkConfigDto.getPollFrequency());
      networkConfigEntity.setRetryCount(networkConfigDto.getRetryCount());
      networkConfigEntity.setResponseTimeout(networkConfigDto.getResponseTimeout());
      SnmpNetworkConfigDto snmpConfig = networkConfigDto.getSnmpConfig();
      if (NetworkProtocol.SNMP == networkConfigDto.getNetworkProtocol() && snmpConfig != null)
      {
        if (networkConfigEntity.getSnmpConfig() == null)
        {
          networkConfigEntity.setSnmpConfig(new SnmpNetworkConfigEntity());
        }
        SnmpNetworkConfigEntity snmpConfigEntity = networkConfigEntity.getSnmpConfig();
        snmpConfigEntity.setVersion(snmpConfig.getVersion());
        snmpConfigEntity.setTransport(snmpConfig.getTransport());
        snmpConfigEntity.setPingOids(snmpConfig.getPingOids());
        snmpConfigEntity.setMibFile(snmpConfig.getMibFile());
        snmpConfigEntity.setCommunityString(snmpConfig.getCommunityString());
        snmpConfigEntity.setV3UserName(snmpConfig.getV3UserName());
        snmpConfigEntity.setV3AuthProtocol(snmpConfig.getV3AuthProtocol());
        // A null password means "unchanged", so the stored SNMPv3 password stays.
        // validateSnmpNetworkConfig relies on this when it lets an update omit a stored password.
        if (snmpConfig.getV3AuthPassword() != null)
        {
          snmpConfigEntity.setV3AuthPassword(snmpConfig.getV3AuthPassword());
        }
        snmpConfigEntity.setV3PrivacyProtocol(snmpConfig.getV3PrivacyProtocol());
        if (snmpConfig.getV3PrivacyPassword() != null)
        {
          snmpConfigEntity.setV3PrivacyPassword(snmpConfig.getV3PrivacyPassword());
        }
        snmpConfigEntity.setTrapsEnabled(snmpConfig.getTrapsEnabled());
        snmpConfigEntity.setForcePollOnTrap(snmpConfig.getForcePollOnTrap());
        snmpConfigEntity.setTrapAlarmClass(BeanMappingUtils.getTransientEntity(AlarmClassEntity.class, snmpConfig.getTrapAlarmClass().getId()));
      }
      if (NetworkProtocol.MODBUS == networkConfigDto.getNetworkProtocol())
      {
        ModbusNetworkConfigDto modbusConfig = networkConfigDto.getModbusConfig();
        if(modbusConfig != null)
        {
          if (networkConfigEntity.getModbusConfig() == null)
          {
            networkConfigEntity.setModbusConfig(new ModbusNetworkConfigEntity());
          }
          ModbusNetworkConfigEntity modbusConfigEntity = networkConfigEntity.getModbusConfig();
          modbusConfigEntity.setDeviceAddress(modbusConfig.getDeviceAddress());
          modbusConfigEntity.setPingAddress(modbusConfig.getPingAddress());
          modbusConfigEntity.setPingAddressDataType(modbusConfig.getPingAddressDataType());
          modbusConfigEntity.setPingAddressRegType(modbusConfig.getPingAddressRegType());
          modbusConfigEntity.setFloatByteOrder(modbusConfig.getFloatByteOrder());
          modbusConfigEntity.setLongByteOrder(modbusConfig.getLongByteOrder());
          modbusConfigEntity.setRxProcessMode(modbusConfig.getRxProcessMode());
        }
        // Poll configs are replaced only when the DTO carries a list. A null list leaves the
        // stored ones untouched.
        if (networkConfigDto.getModbusDevicePollConfigs() != null)
        {
          convertDevicePollConfigsToExistingEntityList(networkConfigDto, networkConfigEntity);
        }
      }
      BacnetNetworkConfigDto bacnetConfig = networkConfigDto.getBacnetConfig();
      if (NetworkProtocol.BACNET == networkConfigDto.getNetworkProtocol() && bacnetConfig != null)
      {
        // BACnet devices keep no poll frequency, retry count or response timeout. They are cleared
        // after the generic copy, and setDefaultEntityValues skips them for BACnet.
        networkConfigEntity.setPollFrequency(null);
        networkConfigEntity.setRetryCount(null);
        networkConfigEntity.setResponseTimeout(null);
        if (networkConfigEntity.getBacnetConfig() == null)
        {
          networkConfigEntity.setBacnetConfig(new BacnetNetworkConfigEntity());
        }
        BacnetNetworkConfigEntity bacnetConfigEntity = networkConfigEntity.getBacnetConfig();
        bacnetConfigEntity.setNetworkNumber(bacnetConfig.getNetworkNumber());
        bacnetConfigEntity.setObjectId(bacnetConfig.getObjectId());
      }
    }
    // A null parent location keeps the current one on update. On create, validateCreateUpdate has
    // already rejected a null location.
    if (parentLocationEntity != null)
    {
      deviceEntity.setLocation(parentLocationEntity);
    }
    // Unlike the location, a null contact clears the stored contact.
    ContactEntity contactEntity = null;
    if (deviceDto.getContact() != null)
    {
      contactEntity = BeanMappingUtils.getTransientEntity(ContactEntity.class, deviceDto.getContact().getId());
    }
    deviceEntity.setContact(contactEntity);
    if (deviceDto.getDeviceTemplate() != null)
    {
      deviceEntity.setDeviceTemplate(BeanMappingUtils.getTransientEntity(DeviceTemplateEntity.class, deviceDto.getDeviceTemplate().getId()));
    }
    deviceEntity.setDescription(deviceDto.getDescription());
    deviceEntity.setLocationDetail(deviceDto.getLocationDetail());
    deviceEntity.setModelNumber(deviceDto.getModelNumber());
    deviceEntity.setSerialNumber(deviceDto.getSerialNumber());
    // Dates are stored as epoch milliseconds. A null date stays null.
    deviceEntity.setDateOfInstallation(deviceDto.getDateOfInstallation() != null ? deviceDto.getDateOfInstallation().getTime() : null);
    deviceEntity.setDateOfManufacture(deviceDto.getDateOfManufacture() != null ? deviceDto.getDateOfManufacture().getTime() : null);
    deviceEntity.setUrl(deviceDto.getUrl());
    deviceEntity.setEnclosurePhase(deviceDto.getEnclosurePhase());
    deviceEntity.setEnclosurePositions(deviceDto.getEnclosurePositions());
    deviceEntity.setEnclosureColumns(deviceDto.getEnclosureColumns());
    deviceEntity.setEnclosureLayout(deviceDto.getEnclosureLayout());
    setDefaultEntityValues(deviceEntity);
  }

  /**
   * Replaces the entity's poll configs with those in the DTO. A blank id creates a new entity. A
   * known id updates that entity in place and keeps it. An id not on this device throws
   * MODBUS_POLL_CONFIG_DOES_NOT_BELONG. Entities missing from the DTO are dropped.
   */
  private void convertDevicePollConfigsToExistingEntityList(NetworkConfigDto networkConfigDto, NetworkConfigEntity networkConfigEntity)
  {
    List<ModbusDevicePollConfigEntity> modbusDevicePollConfigEntityList = networkConfigEntity.getModbusDevicePollConfigs() != null
        ? networkConfigEntity.getModbusDevicePollConfigs() : new ArrayList<>();
    Map<String, ModbusDevicePollConfigEntity> existingPollConfigEntityMap = new HashMap<>();
    modbusDevicePollConfigEntityList.forEach(modbusDevicePollConfigEntity ->
        existingPollConfigEntityMap.put(modbusDevicePollConfigEntity.getId(), modbusDevicePollConfigEntity));

    // The existing list is cleared in place, so an empty DTO list removes every stored poll
    // config. The list is attached to the entity only when the DTO list has entries.
    modbusDevicePollConfigEntityList.clear();
    if(CollectionUtils.isNotEmpty(networkConfigDto.getModbusDevicePollConfigs()))
    {
      networkConfigEntity.setModbusDevicePollConfigs(modbusDevicePollConfigEntityList);
      for(ModbusDevicePollConfigDto modbusDevicePollConfigDto : networkConfigDto.getModbusDevicePollConfigs())
      {
        if (StringUtils.isNullOrBlank(modbusDevicePollConfigDto.getId()))
        {
          modbusDevicePollConfigEntityList.add(convertToNewPollConfigEntity(modbusDevicePollConfigDto));
        }
        else if (existingPollConfigEntityMap.containsKey(modbusDevicePollConfigDto.getId()))
        {
          convertToExistingPollConfigEntity(modbusDevicePollConfigDto, existingPollConfigEntityMap.get(modbusDevicePollConfigDto.getId()));
          modbusDevicePollConfigEntityList.add(existingPollConfigEntityMap.get(modbusDevicePollConfigDto.getId()));
        }
        else
        {
          throw new InvalidParameterException(MessageKeys.MODBUS_POLL_CONFIG_DOES_NOT_BELONG, modbusDevicePollConfigDto.getId());
        }
      }
    }
  }

  /**
   * A new poll-config entity is filled by the same copy used for updates.
   */
  private ModbusDevicePollConfigEntity convertToNewPollConfigEntity(ModbusDevicePollConfigDto modbusDevicePollConfigDto)
  {
    ModbusDevicePollConfigEntity modbusDevicePollConfigEntity = new ModbusDevicePollConfigEntity();
    convertToExistingPollConfigEntity(modbusDevicePollConfigDto, modbusDevicePollConfigEntity);
    return modbusDevicePollConfigEntity;
  }

  /**
   * Copies every poll-config field except the id, so an existing entity keeps its identity.
   */
  private void convertToExistingPollConfigEntity(ModbusDevicePollConfigDto modbusDevicePollConfigDto, ModbusDevicePollConfigEntity modbusDevicePollConfigEntity)
  {
    modbusDevicePollConfigEntity.setName(modbusDevicePollConfigDto.getName());
    modbusDevicePollConfigEntity.setEnabled(modbusDevicePollConfigDto.getEnabled());
    modbusDevicePollConfigEntity.setStartAddressType(modbusDevicePollConfigDto.getStartAddressType());
    modbusDevicePollConfigEntity.setStartAddressValue(modbusDevicePollConfigDto.getStartAddressValue());
    modbusDevicePollConfigEntity.setPollConfigDataType(modbusDevicePollConfigDto.getPollConfigDataType());
    modbusDevicePollConfigEntity.setConsecutivePointsToPoll(modbusDevicePollConfigDto.getConsecutivePointsToPoll());
    modbusDevicePollConfigEntity.setReadGroupSize(modbusDevicePollConfigDto.getReadGroupSize());
    modbusDevicePollConfigEntity.setReadStatusErrorCode(modbusDevicePollConfigDto.getReadStatusErrorCode());
    modbusDevicePollConfigEntity.setReadStatusErrorDescription(modbusDevicePollConfigDto.getReadStatusErrorDescription());
  }

  /**
   * Each setting is passed with its default to templateChangesSvc.setDefaultValue. The SNMP trap
   * alarm class is given as a reference by id to the info alarm class.
   */
  private void setDefaultEntityValues(DeviceEntity deviceEntity)
  {
    templateChangesSvc.setDefaultValue(deviceEntity::setEnabled, deviceEntity.getEnabled(), DEFAULT_DEVICE_ENABLED);
    NetworkConfigEntity networkConfigEntity = deviceEntity.getNetworkConfig();
    if (networkConfigEntity != null)
    {
      templateChangesSvc.setDefaultValue(networkConfigEntity::setPollEnabled, networkConfigEntity.getPollEnabled(), DEFAULT_POLL_ENABLED);
      templateChangesSvc.setDefaultValue(networkConfigEntity::setAlarmClass, networkConfigEntity.getAlarmClass(), BeanMappingUtils.getTransientEntity(AlarmClassEntity.class, DEFAULT_ALARM_CLASS));
      // BACnet devices get no poll frequency, retry count or timeout default, matching the
      // clearing in convertToExistingEntity.
      if(networkConfigEntity.getNetworkProtocol() != NetworkProtocol.BACNET)
      {
        templateChangesSvc.setDefaultValue(networkConfigEntity::setPollFrequency, networkConfigEntity.getPollFrequency(), DEFAULT_POLL_FREQUENCY);
        templateChangesSvc.setDefaultValue(networkConfigEntity::setRetryCount, networkConfigEntity.getRetryCount(), DEFAULT_POLL_RETRY_COUNT);
        templateChangesSvc.setDefaultValue(networkConfigEntity::setResponseTimeout, networkConfigEntity.getResponseTimeout(), DEFAULT_RESPONSE_TIMEOUT);
      }
      if (networkConfigEntity.getNetworkProtocol() == NetworkProtocol.SNMP)
      {
        templateChangesSvc.setDefaultValue(networkConfigEntity::setPort, networkConfigEntity.getPort(), DEFAULT_SNMP_PORT);
        if (networkConfigEntity.getSnmpConfig() != null)
        {
          SnmpNetworkConfigEntity snmpConfigEntity = networkConfigEntity.getSnmpConfig();
          templateChangesSvc.setDefaultValue(snmpConfigEntity::setTransport, snmpConfigEntity.getTransport(), DEFAULT_SNMP_TRANSPORT);
          templateChangesSvc.setDefaultValue(snmpConfigEntity::setCommunityString, snmpConfigEntity.getCommunityString(), DEFAULT_SNMP_READ_COMMUNITY);
          templateChangesSvc.setDefaultValue(snmpConfigEntity::setPingOids, snmpConfigEntity.getPingOids(), DEFAULT_PING_OIDS);
          templateChangesSvc.setDefaultValue(snmpConfigEntity::setTrapAlarmClass, snmpConfigEntity.getTrapAlarmClass(),
              BeanMappingUtils.getTransientEntity(AlarmClassEntity.class, "Info Alarm Class"));
        }
      }
      else if (networkConfigEntity.getNetworkProtocol() == NetworkProtocol.MODBUS)
      {
        templateChangesSvc.setDefaultValue(networkConfigEntity::setPort, networkConfigEntity.getPort(), DEFAULT_MODBUS_PORT);
      }
    }
  }

  /**
   * Reads the component status, last-poll and point-value caches once, then converts each entity
   * with that snapshot. A null or empty list gives an empty result.
   */
  private List<DeviceDto> convertToDtoListUsingCachedValues(List<DeviceEntity> deviceEntities, boolean getMinimalData)
  {
    List<DeviceDto> deviceDtos = new ArrayList<>();
    if (CollectionUtils.isNotEmpty(deviceEntities))
    {
      CachedValuesDto cachedValues = cachedValueService.getCachedValues(CachedValueService.CacheType.COMPONENT_STATUS,
          CachedValueService.CacheType.LAST_POLL, CachedValueService.CacheType.POINT_VALUE);
      for (DeviceEntity deviceEntity : deviceEntities)
      {
        deviceDtos.add(convertToDtoUsingCachedValues(deviceEntity, getMinimalData, cachedValues));
      }
    }
    return deviceDtos;
  }

  /**
   * Full conversion with no snapshot. Cached values are looked up separately for this one device.
   */
  public DeviceDto convertToDto(DeviceEntity deviceEntity, boolean getMinimalData)
  {
    return convertToDtoUsingCachedValues(deviceEntity, getMinimalData, null);
  }

  /**
   * Returns null for a null entity. Minimal mode fills only identity, name, enabled flag, layout,
   * collection id, status, location, path and type. The full mode adds KPIs, circuits, contact,
   * network settings including stored SNMPv3 passwords, template, metadata, dates and enclosure
   * data. hideDevicePasswords clears the passwords before they are shown.
   */
  public DeviceDto convertToDtoUsingCachedValues(DeviceEntity deviceEntity, boolean getMinimalData, CachedValuesDto cachedValues)
  {
    if (deviceEntity == null)
    {
      return null;
    }
    DeviceDto deviceDto = new DeviceDto();
    BeanMappingUtils.convertBaseEntityToBaseDto(deviceEntity, deviceDto);
    deviceDto.setName(deviceEntity.getName());
    deviceDto.setEnabled(deviceEntity.getEnabled());
    deviceDto.setEnclosureLayout(deviceEntity.getEnclosureLayout());
    if (deviceEntity.getCollection() != null)
    {
      deviceDto.setCollectionId(deviceEntity.getCollection().getId());
      deviceDto.setStatus(cachedValueService.getComponentStatus(deviceEntity.getCollection().getId(), cachedValues));
    }
    deviceDto.setLocation(locationService.convertToDto(deviceEntity.getLocation(), false));
    deviceDto.setPath(buildDevicePath(deviceEntity));
    deviceDto.setDeviceType(deviceEntity.getDeviceType());
    if (!getMinimalData)
    {
      if (deviceEntity.getCollection() != null && CollectionUtils.isNotEmpty(deviceEntity.getCollection().getTaggedPoints()))
      {
        // KPI points come from the collection's KPI-tagged points, keyed by tag name. A tag with
        // no point leaves that KPI null.
        Map<String, PointDto> kpiTagPointDtoMap = collectionService.getCollectionTagPointMap(deviceEntity.getCollection(), CollectionTagType.KPI, true, cachedValues);
        deviceDto.setKpi1(kpiTagPointDtoMap.get(KpiTag.KPI1.name()));
        deviceDto.setKpi2(kpiTagPointDtoMap.get(KpiTag.KPI2.name()));
        deviceDto.setKpi3(kpiTagPointDtoMap.get(KpiTag.KPI3.name()));
      }
      if(deviceEntity.getCircuits() != null)
      {
        List<CircuitEntity> circuits = deviceEntity.getCircuits();
        List<String> circuitCollectionIds = new ArrayList<>();
        for(CircuitEntity circuit : circuits)
        {
          circuitCollectionIds.add(circuit.getCollection().getId());
        }
        deviceDto.setCircuitCollectionIds(circuitCollectionIds);
      }
      deviceDto.setContact(contactService.convertToDto(deviceEntity.getContact()));
      // This reads the collection's id without a null check, so full conversion needs a device
      // with a collection.
      deviceDto.setNetworkConfig(convertNetworkConfigToDto(deviceEntity.getNetworkConfig(), deviceEntity.getCollection().getId(), cachedValues));
      deviceDto.setDeviceTemplate(deviceTemplateService.convertToDto(deviceEntity.getDeviceTemplate()));
      deviceDto.setDescription(deviceEntity.getDescription());
      deviceDto.setLocationDetail(deviceEntity.getLocationDetail());
      deviceDto.setModelNumber(deviceEntity.getModelNumber());
      deviceDto.setSerialNumber(deviceEntity.getSerialNumber());
      deviceDto.setDateOfInstallation(deviceEntity.getDateOfInstallation() != null ? new Date(deviceEntity.getDateOfInstallation()) : null);
      deviceDto.setDateOfManufacture(deviceEntity.getDateOfManufacture() != null ? new Date(deviceEntity.getDateOfManufacture()) : null);
      deviceDto.setUrl(deviceEntity.getUrl());
      deviceDto.setEnclosurePhase(deviceEntity.getEnclosurePhase());
      deviceDto.setEnclosurePositions(deviceEntity.getEnclosurePositions());
      deviceDto.setEnclosureColumns(deviceEntity.getEnclosureColumns());
      // Display values replace a "{pointId}" reference with that point's live value, or with ""
      // when there is none. Plain text is returned unchanged.
      deviceDto.setDescriptionDisplay(getMetadataValue(deviceEntity.getDescription(), cachedValues));
      deviceDto.setSerialNumberDisplay(getMetadataValue(deviceEntity.getSerialNumber(), cachedValues));
      deviceDto.setModelNumberDisplay(getMetadataValue(deviceEntity.getModelNumber(), cachedValues));
    }
    return deviceDto;
  }

  /**
   * Example: location "Site A" and name "PDU1" give "Site A/PDU1". A device without a location
   * gives "PDU1".
   */
  String buildDevicePath(DeviceEntity deviceEntity)
  {
    String path = "";
    if (deviceEntity.getLocation() != null)
    {
      path += deviceEntity.getLocation().getName() + "/";
    }
    path += deviceEntity.getName();
    return path;
  }

  /**
   * Example: "{ab-12}" returns the live value of point ab-12, or "" when the cache holds none.
   * "Rack 4" is returned unchanged. Only the first reference is used.
   */
  private String getMetadataValue(String dtoValue, CachedValuesDto cachedValues)
  {
    if (dtoValue == null)
    {
      return null;
    }
    List<String> pointId = StringUtils.getRegexNamedGroup(dtoValue, METATDATA_POINT_ID_REGEX, METADATA_POINT_REGEX_GROUP_NAME);
    if (!pointId.isEmpty())
    {
      String metadataValue = cachedValueService.getPointLiveValue(pointId.get(0), cachedValues);
      return metadataValue == null ? "" : metadataValue;
    }
    return dtoValue;
  }

  /**
   * Returns null for a null entity. Generic settings and the last successful poll are copied
   * first. The sub-config is copied only when it matches the stored protocol, along with the
   * Modbus poll configs for Modbus.
   */
  private NetworkConfigDto convertNetworkConfigToDto(NetworkConfigEntity networkConfigEntity, String collectionId, CachedValuesDto cachedValues)
  {
    NetworkConfigDto networkConfigDto = null;
    if (networkConfigEntity != null)
    {
      networkConfigDto = new NetworkConfigDto();
      networkConfigDto.setNetworkProtocol(networkConfigEntity.getNetworkProtocol());
      networkConfigDto.setMacAddress(networkConfigEntity.getMacAddress());
      networkConfigDto.setIpAddress(networkConfigEntity.getIpAddress());
      networkConfigDto.setPort(networkConfigEntity.getPort());
      networkConfigDto.setPollEnabled(networkConfigEntity.getPollEnabled());
      networkConfigDto.setPollFrequency(networkConfigEntity.getPollFrequency());
      networkConfigDto.setRetryCount(networkConfigEntity.getRetryCount());
      networkConfigDto.setResponseTimeout(networkConfigEntity.getResponseTimeout());
      networkConfigDto.setLastSuccessfulPoll(cachedValueService.getLastSuccessfulPoll(collectionId, cachedValues));
      if (networkConfigEntity.getAlarmClass() != null)
      {
        networkConfigDto.setAlarmClass(alarmClassService.convertToDto(networkConfigEntity.getAlarmClass()));
      }
      SnmpNetworkConfigEntity snmpConfigEntity = networkConfigEntity.getSnmpConfig();
      if (NetworkProtocol.SNMP == networkConfigEntity.getNetworkProtocol() && snmpConfigEntity != null)
      {
        SnmpNetworkConfigDto snmpConfig = new SnmpNetworkConfigDto();
        snmpConfig.setVersion(snmpConfigEntity.getVersion());
        snmpConfig.setTransport(snmpConfigEntity.getTransport());
        snmpConfig.setPingOids(snmpConfigEntity.getPingOids());
        snmpConfig.setMibFile(snmpConfigEntity.getMibFile());
        snmpConfig.setCommunityString(snmpConfigEntity.getCommunityString());
        snmpConfig.setV3UserName(snmpConfigEntity.getV3UserName());
        snmpConfig.setV3AuthProtocol(snmpConfigEntity.getV3AuthProtocol());
        snmpConfig.setV3AuthPassword(snmpConfigEntity.getV3AuthPassword());
        // The "set" flag is true only when a password is stored and the auth protocol is not NONE.
        // Clients can show that a password exists after hideDevicePasswords has cleared it.
        snmpConfig.setV3AuthPasswordSet(snmpConfigEntity.getV3AuthPassword() != null && snmpConfigEntity.getV3AuthProtocol() != SnmpV3Authentication.NONE);
        snmpConfig.setV3PrivacyProtocol(snmpConfigEntity.getV3PrivacyProtocol());
        snmpConfig.setV3PrivacyPassword(snmpConfigEntity.getV3PrivacyPassword());
        snmpConfig.setV3PrivacyPasswordSet(snmpConfigEntity.getV3PrivacyPassword() != null && snmpConfigEntity.getV3PrivacyProtocol() != SnmpV3Privacy.NONE);
        snmpConfig.setTrapsEnabled(snmpConfigEntity.getTrapsEnabled());
        snmpConfig.setForcePollOnTrap(snmpConfigEntity.getForcePollOnTrap());
        snmpConfig.setTrapAlarmClass(alarmClassService.convertToDto(snmpConfigEntity.getTrapAlarmClass()));
        networkConfigDto.setSnmpConfig(snmpConfig);
      }

      if (NetworkProtocol.MODBUS == networkConfigEntity.getNetworkProtocol())
      {
        ModbusNetworkConfigEntity modbusConfigEntity = networkConfigEntity.getModbusConfig();
        if (modbusConfigEntity != null)
        {
          ModbusNetworkConfigDto modbusConfig = new ModbusNetworkConfigDto();
          modbusConfig.setDeviceAddress(modbusConfigEntity.getDeviceAddress());
          modbusConfig.setPingAddress(modbusConfigEntity.getPingAddress());
          modbusConfig.setPingAddressDataType(modbusConfigEntity.getPingAddressDataType());
          modbusConfig.setPingAddressRegType(modbusConfigEntity.getPingAddressRegType());
          modbusConfig.setFloatByteOrder(modbusConfigEntity.getFloatByteOrder());
          modbusConfig.setLongByteOrder(modbusConfigEntity.getLongByteOrder());
          modbusConfig.setRxProcessMode(modbusConfigEntity.getRxProcessMode());
          networkConfigDto.setModbusConfig(modbusConfig);
        }
        if (networkConfigEntity.getModbusDevicePollConfigs() != null)
        {
          List<ModbusDevicePollConfigEntity> modbusDevicePollConfigEntities = networkConfigEntity.getModbusDevicePollConfigs();
          // Poll-config DTOs are built without ids. A DTO sent back unchanged is therefore seen by
          // convertDevicePollConfigsToExistingEntityList as new.
          networkConfigDto.setModbusDevicePollConfigs(new ArrayList<>());
          for(ModbusDevicePollConfigEntity modbusDevicePollConfigEntity : modbusDevicePollConfigEntities)
          {
            ModbusDevicePollConfigDto modbusDevicePollConfigDto = new ModbusDevicePollConfigDto();
            modbusDevicePollConfigDto.setName(modbusDevicePollConfigEntity.getName());
            modbusDevicePollConfigDto.setEnabled(modbusDevicePollConfigEntity.getEnabled());
            modbusDevicePollConfigDto.setStartAddressType(modbusDevicePollConfigEntity.getStartAddressType());
            modbusDevicePollConfigDto.setStartAddressValue(modbusDevicePollConfigEntity.getStartAddressValue());
            modbusDevicePollConfigDto.setPollConfigDataType(modbusDevicePollConfigEntity.getPollConfigDataType());
            modbusDevicePollConfigDto.setConsecutivePointsToPoll(modbusDevicePollConfigEntity.getConsecutivePointsToPoll());
            modbusDevicePollConfigDto.setReadGroupSize(modbusDevicePollConfigEntity.getReadGroupSize());
            modbusDevicePollConfigDto.setReadStatusErrorCode(modbusDevicePollConfigEntity.getReadStatusErrorCode());
            modbusDevicePollConfigDto.setReadStatusErrorDescription(modbusDevicePollConfigEntity.getReadStatusErrorDescription());
            networkConfigDto.getModbusDevicePollConfigs().add(modbusDevicePollConfigDto);
          }
        }
      }
      BacnetNetworkConfigEntity bacnetConfigEntity = networkConfigEntity.getBacnetConfig();
      if (NetworkProtocol.BACNET == networkConfigEntity.getNetworkProtocol() && bacnetConfigEntity != null)
      {
        BacnetNetworkConfigDto bacnetConfigDto = new BacnetNetworkConfigDto();
        bacnetConfigDto.setNetworkNumber(bacnetConfigEntity.getNetworkNumber());
        bacnetConfigDto.setObjectId(bacnetConfigEntity.getObjectId());
        networkConfigDto.setBacnetConfig(bacnetConfigDto);
      }
    }

    return networkConfigDto;
  }

  /**
   * Builds the device's Niagara component from its collection and network settings. The
   * component's display name is "Location Name". Circuit children are not included, so updates
   * leave them untouched.
   */
  NiagaraComponentDto convertToNiagaraComponentDtoWithoutCircuits(DeviceEntity deviceEntity)
  {
    CollectionDto collectionDto = collectionService.convertToDto(deviceEntity.getCollection(), false);
    NetworkConfigDto networkConfigDto = convertNetworkConfigToDto(deviceEntity.getNetworkConfig(), deviceEntity.getCollection().getId(), null);
    return new NiagaraComponentBuilder(collectionDto, deviceEntity.getName(), deviceEntity.getLocation().getName(), deviceEntity.getLocation().getName() + " " + deviceEntity.getName())
        .enabled(deviceEntity.getEnabled())
        .networkConfig(networkConfigDto)
        .deviceName(deviceEntity.getName())
        .build();
  }

  /**
   * Loads the device in the given transaction and adds one child component per circuit. The device
   * back-reference is set on each circuit before it is converted.
   */
  private NiagaraComponentDto convertToNiagaraComponentDtoWithCircuits(String deviceId, EntityManager em)
  {
    DeviceEntity deviceEntity = hibernateDeviceDao.findById(deviceId, em);
    NiagaraComponentDto niagaraComponentDto = convertToNiagaraComponentDtoWithoutCircuits(deviceEntity);
    if (CollectionUtils.isNotEmpty(deviceEntity.getCircuits()))
    {
      List<NiagaraComponentDto> childComponents = new ArrayList<>();
      for (CircuitEntity circuitEntity : deviceEntity.getCircuits())
      {
        circuitEntity.setDevice(deviceEntity);
        NiagaraComponentDto circuitComponentDto = circuitService.convertToNiagaraComponentDto(circuitEntity);
        childComponents.add(circuitComponentDto);
      }
      niagaraComponentDto.setChildComponents(childComponents);
    }
    return niagaraComponentDto;
  }

  /**
   * Returns an empty list for a location with no devices. Devices are converted without circuit
   * children.
   */
  List<NiagaraComponentDto> getNiagaraComponentDtosInLocation(String locationId, EntityManager em)
  {
    List<NiagaraComponentDto> niagaraComponentDtos = new ArrayList<>();
    List<DeviceEntity> deviceEntities = hibernateDeviceDao.findByLocation(locationId, em);
    if (CollectionUtils.isNotEmpty(deviceEntities))
    {
      deviceEntities.forEach(deviceEntity -> niagaraComponentDtos.add(convertToNiagaraComponentDtoWithoutCircuits(deviceEntity)));
    }
    return niagaraComponentDtos;
  }

  /**
   * Counts, in a transaction of its own, the devices the DAO treats as enabled and networked.
   */
  long getEnabledNetworkedDeviceCount()
  {
    return HibernateTransactionManager.executeAndReturn(hibernateDeviceDao::getEnabledNetworkedDeviceCount);
  }

  /**
   * Returns null when the point has neither id nor name. An id is used as given. A bare name is
   * resolved through the reference map, and an unknown name logs a warning and returns null.
   * Example: name "C1/Power" mapped to p7 yields a new PointDto with id p7 and no other fields.
   */
  private PointDto getKpiPoint(CaseInsensitiveMap<String, String> kpiReferenceToIdMap, PointDto kpiPoint)
  {
    PointDto newKpiPoint = null;
    if (kpiPoint == null || (StringUtils.isNullOrBlank(kpiPoint.getId()) && StringUtils.isNullOrBlank(kpiPoint.getName())))
    {
      return newKpiPoint;
    }

    if (StringUtils.isNullOrBlank(kpiPoint.getId()))
    {
      String pointId = kpiReferenceToIdMap.get(kpiPoint.getName());
      if (pointId != null)
      {
        newKpiPoint = new PointDto();
        newKpiPoint.setId(pointId);
      }
      else
      {
        EvoLogger.warning("KPI point ID not found for point named: " + kpiPoint.getName());
      }
    }
    else
    {
      newKpiPoint = kpiPoint;
    }
    return newKpiPoint;
  }

  public DeviceService(ContactService contactService, HibernateDeviceDao hibernateDeviceDao,
                       JobBatchService jobBatchService, NiagaraComponentService niagaraComponentService,
                       TemplateChangesService templateChangesSvc, @Lazy AlarmClassService alarmClassService,
                       @Lazy CircuitService circuitService, @Lazy CollectionService collectionService,
                       @Lazy DashboardService dashboardService, @Lazy DeviceCsvParser deviceCsvParser,
                       @Lazy DeviceTemplateMappingService deviceTemplateMappingService, @Lazy DeviceTemplateService deviceTemplateService,
                       @Lazy GroupService groupService, @Lazy LicenseService licenseService, @Lazy LocationService locationService,
                       @Lazy PointService pointService)
  {
    this.contactService = contactService;
    this.hibernateDeviceDao = hibernateDeviceDao;
    this.jobBatchService = jobBatchService;
    this.niagaraComponentService = niagaraComponentService;
    this.templateChangesSvc = templateChangesSvc;
    this.alarmClassService = alarmClassService;
    this.circuitService = circuitService;
    this.collectionService = collectionService;
    this.dashboardService = dashboardService;
    this.deviceCsvParser = deviceCsvParser;
    this.deviceTemplateMappingService = deviceTemplateMappingService;
    this.deviceTemplateService = deviceTemplateService;
    this.groupService = groupService;
    this.licenseService = licenseService;
    this.locationService = locationService;
    this.pointService = pointService;
  }
}
