package com.fendenex.environet.evo.facilities.svc;

import com.fendenex.common.CaseInsensitiveMap;
import com.fendenex.common.util.CommonUtils;
import com.fendenex.common.util.StringUtils;
import com.fendenex.environet.evo.EvoLogger;
import com.fendenex.environet.evo.admin.svc.ConfigurationService;
import com.fendenex.environet.evo.data.HibernateTransactionManager;
import com.fendenex.environet.evo.facilities.data.HibernatePointDao;
import com.fendenex.environet.evo.facilities.data.NiagaraPointDao;
import com.fendenex.environet.evo.facilities.data.entity.AlarmClassEntity;
import com.fendenex.environet.evo.facilities.data.entity.CollectionEntity;
import com.fendenex.environet.evo.facilities.data.entity.PointEntity;
import com.fendenex.environet.evo.facilities.jaxrs.dto.AlarmClassDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.BacnetPointConfigDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.CachedValuesDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.ModbusPointConfigDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.PointDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.PointStatusDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.SnmpPointConfigDto;
import com.fendenex.environet.evo.groups.svc.GroupService;
import com.fendenex.environet.evo.itequipment.svc.RackService;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.jaxrs.dto.BatchResultDto;
import com.fendenex.environet.evo.locale.svc.LocaleService;
import com.fendenex.environet.evo.locale.svc.MessageKeys;
import com.fendenex.environet.evo.metadata.svc.SystemUnits;
import com.fendenex.environet.evo.metadata.svc.UnitConversion;
import com.fendenex.environet.evo.query.Query;
import com.fendenex.environet.evo.query.QueryResult;
import com.fendenex.environet.evo.svc.BeanMappingUtils;
import com.fendenex.environet.evo.svc.CommonCsvParser;
import com.fendenex.environet.evo.svc.OptimisticLockingHelper;
import com.fendenex.environet.evo.svc.TemplateChangesService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

/**
 * This service manages points. It also implements conversion of Point entities from database into DTO instances
 */
@Service
public class PointService {

    private final HibernatePointDao hibernatePointDao;
    private final NiagaraPointDao niagaraPointDao;
    private final TemplateChangesService templateChangesSvc;
    @Lazy
    private final AlarmClassService alarmClassService;
    @Lazy
    private final RackService rackService;
    @Lazy
    private final CircuitService circuitService;
    @Lazy
    private final DeviceService deviceService;
    @Lazy
    private final GroupService groupService;
    @Lazy
    private final TenantService tenantService;
    @Lazy
    private final ConfigurationService configurationService;
    @Lazy
    private final PointCsvParser pointCsvParser;
    @Lazy
    private final LocationService locationService;
    /**
     * This is taken from the singleton at construction, not injected by Spring.
     */
    private final CachedValueService cachedValueService = CachedValueService.getInstance();

    // Point default values, applied to any entity values that are still unset
    private static final boolean DEFAULT_ENABLED_STATE = false;
    private static final String DEFAULT_ALARM_CLASS = "defaultAlarmClass";
    private static final boolean DEFAULT_ALARM_ENABLED_STATE = false;
    private static final Double DEFAULT_ALARM_DEADBAND = 0.0;
    private static final boolean DEFAULT_HISTORY_ENABLED_STATE = false;
    /**
     * 900000 ms is 15 × 60 × 1000.
     */
    static final long DEFAULT_HISTORY_FORCE_INTERVAL = 900000L; //15 minutes
    private static final String DEFAULT_HISTORY_CHANGE_TOLERANCE = "Infinity";
    private static final int DEFAULT_HISTORY_RECORD_CAPACITY = 40000;
    private static final boolean DEFAULT_HISTORY_UNLIMITED_CAPACITY = false;
    private static final int DEFAULT_MODBUS_BEGINNING_BIT = 0;
    private static final int DEFAULT_MODBUS_BIT_NUMBER = 0;
    private static final ModbusDataType DEFAULT_MODBUS_DATA_TYPE = ModbusDataType.INTEGER_TYPE;
    private static final int DEFAULT_MODBUS_NUMBER_OF_BITS = 1;
    private static final BacnetObjectType DEFAULT_BACNET_OBJECT_TYPE = BacnetObjectType.ANALOG_INPUT;
    private static final int DEFAULT_BACNET_OBJECT_INSTANCE_NUMBER = 0;
    public static final String DEFAULT_NORMAL_RANGE_MIN = "-Infinity";
    private static final String DEFAULT_NORMAL_RANGE_MAX = "Infinity";
    private static final boolean DEFAULT_PROPAGATE_ERRORS = true;

    /**
     * Returns a boolean value to determine if a point with matching id exists
     *
     * @param pointId - string, a unique identifier for a point
     * @return boolean
     */
    boolean pointExists(final String pointId) {
        return HibernateTransactionManager.executeAndReturn(em -> pointExistsInTransaction(pointId, em));
    }

    boolean pointExistsInTransaction(final String pointId, final EntityManager em) {
        return hibernatePointDao.existsById(pointId, em);
    }

    /**
     * Returns a map of point names to Ids by collection
     *
     * @param collectionId - String, a unique identifier for the collection that is the source of the points
     * @return CaseInsensitiveMap of points names to ID
     */
    public CaseInsensitiveMap<String, String> getPointNameToIdMapForCollection(final String collectionId) {
        return HibernateTransactionManager.executeAndReturn(em ->
                hibernatePointDao.getPointNameToIdMapForCollection(collectionId, em));
    }

    /**
     * Creates a point by loading the passed PointDto into a newly created PointEntity and persisting the entity
     *
     * @param pointDto - PointDto containing the new point properties
     * @return PointDto populated with persisted point data
     */
    public PointDto createPoint(final PointDto pointDto) {
        // This serializes the unique-name check and the insert for this instance, so two
        // concurrent creates with the same name cannot both pass validation.
        synchronized (this) {
            return HibernateTransactionManager.executeAndReturn(em -> {
                validateUniquePointName(pointDto, null, em);
                validateCreateUpdate(pointDto, null, em);

                final PointEntity pointEntity = convertToNewEntity(pointDto,
                        BeanMappingUtils.getTransientEntity(CollectionEntity.class, pointDto.getCollectionId()));
                // The Niagara copy is created only after the database insert succeeds, and it is
                // created from the converted DTO so that it carries defaults and generated fields.
                hibernatePointDao.create(pointEntity, em);
                final PointDto createdPointDto = convertToDto(pointEntity, false);
                niagaraPointDao.createPoint(createdPointDto);
                return createdPointDto;
            });
        }
    }

    /**
     * Returns the results of a query to get points matching the passed Query parameters
     *
     * @param query - Query containing parameters to find matching points
     * @return QueryResult containing matching point values
     */
    public QueryResult<PointDto> getPoints(final Query query) {
        return getPoints(query, false);
    }

    /**
     * Returns the results of a query to get points matching the passed parameters
     *
     * @param query - Query containing parameters to find matching points
     * @param getMinimalData - boolean to indicate minimal data should be returned
     * @return QueryResult containing matching point values
     */
    public QueryResult<PointDto> getPoints(final Query query, boolean getMinimalData) {
        final List<PointEntity> pointEntities = HibernateTransactionManager.executeAndReturn(em -> {

            final List<String> filterIds = query == null ? null : query.getAllowedPrefilterValues("id", String.class);
            final List<String> collectionIds = query == null ? null : query.getAllowedPrefilterValues("collectionId", String.class);
            List<PointEntity> entityList;
            // An id prefilter takes precedence over a collectionId prefilter, and with neither,
            // all points are loaded before the query filters them in memory.
            if (CollectionUtils.isNotEmpty(filterIds)) {
                entityList = hibernatePointDao.findByIdList(filterIds, em);
            } else if (CollectionUtils.isNotEmpty(collectionIds)) {
                entityList = hibernatePointDao.findByCollection(collectionIds, em);
            } else {
                entityList = hibernatePointDao.find(em);
            }
            return entityList;
        });
        final List<PointDto> dtos = convertToDtoListUsingCachedValues(pointEntities, getMinimalData);
        return Query.executeQuery(query, dtos);
    }

    /**
     * Returns points matching the passed device ID that match passed parameters
     *
     * @param deviceId - String containing a unique identifier for a device
     * @param query - Query containing parameters to find matching points
     * @return QueryResult containing matching point values
     */
    public QueryResult<PointDto> getPointsByDeviceId(final String deviceId, final Query query) {
        final List<PointDto> dtos = HibernateTransactionManager.executeAndReturn(em -> {
            // add points directly under device
            List<PointEntity> pointEntities = hibernatePointDao.findByDevice(deviceId, em);

            // add circuit points as well
            pointEntities.addAll(hibernatePointDao.findCircuitPointsByDevice(deviceId, em));

            return convertToDtoListUsingCachedValues(pointEntities, false);
        });
        return Query.executeQuery(query, dtos);
    }

    /**
     * Returns points matching the passed tenant ID that match passed parameters
     *
     * @param tenantId - String containing a unique identifier for a tenant
     * @param query - Query containing parameters to find matching points
     * @return QueryResult containing matching point values
     */
    public QueryResult<PointDto> getPointsByTenantId(final String tenantId, final Query query) {
        final List<PointDto> pointDtos = HibernateTransactionManager.executeAndReturn(em -> {
            final List<PointEntity> pointEntities = hibernatePointDao.findByTenant(tenantId, em);
            return convertToDtoListUsingCachedValues(pointEntities, false);
        });
        return Query.executeQuery(query, pointDtos);
    }

    /**
     * Returns a map of entry names to point entities for a device ID.  Entry names are point names for
     * points directly on a device and "circuit name point name" for circuit points on a device
     *
     * @param deviceId - string containing a unique identifier for a device
     * @return Map of entry names to point entities
     */
    public Map<String, PointEntity> getDeviceAndCircuitPointEntryNameMap(final String deviceId) {
        return HibernateTransactionManager.executeAndReturn(em -> {
            final Map<String, PointEntity> deviceAndCircuitPointEntryNameMap = new HashMap<>();
            // add points directly under device
            List<PointEntity> pointEntities = hibernatePointDao.findByDevice(deviceId, em);

            // add circuit points as well
            pointEntities.addAll(hibernatePointDao.findCircuitPointsByDevice(deviceId, em));

            // A circuit point is keyed as "<circuit name> <point name>". If two entries produce
            // the same key, the later one replaces the earlier.
            for (PointEntity pointEntity : pointEntities) {
                String entryName = pointEntity.getName();
                if (pointEntity.getCollection().getCircuit() != null) {
                    // circuit point - construct entry name as "circuit name point name"
                    entryName = pointEntity.getCollection().getCircuit().getName() + " " + pointEntity.getName();
                }
                deviceAndCircuitPointEntryNameMap.put(entryName, pointEntity);
            }
            return deviceAndCircuitPointEntryNameMap;
        });
    }

    /**
     * Returns the point associated with a device ID by entry name
     *
     * @param deviceId - string containing a unique identifier for the device
     * @param entryName - string containing the point to search for.  Entry names are point names
     * for points directly on a device and "circuit name point name" for circuit points on a device
     * @return PointDto containing point values
     */
    public PointDto getDeviceEntryPoint(final String deviceId, final String entryName) {
        return HibernateTransactionManager.executeAndReturn(em -> {
            PointDto pointDto = null;
            // add points directly under device
            List<PointEntity> pointEntities = hibernatePointDao.findByDevice(deviceId, em);

            // add circuit points as well
            pointEntities.addAll(hibernatePointDao.findCircuitPointsByDevice(deviceId, em));

            // entryName must be non-null when the device has points. The first case-insensitive
            // match wins.
            for (PointEntity pointEntity : pointEntities) {
                String nameToMatch = pointEntity.getName();
                if (pointEntity.getCollection().getCircuit() != null) {
                    // circuit point - construct entry name as "circuit name point name"
                    nameToMatch = pointEntity.getCollection().getCircuit().getName() + " " + pointEntity.getName();
                }
                if (entryName.equalsIgnoreCase(nameToMatch)) {
                    pointDto = convertToDto(pointEntity, false);
                    break;
                }
            }
            return pointDto;
        });
    }

    /**
     * Returns points for a rack matching query parameters
     *
     * @param rackId - String containing unique Id for a rack
     * @param query - Query containing parameters get matching points
     * @return QueryResult containing matching point values
     */
    public QueryResult<PointDto> getPointsByRackId(final String rackId, final Query query) {
        final List<PointDto> dtos = HibernateTransactionManager.executeAndReturn(em -> {
            final List<PointEntity> pointEntities = hibernatePointDao.findByRack(rackId, em);
            return convertToDtoListUsingCachedValues(pointEntities, false);
        });
        return Query.executeQuery(query, dtos);
    }

    /**
     * Returns points matching query criteria for a group
     *
     * @param groupId - String containing a unique ID for a group
     * @param query - Query containing parameters to find matching points
     * @return QueryResult containing matching point values
     */
    public QueryResult<PointDto> getPointsByGroupId(final String groupId, final Query query) {
        final List<PointDto> dtos = HibernateTransactionManager.executeAndReturn(em -> {
            final List<PointEntity> pointEntities = hibernatePointDao.findByGroup(groupId, em);
            return convertToDtoListUsingCachedValues(pointEntities, false);
        });
        return Query.executeQuery(query, dtos);
    }

    /**
     * Gets a point by its unique identifier
     *
     * @param id - string containing a unique identifier for the point to be retrieved
     * @param getMinimalData - boolean to indicate minimal data should be returned
     * @return PointDto containing matching point value
     */
    public PointDto getPoint(final String id, boolean getMinimalData) {
        return HibernateTransactionManager.executeAndReturn(em -> getPointInTransaction(id, getMinimalData, em));
    }

    /**
     * Returns a point matching the passed Id in an open transaction.  Returns null if point not found
     *
     * @param id - string containing a unique identifier for a point
     * @param getMinimalData - boolean to indicate minimal data should be returned
     * @param em - EntityManager for the open transaction
     * @return PointDto containing point data; returns null if no point is found
     */
    private PointDto getPointInTransaction(final String id, boolean getMinimalData, final EntityManager em) {
        PointDto pointDto = null;
        final PointEntity pointEntity = hibernatePointDao.findById(id, em);
        if (pointEntity != null) {
            pointDto = convertToDto(pointEntity, getMinimalData);
        }
        return pointDto;
    }

    /**
     * Returns a map of Point paths to Ids
     *
     * @return CaseInsensitiveMap of point paths to IDs
     */
    public CaseInsensitiveMap<String, String> getPointPathToIdMap() {
        final CaseInsensitiveMap<String, String> pointPathToIdMap = new CaseInsensitiveMap<>();
        HibernateTransactionManager.execute(em -> {
            final List<PointEntity> pointEntities = hibernatePointDao.find(em);
            if (CollectionUtils.isNotEmpty(pointEntities)) {
                pointEntities.forEach(pointEntity -> pointPathToIdMap.put(buildPointPath(pointEntity), pointEntity.getId()));
            }
        });
        return pointPathToIdMap;
    }

    /**
     * Gets a map of all point paths to point DTOs for collections in the passed list.  The DTOs contain
     * minimal data only
     *
     * @param collectionIds - List of collection ID strings
     * @return Map of point path to PointDto for matching collections
     */
    Map<String, PointDto> getPointPathToDtoByCollection(final List<String> collectionIds) {
        return HibernateTransactionManager.executeAndReturn(em -> {
            final Map<String, PointDto> pointPathToDtoMap = new HashMap<>();
            final List<PointEntity> pointEntities = hibernatePointDao.findByCollection(collectionIds, em);
            for (PointEntity entity : pointEntities) {
                pointPathToDtoMap.put(buildPointPath(entity), convertToDto(entity, true));
            }
            return pointPathToDtoMap;
        });
    }

    /**
     * Updates a point's values with the values in the passed pointDto
     *
     * @param pointDto - PointDto containing values to be updated
     * @return PointDto of updated point values
     */
    public PointDto updatePoint(final PointDto pointDto) {
        return HibernateTransactionManager.executeAndReturn(em -> updatePointInTransaction(pointDto, em));
    }

    public PointDto updatePointInTransaction(PointDto pointDto, EntityManager em) {
        PointEntity pointEntity = hibernatePointDao.findById(pointDto.getId(), em);
        if (pointEntity == null) {
            throw new InvalidParameterException(MessageKeys.GENERAL_RECORD_NOT_FOUND, pointDto.getId());
        }

        validateUniquePointName(pointDto, pointEntity, em);
        validateCreateUpdate(pointDto, pointEntity, em);

        convertToExistingEntity(pointDto, pointEntity);
        hibernatePointDao.update(pointEntity, em);

        final PointDto updatedPointDto = convertToDto(pointEntity, false);
        // The requested live value is not stored in the database. It is copied onto the returned
        // DTO so that the Niagara update below receives the value to write.
        if (Boolean.TRUE.equals(pointDto.getSetLiveValue())) {
            updatedPointDto.setLiveValue(pointDto.getLiveValue());
            updatedPointDto.setSetLiveValue(true);
        }

        niagaraPointDao.updatePoint(updatedPointDto);
        return updatedPointDto;
    }

    public BatchResultDto updatePoints(final Query query, final PointDto pointDto) {
        final BatchResultDto result = new BatchResultDto();

        if (pointDto == null) {
            throw new InvalidParameterException(MessageKeys.POINT_NULL_DEFINITION);
        }

        if (query == null || query.getFilter() == null) {
            throw new InvalidParameterException(MessageKeys.QUERY_NULL_FILTER);
        }

        // Each point is updated in its own transaction. A failure records the point id and path
        // and moves on, so earlier updates are kept.
        final QueryResult<PointDto> queryResult = getPoints(query);
        result.setNumberMatched(queryResult.getTotalCount());
        for (PointDto pointDtoToUpdate : queryResult.getResults()) {
            try {
                // The template overwrites the matched DTO in place before the update. Its live
                // value and set flag are copied even when they are null.
                applyTemplateChanges(pointDtoToUpdate, pointDto);
                updatePoint(pointDtoToUpdate);
                result.increaseNumberProcessed();
            } catch (Exception e) {
                result.addErrorMessage(String.valueOf(pointDtoToUpdate.getId()),
                        pointDtoToUpdate.getPointPath(), e.getMessage());
            }

        }

        return result;
    }

    /**
     * Deletes a point by unique identifier
     *
     * @param pointId - string containing a unique identifier for a point to be deleted
     */
    public void deletePoint(String pointId) {
        HibernateTransactionManager.execute(em -> {
            final PointEntity pointEntity = hibernatePointDao.findById(pointId, em);
            if (pointEntity != null) {

                // Circuit points are protected from deletion. So are derived, non-writable points
                // that have a formula, which is the shape createSystemPointDto produces.
                if (pointEntity.getCollection().getCircuit() != null
                        || ((pointEntity.getValueSource() == PointValueSource.DERIVED
                        && Boolean.FALSE.equals(pointEntity.getWritable())
                        && !StringUtils.isNullOrBlank(pointEntity.getDerivedFormula())))) { // cannot delete predefined special points
                    throw new InvalidParameterException(MessageKeys.POINT_INVALID_DELETE);
                }
                hibernatePointDao.delete(pointId, em);

                // Device metadata is refreshed in the same transaction after the row is removed.
                deviceService.setMetadataByPointId(pointId, em);
            }
            // The Niagara delete runs even when no database row was found, so a stale remote point
            // can still be removed.
            niagaraPointDao.deletePoint(pointId);
        });
    }

    /**
     * Deletes all points matching query criteria and returns a BatchResultDto containing
     * deletion results
     *
     * @param query - Query containing parameters used to find and delete matching points
     * @return BatchResultDto containing operation results
     */
    public BatchResultDto deletePoints(final Query query) {
        final BatchResultDto batchResultDto = new BatchResultDto();

        if (query == null || query.getFilter() == null) {
            throw new InvalidParameterException(MessageKeys.QUERY_NULL_FILTER);
        }

        final QueryResult<PointDto> queryResult = getPoints(query);
        batchResultDto.setNumberMatched(queryResult.getTotalCount());
        // Each point is deleted in its own transaction, and a failure is recorded under the point
        // name without stopping the loop.
        for (PointDto pointDto : queryResult.getResults()) {
            try {
                deletePoint(pointDto.getId());
                batchResultDto.setNumberProcessed(batchResultDto.getNumberProcessed() + 1);
            } catch (Exception e) {
                batchResultDto.addErrorMessage(String.valueOf(pointDto.getId()), pointDto.getName(), e.getMessage());
            }
        }
        return batchResultDto;
    }

    /**
     * Gets a list of enum values for the given point
     *
     * @param pointDto - a point DTO
     * @return List of strings
     */
    public List<String> getPointEnumValues(final PointDto pointDto) {
        final List<String> enumValues = new ArrayList<>();
        if (PointType.ENUM == pointDto.getType() && !StringUtils.isNullOrBlank(pointDto.getEnumValues())) {
            enumValues.addAll(EnumValuesUtils.getEnumValuesMap(pointDto.getEnumValues()).values());
        }
        return enumValues;
    }

    /**
     * Returns a status boolean state of a point
     *
     * @param pointDto - a point DTO
     * @return PointStatusBooleanState
     */
    public PointStatusBooleanState getStatusBooleanState(final PointDto pointDto) {
        PointStatusBooleanState state = null;
        if (PointType.BOOLEAN == pointDto.getType()) {
            // Any text other than "true", in any case, reads as false, including null.
            final boolean liveValue = Boolean.parseBoolean(pointDto.getLiveValue());
            final PointDto.AlarmConfig alarmConfig = pointDto.getAlarmConfig();
            if (alarmConfig != null) {
                final Boolean enabled = alarmConfig.getEnabled();
                List<String> alarmValues = alarmConfig.getAlarmValues();
                // Only the first alarm value is compared. A match gives ALERT when alarms are
                // enabled and ON otherwise; a mismatch gives NORMAL or OFF. Without alarm values,
                // the state is just ON or OFF from the live value. Non-boolean points return null.
                if (alarmValues != null && !alarmValues.isEmpty()) {
                    // only the first alarm value is compared
                    boolean alarmValue = Boolean.parseBoolean(alarmValues.get(0));
                    if (liveValue == alarmValue) {
                        state = Boolean.TRUE.equals(enabled) ? PointStatusBooleanState.ALERT : PointStatusBooleanState.ON;
                    } else {
                        state = Boolean.TRUE.equals(enabled) ? PointStatusBooleanState.NORMAL : PointStatusBooleanState.OFF;
                    }
                } else {
                    state = liveValue ? PointStatusBooleanState.ON : PointStatusBooleanState.OFF;
                }
            } else {
                state = liveValue ? PointStatusBooleanState.ON : PointStatusBooleanState.OFF;
            }
        }
        return state;
    }

    /**
     * Returns a map of point Ids to entities, for the Ids in the passed list, in an open transaction
     *
     * @param pointIds - List of strings containing point identifiers
     * @return Map of point ID to PointEntity
     */
    Map<String, PointEntity> getPointEntityIdMapInTransaction(final List<String> pointIds, final EntityManager em) {
        final Map<String, PointEntity> pointEntityIdMap = new HashMap<>();
        final List<PointEntity> pointEntities = hibernatePointDao.findByIdList(pointIds, em);
        if (CollectionUtils.isNotEmpty(pointEntities)) {
            pointEntities.forEach(pointEntity -> pointEntityIdMap.put(pointEntity.getId(), pointEntity));
        }
        return pointEntityIdMap;
    }

    /**
     * Validates PointDto parameters and throws exception if they do not pass business logic validation.
     * Formula reference validation is skipped for set values on SNMP or MODBUS points; only the set value is checked
     *
     * @param pointDto - DTO to be validated
     * @param pointEntity - Point to be validated, null if creating new point
     * @param em - EntityManager for the open transaction
     */
    void validateCreateUpdate(final PointDto pointDto, final PointEntity pointEntity, final EntityManager em) {
        // validatePoint runs first because it throws when the proxy config or value source is
        // missing; the next line dereferences proxyConfig.
        validatePoint(pointDto);

        final PointDto.ProxyConfig proxyConfig = pointDto.getProxyConfig();
        // On SNMP or Modbus points, setting a live value checks only that value against the point
        // type; formula references are not checked.
        if ((PointValueSource.SNMP == proxyConfig.getValueSource() || PointValueSource.MODBUS == proxyConfig.getValueSource())
                && Boolean.TRUE.equals(pointDto.getSetLiveValue())) {
            // skip formula validation for set values on SNMP or MODBUS points
            validateWritableValue(pointDto, pointDto.getLiveValue()); // validate set value for point type
        } else {
            // check point formula references here only if formula is being modified
            if (pointEntity == null
                    || pointEntity.getDerivedFormula() == null
                    || !pointEntity.getDerivedFormula().equals(proxyConfig.getDerivedFormula())) {
                validatePointFormulaReferences(pointDto, proxyConfig.getValueSource(), em);
            }
        }

        // This should take care of a missing or incorrect alarmClass
        if (pointDto.getAlarmConfig() != null) {
            PointDto.AlarmConfig alarmConfig = pointDto.getAlarmConfig();
            AlarmClassDto alarmClass = alarmConfig.getAlarmClass();
            if (alarmClass == null || !alarmClassService.alarmClassExists(alarmClass.getId(), em)) {
                EvoLogger.warning("Incorrect or missing alarm class in template, setting alarm config for point "
                        + pointDto.getName() + " to default alarm class");
                alarmConfig.setAlarmClass(alarmClassService.getDefaultAlarmClassDto());
            }
        }

        // This should take care of a missing or incorrect warningClass
        if (pointDto.getWarningConfig() != null) {
            PointDto.AlarmConfig warningConfig = pointDto.getWarningConfig();
            AlarmClassDto warningClass = warningConfig.getAlarmClass();
            if (warningClass == null || !alarmClassService.alarmClassExists(warningClass.getId(), em)) {
                EvoLogger.warning("Incorrect or missing alarm class in template, setting warning config for point "
                        + pointDto.getName() + " to default alarm class");
                warningConfig.setAlarmClass(alarmClassService.getDefaultAlarmClassDto());
            }
        }
    }

    /**
     * Checks alarm and warning configs to see if values have been set and forces alarm and warning to be enabled,
     * if any of them have values set.
     *
     * @param pointDto - DTO to be validated and checked
     *
     */
    public void forceEnableAlarms(final PointDto pointDto) {
        boolean isNumeric = PointType.NUMERIC.equals(pointDto.getType()) || PointType.NUMERIC_BITS.equals(pointDto.getType());

        //Check values in alarmConfig and enable alarms if there's one
        if (pointDto.getAlarmConfig() != null) {
            PointDto.AlarmConfig alarmConfig = pointDto.getAlarmConfig();
            if (alarmConfig.forceEnableAlarms(isNumeric)) {
                EvoLogger.warning("Enabling ALARM config for point " + pointDto.getName());
            }
        }
        //Check values in warningConfig and enable alarms if there's one
        if (pointDto.getWarningConfig() != null) {
            PointDto.AlarmConfig warningConfig = pointDto.getWarningConfig();
            if (warningConfig.forceEnableAlarms(isNumeric)) {
                EvoLogger.warning("Enabling WARNING alarm config for point " + pointDto.getName());
            }
        }
    }

    /**
     * Performs validation of a point DTO for required fields and general business logic validation
     *
     * @param pointDto - Point DTO to be validated
     */
    public void validatePoint(final PointDto pointDto) {
        if (pointDto.getName() != null && pointDto.getName().matches(".*[/\\\\}{].*")) {
            throw new InvalidParameterException(MessageKeys.POINT_INVALID_NAME);
        }
        if (pointDto.getType() == null) {
            throw new InvalidParameterException(MessageKeys.POINT_MISSING_TYPE);
        }
        if (pointDto.getPrecision() != null) {
            if (PointType.NUMERIC != pointDto.getType() && PointType.NUMERIC_BITS != pointDto.getType()) {
                throw new InvalidParameterException(MessageKeys.POINT_CANNOT_SET_PRECISION);
            } else if (pointDto.getPrecision() < 0) {
                throw new InvalidParameterException(MessageKeys.POINT_INVALID_PRECISION, pointDto.getPrecision());
            }
        }
        if (pointDto.getEnumValues() != null) {
            if (PointType.ENUM != pointDto.getType()) {
                throw new InvalidParameterException(MessageKeys.POINT_CANNOT_SET_ENUMERATED_RANGE);
            } else {
                validateEnumValues(pointDto.getEnumValues());
            }
        }

        final PointDto.AlarmConfig alarmConfig = pointDto.getAlarmConfig();
        final PointDto.AlarmConfig warningConfig = pointDto.getWarningConfig();
        final PointDto.HistoryConfig historyConfig = pointDto.getHistoryConfig();
        final PointDto.ProxyConfig proxyConfig = pointDto.getProxyConfig();
        final SnmpPointConfigDto snmpConfig = pointDto.getSnmpConfig();
        final ModbusPointConfigDto modbusConfig = pointDto.getModbusConfig();
        final BacnetPointConfigDto bacnetConfig = pointDto.getBacnetConfig();
        String alarmLowLimitValue = null;
        String alarmHighLimitValue = null;
        String warningLowLimitValue = null;
        String warningHighLimitValue = null;
        String historyChangeToleranceValue = null;
        if (alarmConfig != null) {
            if (Boolean.TRUE.equals(alarmConfig.getLowLimitEnabled())) {
                alarmLowLimitValue = alarmConfig.getLowLimit();
                if (pointDto.getType() == PointType.NUMERIC && alarmLowLimitValue == null) {
                    throw new InvalidParameterException(MessageKeys.POINT_INVALID_ALARM_LOW);
                }
            }
            if (Boolean.TRUE.equals(alarmConfig.getHighLimitEnabled())) {
                alarmHighLimitValue = alarmConfig.getHighLimit();
                if (pointDto.getType() == PointType.NUMERIC && alarmHighLimitValue == null) {
                    throw new InvalidParameterException(MessageKeys.POINT_INVALID_ALARM_HIGH);
                }
            }
        }
        if (warningConfig != null) {
            if (Boolean.TRUE.equals(warningConfig.getLowLimitEnabled())) {
                warningLowLimitValue = warningConfig.getLowLimit();
                if (pointDto.getType() == PointType.NUMERIC && warningLowLimitValue == null) {
                    throw new InvalidParameterException(MessageKeys.POINT_INVALID_WARNING_LOW);
                }
            }
            if (Boolean.TRUE.equals(warningConfig.getHighLimitEnabled())) {
                warningHighLimitValue = warningConfig.getHighLimit();
                if (pointDto.getType() == PointType.NUMERIC && warningHighLimitValue == null) {
                    throw new InvalidParameterException(MessageKeys.POINT_INVALID_WARNING_HIGH);
                }
            }
        }
        if (historyConfig != null && Boolean.TRUE.equals(historyConfig.getEnabled())) {
            historyChangeToleranceValue = historyConfig.getChangeTolerance();
        }

        final Double warningLowLimit = getDoubleValue(warningLowLimitValue);
        final Double warningHighLimit = getDoubleValue(warningHighLimitValue);
        final Double alarmLowLimit = getDoubleValue(alarmLowLimitValue);
        final Double alarmHighLimit = getDoubleValue(alarmHighLimitValue);
        final Double historyChangeTolerance = getDoubleValue(historyChangeToleranceValue);
        // A low limit of "Infinity" is rejected because nothing could ever be below it. A high
        // limit of "-Infinity" is rejected for the matching reason. Text that does not parse is
        // rejected too.
        if (warningLowLimitValue != null && (warningLowLimit == null || warningLowLimitValue.equalsIgnoreCase("Infinity"))) {
            throw new InvalidParameterException(MessageKeys.POINT_INVALID_WARNING_LOW);
        }
        if (warningHighLimitValue != null && (warningHighLimit == null || warningHighLimitValue.equalsIgnoreCase(DEFAULT_NORMAL_RANGE_MIN))) {
            throw new InvalidParameterException(MessageKeys.POINT_INVALID_WARNING_HIGH);
        }
        if (alarmLowLimitValue != null && (alarmLowLimit == null || alarmLowLimitValue.equalsIgnoreCase("Infinity"))) {
            throw new InvalidParameterException(MessageKeys.POINT_INVALID_ALARM_LOW);
        }
        if (alarmHighLimitValue != null && (alarmHighLimit == null || alarmHighLimitValue.equalsIgnoreCase(DEFAULT_NORMAL_RANGE_MIN))) {
            throw new InvalidParameterException(MessageKeys.POINT_INVALID_ALARM_HIGH);
        }
        // A change tolerance of zero, "-Infinity" or unparseable text is rejected. The "Infinity"
        // default is accepted.
        if (historyChangeToleranceValue != null && (historyChangeTolerance == null || historyChangeTolerance == 0 || historyChangeToleranceValue.equalsIgnoreCase(DEFAULT_NORMAL_RANGE_MIN))) {
            throw new InvalidParameterException(MessageKeys.POINT_INVALID_HISTORY_CHANGE);
        }
        if (warningConfig != null
                && Boolean.TRUE.equals(warningConfig.getHighLimitEnabled())
                && Boolean.TRUE.equals(warningConfig.getLowLimitEnabled())) {
            // Limits are compared only when both are enabled and both parse. Equal values fail, so
            // low 10 with high 10 is rejected.
            if (warningLowLimit != null && warningHighLimit != null && warningLowLimit >= warningHighLimit) {
                throw new InvalidParameterException(MessageKeys.POINT_INVALID_WARNING_LIMITS);
            }
        }
        if (alarmConfig != null
                && alarmConfig.getHighLimitEnabled() != null
                && alarmConfig.getLowLimitEnabled() != null) {
            if (alarmConfig.getHighLimitEnabled() && alarmConfig.getLowLimitEnabled()) {
                if (alarmLowLimit != null && alarmHighLimit != null && alarmLowLimit >= alarmHighLimit) {
                    throw new InvalidParameterException(MessageKeys.POINT_INVALID_ALARM_LIMITS);
                }
            }
        }
        if (proxyConfig != null && proxyConfig.getValueSource() != null) {
            ValueConversion valueConversion = proxyConfig.getValueConversion();
            Double valueOffset = proxyConfig.getValueOffset();
            Double valueScale = proxyConfig.getValueScale();
            // Offset and scale may be non-zero only with LINEAR or no conversion. Zero or null
            // values are accepted with any conversion.
            if (valueConversion != null
                    && valueConversion != ValueConversion.LINEAR
                    && ((valueOffset != null && valueOffset != 0) || (valueScale != null && valueScale != 0))) {
                throw new InvalidParameterException(MessageKeys.POINT_CANNOT_SET_SCALE_OR_OFFSET);
            }
            // Bit-based types NUMERIC_BITS and REGISTER_BIT are accepted only on Modbus points.
            if (PointValueSource.MODBUS != proxyConfig.getValueSource()
                    && (PointType.NUMERIC_BITS == pointDto.getType()
                        || PointType.REGISTER_BIT == pointDto.getType())) {
                throw new InvalidParameterException(MessageKeys.DEVICE_INVALID_POINT_TYPE);
            }
            validatePointFormula(pointDto, proxyConfig.getValueSource());

            // At most one of SNMP, Modbus and BACnet config may be present. With SNMP set, either
            // of the others fails; without it, both of the others together fails.
            if (snmpConfig != null
                    ? modbusConfig != null || bacnetConfig != null
                    : modbusConfig != null && bacnetConfig != null) {
                throw new InvalidParameterException(MessageKeys.POINT_INVALID_SNMP_MODBUS_BACNET);
            }

            if (snmpConfig != null) {
                // validate value source
                if (PointValueSource.SNMP != proxyConfig.getValueSource()
                        && PointValueSource.SNMP_GET_TABLE != proxyConfig.getValueSource()) {
                    throw new InvalidParameterException(MessageKeys.SNMP_INVALID_CONFIGURATION);
                }
                String normalRangeMinValue = snmpConfig.getNormalRangeMin();
                String normalRangeMaxValue = snmpConfig.getNormalRangeMax();
                final Double normalRangeMin = getDoubleValue(normalRangeMinValue);
                final Double normalRangeMax = getDoubleValue(normalRangeMaxValue);
                // The min must be strictly less than the max when both parse. Blank text is
                // allowed, but non-blank text that does not parse fails separately below.
                if (normalRangeMin != null && normalRangeMax != null && normalRangeMin >= normalRangeMax) {
                    throw new InvalidParameterException(MessageKeys.POINT_INVALID_NORMAL_RANGE);
                }
                if (!StringUtils.isNullOrBlank(normalRangeMinValue) && normalRangeMin == null) {
                    throw new InvalidParameterException(MessageKeys.POINT_INVALID_NORMAL_MIN);
                }
                if (!StringUtils.isNullOrBlank(normalRangeMaxValue) && normalRangeMax == null) {
                    throw new InvalidParameterException(MessageKeys.POINT_INVALID_NORMAL_MAX);
                }
            }

            if (modbusConfig != null) {
                // validate value source
                if (PointValueSource.MODBUS != proxyConfig.getValueSource()) {
                    throw new InvalidParameterException(MessageKeys.MODBUS_INVALID_CONFIGURATION);
                }

                PointType pointType = pointDto.getType();
                if (modbusConfig.getDataAddressValue() != null) {
                    String address = modbusConfig.getDataAddressValue();
                    // The regex requires exactly five digits with a leading 0 to 4, so "40001"
                    // passes and "50001" or "4001" fail.
                    if (!address.matches("^[0-4][0-9]{4}$")) { // fail if data address is not in format 0xxxx to 4xxxx
                        throw new InvalidParameterException(MessageKeys.MODBUS_INVALID_DATA_ADDRESS, address);
                    }
                    // fail if the address doesn't match the point type and writable
                    final boolean isWritable = pointDto.getWritable() != null && pointDto.getWritable();
                    // A writable BOOLEAN needs a 0xxxx address, and any other writable type needs
                    // 4xxxx. A read-only BOOLEAN accepts 0xxxx, 1xxxx or 2xxxx, and read-only
                    // non-boolean addresses are not restricted by type.
                    if (isWritable) {
                        if (PointType.BOOLEAN == pointType && !address.startsWith("0")) {
                            throw new InvalidParameterException(MessageKeys.MODBUS_INVALID_BOOLEAN_WRITABLE_ADDRESS, address);
                        } else if (PointType.BOOLEAN != pointType && !address.startsWith("4")) {
                            throw new InvalidParameterException(MessageKeys.MODBUS_INVALID_WRITABLE_ADDRESS, address);
                        }
                    } else {
                        if (PointType.BOOLEAN == pointType && !address.startsWith("0") && !address.startsWith("1") && !address.startsWith("2")) {
                            throw new InvalidParameterException(MessageKeys.MODBUS_INVALID_BOOLEAN_ADDRESS, address);
                        }
                    }
                }

                if (modbusConfig.getDataType() != null && PointType.NUMERIC != pointType) {
                    throw new InvalidParameterException(MessageKeys.MODBUS_INVALID_DATA_TYPE);
                }

                if (modbusConfig.getBeginningBit() != null) {
                    if (PointType.ENUM == pointType || PointType.NUMERIC_BITS == pointType) {
                        // The beginning bit is allowed only on ENUM and NUMERIC_BITS, with a range
                        // of 0 to 15 inclusive.
                        if (modbusConfig.getBeginningBit() < 0 || modbusConfig.getBeginningBit() > 15) {
                            throw new InvalidParameterException(MessageKeys.MODBUS_INVALID_BEGINNING_BIT);
                        }
                    } else {
                        throw new InvalidParameterException(MessageKeys.MODBUS_INVALID_BEGINNING_BIT_TYPE);
                    }
                }

                if (modbusConfig.getNumberOfBits() != null) {
                    if (PointType.ENUM == pointType || PointType.NUMERIC_BITS == pointType) {
                        // The number of bits is allowed only on ENUM and NUMERIC_BITS, with a
                        // range of 1 to 16 inclusive.
                        if (modbusConfig.getNumberOfBits() < 1 || modbusConfig.getNumberOfBits() > 16) {
                            throw new InvalidParameterException(MessageKeys.MODBUS_INVALID_NUMBER_OF_BITS);
                        }
                    } else {
                        throw new InvalidParameterException(MessageKeys.MODBUS_INVALID_NUMBER_OF_BITS_TYPE);
                    }
                }

                if (modbusConfig.getBitNumber() != null) {
                    if (PointType.REGISTER_BIT == pointType) {
                        // The bit number is allowed only on REGISTER_BIT, with a range of 0 to 15
                        // inclusive.
                        if (modbusConfig.getBitNumber() < 0 || modbusConfig.getBitNumber() > 15) {
                            throw new InvalidParameterException(MessageKeys.MODBUS_INVALID_BIT_NUMBER);
                        }
                    } else {
                        throw new InvalidParameterException(MessageKeys.MODBUS_INVALID_BIT_NUMBER_TYPE);
                    }
                }
            }

            if (bacnetConfig != null) {
                // validate value source
                if (PointValueSource.BACNET != proxyConfig.getValueSource()) {
                    throw new InvalidParameterException(MessageKeys.BACNET_INVALID_CONFIGURATION);
                }

                if (bacnetConfig.getObjectInstanceNumber() != null) {
                    // The allowed range is 0 to 4194302 inclusive, and null skips the check.
                    if (bacnetConfig.getObjectInstanceNumber() < 0 || bacnetConfig.getObjectInstanceNumber() > 4194302) {
                        throw new InvalidParameterException(MessageKeys.BACNET_INVALID_INSTANCE_NUMBER);
                    }
                }
            }
        } else {
            throw new InvalidParameterException(MessageKeys.POINT_MISSING_VALUE_SOURCE);
        }
    }

    /**
     * Validates the EnumValues by length and format to ensure they can be parsed
     *
     * @param enumValues - String of EnumValues taken from the value field on import or the enum range selection
     * on the point page. It must contain key:value combinations.
     */
    private void validateEnumValues(final String enumValues) {
        if (StringUtils.isNullOrBlank(enumValues)) {
            throw new InvalidParameterException(MessageKeys.POINT_MISSING_ENUMERATED_RANGE);
        }

        // parsing fails for badly formatted enum values
        EnumValuesUtils.getEnumValuesMap(enumValues);
    }

    /**
     * Validates that the passed point name is unique in the passed collection
     *
     * @param pointDto - DTO for which to validate name
     * @param pointEntity - PointEntity for which to validate name, null if creating
     * @param em - EntityManager for open transaction
     */
    private void validateUniquePointName(final PointDto pointDto, final PointEntity pointEntity, final EntityManager em) {
        if (StringUtils.isNullOrBlank(pointDto.getCollectionId())) {
            throw new InvalidParameterException(MessageKeys.POINT_COLLECTION_MISSING_ID);
        }
        PointEntity existingPoint = hibernatePointDao.findByNameAndCollection(pointDto.getName(), pointDto.getCollectionId(), em);
        if (existingPoint != null
                && (pointEntity == null || !existingPoint.getId().equals(pointEntity.getId()))) {
            throw new InvalidParameterException(MessageKeys.POINT_COLLECTION_NAME_EXISTS, pointDto.getName());
        }
    }

    /**
     * Validates the formula on a point by its value source.  Checks that CONSTANTs contain only a constant,
     * that DERIVED formulas contain no disallowed tokens, and that PROXY contains a single point reference
     * @param pointDto - point being validated
     * @param pointValueSource - value source of the point
     */
    private void validatePointFormula(final PointDto pointDto, final PointValueSource pointValueSource) {
        // The value source must be non-null here; validatePoint checks that before calling this.
        switch (pointValueSource) {
            case CONSTANT:
                if (!StringUtils.isNullOrBlank(pointDto.getProxyConfig().getDerivedFormula())) {
                    // Any token of the listed types makes a constant invalid, so a constant may
                    // hold only a literal.
                    Map<Integer, List<CollectionToken>> formulaTokens = CollectionFormulaParser
                            .getTokenValuesByType(pointDto.getProxyConfig().getDerivedFormula(),
                            new Integer[] {CollectionToken.TYPE_UNKNOWN, CollectionToken.FUNCTION_PREVIOUS_VALUE, CollectionToken.TYPE_REFERENCE, CollectionToken.TYPE_POINT_UUID});
                    // formula must not contain any of these tokens
                    if (!formulaTokens.isEmpty()) {
                        throw new InvalidParameterException(MessageKeys.POINT_CONSTANT_INVALID_FORMULA, pointDto.getName());
                    } else {
                        // strings must be delimited by quotes
                        String formula = pointDto.getProxyConfig().getDerivedFormula();
                        if (PointType.STRING == pointDto.getType()) {
                            // cannot just be empty strings
                            if (formula.length() < 2) {
                                throw new InvalidParameterException(MessageKeys.POINT_CONSTANT_INVALID_FORMULA, pointDto.getName());
                            }

                            // must start and end with quotes
                            if (!((formula.startsWith("\"") || formula.startsWith("'"))
                                    && (formula.endsWith("\"") || formula.endsWith("'")))) {
                                throw new InvalidParameterException(MessageKeys.POINT_CONSTANT_INVALID_FORMULA, pointDto.getName());
                            } else {
                                // The opening and closing quote must be the same kind, so "abc' is
                                // rejected.
                                if ((formula.startsWith("\"") && !formula.endsWith("\""))
                                        || (formula.startsWith("'") && !formula.endsWith("'"))) {
                                    throw new InvalidParameterException(MessageKeys.POINT_CONSTANT_INVALID_FORMULA, pointDto.getName());
                                }
                            }

                            // make sure any quotes inside the string are not unescaped before validating
                            formula = formula.substring(1, formula.length() - 1);
                            if (formula.matches("\"(?:\\\\\"|[^\"])*\"")
                                    || formula.matches("'(?:\\\\'|[^'])*'")) {
                                throw new InvalidParameterException(MessageKeys.POINT_CONSTANT_INVALID_FORMULA, pointDto.getName());
                            }
                        }
                        // constants are always writable
                        pointDto.setWritable(true);
                        validateWritableValue(pointDto, formula);
                    }
                } else {
                    // fail if a formula is not provided
                    throw new InvalidParameterException(MessageKeys.POINT_CONSTANT_NOT_SET, pointDto.getName());
                }
                break;
            case PROXY:
                if (!StringUtils.isNullOrBlank(pointDto.getProxyConfig().getDerivedFormula())) {
                    Map<Integer, List<CollectionToken>> formulaTokens = CollectionFormulaParser
                            .getTokenValuesByType(pointDto.getProxyConfig().getDerivedFormula(),
                            new Integer[] {CollectionToken.TYPE_POINT_UUID, CollectionToken.TYPE_REFERENCE});
                    List<CollectionToken> uuidTokens = formulaTokens.get(CollectionToken.TYPE_POINT_UUID);
                    List<CollectionToken> nameTokens = formulaTokens.get(CollectionToken.TYPE_REFERENCE);
                    // tokens should contain exactly one UUID or name token
                    if (CollectionUtils.isEmpty(uuidTokens)
                            && CollectionUtils.isEmpty(nameTokens)) {
                        throw new InvalidParameterException(MessageKeys.POINT_PROXY_NOT_SET, pointDto.getName());
                    }
                    if (CollectionUtils.isNotEmpty(uuidTokens)
                            && CollectionUtils.isNotEmpty(nameTokens)) {
                        throw new InvalidParameterException(MessageKeys.POINT_PROXY_INVALID_FORMULA, pointDto.getName());
                    }
                    if (CollectionUtils.isNotEmpty(uuidTokens) && uuidTokens.size() != 1) {
                        throw new InvalidParameterException(MessageKeys.POINT_PROXY_INVALID_FORMULA, pointDto.getName());
                    }
                    if (CollectionUtils.isNotEmpty(nameTokens) && nameTokens.size() != 1) {
                        throw new InvalidParameterException(MessageKeys.POINT_PROXY_INVALID_FORMULA, pointDto.getName());
                    }

                    String searchFor;
                    if (CollectionUtils.isNotEmpty(uuidTokens)) {
                        searchFor = "{" + uuidTokens.get(0).getName() + "}";
                    } else {
                        //noinspection ConstantConditions
                        searchFor = "{" + nameTokens.get(0).getName() + "}";
                    }
                    // After the single reference in braces is removed, only whitespace may remain.
                    // For example, "{abc} + 1" leaves "+ 1" and is rejected.
                    String removePointLookupTag = pointDto.getProxyConfig().getDerivedFormula()
                            .replace(searchFor, "").trim();
                    if (removePointLookupTag.length() > 0) {
                        throw new InvalidParameterException(MessageKeys.POINT_PROXY_INVALID_FORMULA, pointDto.getName());
                    }
                    // points must not proxy themselves
                    if (CollectionUtils.isNotEmpty(uuidTokens)
                            && uuidTokens.get(0).getName().equals(pointDto.getId())) {
                        throw new InvalidParameterException(MessageKeys.POINT_PROXY_INVALID_SELF_REFERENCE,
                                pointDto.getName());
                    }
                } else {
                    // fail if a formula is not provided
                    throw new InvalidParameterException(MessageKeys.POINT_PROXY_NOT_SET, pointDto.getName());
                }
                break;
            case DERIVED:
                String derivedFormula = pointDto.getProxyConfig().getDerivedFormula();
                if (!StringUtils.isNullOrBlank(derivedFormula)) {
                    final Map<Integer, List<CollectionToken>> formulaTokens = CollectionFormulaParser
                            .getTokenValuesByType(derivedFormula, new Integer[] {CollectionToken.TYPE_UNKNOWN});
                    // A derived formula may not contain any token of type 0. A blank derived
                    // formula is accepted here.
                    if (formulaTokens.containsKey(CollectionToken.TYPE_UNKNOWN)) {
                        // fail if the formula contains a disallowed token
                        throw new InvalidParameterException(MessageKeys.POINT_INVALID_FORMULA, pointDto.getName());
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Validates a formula's referenced points
     * @param pointDto - point DTO being validated
     * @param pointValueSource - source type for the point DTO
     * @param em - EntityManager for the open transaction
     */
    private void validatePointFormulaReferences(final PointDto pointDto, final PointValueSource pointValueSource, final EntityManager em) {
        if (PointValueSource.PROXY.equals(pointValueSource)) {
            validatePointsReferencedInFormula(pointDto, em);
        } else if (PointValueSource.DERIVED.equals(pointValueSource)) {
            String derivedFormula = pointDto.getProxyConfig().getDerivedFormula();
            if (!StringUtils.isNullOrBlank(derivedFormula)) {
                validatePointsReferencedInFormula(pointDto, em);
            }
        }
    }

    /**
     * Validates that a point is writable before it is set.  Validates numeric values, enum values against
     * the defined range and boolean values are true or false
     * Fails if point is not writable
     * @param pointDto - point DTO being tested for values to set
     * @param writableValue - value being set
     */
    private void validateWritableValue(final PointDto pointDto, final String writableValue) {
        // A null value is not checked. When writable is null, the point is neither rejected nor
        // type-checked. ENUM values are compared case-insensitively against the labels, and
        // BOOLEAN accepts only "true" or "false" in any case.
        if (writableValue != null) {
            if (Boolean.FALSE.equals(pointDto.getWritable())) {
                // point must be writable to set value
                throw new InvalidParameterException(MessageKeys.POINT_NOT_WRITABLE);
            } else if (Boolean.TRUE.equals(pointDto.getWritable())) {
                if (PointType.NUMERIC == pointDto.getType()) {
                    // verify value is numeric
                    try {
                        //noinspection ResultOfMethodCallIgnored
                        Double.parseDouble(writableValue);
                    } catch (NumberFormatException e) {
                        throw new InvalidParameterException(MessageKeys.POINT_INVALID_NUMERIC_VALUE, e);
                    }
                } else if (PointType.ENUM == pointDto.getType() && !StringUtils.isNullOrBlank(pointDto.getEnumValues())) {
                    // validate enum range
                    Map<Integer, String> enumValuesMap = EnumValuesUtils.getEnumValuesMap(pointDto.getEnumValues());
                    boolean matched = false;
                    for (String part : enumValuesMap.values()) {
                        if (part.equalsIgnoreCase(writableValue)) {
                            matched = true;
                            break;
                        }
                    }
                    if (!matched) {
                        throw new InvalidParameterException(MessageKeys.POINT_INVALID_VALUE, writableValue);
                    }
                } else if (PointType.BOOLEAN == pointDto.getType()) {
                    if (!("true".equalsIgnoreCase(writableValue) || "false".equalsIgnoreCase(writableValue))) {
                        throw new InvalidParameterException(MessageKeys.POINT_INVALID_BOOLEAN_VALUE);
                    }
                }
            }
        }
    }

    /**
     * "Infinity" and "-Infinity" are matched case-insensitively, so "INFINITY" also becomes
     * positive infinity. Any other text goes to parseDouble. Unparseable input such as "12abc"
     * yields null instead of an exception, and callers treat null as an invalid value.
     */
    private Double getDoubleValue(final String alarmLimit) {
        Double value = null;
        if (alarmLimit != null) {
            if (alarmLimit.equalsIgnoreCase("Infinity")) {
                value = Double.POSITIVE_INFINITY;
            } else if (alarmLimit.equalsIgnoreCase("-Infinity")) {
                value = Double.NEGATIVE_INFINITY;
            } else {
                try {
                    value = Double.parseDouble(alarmLimit);
                } catch (NumberFormatException ignored) { /* unparseable values return null */ }
            }
        }
        return value;
    }

    /**
     * Checks formula points to see if they are referencing the correct point type and proxies further down
     * @param pointDto - DTO of the point containing the source formula
     * @param em - EntityManager of the open transaction
     */
    private void validatePointsReferencedInFormula(final PointDto pointDto, final EntityManager em) {
        Map<Integer, List<CollectionToken>> formulaTokens = CollectionFormulaParser.getTokenValuesByType(
                pointDto.getProxyConfig().getDerivedFormula(), new Integer[] {CollectionToken.TYPE_POINT_UUID});
        List<CollectionToken> uuidTokens = formulaTokens.get(CollectionToken.TYPE_POINT_UUID);
        if (CollectionUtils.isNotEmpty(uuidTokens)) {
            // Each referenced point must exist, must have the same type as this point, and must
            // not lead back to this point. References to the point itself are skipped.
            for (CollectionToken uuidToken : uuidTokens) {
                if (uuidToken.getName().equals(pointDto.getId())) {
                    // ignore proxy reference to self
                    continue;
                }
                final PointDto referencedPoint = getPointInTransaction(uuidToken.getName(), true, em);
                if (referencedPoint == null) {
                    throw new InvalidParameterException(MessageKeys.POINT_INVALID_REFERENCE_ID_NOT_FOUND, uuidToken.getName());
                }
                if (pointDto.getType() != referencedPoint.getType()) {
                    throw new InvalidParameterException(MessageKeys.POINT_INVALID_REFERENCE_TYPE, pointDto.getType());
                }
                // SNMP and SNMP table points are treated as leaves, so the reference walk stops at
                // them.
                if (PointValueSource.SNMP != referencedPoint.getProxyConfig().getValueSource()
                        && PointValueSource.SNMP_GET_TABLE != referencedPoint.getProxyConfig().getValueSource()) {
                    // check non-SNMP references for circular references
                    validateCircularFormulaReferences(pointDto.getId(), referencedPoint, em);
                }
            }
        }
    }

    /**
     * Checks for circular references in formulas
     * @param basePointId - Id of the source point whose formula is being tested
     * @param pointDto - DTO of the point containing formula being tested
     * @param em - EntityManager for the open transaction
     */
    private void validateCircularFormulaReferences(final String basePointId, final PointDto pointDto,
                                                   final EntityManager em) {
        Map<Integer, List<CollectionToken>> formulaTokens = CollectionFormulaParser.getTokenValuesByType(
                pointDto.getProxyConfig().getDerivedFormula(), new Integer[] {CollectionToken.TYPE_POINT_UUID});
        List<CollectionToken> uuidTokens = formulaTokens.get(CollectionToken.TYPE_POINT_UUID);
        if (CollectionUtils.isNotEmpty(uuidTokens)) {
            for (CollectionToken uuidToken : uuidTokens) {
                if (uuidToken.getName().equals(pointDto.getId())) {
                    // ignore proxy reference to self
                    continue;
                }
                if (uuidToken.getName().equals(basePointId)) {
                    throw new InvalidParameterException(MessageKeys.POINT_INVALID_CIRCULAR_REFERENCE,
                            basePointId, pointDto.getPointPath());
                }
                final PointDto referencedPoint = getPointInTransaction(uuidToken.getName(), true, em);
                if (referencedPoint != null) {
                    if (PointValueSource.SNMP != referencedPoint.getProxyConfig().getValueSource()
                            && PointValueSource.SNMP_GET_TABLE != referencedPoint.getProxyConfig().getValueSource()) {
                        validateCircularFormulaReferences(basePointId, referencedPoint, em);
                    }
                }
            }
        }
    }

    /**
     * Applies the changes from a template point to an existing point
     *
     * @param dtoToUpdate - a point DTO to be updated from a template
     * @param dtoTemplate - a template DTO to be used to update the DTO from
     */
    void applyTemplateChanges(final PointDto dtoToUpdate, final PointDto dtoTemplate) {
        if (dtoToUpdate == null || dtoTemplate == null) {
            return;
        }

        // Only non-null template values are meant to be applied, so unset template fields leave
        // the point unchanged.
        templateChangesSvc.setValue(dtoTemplate.getName(), dtoToUpdate::setName);
        templateChangesSvc.setValue(dtoTemplate.getUnits(), dtoToUpdate::setUnits);
        templateChangesSvc.setValue(dtoTemplate.getPrecision(), dtoToUpdate::setPrecision);
        templateChangesSvc.setValue(dtoTemplate.getEnumValues(), dtoToUpdate::setEnumValues);
        templateChangesSvc.setValue(dtoTemplate.getEnabled(), dtoToUpdate::setEnabled);
        templateChangesSvc.setValue(dtoTemplate.getPropagateErrors(), dtoToUpdate::setPropagateErrors);
        templateChangesSvc.setValue(dtoTemplate.getConfidence(), dtoToUpdate::setConfidence);
        dtoToUpdate.setLiveValue(dtoTemplate.getLiveValue());
        dtoToUpdate.setSetLiveValue(dtoTemplate.getSetLiveValue());

        if (dtoTemplate.getAlarmConfig() != null) {
            dtoToUpdate.setAlarmConfig(applyTemplateChangesToAlarmConfig(
                    dtoToUpdate.getAlarmConfig(), dtoTemplate.getAlarmConfig()));
        }
        if (dtoTemplate.getWarningConfig() != null) {
            dtoToUpdate.setWarningConfig(applyTemplateChangesToAlarmConfig(
                    dtoToUpdate.getWarningConfig(), dtoTemplate.getWarningConfig()));
        }
        if (dtoTemplate.getHistoryConfig() != null) {
            dtoToUpdate.setHistoryConfig(applyTemplateChangesToHistoryConfig(dtoToUpdate.getHistoryConfig(),
                    dtoTemplate.getHistoryConfig()));
        }
        if (dtoTemplate.getProxyConfig() != null) {
            dtoToUpdate.setProxyConfig(applyTemplateChangesToProxyConfig(dtoToUpdate.getProxyConfig(),
                    dtoTemplate.getProxyConfig()));
        }

        if (dtoTemplate.getSnmpConfig() != null) {
            dtoToUpdate.setSnmpConfig(applyTemplateChangesToSnmpConfig(dtoToUpdate.getSnmpConfig(),
                    dtoTemplate.getSnmpConfig()));
        }

        if (dtoTemplate.getModbusConfig() != null) {
            dtoToUpdate.setModbusConfig(applyTemplateChangesToModbusConfig(dtoToUpdate.getModbusConfig(),
                    dtoTemplate.getModbusConfig()));
        }

        if (dtoTemplate.getBacnetConfig() != null) {
            dtoToUpdate.setBacnetConfig(applyTemplateChangesToBacnetConfig(dtoToUpdate.getBacnetConfig(),
                    dtoTemplate.getBacnetConfig()));
        }
    }

    /**
     * Applies any non-null values from the template AlarmConfig to the passed DTO
     *
     * @param toUpdate -  the AlarmConfig to be updated
     * @param template -  the AlarmConfig to apply values from
     */
    private PointDto.AlarmConfig applyTemplateChangesToAlarmConfig(PointDto.AlarmConfig toUpdate,
                                                        final PointDto.AlarmConfig template) {
        return templateChangesSvc.setupDto(template, toUpdate, new PointDto.AlarmConfig(), alarmConfig -> {
            templateChangesSvc.setValue(template.getEnabled(), alarmConfig::setEnabled);
            templateChangesSvc.setValue(template.getAlarmValues(), alarmConfig::setAlarmValues);
            templateChangesSvc.setValue(template.getLowLimitEnabled(), alarmConfig::setLowLimitEnabled);
            templateChangesSvc.setValue(template.getHighLimitEnabled(), alarmConfig::setHighLimitEnabled);
            templateChangesSvc.setValue(template.getLowLimit(), alarmConfig::setLowLimit);
            templateChangesSvc.setValue(template.getHighLimit(), alarmConfig::setHighLimit);
            templateChangesSvc.setValue(template.getAlarmClass(), alarmConfig::setAlarmClass);
            templateChangesSvc.setValue(template.getTimeDelay(), alarmConfig::setTimeDelay);
            templateChangesSvc.setValue(template.getDeadband(), alarmConfig::setDeadband);
            templateChangesSvc.setValue(template.getAlarmMessage(), alarmConfig::setAlarmMessage);
            templateChangesSvc.setValue(template.getNormalMessage(), alarmConfig::setNormalMessage);
            templateChangesSvc.setValue(template.getInstructions(), alarmConfig::setInstructions);
        });
    }

    /**
     * Applies any non-null values from the template HistoryConfig to the passed DTO
     *
     * @param toUpdate - the HistoryConfig to be updated
     * @param template - the HistoryConfig to apply values from
     */
    private PointDto.HistoryConfig applyTemplateChangesToHistoryConfig(PointDto.HistoryConfig toUpdate,
                                                          final PointDto.HistoryConfig template) {
        return templateChangesSvc.setupDto(template, toUpdate, new PointDto.HistoryConfig(), historyConfig -> {
            templateChangesSvc.setValue(template.getEnabled(), historyConfig::setEnabled);
            templateChangesSvc.setValue(template.getForceInterval(), historyConfig::setForceInterval);
            templateChangesSvc.setValue(template.getChangeTolerance(), historyConfig::setChangeTolerance);
            templateChangesSvc.setValue(template.getRecordCapacity(), historyConfig::setRecordCapacity);
            templateChangesSvc.setValue(template.getUnlimitedRecordCapacity(), historyConfig::setUnlimitedRecordCapacity);
        });
    }

    /**
     * Applies any non-null values from the template ProxyConfig to the passed DTO
     *
     * @param toUpdate  - the ProxyConfig to be updated
     * @param template -  the ProxyConfig to apply values from
     */
    private PointDto.ProxyConfig applyTemplateChangesToProxyConfig(PointDto.ProxyConfig toUpdate,
                                                      final PointDto.ProxyConfig template) {
        return templateChangesSvc.setupDto(template, toUpdate, new PointDto.ProxyConfig(), proxyConfig -> {
            templateChangesSvc.setValue(template.getValueSource(), proxyConfig::setValueSource);
            templateChangesSvc.setValue(template.getDerivedFormula(), proxyConfig::setDerivedFormula);
            templateChangesSvc.setValue(template.getValueConversion(), proxyConfig::setValueConversion);
            templateChangesSvc.setValue(template.getValueOffset(), proxyConfig::setValueOffset);
            templateChangesSvc.setValue(template.getValueScale(), proxyConfig::setValueScale);
        });
    }

    /**
     * Applies any non-null values from the template SnmpPointConfig to the passed DTO
     *
     * @param toUpdate - the SnmpPointConfig to be updated
     * @param template - the SnmpPointConfig to apply values from
     */
    private SnmpPointConfigDto applyTemplateChangesToSnmpConfig(SnmpPointConfigDto toUpdate,
                                                            final SnmpPointConfigDto template) {
        return templateChangesSvc.setupDto(template, toUpdate, new SnmpPointConfigDto(), snmpConfig -> {
            templateChangesSvc.setValue(template.getNormalRangeMax(), snmpConfig::setNormalRangeMax);
            templateChangesSvc.setValue(template.getNormalRangeMin(), snmpConfig::setNormalRangeMin);
            templateChangesSvc.setValue(template.getOutOfNormalLimit(), snmpConfig::setOutOfNormalLimit);
            templateChangesSvc.setValue(template.getOid(), snmpConfig::setOid);
            templateChangesSvc.setValue(template.getDataType(), snmpConfig::setDataType);
        });
    }

    /**
     * Applies any non-null values from the template ModbusPointConfig to the passed DTO
     *
     * @param toUpdate - the ModbusPointConfig to be updated
     * @param template - the ModbusPointConfig to apply values from
     */
    private ModbusPointConfigDto applyTemplateChangesToModbusConfig(ModbusPointConfigDto toUpdate,
                                                            final ModbusPointConfigDto template) {
        return templateChangesSvc.setupDto(template, toUpdate, new ModbusPointConfigDto(), modbusConfig -> {
            templateChangesSvc.setValue(template.getDataAddressValue(), modbusConfig::setDataAddressValue);
            templateChangesSvc.setValue(template.getDataType(), modbusConfig::setDataType);
            templateChangesSvc.setValue(template.getBeginningBit(), modbusConfig::setBeginningBit);
            templateChangesSvc.setValue(template.getNumberOfBits(), modbusConfig::setNumberOfBits);
            templateChangesSvc.setValue(template.getBitNumber(), modbusConfig::setBitNumber);
        });
    }

    /**
     * Applies any non-null values from the template BacnetPointConfig to the passed DTO
     *
     * @param toUpdate - the BacnetPointConfig to be updated
     * @param template - the BacnetPointConfig to apply values from
     */
    private BacnetPointConfigDto applyTemplateChangesToBacnetConfig(BacnetPointConfigDto toUpdate,
                                                            final BacnetPointConfigDto template) {
        return templateChangesSvc.setupDto(template, toUpdate, new BacnetPointConfigDto(), bacnetConfig -> {
            templateChangesSvc.setValue(template.getObjectType(), bacnetConfig::setObjectType);
            templateChangesSvc.setValue(template.getObjectInstanceNumber(), bacnetConfig::setObjectInstanceNumber);
            templateChangesSvc.setValue(template.getPropertyId(), bacnetConfig::setPropertyId);
        });
    }

    /**
     * Creates a new PointEntity populated with DTO values
     *
     * @param pointDto - PointDto containing point values
     * @param collectionEntity - The collection that owns the point
     * @return A new PointEntity created from dto values
     */
    public PointEntity convertToNewEntity(final PointDto pointDto, final CollectionEntity collectionEntity) {
        final PointEntity pointEntity = new PointEntity();
        pointEntity.setCollection(collectionEntity);
        pointEntity.setType(pointDto.getType());

        convertToExistingEntity(pointDto, pointEntity);

        BeanMappingUtils.setDefaultCreatedFields(pointEntity);

        pointEntity.setElectricalProperty(pointDto.getElectricalProperty());

        // Constants are always writable. Derived points are writable unless the DTO says false, so
        // null counts as writable. Other sources copy the DTO value as is.
        if (PointValueSource.CONSTANT == pointEntity.getValueSource()) {
            pointEntity.setWritable(true);
        } else if (PointValueSource.DERIVED == pointEntity.getValueSource()) {
            pointEntity.setWritable(!Boolean.FALSE.equals(pointDto.getWritable()));
        } else {
            pointEntity.setWritable(pointDto.getWritable());
        }

        // The collection is checked only after mapping, so a null collection still fails with
        // POINT_MISSING_COLLECTION and no entity is returned.
        if (collectionEntity == null) {
            throw new InvalidParameterException(MessageKeys.POINT_MISSING_COLLECTION, pointDto.getName());
        }
        pointEntity.setCollection(collectionEntity);
        return pointEntity;
    }

    /**
     * Maps properties from dto into an existing PointEntity
     *
     * @param pointDto - PointDto containing values to be copied into the existing PointEntity
     * @param pointEntity - PointEntity to be updated with values from the DTO
     */
    public void convertToExistingEntity(final PointDto pointDto, final PointEntity pointEntity) {
        BeanMappingUtils.setDefaultUpdatedFields(pointEntity);
        OptimisticLockingHelper.validateVersion(pointDto, pointEntity);

        // AlarmConfig and HistoryConfig can be null; in that case the values already set on the entity are left as they are

        pointEntity.setName(pointDto.getName());
        pointEntity.setGddId(pointDto.getGddId());
        pointEntity.setEnabled(pointDto.getEnabled());
        pointEntity.setPropagateErrors(pointDto.getPropagateErrors());

        // do not change units if unit conversion is enabled (not none) and the current units are fahrenheit/celsius
        if (UnitConversion.NONE == configurationService.getConfiguration().getUnitConversion()
                || !((SystemUnits.FAHRENHEIT == pointEntity.getUnits())
                || (SystemUnits.CELSIUS == pointEntity.getUnits()))) {
            pointEntity.setUnits(pointDto.getUnits());
        }
        pointEntity.setPointPrecision(pointDto.getPrecision());
        pointEntity.setEnumValues(pointDto.getEnumValues());
        pointEntity.setConfidence(pointDto.getConfidence());

        final PointDto.AlarmConfig alarmConfig = pointDto.getAlarmConfig();
        if (alarmConfig != null) {
            pointEntity.setAlarmEnabled(alarmConfig.getEnabled());
            pointEntity.setAlarmLowEnabled(alarmConfig.getLowLimitEnabled());
            pointEntity.setAlarmHighEnabled(alarmConfig.getHighLimitEnabled());

            // numeric points are alarm enabled when either limit is enabled
            if (PointType.NUMERIC == pointEntity.getType()) {
                boolean alarmEnabled = Boolean.TRUE.equals(alarmConfig.getLowLimitEnabled()) || Boolean.TRUE.equals(alarmConfig.getHighLimitEnabled());
                pointEntity.setAlarmEnabled(alarmEnabled);
            }

            pointEntity.setAlarmValues(StringUtils.join(alarmConfig.getAlarmValues(), ",", false));

            // Limits that do not parse leave the stored limit unchanged. Parsed limits are
            // converted from the DTO units into the stored units when needed.
            if (getDoubleValue(alarmConfig.getHighLimit()) != null) {
                pointEntity.setAlarmHighLimit(getConvertedValue(pointEntity, pointDto, alarmConfig.getHighLimit()));
            }

            if (getDoubleValue(alarmConfig.getLowLimit()) != null) {
                pointEntity.setAlarmLowLimit(getConvertedValue(pointEntity, pointDto, alarmConfig.getLowLimit()));
            }

            // The alarm class must be non-null here. validateCreateUpdate replaces a missing one
            // before this is called.
            pointEntity.setAlarmClass(BeanMappingUtils.getTransientEntity(AlarmClassEntity.class, alarmConfig.getAlarmClass().getId()));
            pointEntity.setAlarmTimeDelay(alarmConfig.getTimeDelay());
            pointEntity.setAlarmDeadband(alarmConfig.getDeadband());
            pointEntity.setAlarmMessage(alarmConfig.getAlarmMessage());
            pointEntity.setAlarmNormalMessage(alarmConfig.getNormalMessage());
            pointEntity.setAlarmInstructions(alarmConfig.getInstructions());
        }

        final PointDto.AlarmConfig warningConfig = pointDto.getWarningConfig();

        if (warningConfig != null) {
            pointEntity.setWarningEnabled(warningConfig.getEnabled());
            pointEntity.setWarningLowEnabled(warningConfig.getLowLimitEnabled());
            pointEntity.setWarningHighEnabled(warningConfig.getHighLimitEnabled());

            if (PointType.NUMERIC.equals(pointEntity.getType())) {
                // numeric points are warning enabled when either limit is enabled
                boolean warningEnabled = Boolean.TRUE.equals(warningConfig.getLowLimitEnabled()) || Boolean.TRUE.equals(warningConfig.getHighLimitEnabled());
                pointEntity.setWarningEnabled(warningEnabled);
            }

            pointEntity.setWarningValues(StringUtils.join(warningConfig.getAlarmValues(), ",", false));

            if (getDoubleValue(warningConfig.getHighLimit()) != null) {
                pointEntity.setWarningHighLimit(getConvertedValue(pointEntity, pointDto, warningConfig.getHighLimit()));
            }

            if (getDoubleValue(warningConfig.getLowLimit()) != null) {
                pointEntity.setWarningLowLimit(getConvertedValue(pointEntity, pointDto, warningConfig.getLowLimit()));
            }

            pointEntity.setWarningClass(BeanMappingUtils.getTransientEntity(AlarmClassEntity.class, warningConfig.getAlarmClass().getId()));
            pointEntity.setWarningTimeDelay(warningConfig.getTimeDelay());
            pointEntity.setWarningDeadband(warningConfig.getDeadband());
            pointEntity.setWarningMessage(warningConfig.getAlarmMessage());
            pointEntity.setWarningNormalMessage(warningConfig.getNormalMessage());
            pointEntity.setWarningInstructions(warningConfig.getInstructions());
        }

        final PointDto.HistoryConfig historyConfig = pointDto.getHistoryConfig();
        if (historyConfig != null) {
            pointEntity.setHistoryEnabled(historyConfig.getEnabled());
            pointEntity.setHistoryForceInterval(historyConfig.getForceInterval());
            // The change tolerance is stored only while history is enabled; otherwise the previous
            // or default value remains.
            if (Boolean.TRUE.equals(historyConfig.getEnabled())) {
                pointEntity.setHistoryChangeTolerance(historyConfig.getChangeTolerance());
            }
            pointEntity.setHistoryRecordCapacity(historyConfig.getRecordCapacity());
            pointEntity.setUnlimitedRecordCapacity(historyConfig.getUnlimitedRecordCapacity());
        }

        final PointDto.ProxyConfig proxyConfig = pointDto.getProxyConfig();
        if (proxyConfig != null) {
            pointEntity.setValueSource(proxyConfig.getValueSource());
            pointEntity.setDerivedFormula(proxyConfig.getDerivedFormula());
            pointEntity.setValueConversion(proxyConfig.getValueConversion());
            pointEntity.setValueOffset(proxyConfig.getValueOffset());
            pointEntity.setValueScale(proxyConfig.getValueScale());
            // when "enabled" is not set, derive it from the value source
            if (proxyConfig.getValueSource() != null && pointDto.getEnabled() == null) {
                switch (proxyConfig.getValueSource()) {
                    case CONSTANT:
                    case PROXY:
                    case DERIVED:
                        pointEntity.setEnabled(!StringUtils.isNullOrBlank(proxyConfig.getDerivedFormula()));
                        break;
                    case SNMP:
                        pointEntity.setEnabled(false);
                        break;
                    default:
                }
            }
        }

        final SnmpPointConfigDto snmpConfig = pointDto.getSnmpConfig();
        if (snmpConfig != null) {
            pointEntity.setSnmpOid(snmpConfig.getOid());
            pointEntity.setSnmpDataType(snmpConfig.getDataType());
            pointEntity.setNormalRangeMax(snmpConfig.getNormalRangeMax());
            pointEntity.setNormalRangeMin(snmpConfig.getNormalRangeMin());
            pointEntity.setOutOfNormalLimit(snmpConfig.getOutOfNormalLimit());
        }

        final ModbusPointConfigDto modbusConfig = pointDto.getModbusConfig();
        if (modbusConfig != null) {
            pointEntity.setDataAddressValue(modbusConfig.getDataAddressValue());
            pointEntity.setModbusDataType(modbusConfig.getDataType());
            pointEntity.setBeginningBit(modbusConfig.getBeginningBit());
            pointEntity.setNumberOfBits(modbusConfig.getNumberOfBits());
            pointEntity.setBitNumber(modbusConfig.getBitNumber());
        }

        final BacnetPointConfigDto bacnetConfig = pointDto.getBacnetConfig();
        if (bacnetConfig != null) {
            pointEntity.setObjectType(bacnetConfig.getObjectType());
            pointEntity.setObjectInstanceNumber(bacnetConfig.getObjectInstanceNumber());
            pointEntity.setPropertyId(bacnetConfig.getPropertyId());
        }

        // Defaults are applied last so they fill only the values that are still null after
        // mapping.
        setDefaultEntityValues(pointEntity);
    }

    private void setDefaultEntityValues(final PointEntity pointEntity) {
        // fill in default values for any entity values that are still unset
        String defaultAlarmMessage = LocaleService.formatMessage(MessageKeys.POINT_DEFAULT_ALARM_MESSAGE);
        String defaultAlarmRtnMessage = LocaleService.formatMessage(MessageKeys.POINT_DEFAULT_ALARM_RETURN_TO_NORMAL_MESSAGE);
        String defaultWarningMessage = LocaleService.formatMessage(MessageKeys.POINT_DEFAULT_WARNING_MESSAGE);
        String defaultWarningRtnMessage = LocaleService.formatMessage(MessageKeys.POINT_DEFAULT_WARNING_RETURN_TO_NORMAL_MESSAGE);

        templateChangesSvc.setDefaultValue(pointEntity::setEnabled, pointEntity.getEnabled(), DEFAULT_ENABLED_STATE);
        templateChangesSvc.setDefaultValue(pointEntity::setPropagateErrors, pointEntity.getPropagateErrors(), DEFAULT_PROPAGATE_ERRORS);
        templateChangesSvc.setDefaultValue(pointEntity::setAlarmEnabled, pointEntity.getAlarmEnabled(), DEFAULT_ALARM_ENABLED_STATE);
        templateChangesSvc.setDefaultValue(pointEntity::setAlarmLowEnabled, pointEntity.getAlarmLowEnabled(), DEFAULT_ALARM_ENABLED_STATE);
        templateChangesSvc.setDefaultValue(pointEntity::setAlarmHighEnabled, pointEntity.getAlarmHighEnabled(), DEFAULT_ALARM_ENABLED_STATE);
        templateChangesSvc.setDefaultValue(pointEntity::setAlarmDeadband, pointEntity.getAlarmDeadband(), DEFAULT_ALARM_DEADBAND);
        templateChangesSvc.setDefaultValue(pointEntity::setAlarmClass, pointEntity.getAlarmClass(),
                BeanMappingUtils.getTransientEntity(AlarmClassEntity.class, DEFAULT_ALARM_CLASS));
        templateChangesSvc.setDefaultValue(pointEntity::setAlarmMessage, pointEntity.getAlarmMessage(), defaultAlarmMessage);
        templateChangesSvc.setDefaultValue(pointEntity::setAlarmNormalMessage, pointEntity.getAlarmNormalMessage(), defaultAlarmRtnMessage);

        templateChangesSvc.setDefaultValue(pointEntity::setWarningEnabled, pointEntity.getWarningEnabled(), DEFAULT_ALARM_ENABLED_STATE);
        templateChangesSvc.setDefaultValue(pointEntity::setWarningLowEnabled, pointEntity.getWarningLowEnabled(), DEFAULT_ALARM_ENABLED_STATE);
        templateChangesSvc.setDefaultValue(pointEntity::setWarningHighEnabled, pointEntity.getWarningHighEnabled(), DEFAULT_ALARM_ENABLED_STATE);
        templateChangesSvc.setDefaultValue(pointEntity::setWarningDeadband, pointEntity.getWarningDeadband(), DEFAULT_ALARM_DEADBAND);
        templateChangesSvc.setDefaultValue(pointEntity::setWarningClass, pointEntity.getWarningClass(),
                BeanMappingUtils.getTransientEntity(AlarmClassEntity.class, DEFAULT_ALARM_CLASS));
        templateChangesSvc.setDefaultValue(pointEntity::setWarningMessage, pointEntity.getWarningMessage(), defaultWarningMessage);
        templateChangesSvc.setDefaultValue(pointEntity::setWarningNormalMessage, pointEntity.getWarningNormalMessage(), defaultWarningRtnMessage);

        templateChangesSvc.setDefaultValue(pointEntity::setNormalRangeMax, pointEntity.getNormalRangeMax(), DEFAULT_NORMAL_RANGE_MAX);
        templateChangesSvc.setDefaultValue(pointEntity::setNormalRangeMin, pointEntity.getNormalRangeMin(), DEFAULT_NORMAL_RANGE_MIN);

        templateChangesSvc.setDefaultValue(pointEntity::setHistoryEnabled, pointEntity.getHistoryEnabled(), DEFAULT_HISTORY_ENABLED_STATE);
        templateChangesSvc.setDefaultValue(pointEntity::setHistoryForceInterval, pointEntity.getHistoryForceInterval(), DEFAULT_HISTORY_FORCE_INTERVAL);
        templateChangesSvc.setDefaultValue(pointEntity::setHistoryChangeTolerance, pointEntity.getHistoryChangeTolerance(), DEFAULT_HISTORY_CHANGE_TOLERANCE);
        templateChangesSvc.setDefaultValue(pointEntity::setHistoryRecordCapacity, pointEntity.getHistoryRecordCapacity(), DEFAULT_HISTORY_RECORD_CAPACITY);
        templateChangesSvc.setDefaultValue(pointEntity::setUnlimitedRecordCapacity, pointEntity.getUnlimitedRecordCapacity(), DEFAULT_HISTORY_UNLIMITED_CAPACITY);

        // Modbus defaults depend on the point type, and BACnet defaults on the source. The
        // defaults are object type ANALOG_INPUT and instance number 0.
        if (pointEntity.getValueSource() == PointValueSource.MODBUS) {
            if (PointType.ENUM == pointEntity.getType() || PointType.NUMERIC_BITS == pointEntity.getType()) {
                templateChangesSvc.setDefaultValue(pointEntity::setBeginningBit, pointEntity.getBeginningBit(), DEFAULT_MODBUS_BEGINNING_BIT);
                templateChangesSvc.setDefaultValue(pointEntity::setNumberOfBits, pointEntity.getNumberOfBits(), DEFAULT_MODBUS_NUMBER_OF_BITS);
            }
            if (PointType.NUMERIC == pointEntity.getType()) {
                templateChangesSvc.setDefaultValue(pointEntity::setModbusDataType, pointEntity.getModbusDataType(), DEFAULT_MODBUS_DATA_TYPE);
            }
            if (PointType.REGISTER_BIT == pointEntity.getType()) {
                templateChangesSvc.setDefaultValue(pointEntity::setBitNumber, pointEntity.getBitNumber(), DEFAULT_MODBUS_BIT_NUMBER);
            }
        }

        if (pointEntity.getValueSource() == PointValueSource.BACNET) {
            templateChangesSvc.setDefaultValue(pointEntity::setObjectType, pointEntity.getObjectType(), DEFAULT_BACNET_OBJECT_TYPE);
            templateChangesSvc.setDefaultValue(pointEntity::setObjectInstanceNumber, pointEntity.getObjectInstanceNumber(), DEFAULT_BACNET_OBJECT_INSTANCE_NUMBER);
        }
    }

    /**
     * Converts a list of point entities to a list of point DTOs
     *
     * @param pointEntityList - List of PointEntity containing values to be converted into DTOs
     * @param getMinimalData - set false to return values in all fields, or true to omit minor fields
     * @return List of PointDto containing entity values
     */
    List<PointDto> convertToDtoList(final List<PointEntity> pointEntityList, boolean getMinimalData) {
        List<PointDto> pointDtos = null;
        // Unlike the cached variant, an empty or null input returns null here, not an empty list.
        if (CollectionUtils.isNotEmpty(pointEntityList)) {
            pointDtos = new ArrayList<>();
            for (PointEntity pointEntity : pointEntityList) {
                pointDtos.add(convertToDto(pointEntity, getMinimalData));
            }
        }
        return pointDtos;
    }

    /**
     * converts to point DTO list for list of pointEntities
     * uses cached values from CachedValueService and uses parallel stream
     *
     * @param pointEntities point entities
     * @param getMinimalData - set false to return values in all fields, or true to omit minor fields
     * @return point dto list
     */
    private List<PointDto> convertToDtoListUsingCachedValues(List<PointEntity> pointEntities, boolean getMinimalData) {
        List<PointDto> pointDtos = new ArrayList<>();
        if (CollectionUtils.isNotEmpty(pointEntities)) {
            // This map lets proxy point lookups during conversion find points already loaded here
            // instead of opening a new transaction.
            Map<String, PointEntity> pointEntityIdMap = new HashMap<>();
            for (PointEntity pointEntity : pointEntities) {
                if (pointEntity != null && pointEntity.getId() != null)
                    pointEntityIdMap.put(pointEntity.getId(), pointEntity);
            }

            // Cached values are fetched once for the whole list so that every conversion sees the
            // same snapshot.
            CachedValuesDto cachedValues = cachedValueService.getCachedValues(new CachedValueService.CacheType[] {
                    CachedValueService.CacheType.POINT_VALUE, CachedValueService.CacheType.POINT_STATUS,
                    CachedValueService.CacheType.COMPONENT_STATUS, CachedValueService.CacheType.LAST_POLL});
            // Conversion runs on a parallel stream, so anything convertToDtoUsingCachedValues
            // calls must tolerate concurrent use. Null entries are dropped. An empty or null input
            // gives an empty list.
            pointDtos = pointEntities.parallelStream()
                    .filter(Objects::nonNull)
                    .map(pointEntity -> convertToDtoUsingCachedValues(pointEntity, getMinimalData, pointEntityIdMap, cachedValues))
                    .collect(Collectors.toList());
        }

        return pointDtos;
    }

    /**
     * Converts a PointEntity into a PointDto without cached lookups
     *
     * @param pointEntity a point entity object to be transformed
     * @param getMinimalData Set true to return minimal data. If set to true, only essential data is returned. Otherwise, complete data is set.
     * @return A PointDto containing entity values
     */
    public PointDto convertToDto(final PointEntity pointEntity, boolean getMinimalData) {
        return convertToDtoUsingCachedValues(pointEntity, getMinimalData, null, null);
    }

    /**
     * Both alarm and warning references to the removed class are moved to the default class in the
     * caller's transaction.
     */
    void resetAlarmClassInTransaction(final AlarmClassEntity removedClass, final AlarmClassEntity defaultAlarmClass, final EntityManager em) {
        hibernatePointDao.resetAlarmClass(removedClass, defaultAlarmClass, em);
        hibernatePointDao.resetWarningClass(removedClass, defaultAlarmClass, em);
    }

    /**
     * Converts a PointEntity into a PointDto
     *
     * @param pointEntity a point entity object to be transformed
     * @param getMinimalData Set true to return minimal data. If set to true, only essential data is returned. Otherwise, complete data is set.
     * @param pointEntityIdMap a map of point ids to point entities for efficient lookups during the conversion
     * @param cachedValues cached values used for live values, statuses and polls
     * @return A PointDto with live value from cache
     */
    public PointDto convertToDtoUsingCachedValues(final PointEntity pointEntity, boolean getMinimalData,
                                                  final Map<String, PointEntity> pointEntityIdMap, final CachedValuesDto cachedValues) {
        if (pointEntity == null) {
            return null;
        }

        PointDto pointDto = new PointDto();
        BeanMappingUtils.convertBaseEntityToBaseDto(pointEntity, pointDto);

        pointDto.setPointPath(buildPointPath(pointEntity));
        pointDto.setName(pointEntity.getName());
        pointDto.setGddId(pointEntity.getGddId());
        pointDto.setCollectionId(pointEntity.getCollection() != null ? pointEntity.getCollection().getId() : null);
        pointDto.setType(pointEntity.getType());
        pointDto.setElectricalProperty(pointEntity.getElectricalProperty());
        pointDto.setEnabled(pointEntity.getEnabled());
        pointDto.setWritable(pointEntity.getWritable());

        // get cached live value
        pointDto.setLiveValue(cachedValueService.getPointLiveValue(pointEntity.getId(), cachedValues));

        // get cached point status
        PointStatusDto pointStatus = cachedValueService.getPointStatus(pointEntity.getId(), cachedValues);
        if (pointStatus != null) {
            pointDto.setStatus(pointStatus.getStatus());
            if (ComponentStatus.FAULT.equals(pointStatus.getStatus())) {
                pointDto.setFaultCause(pointStatus.getFaultCause());
            }
        }

        pointDto.setConfidence(getPointConfidence(pointEntity));

        PointDto.HistoryConfig historyConfig = new PointDto.HistoryConfig();
        historyConfig.setEnabled(pointEntity.getHistoryEnabled());
        historyConfig.setForceInterval(pointEntity.getHistoryForceInterval());
        historyConfig.setChangeTolerance(pointEntity.getHistoryChangeTolerance());
        historyConfig.setRecordCapacity(pointEntity.getHistoryRecordCapacity());
        historyConfig.setUnlimitedRecordCapacity(pointEntity.getUnlimitedRecordCapacity());
        pointDto.setHistoryConfig(historyConfig);

        PointDto.ProxyConfig proxyConfig = new PointDto.ProxyConfig();
        proxyConfig.setValueSource(pointEntity.getValueSource());
        proxyConfig.setDerivedFormula(pointEntity.getDerivedFormula());
        proxyConfig.setValueConversion(pointEntity.getValueConversion());
        proxyConfig.setValueOffset(pointEntity.getValueOffset());
        proxyConfig.setValueScale(pointEntity.getValueScale());
        pointDto.setProxyConfig(proxyConfig);

        UnitConversion unitConversion = configurationService.getConfiguration().getUnitConversion();
        if (UnitConversion.NONE.equals(unitConversion)) {
            pointDto.setUnits(pointEntity.getUnits());
        } else {
            // The display format follows the point precision. A precision of 2 gives "%.2f", so a
            // cached 68 °F shown under METRIC becomes "20.00". A null precision gives "%.0f".
            final String format = pointEntity.getPointPrecision() != null ? "%." + pointEntity.getPointPrecision() + "f" : "%.0f";

            if (SystemUnits.FAHRENHEIT.equals(pointEntity.getUnits()) && UnitConversion.METRIC.equals(unitConversion)) {
                pointDto.setUnits(SystemUnits.CELSIUS);
                if (pointDto.getLiveValue() != null) {
                    pointDto.setLiveValue(String.format(format, CommonUtils.convertToCelsius(getDoubleValue(pointDto.getLiveValue()))));
                }
            } else if (SystemUnits.CELSIUS.equals(pointEntity.getUnits()) && UnitConversion.ENGLISH.equals(unitConversion)) {
                pointDto.setUnits(SystemUnits.FAHRENHEIT);
                if (pointDto.getLiveValue() != null) {
                    pointDto.setLiveValue(String.format(format, CommonUtils.convertToFahrenheit(getDoubleValue(pointDto.getLiveValue()))));
                }
            } else {
                pointDto.setUnits(pointEntity.getUnits());
            }
        }


        pointDto.setPrecision(pointEntity.getPointPrecision());
        pointDto.setEnumValues(pointEntity.getEnumValues());
        pointDto.setPropagateErrors(pointEntity.getPropagateErrors());
        if (!getMinimalData) {
            CollectionEntity collectionEntity = pointEntity.getCollection();
            if (collectionEntity != null) {
                if (collectionEntity.getCircuit() != null) {
                    pointDto.setCircuit(circuitService.convertToDtoUsingCachedValues(collectionEntity.getCircuit(), true, pointEntityIdMap, cachedValues));
                    pointDto.setDevice(deviceService.convertToDtoUsingCachedValues(collectionEntity.getCircuit().getDevice(), true, cachedValues));
                    // set location from the circuit's device
                    pointDto.setLocation(pointDto.getDevice().getLocation());
                } else if (collectionEntity.getDevice() != null) {
                    pointDto.setDevice(deviceService.convertToDtoUsingCachedValues(collectionEntity.getDevice(), true, cachedValues));
                    // set location from the device
                    pointDto.setLocation(pointDto.getDevice().getLocation());
                } else if (collectionEntity.getRack() != null) {
                    pointDto.setRack(rackService.convertToDtoUsingCachedValues(collectionEntity.getRack(), true, cachedValues));
                    // set location from the rack
                    pointDto.setLocation(pointDto.getRack().getLocation());
                } else if (collectionEntity.getGroup() != null) {
                    pointDto.setGroup(groupService.convertToDtoUsingCachedValues(collectionEntity.getGroup(), true, cachedValues));
                    // set location from the group
                    pointDto.setLocation(pointDto.getGroup().getLocation());
                } else if (collectionEntity.getTenant() != null) {
                    pointDto.setTenant(tenantService.convertToDtoUsingCachedValues(collectionEntity.getTenant(), true, cachedValues));
                }
            }
            proxyConfig.setProxyPoint(convertProxyPointToDto(pointEntity, pointEntityIdMap, cachedValues));

            PointDto.AlarmConfig alarmConfig = new PointDto.AlarmConfig();
            alarmConfig.setEnabled(pointEntity.getAlarmEnabled());
            // Alarm values are stored comma-joined. An empty string reads back as null, not as an
            // empty list.
            alarmConfig.setAlarmValues((pointEntity.getAlarmValues() != null && pointEntity.getAlarmValues().length() != 0) ?  Arrays.asList(pointEntity.getAlarmValues().split(",")) : null);
            alarmConfig.setLowLimitEnabled(pointEntity.getAlarmLowEnabled());
            alarmConfig.setHighLimitEnabled(pointEntity.getAlarmHighEnabled());
            pointDto.setAlarmConfig(alarmConfig);

            String lowLimit = pointEntity.getAlarmLowLimit();
            String highLimit = pointEntity.getAlarmHighLimit();

            // Units are compared by reference, which is valid for enum constants. They differ only
            // when the display units were swapped above, so the stored limits are converted back
            // into the displayed units.
            if (pointEntity.getUnits() != pointDto.getUnits()) {
                lowLimit = convertToSystemUnit(pointEntity.getUnits(), lowLimit, true);
                highLimit = convertToSystemUnit(pointEntity.getUnits(), highLimit, true);
            }

            alarmConfig.setLowLimit(lowLimit);
            alarmConfig.setHighLimit(highLimit);

            if (pointEntity.getAlarmClass() != null) {
                alarmConfig.setAlarmClass(alarmClassService.convertToDto(pointEntity.getAlarmClass()));
            }
            alarmConfig.setTimeDelay(pointEntity.getAlarmTimeDelay());
            alarmConfig.setDeadband(pointEntity.getAlarmDeadband());
            alarmConfig.setAlarmMessage(pointEntity.getAlarmMessage());
            alarmConfig.setNormalMessage(pointEntity.getAlarmNormalMessage());
            alarmConfig.setInstructions(pointEntity.getAlarmInstructions());

            PointDto.AlarmConfig warningConfig = new PointDto.AlarmConfig();
            pointDto.setWarningConfig(warningConfig);
            warningConfig.setEnabled(pointEntity.getWarningEnabled());
            warningConfig.setAlarmValues((pointEntity.getWarningValues() != null && pointEntity.getWarningValues().length() != 0) ?  Arrays.asList(pointEntity.getWarningValues().split(",")) : null);
            warningConfig.setLowLimitEnabled(pointEntity.getWarningLowEnabled());
            warningConfig.setHighLimitEnabled(pointEntity.getWarningHighEnabled());

            String warningLowLimit = pointEntity.getWarningLowLimit();
            String warningHighLimit = pointEntity.getWarningHighLimit();

            if (pointEntity.getUnits() != pointDto.getUnits()) {
                warningLowLimit = convertToSystemUnit(pointEntity.getUnits(), warningLowLimit, true);
                warningHighLimit = convertToSystemUnit(pointEntity.getUnits(), warningHighLimit, true);
            }
            warningConfig.setLowLimit(warningLowLimit);
            warningConfig.setHighLimit(warningHighLimit);
            if (pointEntity.getWarningClass() != null) {
                warningConfig.setAlarmClass(alarmClassService.convertToDto(pointEntity.getWarningClass()));
            }
            warningConfig.setTimeDelay(pointEntity.getWarningTimeDelay());
            warningConfig.setDeadband(pointEntity.getWarningDeadband());
            warningConfig.setAlarmMessage(pointEntity.getWarningMessage());
            warningConfig.setNormalMessage(pointEntity.getWarningNormalMessage());
            warningConfig.setInstructions(pointEntity.getWarningInstructions());

            boolean setLastSuccessfulPoll = false;

            if (PointValueSource.SNMP == proxyConfig.getValueSource()) {
                setLastSuccessfulPoll = true;
                SnmpPointConfigDto snmpConfig = new SnmpPointConfigDto();
                snmpConfig.setNormalRangeMax(pointEntity.getNormalRangeMax());
                snmpConfig.setNormalRangeMin(pointEntity.getNormalRangeMin());
                snmpConfig.setOutOfNormalLimit(pointEntity.getOutOfNormalLimit());
                snmpConfig.setOid(pointEntity.getSnmpOid());
                snmpConfig.setDataType(pointEntity.getSnmpDataType());
                pointDto.setSnmpConfig(snmpConfig);
            } else if (PointValueSource.SNMP_GET_TABLE == proxyConfig.getValueSource()) {
                SnmpPointConfigDto snmpConfig = new SnmpPointConfigDto();
                snmpConfig.setOid(pointEntity.getSnmpOid());
                pointDto.setSnmpConfig(snmpConfig);
            } else if (PointValueSource.MODBUS == proxyConfig.getValueSource()) {
                setLastSuccessfulPoll = true;
                ModbusPointConfigDto modbusConfig = new ModbusPointConfigDto();
                modbusConfig.setDataAddressValue(pointEntity.getDataAddressValue());
                modbusConfig.setDataType(pointEntity.getModbusDataType());
                modbusConfig.setBeginningBit(pointEntity.getBeginningBit());
                modbusConfig.setNumberOfBits(pointEntity.getNumberOfBits());
                modbusConfig.setBitNumber(pointEntity.getBitNumber());
                pointDto.setModbusConfig(modbusConfig);
            } else if (PointValueSource.BACNET == proxyConfig.getValueSource()) {
                setLastSuccessfulPoll = true;
                BacnetPointConfigDto bacnetConfig = new BacnetPointConfigDto();
                bacnetConfig.setObjectType(pointEntity.getObjectType());
                bacnetConfig.setObjectInstanceNumber(pointEntity.getObjectInstanceNumber());
                bacnetConfig.setPropertyId(pointEntity.getPropertyId());
                pointDto.setBacnetConfig(bacnetConfig);
            }

            // just a note that the collectionId used here is required to be the device's collectionId and not the point's collectionId
            if (setLastSuccessfulPoll) {
                if (pointDto.getDevice() != null) {
                    proxyConfig.setLastSuccessfulPoll(cachedValueService.getLastSuccessfulPoll(pointDto.getDevice().getCollectionId(), cachedValues));
                }
            }
        }

        return pointDto;
    }

    /**
     *  gets the confidence value for the point if it is not null
     * @param pointEntity point entity object
     * @return confidence value or if null, set accordingly
     */
    private ValueConfidence getPointConfidence(PointEntity pointEntity) {
        ValueConfidence confidence = null;
        if (pointEntity != null) {
            confidence = pointEntity.getConfidence();
            // When no confidence is stored, it is derived from the source: CALCULATED for derived
            // points, CONSTANT for constants, otherwise null.
            if (confidence == null) {
                if (PointValueSource.DERIVED.equals(pointEntity.getValueSource())) {
                    confidence = ValueConfidence.CALCULATED;
                }
                else if (PointValueSource.CONSTANT.equals(pointEntity.getValueSource())) {
                    confidence = ValueConfidence.CONSTANT;
                }
            }
        }
        return confidence;
    }

    /**
     * Returns a points proxied point as a DTO, if the point uses a proxy formula
     *
     * @param pointEntity - Point to get proxy point for
     * @param pointEntityIdMap - points to search
     * @param cachedValues - cached values
     * @return The proxied PointDto, or null if there is no proxy point formula
     */
    PointDto convertProxyPointToDto(final PointEntity pointEntity, final Map<String, PointEntity> pointEntityIdMap,
                                    final CachedValuesDto cachedValues) {
        PointDto proxyPoint = null;
        String proxyId = getProxyPointId(pointEntity);
        if (proxyId != null) {
            // When the proxied point is not in the supplied map, it is loaded in a separate
            // transaction. If the proxied id is missing, null is returned.
            if (pointEntityIdMap != null && pointEntityIdMap.containsKey(proxyId)) {
                proxyPoint = convertToDtoUsingCachedValues(pointEntityIdMap.get(proxyId), true,
                        null, cachedValues);
            } else {
                proxyPoint = HibernateTransactionManager.executeAndReturn(em -> {
                    final PointEntity proxyPointEntity = hibernatePointDao.findById(proxyId, em);
                    return convertToDtoUsingCachedValues(proxyPointEntity, true, null, cachedValues);
                });
            }
        }
        return proxyPoint;
    }

    /**
     * Returns a points remote proxy id
     *
     * @param pointEntity - Point to get proxy point UUID for
     * @return The proxied point's UUID, or null if the formula does not contain a proxy point UUID
     */
    String getProxyPointId(final PointEntity pointEntity) {
        String proxyId = null;
        // The first token of type 9 in the formula is taken as the proxied id, and non-PROXY
        // points or points without a collection give null.
        if (PointValueSource.PROXY.equals(pointEntity.getValueSource())
                && pointEntity.getCollection() != null) {
            String proxyFormula = pointEntity.getDerivedFormula();
            if (proxyFormula != null) {
                Map<Integer, List<CollectionToken>> formulaTokens = CollectionFormulaParser.getTokenValuesByType(
                        proxyFormula, new Integer[] {CollectionToken.TYPE_POINT_UUID});
                if (CollectionUtils.isNotEmpty(formulaTokens.get(CollectionToken.TYPE_POINT_UUID))) {
                    proxyId = formulaTokens.get(CollectionToken.TYPE_POINT_UUID).get(0).getName();
                }
            }
        }
        return proxyId;
    }

    /**
     * Constructs a point's full path name
     * @param pointEntity - PointEntity for which to get the full path
     * @return Full path name of the point
     */
    private String buildPointPath(final PointEntity pointEntity) {
        String path = "";
        final CollectionEntity collectionEntity = pointEntity.getCollection();
        // Device is checked before rack, circuit, group and tenant, so the first parent found
        // decides the prefix.
        if (collectionEntity.getDevice() != null) {
            path += deviceService.buildDevicePath(collectionEntity.getDevice());
        } else if (collectionEntity.getRack() != null) {
            path += rackService.buildRackPath(collectionEntity.getRack());
        } else if (collectionEntity.getCircuit() != null) {
            path += circuitService.buildCircuitPath(collectionEntity.getCircuit());
        } else if (collectionEntity.getGroup() != null) {
            path += groupService.buildGroupPath(collectionEntity.getGroup());
        } else if (collectionEntity.getTenant() != null) {
            path += collectionEntity.getTenant().getName();
        }

        if (!StringUtils.isNullOrBlank(path)) {
            path += "/";
        }

        path += pointEntity.getName();
        return path;
    }

    /**
     * Creates a system point for the given System point type and formula.
     * System points created by this method are enabled derived points that are not writable
     * and have a precision of 0
     *
     * @param name - name of the system point to create
     * @param formula - Collection formula to use as derived formula
     * @param type - point type
     * @return a system PointDto populated with settings
     */
    public PointDto createSystemPointDto(final String name, final String formula, final PointType type) {
        // System points are derived, not writable and enabled, with precision 0; deletePoint
        // refuses to remove this shape.
        final PointDto pointDto = new PointDto();
        pointDto.setName(name);
        pointDto.setType(type);
        pointDto.setEnabled(true);
        pointDto.setWritable(false);
        pointDto.setPropagateErrors(true);
        pointDto.setPrecision(0);

        final PointDto.ProxyConfig proxyConfig = new PointDto.ProxyConfig();
        proxyConfig.setValueSource(PointValueSource.DERIVED);
        proxyConfig.setDerivedFormula(formula);
        pointDto.setProxyConfig(proxyConfig);
        return pointDto;
    }

    /**
     * Creates a system point for the given System point type and formula.
     * System points created by this method are enabled derived points that are not writable
     * and have a precision of 0
     *
     * @param name - name of the system point to create
     * @param formula - Collection formula to use as derived formula
     * @param type - point type
     * @param collection - Entity to set as the parent collection
     * @return a system PointEntity populated with settings
     */
    public PointEntity createSystemPointEntity(final String name, final String formula, final PointType type,
                                               final CollectionEntity collection) {
        final PointDto pointDto = createSystemPointDto(name, formula, type);
        return convertToNewEntity(pointDto, collection);
    }

    public PointService(final HibernatePointDao hibernatePointDao, final NiagaraPointDao niagaraPointDao,
                        final TemplateChangesService templateChangesSvc,
                        @Lazy final AlarmClassService alarmClassService,
                        @Lazy final RackService rackService,
                        @Lazy final CircuitService circuitService,
                        @Lazy final DeviceService deviceService,
                        @Lazy final GroupService groupService,
                        @Lazy final TenantService tenantService,
                        @Lazy final ConfigurationService configurationService,
                        @Lazy final PointCsvParser pointCsvParser,
                        @Lazy final LocationService locationService) {
        this.hibernatePointDao = hibernatePointDao;
        this.niagaraPointDao = niagaraPointDao;
        this.templateChangesSvc = templateChangesSvc;
        this.alarmClassService = alarmClassService;
        this.rackService = rackService;
        this.circuitService = circuitService;
        this.deviceService = deviceService;
        this.groupService = groupService;
        this.tenantService = tenantService;
        this.configurationService = configurationService;
        this.pointCsvParser = pointCsvParser;
        this.locationService = locationService;
    }

    /**
     * Get derived formula if not null.  Default is "0" if none
     *
     * @param pointDto - the point record
     * @return the derived formula or 0
     */
    public String getFormulaWithDefault(PointDto pointDto) {
        // A missing DTO, proxy config or formula all give "0".
        if (pointDto != null
            && pointDto.getProxyConfig() != null
            && pointDto.getProxyConfig().getDerivedFormula() != null) {
            return pointDto.getProxyConfig().getDerivedFormula();
        }
        return "0";
    }

    /**
     * Converts the limit value to the given system units
     *
     * @param pointEntity - entity whose units are the target units
     * @param pointDto - DTO whose units the limit is given in
     * @param limit which is represented in pointDto units which potentially requires conversion
     * @return the converted limit
     */
    private String getConvertedValue(final PointEntity pointEntity, final PointDto pointDto, final String limit) {
        String convertedVal = limit;
        if (isPerformConversion(pointEntity, pointDto)) {
            convertedVal = convertToSystemUnit(pointEntity.getUnits(), convertedVal);
        }
        return convertedVal;
    }

    /**
     * Converts the value to the given system units
     *
     * @param unit - target unit
     * @param value - value to convert
     * @return the converted value
     */
    private String convertToSystemUnit(final SystemUnits unit, final String value) {
        return convertToSystemUnit(unit, value, false);
    }

    /**
     * Converts the value to the given system units
     *
     * @param unit - target unit
     * @param value - value to convert
     * @param reverse - true to convert from the given unit instead
     * @return the converted value
     */
    private String convertToSystemUnit(final SystemUnits unit, final String value, final boolean reverse) {
        String convertedVal = value;
        if (value != null) {
            if (SystemUnits.FAHRENHEIT.equals(unit)) {
                convertedVal = Double.toString(reverse ? CommonUtils.convertToCelsius(getDoubleValue(value)) : CommonUtils.convertToFahrenheit(getDoubleValue(value)));
            } else if (SystemUnits.CELSIUS.equals(unit)) {
                convertedVal = Double.toString(reverse ? CommonUtils.convertToFahrenheit(getDoubleValue(value)) : CommonUtils.convertToCelsius(getDoubleValue(value)));
            }
        }
        return convertedVal;
    }

    /**
     * Checks whether the unit conversion is needed for the limit value
     *
     * @param pointEntity - entity with the stored units
     * @param pointDto - DTO with the incoming units
     * @return true if a conversion is needed
     */
    private boolean isPerformConversion(final PointEntity pointEntity, final PointDto pointDto) {
        // Conversion is needed when the stored and incoming units differ, or when the incoming
        // units are the opposite of the configured display system. For example, with METRIC
        // configured, a Fahrenheit limit coming in is converted even if the stored units are also
        // Fahrenheit.
        return (pointEntity.getUnits() != pointDto.getUnits())
                || (UnitConversion.METRIC == configurationService.getConfiguration().getUnitConversion() && SystemUnits.FAHRENHEIT == pointDto.getUnits())
                || (UnitConversion.ENGLISH == configurationService.getConfiguration().getUnitConversion() && SystemUnits.CELSIUS == pointDto.getUnits());
    }

    /**
     * Gets the collection ID by the entity name
     */
    private String getCollectionIdByEntityName(final String entityName, final PointDto pointDto) {
        return HibernateTransactionManager.executeAndReturn(em -> hibernatePointDao.findCollectionIdByEntityName(entityName, pointDto, em));
    }

    /**
     * Gets the existing point by name and collection ID
     */
    private PointDto getPointByNameAndCollectionId(final String name, final String id) {
        return HibernateTransactionManager.executeAndReturn(em -> {
            PointDto pointDto = null;
            PointEntity pointEntity = hibernatePointDao.findByNameAndCollection(name, id, em);
            if (pointEntity != null) {
                pointDto = convertToDto(pointEntity, false);
            }
            return pointDto;
        });
    }

    public String exportToCsv(final Query query) throws IOException {
        QueryResult<PointDto> points;
        // Only the read is synchronized; CSV conversion runs outside the lock.
        synchronized (this) {
            points = getPoints(query);
        }
        return pointCsvParser.convertToCsv(points.getResults());
    }

    public BatchResultDto importFromCsv(String csv) throws IOException {
        BatchResultDto batchResultDto = new BatchResultDto();
        Map<String, String> groupPathMap = groupService.getGroupPathMap();
        CommonCsvParser.CsvParseResult<PointDto> parseResult = pointCsvParser.parseCsv(csv, groupPathMap);
        batchResultDto.setNumberMatched(parseResult.getRows().size());
        int numProcessed = 0;
        synchronized (this) {
            if (!parseResult.getRows().isEmpty()) {
                CaseInsensitiveMap<String, String> locationNameToIdMap = locationService.getLocationNameToIdMap();

                for (CommonCsvParser.CsvParseResult.Row<PointDto> row : parseResult.getRows()) {
                    PointDto pointDto = row.getDto();
                    try {
                        if (row.failed()) {
                            batchResultDto.addErrorMessage(null, LocaleService.formatMessage(MessageKeys.GENERAL_ROW_LABEL,
                                    row.getRowNumber()), row.getMessage());
                        } else if (pointDto == null) {
                            throw new InvalidParameterException(MessageKeys.CSV_PARSE_UNABLE_TO_PARSE_ROW);
                        } else if (pointDto.getPointPath() != null && pointDto.getLocation() != null) {
                            locationService.setLocationIdFromNameLookup(pointDto.getLocation(), locationNameToIdMap);
                            // At least two path segments are needed. "Dev/Temp" gives entity "Dev"
                            // and point "Temp". A circuit path takes the device name from segment
                            // 1, so it needs at least three segments. A shorter path throws, and
                            // the row is recorded as failed.
                            String[] pointPathValues = pointDto.getPointPath().split("/");
                            String entityName = pointPathValues[pointPathValues.length - 2];
                            String pointName = pointPathValues[pointPathValues.length - 1];
                            PointParentType pointParentType = pointDto.getPointParentType();
                            if (pointParentType == PointParentType.CIRCUIT) {
                                String deviceName = pointPathValues[1];
                                pointDto.setDevice(deviceService.getDeviceByNameAndLocation(deviceName, pointDto.getLocation().getId()));
                            }
                            String collectionId = getCollectionIdByEntityName(entityName, pointDto);
                            if (collectionId == null) {
                                throw new InvalidParameterException(MessageKeys.CSV_PARSE_UNABLE_TO_PARSE_ROW);
                            }
                            PointDto existing = getPointByNameAndCollectionId(pointName, collectionId);
                            if (existing == null) {
                                throw new InvalidParameterException(MessageKeys.POINT_ID_NOT_FOUND, pointDto.getId());
                            }
                            // A merge failure is only logged, and the import continues with the
                            // unmerged row.
                            try {
                                pointDto = CommonUtils.mergeObjects(pointDto, existing);
                            } catch (Exception e) {
                                EvoLogger.warning("Error while merging imported point and existing point: pointName = " + pointDto.getName() + " " + e);
                            }
                            // Identity, collection, version and the full proxy config always come
                            // from the stored point, so an import cannot move a point or change
                            // its source.
                            pointDto.setId(existing.getId());
                            pointDto.setCollectionId(existing.getCollectionId());
                            pointDto.setVersion(existing.getVersion());
                            pointDto.setProxyConfig(existing.getProxyConfig());
                            if (existing.getProxyConfig() != null
                                    && existing.getProxyConfig().getValueSource() == PointValueSource.CONSTANT) {
                                pointDto.getProxyConfig().setDerivedFormula(existing.getProxyConfig().getDerivedFormula());
                            }

                            // For SNMP points, only the normal-range fields and the out-of-normal
                            // limit are taken from the import. The stored SNMP config must be
                            // present.
                            if (existing.getProxyConfig() != null
                                    && existing.getProxyConfig().getValueSource() == PointValueSource.SNMP) {
                                SnmpPointConfigDto existingSnmpConfig = existing.getSnmpConfig();
                                SnmpPointConfigDto updatedSnmpConfig = pointDto.getSnmpConfig();
                                existingSnmpConfig.setNormalRangeMin(updatedSnmpConfig.getNormalRangeMin());
                                existingSnmpConfig.setNormalRangeMax(updatedSnmpConfig.getNormalRangeMax());
                                existingSnmpConfig.setOutOfNormalLimit(updatedSnmpConfig.getOutOfNormalLimit());
                                pointDto.setSnmpConfig(existingSnmpConfig);
                            }

                            // Enum ranges are never changed by import.
                            if (existing.getType() != null && existing.getType() == PointType.ENUM) {
                                pointDto.setEnumValues(existing.getEnumValues());
                            }
                            updatePoint(pointDto);
                            numProcessed++;
                        } else {
                            throw new InvalidParameterException(MessageKeys.CSV_PARSE_UNABLE_TO_PARSE_ROW);
                        }
                    } catch (Exception ex) {
                        String errorMessage = ex.getLocalizedMessage() == null ? LocaleService.formatMessage(MessageKeys.GENERAL_UNKNOWN_ERROR) : ex.getLocalizedMessage();
                        batchResultDto.addErrorMessage(null, LocaleService.formatMessage(MessageKeys.GENERAL_ROW_LABEL,
                                row.getRowNumber()), errorMessage);
                        EvoLogger.warning("Error processing CSV: " + ex.getMessage(), ex);
                    }
                }
            }
        }
        batchResultDto.setNumberProcessed(numProcessed);
        return batchResultDto;
    }
}
