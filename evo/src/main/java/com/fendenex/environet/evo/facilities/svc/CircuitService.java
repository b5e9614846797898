/*
 * Manages circuits that belong to devices: creating, reading, updating, linking or splitting
 * poles, deleting, and bulk CSV import and export. Each write runs inside a
 * HibernateTransactionManager transaction that supplies an EntityManager. The write validates the
 * DTO, maps it onto a CircuitEntity and the CollectionEntity of output points that the circuit
 * owns, then brings the tenant's circuit list, the rack association and a Niagara component for
 * the collection into line. Reads turn entities into DTOs and fill point values and statuses from
 * one cached-value snapshot taken per list. createCircuit, updateCircuit, importFromCsv and
 * exportToCsv lock on the service instance. An update that changes the pole count merges following
 * circuits in or splits this one into single-pole circuits.
 */
package com.fendenex.environet.evo.facilities.svc;

import com.fendenex.common.CaseInsensitiveMap;
import com.fendenex.common.util.CommonUtils;
import com.fendenex.common.util.StringUtils;
import com.fendenex.environet.evo.EvoLogger;
import com.fendenex.environet.evo.data.HibernateTransactionManager;
import com.fendenex.environet.evo.facilities.data.HibernateCircuitDao;
import com.fendenex.environet.evo.facilities.data.entity.CircuitEntity;
import com.fendenex.environet.evo.facilities.data.entity.CollectionEntity;
import com.fendenex.environet.evo.facilities.data.entity.DeviceEntity;
import com.fendenex.environet.evo.facilities.data.entity.PointEntity;
import com.fendenex.environet.evo.facilities.data.entity.RackFeedEntity;
import com.fendenex.environet.evo.facilities.data.entity.TenantEntity;
import com.fendenex.environet.evo.facilities.jaxrs.dto.CachedValuesDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.CircuitDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.CollectionDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.DeviceDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.NiagaraComponentDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.PointDto;
import com.fendenex.environet.evo.itequipment.data.entity.RackEntity;
import com.fendenex.environet.evo.itequipment.jaxrs.dto.RackDto;
import com.fendenex.environet.evo.itequipment.jaxrs.dto.RackFeedDto;
import com.fendenex.environet.evo.itequipment.svc.RackFeedService;
import com.fendenex.environet.evo.itequipment.svc.RackService;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.jaxrs.dto.BaseDto;
import com.fendenex.environet.evo.jaxrs.dto.BatchResultDto;
import com.fendenex.environet.evo.locale.svc.LocaleService;
import com.fendenex.environet.evo.locale.svc.MessageKeys;
import com.fendenex.environet.evo.query.Query;
import com.fendenex.environet.evo.query.QueryResult;
import com.fendenex.environet.evo.svc.BeanMappingUtils;
import com.fendenex.environet.evo.svc.CommonCsvParser;
import com.fendenex.environet.evo.svc.OptimisticLockingHelper;
import com.fendenex.environet.evo.svc.TemplateChangesService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaUpdate;
import javax.persistence.criteria.Root;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

/**
 * Spring-managed service. Every public read and write either opens its own transaction or takes
 * the caller's EntityManager through the InTransaction variants, so callers that already hold a
 * transaction must use those variants and not the public wrappers.
 */
@Service
public class CircuitService {

    /**
     * Injected eagerly through the constructor. The formula service fills in derived point
     * formulas, the DAO owns circuit persistence, and the Niagara service mirrors each circuit's
     * collection as an external component.
     */
    private final CircuitFormulaService circuitFormulaService;
    private final HibernateCircuitDao hibernateCircuitDao;
    private final NiagaraComponentService niagaraComponentService;
    private final RackFeedService rackFeedService;
    private final TemplateChangesService templateChangesSvc;

    /**
     * The lazy collaborators come in as Spring lazy-resolution proxies, so each real bean is
     * looked up on its first call and not while this service is being constructed.
     */
    @Lazy
    private final CircuitCsvParser circuitCsvParser;
    @Lazy
    private final CollectionService collectionService;
    @Lazy
    private final DeviceService deviceService;
    @Lazy
    private final PointService pointService;
    @Lazy
    private final RackCircuitAssociationService rackCircuitAssociationService;
    @Lazy
    private final RackService rackService;
    @Lazy
    private final TenantService tenantService;

    /**
     * A process-wide singleton taken from its own static accessor rather than injected. It
     * supplies the status and value snapshots used when DTOs are filled.
     */
    private final CachedValueService cachedValueService = CachedValueService.getInstance();

    /**
     * The new circuit is created under the instance lock in one transaction, and its id comes back
     * as the result. The circuit is then read again by id in a separate transaction, so the DTO
     * returned reflects what was persisted, including generated ids and the mapped points.
     */
    public CircuitDto createCircuit(CircuitDto circuitDto) {
        String circuitId;
        synchronized (this) {
            circuitId = HibernateTransactionManager.executeAndReturn(
                    em -> createCircuitEntityInTransaction(circuitDto, em));
        }
        return getCircuit(circuitId);
    }

    /**
     * Entry point for callers that already hold a transaction. The entity is created and
     * validated, then fetched again through the DAO. The device DTO is loaded so the Niagara
     * component can be named and parented. The circuit is added to its tenant's list when one is
     * set. Finally the rack association is brought into line, with null passed as the previous
     * rack and feed because a new circuit had none. The device id must resolve, which
     * validateCreateUpdate checks first.
     */
    public String createCircuitEntityInTransaction(CircuitDto circuitDto, EntityManager em) {
        CircuitEntity createdCircuitEntity = createCircuitEntityInTransaction(circuitDto, false, em);
        CircuitEntity circuitEntity = hibernateCircuitDao.findById(createdCircuitEntity.getId(), em);
        DeviceDto deviceDto = deviceService.getDeviceInTransaction(circuitDto.getDevice().getId(), em);
        niagaraComponentService.createNiagaraComponent(convertToNiagaraComponentDto(circuitEntity, deviceDto));
        if (circuitEntity.getTenant() != null) {
            updateCircuitOnTenant(circuitEntity, circuitEntity.getTenant().getId(), em);
        }
        rackCircuitAssociationService.updateCircuitAssociationInTransaction(circuitEntity, null, null, em);
        return circuitEntity.getId();
    }

    /**
     * Validates, maps and persists a new circuit without touching the tenant, the rack association
     * or Niagara. Unlinking calls this directly and handles those steps itself. When isLinkUnlink
     * is true, the overlap check against circuits already on the device is skipped. Output
     * formulas are filled in only after the first persist, and then written with a second update.
     */
    CircuitEntity createCircuitEntityInTransaction(
            CircuitDto circuitDto, boolean isLinkUnlink, EntityManager em) {
        validateCreateUpdate(circuitDto, null, isLinkUnlink, em);
        CircuitEntity circuitEntity = convertToNewEntity(circuitDto);
        hibernateCircuitDao.create(circuitEntity, em);
        if (CollectionUtils.isNotEmpty(circuitEntity.getCollection().getOutputPoints())) {
            circuitFormulaService.updateCircuitOutputFormulas(circuitEntity);
            hibernateCircuitDao.update(circuitEntity, em);
        }
        return circuitEntity;
    }

    /**
     * Parses the CSV and processes the rows one by one. Each row is created, or merged into an
     * existing circuit with the same name on the same device when updateExisting is set. A failure
     * in one row is recorded under that row's label and the loop moves on, so numberMatched counts
     * every parsed row, failed ones included, while numberProcessed counts only the rows that were
     * written. The whole import holds the instance lock.
     */
    public BatchResultDto importFromCsv(String csv, boolean updateExisting) throws IOException {
        BatchResultDto batchResultDto = new BatchResultDto();
        synchronized (this) {
            CommonCsvParser.CsvParseResult<CircuitDto> parseResult = circuitCsvParser.parseCsv(csv);
            batchResultDto.setNumberMatched(parseResult.getRows().size());
            int numProcessed = 0;

            if (CollectionUtils.isNotEmpty(parseResult.getRows())) {
                // Both path maps are loaded once before the loop and are never refreshed, so a
                // rack or device created elsewhere during the import cannot be found by a later
                // row. Lookups ignore case.
                CaseInsensitiveMap<String, String> rackPathToIdMap = rackService.getRackPathToIdMap();
                CaseInsensitiveMap<String, String> devicePathToIdMap = deviceService.getDevicePathToIdMap();
                for (CommonCsvParser.CsvParseResult.Row<CircuitDto> row : parseResult.getRows()) {
                    CircuitDto circuitDto = row.getDto();
                    try {
                        // A row the parser already marked as failed carries the parser's own
                        // message. The continue skips both the validation below and the processed
                        // counter.
                        if (row.failed()) {
                            batchResultDto.addErrorMessage(null, LocaleService.formatMessage(
                                    MessageKeys.GENERAL_ROW_LABEL, row.getRowNumber()), row.getMessage());
                            continue;
                        } else if (circuitDto == null) {
                            throw new InvalidParameterException(MessageKeys.CSV_PARSE_UNABLE_TO_PARSE_ROW);
                        } else if (StringUtils.isNullOrBlank(circuitDto.getName())) {
                            throw new InvalidParameterException(MessageKeys.CIRCUIT_MISSING_NAME);
                        } else if (circuitDto.getDevice() == null
                                || StringUtils.isNullOrBlank(circuitDto.getDevice().getName())) {
                            throw new InvalidParameterException(MessageKeys.CIRCUIT_MISSING_DEVICE);
                        } else if (circuitDto.getDevice().getLocation() == null
                                || StringUtils.isNullOrBlank(circuitDto.getDevice().getLocation().getName())) {
                            throw new InvalidParameterException(MessageKeys.CIRCUIT_MISSING_DEVICE_LOCATION);
                        }

                        // The device key is location name, a slash, then device name. For example,
                        // location "Room 1" and device "PDU-A" give "Room 1/PDU-A", which also
                        // matches "room 1/pdu-a" because the map ignores case. The resolved id is
                        // written back into the DTO so that later steps work by id.
                        String devicePath = circuitDto.getDevice().getLocation().getName()
                                + "/" + circuitDto.getDevice().getName();
                        if (!devicePathToIdMap.containsKey(devicePath)) {
                            throw new InvalidParameterException(MessageKeys.DEVICE_PATH_NOT_FOUND, devicePath);
                        }

                        String devId = devicePathToIdMap.get(devicePath);
                        circuitDto.getDevice().setId(devId);

                        // Rack columns follow three cases. If the rack name is blank and a
                        // location object is present but its name is blank, the circuit is to be
                        // detached from its rack. If only one of the rack name and the location
                        // name is filled, the row is an error. If both are filled, they are
                        // resolved through the rack path map in the same way as the device path.
                        boolean removeRackAssociation = false;
                        if (circuitDto.getRack() != null) {
                            if (StringUtils.isNullOrBlank(circuitDto.getRack().getName())
                                    && circuitDto.getRack().getLocation() != null
                                    && StringUtils.isNullOrBlank(circuitDto.getRack().getLocation().getName())) {
                                removeRackAssociation = true;
                            } else if (StringUtils.isNullOrBlank(circuitDto.getRack().getName())
                                    || circuitDto.getRack().getLocation() == null
                                    || StringUtils.isNullOrBlank(circuitDto.getRack().getLocation().getName())) {
                                throw new InvalidParameterException(MessageKeys.CIRCUIT_MISSING_RACK_NAME_OR_LOCATION);
                            }
                            if (removeRackAssociation) {
                                // Clearing the rack on the incoming DTO keeps a create from
                                // attaching one. For updates, the template merge leaves the rack
                                // alone when the template's rack is null, so clearing it there
                                // needs the separate step below.
                                circuitDto.setRack(null);
                            } else {
                                String rackPath = circuitDto.getRack().getLocation()
                                        .getName() + "/" + circuitDto.getRack().getName();
                                if (!rackPathToIdMap.containsKey(rackPath)) {
                                    throw new InvalidParameterException(MessageKeys.RACK_PATH_NOT_FOUND, rackPath);
                                }
                                String rackId = rackPathToIdMap.get(rackPath);
                                circuitDto.getRack().setId(rackId);
                            }
                        }

                        // A circuit is matched by its name together with the resolved device id.
                        // Nothing found means create. A match with updateExisting off is an error.
                        // A match with updateExisting on merges the CSV values onto the stored DTO
                        // and saves it through updateCircuit.
                        CircuitDto existingDto = getByNameAndDeviceId(circuitDto.getName(), circuitDto.getDevice().getId());
                        if (existingDto == null) {
                            createCircuit(circuitDto);
                        } else if (!updateExisting) {
                            throw new InvalidParameterException(MessageKeys.CIRCUIT_ALREADY_EXISTS);
                        } else {
                            applyTemplateChangesToCircuit(existingDto, circuitDto);

                            // A non-blank position label replaces any stored position. The numeric
                            // position is nulled so that placement validation turns the label back
                            // into an index against the device's enclosure layout.
                            if (!StringUtils.isNullOrBlank(circuitDto.getPositionLabel())) {
                                existingDto.setPositionLabel(circuitDto.getPositionLabel());
                                existingDto.setPosition(null);
                            }

                            // Needed because the rack was nulled on the template above, and
                            // applyTemplateChangesToCircuit treats a null template rack as no
                            // change.
                            if (removeRackAssociation) {
                                existingDto.setRack(null);
                            }
                            updateCircuit(existingDto);
                        }
                        numProcessed += 1;
                    } catch (Exception ex) {
                        // An exception without a localized message falls back to the generic
                        // unknown-error text, so every failed row still gets a readable reason.
                        // The full exception goes to the warning log.
                        String errorMessage = ex.getLocalizedMessage() == null
                                ? LocaleService.formatMessage(MessageKeys.GENERAL_UNKNOWN_ERROR)
                                : ex.getLocalizedMessage();
                        batchResultDto.addErrorMessage(null, LocaleService.formatMessage(
                                MessageKeys.GENERAL_ROW_LABEL, row.getRowNumber()), errorMessage);
                        EvoLogger.warning("Error processing CSV: " + ex.getMessage(), ex);
                    }
                }
            }
            batchResultDto.setNumberProcessed(numProcessed);
        }
        return batchResultDto;
    }

    /**
     * Only the database read holds the instance lock. The CSV conversion of the loaded DTOs runs
     * after the lock is released.
     */
    public String exportToCsv(Query query) throws IOException {
        QueryResult<CircuitDto> circuits;
        synchronized (this) {
            circuits = getCircuitsWithDetails(query);
        }
        return circuitCsvParser.convertToCsv(circuits.getResults());
    }

    /**
     * Builds a map that ignores case, keyed by the full circuit path of device path, a slash and
     * circuit name. Values are full DTOs built without cached values. Two circuits whose paths
     * differ only by case share one key, and the later one in the DAO's order replaces the
     * earlier.
     */
    CaseInsensitiveMap<String, CircuitDto> getCircuitPathToDtoMap() {
        CaseInsensitiveMap<String, CircuitDto> circuitPathToIdMap = new CaseInsensitiveMap<>();
        HibernateTransactionManager.execute(em -> {
            List<CircuitEntity> circuitEntities = hibernateCircuitDao.find(em);
            if (CollectionUtils.isNotEmpty(circuitEntities)) {
                circuitEntities.forEach(circuitEntity -> circuitPathToIdMap.put(
                        buildCircuitPath(circuitEntity), convertToDto(circuitEntity, false)));
            }
        });
        return circuitPathToIdMap;
    }

    public QueryResult<CircuitDto> getCircuitsWithDetails(Query query) {
        // When the query carries allowed prefilter values for id, only those rows are fetched from
        // the database. Otherwise every circuit is loaded, and the whole query is applied in
        // memory by Query.executeQuery after the transaction ends.
        List<String> filterIds = query == null ? null : query.getAllowedPrefilterValues("id", String.class);
        // BEGIN TXN
        List<CircuitDto> circuitDtos = HibernateTransactionManager.executeAndReturn(em -> {
            List<CircuitEntity> circuitEntities;
            if (CollectionUtils.isNotEmpty(filterIds)) {
                circuitEntities = hibernateCircuitDao.findByIdList(filterIds, em);
            } else {
                circuitEntities = hibernateCircuitDao.find(em);
            }

            // The proxy points behind all circuits' output points are resolved in one batch, so
            // the conversion of each point can look up its proxy in this map and not run a query
            // per point.
            Map<String, PointEntity> pointEntityIdMap = getProxyPointEntityIdMap(circuitEntities, em);
            return convertToDtoListUsingCachedValues(circuitEntities, pointEntityIdMap);
        });
        // END TXN
        return Query.executeQuery(query, circuitDtos);
    }


    /**
     * Reloads full-detail DTOs for the given circuits by their ids, through an IN filter on id
     * that reaches the prefilter path above. A null or empty input returns an empty list without
     * opening a transaction.
     */
    public List<CircuitDto> getCircuitsWithDetails(List<CircuitDto> circuitDtoList) {
        List<CircuitDto> results = new ArrayList<>();
        if (CollectionUtils.isNotEmpty(circuitDtoList)) {
            Query circuitQuery = new Query();
            List<String> ids = new ArrayList<>();
            for (CircuitDto circuit : circuitDtoList) {
                ids.add(circuit.getId());
            }
            Query.QueryInFilter filter = new Query.QueryInFilter("id", ids);
            circuitQuery.setFilter(filter);
            QueryResult<CircuitDto> queryResult = getCircuitsWithDetails(circuitQuery);
            results = queryResult.getResults();
        }
        return results;
    }

    /**
     * A lighter listing that builds DTOs through toCircuitDto directly, so output points are left
     * unset. Device, rack and tenant summaries are still included, and status comes from one
     * cached snapshot. An empty table returns an empty list before any cache read.
     */
    public QueryResult<CircuitDto> getCircuits(Query query) {
        // BEGIN TXN
        List<CircuitDto> circuitDtos = HibernateTransactionManager.executeAndReturn(em -> {
            List<CircuitEntity> circuitEntities = hibernateCircuitDao.find(em);
            if (CollectionUtils.isEmpty(circuitEntities)) {
                return new ArrayList<>();
            }
            CachedValuesDto cachedValues = cachedValueService.getCachedValues(
                    CachedValueService.CacheType.COMPONENT_STATUS, CachedValueService.CacheType.POINT_STATUS,
                    CachedValueService.CacheType.POINT_VALUE);
            return circuitEntities.stream()
                    .map(entity -> toCircuitDto(entity, cachedValues, false))
                    .toList();
        });
        // END TXN
        return Query.executeQuery(query, circuitDtos);
    }

    /**
     * Indexes the loaded circuits by id. Collectors.toMap throws IllegalStateException if two
     * entities share an id. When nothing is found, the empty HashMap made first is returned.
     */
    Map<String, CircuitEntity> getCircuitEntitiesIdMap(List<String> circuitIds, EntityManager em) {
        Map<String, CircuitEntity> circuitIdMap = new HashMap<>();
        List<CircuitEntity> circuitEntities = getCircuitEntityList(circuitIds, em);
        if (CollectionUtils.isNotEmpty(circuitEntities)) {
            circuitIdMap = circuitEntities.stream().collect(
                    Collectors.toMap(circuit -> circuit.getId(), Function.identity()));
        }
        return circuitIdMap;
    }

    /**
     * A null result from the DAO becomes an empty list, so callers can iterate without a null
     * check.
     */
    List<CircuitEntity> getCircuitEntityList(List<String> circuitIds, EntityManager em) {
        List<CircuitEntity> circuitEntities = hibernateCircuitDao.findByIdList(circuitIds, em);
        return circuitEntities == null ? new ArrayList<>() : circuitEntities;
    }


    /**
     * Same conversion as getCircuitsWithDetails, but only for circuits on the given device. The
     * query is applied in memory afterwards.
     */
    public QueryResult<CircuitDto> getCircuitsByDeviceId(String deviceId, Query query) {
        // BEGIN TXN
        List<CircuitDto> dtos = HibernateTransactionManager.executeAndReturn(em -> {
            List<CircuitEntity> circuitEntities = hibernateCircuitDao.findByDevice(deviceId, em);
            Map<String, PointEntity> pointEntityIdMap = getProxyPointEntityIdMap(circuitEntities, em);
            return convertToDtoListUsingCachedValues(circuitEntities, pointEntityIdMap);
        });
        // END TXN
        return Query.executeQuery(query, dtos);
    }

    /**
     * Loads the tenant's circuits with full point detail from cached values. The query filters and
     * pages the result in memory.
     */
    public QueryResult<CircuitDto> getCircuitsByTenantId(String tenantId, Query query) {
        // BEGIN TXN
        List<CircuitDto> dtos = HibernateTransactionManager.executeAndReturn(em -> {
            List<CircuitEntity> circuitEntities = hibernateCircuitDao.findByTenant(tenantId, em);
            Map<String, PointEntity> pointEntityMap = getProxyPointEntityIdMap(circuitEntities, em);
            return convertToDtoListUsingCachedValues(circuitEntities, pointEntityMap);
        });
        // END TXN
        return Query.executeQuery(query, dtos);
    }

    /**
     * Returns the raw entities loaded in their own transaction, with no DTO conversion and no
     * query applied.
     */
    public List<CircuitEntity> getCircuitsByTenantId(String tenantId) {
        return HibernateTransactionManager.executeAndReturn(em ->
                hibernateCircuitDao.findByTenant(tenantId, em));
    }

    /**
     * Full-detail listing limited to circuits attached to the given rack. Points and proxies are
     * resolved the same way as in the other listing methods.
     */
    public QueryResult<CircuitDto> getCircuitsByRackId(String rackId, Query query) {
        // BEGIN TXN
        List<CircuitDto> dtos = HibernateTransactionManager.executeAndReturn(em -> {
            List<CircuitEntity> circuitEntities = hibernateCircuitDao.findByRack(rackId, em);
            Map<String, PointEntity> pointEntityIdMap = getProxyPointEntityIdMap(circuitEntities, em);
            return convertToDtoListUsingCachedValues(circuitEntities, pointEntityIdMap);
        });
        // END TXN
        return Query.executeQuery(query, dtos);
    }

    /**
     * Returns null rather than throwing when no circuit has the id. The DTO is full, with points
     * but without cached values.
     */
    public CircuitDto getCircuit(String id) {
        // BEGIN TXN
        return HibernateTransactionManager.executeAndReturn(em -> {
            CircuitEntity circuitEntity = hibernateCircuitDao.findById(id, em);
            return circuitEntity != null ? convertToDto(circuitEntity, false) : null;
        });
        // END TXN
    }

    /**
     * convertToDto returns null for a null entity, so this gives null when no circuit on the
     * device has that name.
     */
    private CircuitDto getByNameAndDeviceId(String circuitName, String deviceId) {
        // BEGIN TXN
        return HibernateTransactionManager.executeAndReturn(em ->
                convertToDto(hibernateCircuitDao.findByNameAndDevice(circuitName, deviceId, em), false));
        // END TXN
    }

    /**
     * The order matters. Validation runs first and may resolve the rack feed and turn a position
     * label into an index on the DTO. The former rack, feed and tenant are captured before
     * convertToExistingEntity replaces them with references taken from the DTO. The entity is
     * saved, formulas are refreshed, tenant membership moves, and the rack association service
     * receives the old rack and feed so it can detach the circuit from them.
     */
    private void updateCircuitInTransaction(
            CircuitDto circuitDto, CircuitEntity circuitEntity,
            boolean isLinkUnlink, EntityManager em) {
        validateCreateUpdate(circuitDto, circuitEntity, isLinkUnlink, em);
        // Keep track of the original rack and tenant
        RackEntity associatedRack = circuitEntity.getRack();
        RackFeedEntity associatedRackFeed = circuitEntity.getRackFeed();
        TenantEntity formerTenant = circuitEntity.getTenant();
        String tenantEntityId = formerTenant == null ? null : formerTenant.getId();
        convertToExistingEntity(circuitDto, circuitEntity);
        hibernateCircuitDao.update(circuitEntity, em);
        if (CollectionUtils.isNotEmpty(circuitEntity.getCollection().getOutputPoints())) {
            circuitFormulaService.updateCircuitOutputFormulas(circuitEntity);
            hibernateCircuitDao.update(circuitEntity, em);
        }
        String tenantDtoId = circuitDto.getTenant() == null ? null : circuitDto.getTenant().getId();
        // Tenant lists change only when the tenant id actually changes. Moving from tenant T1 to
        // T2 adds the circuit to T2 and removes it from T1. Moving from T1 to none only removes it
        // from T1. Moving from none to T2 only adds it.
        if (!Objects.equals(tenantDtoId, tenantEntityId)) {
            updateCircuitOnTenant(circuitEntity, tenantDtoId, em);
            if (formerTenant != null) {
                formerTenant.getCircuits().remove(circuitEntity);
                tenantService.updateCircuitsOnEntity(formerTenant, em);
            }
        }
        rackCircuitAssociationService.updateCircuitAssociationInTransaction(
                circuitEntity, associatedRack, associatedRackFeed, em);
    }

    /**
     * Chooses how to apply the update inside one locked transaction. A change of circuit type with
     * more poles links the following circuits in. A change with fewer poles splits this circuit
     * into single-pole circuits. An unchanged type is a plain field update followed by a Niagara
     * component update. When the type changes but the pole count stays equal, neither branch runs
     * and nothing is written. The result is read again in a new transaction.
     */
    public CircuitDto updateCircuit(CircuitDto circuitDto) {
        synchronized (this) {
            // BEGIN TXN
            HibernateTransactionManager.execute(em -> {
                if (circuitDto == null) {
                    throw new InvalidParameterException(MessageKeys.CIRCUIT_NULL_DEFINITION);
                }
                CircuitEntity circuitEntity = hibernateCircuitDao.findById(circuitDto.getId(), em);
                if (circuitEntity == null) {
                    throw new InvalidParameterException(MessageKeys.GENERAL_RECORD_NOT_FOUND, circuitDto.getId());
                }

                // Enum identity comparison. The device is loaded only on this path, because
                // linking and unlinking need its enclosure phase.
                if (circuitDto.getCircuitType() != circuitEntity.getCircuitType()) {
                    DeviceDto deviceDto = deviceService.getDeviceInTransaction(circuitDto.getDevice().getId(), em);
                    int currentPoleCount = circuitEntity.getCircuitType().getPoles();
                    int targetPoleCount = circuitDto.getCircuitType().getPoles();
                    if (targetPoleCount > currentPoleCount) {
                        validateCircuitLinking(circuitDto, circuitEntity, deviceDto);
                        linkCircuits(circuitDto, circuitEntity, em);
                    } else if (targetPoleCount < currentPoleCount) {
                        validateCircuitUnlinking(circuitDto, circuitEntity);
                        unlinkCircuits(circuitDto, circuitEntity, deviceDto, em);
                    }
                } else {
                    updateCircuitInTransaction(circuitDto, circuitEntity, false, em);
                    niagaraComponentService.updateNiagaraComponent(convertToNiagaraComponentDto(circuitEntity));
                }
            });
            // END TXN
        }
        return getCircuit(circuitDto.getId());
    }

    /**
     * Applies the same template DTO to every circuit matched by a query, and a filter is required.
     * Each circuit is merged and saved through updateCircuit in its own transaction, so an error
     * on one circuit is recorded with its id and name while the earlier successes stay committed.
     * numberMatched is the query's total count.
     */
    public BatchResultDto updateCircuits(CircuitDto circuitDto, Query query) {
        BatchResultDto result = new BatchResultDto();
        if (circuitDto == null) {
            throw new InvalidParameterException(MessageKeys.CIRCUIT_NULL_DEFINITION);
        }
        if (query != null && query.getFilter() != null) {
            QueryResult<CircuitDto> queryResult = getCircuitsWithDetails(query);
            result.setNumberMatched(queryResult.getTotalCount());
            for (CircuitDto circuitDtoToUpdate : queryResult.getResults()) {
                try {
                    applyTemplateChangesToCircuit(circuitDtoToUpdate, circuitDto);
                    updateCircuit(circuitDtoToUpdate);
                    result.setNumberProcessed(result.getNumberProcessed() + 1);
                } catch (Exception e) {
                    result.addErrorMessage(String.valueOf(circuitDtoToUpdate.getId()), circuitDtoToUpdate.getName(),
                            e.getMessage());
                }
            }
            return result;
        } else {
            throw new InvalidParameterException(MessageKeys.QUERY_NULL_FILTER);
        }
    }

    /**
     * Merges the following circuit or circuits into this one. The phase becomes the concatenation
     * of the member phases, and the name is regenerated for the new pole span. Output points on
     * the absorbed circuits whose electrical property the new type needs, and which the DTO does
     * not yet fill, are moved into this circuit's collection. They are then recorded in the point
     * mapper so that getCircuitOutputPoints reuses them rather than generating new points.
     */
    private void linkCircuits(CircuitDto circuitDto, CircuitEntity circuitEntity, EntityManager em) {
        List<CircuitEntity> linkedCircuits = getCircuitsToLink(circuitDto, circuitEntity);
        circuitDto.setPhase(getLinkedPhase(circuitDto, linkedCircuits));

        String circuitNameForPosition =
                getCircuitNameForPosition(circuitDto.getDevice(), circuitDto.getPosition(), circuitDto.getCircuitType());
        circuitDto.setName(circuitNameForPosition);

        // Loop through the output points on the other circuits and capture the output points
        // that have electrical properties that do not have values for either circuit
        Set<ElectricalProperty> electricalProperties = CircuitUtils.getElectricalProperties(circuitDto);
        CircuitPointMapper circuitPointMapper = new CircuitPointMapper(circuitDto);

        for (CircuitEntity linkedCircuit : linkedCircuits) {
            if (CollectionUtils.isNotEmpty(linkedCircuit.getCollection().getOutputPoints())) {
                List<PointEntity> pointsToMove = new ArrayList<>();
                for (PointEntity pointEntity : linkedCircuit.getCollection().getOutputPoints()) {
                    // A point moves only if its property is required by the new type and phase and
                    // the DTO slot for that property is still empty. A value the caller supplied
                    // on the DTO therefore wins over a point carried over from an absorbed
                    // circuit.
                    if (electricalProperties.contains(pointEntity.getElectricalProperty())
                            && circuitPointMapper.get(pointEntity.getElectricalProperty()) == null) {
                        pointsToMove.add(pointEntity);
                    }
                }
                collectionService.updatePointsParentInTransaction(pointsToMove, circuitEntity.getCollection(), em);
                for (PointEntity pointToMove : pointsToMove) {
                    PointDto pointDto = pointService.convertToDto(pointToMove, false);
                    circuitPointMapper.set(pointToMove.getElectricalProperty(), pointDto);
                }
            }
        }
        // Runs with isLinkUnlink true because the absorbed circuits still hold the neighbouring
        // positions until they are deleted in the loop below. Without it, the overlap check would
        // reject the wider span.
        updateCircuitInTransaction(circuitDto, circuitEntity, true, em);
        // Collection ids are captured before each absorbed circuit is deleted, so their Niagara
        // components can be removed after this circuit's component has been updated.
        List<String> collectionIdsToDelete = new ArrayList<>();
        for (CircuitEntity linkedCircuit : linkedCircuits) {
            collectionIdsToDelete.add(linkedCircuit.getCollection().getId());
            deleteCircuitInTransaction(linkedCircuit, em);
        }
        niagaraComponentService.updateNiagaraComponent(convertToNiagaraComponentDto(circuitEntity));
        for (String collectionId : collectionIdsToDelete) {
            niagaraComponentService.deleteNiagaraComponent(collectionId);
        }
    }

    /**
     * Concatenates the phase constant names in position order: the first circuit's phase, then
     * each linked circuit's phase. The combined name is looked up as a Phase constant.
     * validateCircuitLinking treats a null result as a combination with no matching phase.
     */
    private Phase getLinkedPhase(CircuitDto firstCircuit, List<CircuitEntity> linkedCircuits) {
        StringBuilder linkedPhase = new StringBuilder(firstCircuit.getPhase().name());
        for (CircuitEntity circuit : linkedCircuits) {
            linkedPhase.append(circuit.getPhase().name());
        }
        return CommonUtils.enumLookup(linkedPhase.toString(), Phase.class);
    }

    /**
     * Splits a multi-pole circuit. The kept circuit always becomes LN at its original position,
     * with the phase the enclosure assigns to that position and a single-pole name. One new LN
     * circuit is created at each following position, and the count is current poles minus the
     * requested type's poles. For example, a three-pole circuit at position 10 with a one-pole
     * target keeps position 10 and creates circuits at 11 and 12.
     */
    private void unlinkCircuits(CircuitDto circuitDto, CircuitEntity circuitEntity, DeviceDto deviceDto, EntityManager em) {
        int currentPoleCount = circuitEntity.getCircuitType().getPoles();
        int targetPoleCount = circuitDto.getCircuitType().getPoles();
        int circuitPanelPosition = circuitDto.getPosition();
        circuitDto.setCircuitType(CircuitType.LN);
        circuitDto.setPhase(CircuitUtils.getPositionPhase(deviceDto.getEnclosurePhase(), circuitPanelPosition));

        String circuitNameForPosition =
                getCircuitNameForPosition(circuitDto.getDevice(), circuitPanelPosition, circuitDto.getCircuitType());
        circuitDto.setName(circuitNameForPosition);

        Set<ElectricalProperty> electricalProperties = CircuitUtils.getElectricalProperties(circuitDto);

        // Get phase and create empty circuits as need to match current pole count
        Phase updatedPhase = circuitDto.getPhase();
        List<CircuitEntity> circuitsToCreate = new ArrayList<>();

        // Indexes the original circuit's points by electrical property, so that a point the
        // reduced LN circuit no longer needs can be handed to a new circuit that needs the same
        // property.
        Map<ElectricalProperty, PointEntity> electricalPropertyPointMap = new HashMap<>();
        if (CollectionUtils.isNotEmpty(circuitEntity.getCollection().getOutputPoints())) {
            circuitEntity.getCollection().getOutputPoints().forEach(
                    pointEntity -> electricalPropertyPointMap.put(pointEntity.getElectricalProperty(), pointEntity));
        }

        for (int i = 0; i < currentPoleCount - targetPoleCount; i++) {
            CircuitDto newCircuitDto = new CircuitDto();
            circuitPanelPosition++;
            newCircuitDto.setCircuitType(CircuitType.LN);
            newCircuitDto.setPosition(circuitPanelPosition);
            newCircuitDto.setDevice(circuitDto.getDevice());
            newCircuitDto.setIsInput(false);

            circuitNameForPosition = getCircuitNameForPosition(newCircuitDto.getDevice(),
                    circuitPanelPosition, newCircuitDto.getCircuitType());
            newCircuitDto.setName(circuitNameForPosition);

            // Each new circuit takes the enclosure's next phase after the previous one. If
            // getNextPhase returns null, the circuit keeps a null phase, which validateCircuit
            // accepts for LN.
            Phase nextPhase = CircuitUtils.getNextPhase(deviceDto.getEnclosurePhase(), updatedPhase);
            if (nextPhase != null) {
                newCircuitDto.setPhase(nextPhase);
                updatedPhase = newCircuitDto.getPhase();
            }
            // Created with isLinkUnlink true, because the original circuit still covers these
            // positions until it is updated below. Tenant, rack and Niagara steps are skipped
            // here, and the Niagara components are created after the loop.
            CircuitEntity createdCircuit = createCircuitEntityInTransaction(newCircuitDto, true, em);
            circuitsToCreate.add(createdCircuit);

            List<PointEntity> pointsToMove = new ArrayList<>(); // Points to be updated with new parent
            Set<ElectricalProperty> newCircuitElectricalProperties = CircuitUtils.getElectricalProperties(newCircuitDto);
            for (ElectricalProperty electricalProperty : newCircuitElectricalProperties) {
                // A point moves to the new circuit only when the new circuit needs the property
                // and the kept circuit does not. The point generated for that property on the new
                // collection is dropped, so the moved point, with its history and configuration,
                // takes its place.
                if (electricalPropertyPointMap.containsKey(electricalProperty)
                        && !electricalProperties.contains(electricalProperty)) {
                    pointsToMove.add(electricalPropertyPointMap.get(electricalProperty));
                    // TODO: verify that collection entity is correct
                    createdCircuit.getCollection().getOutputPoints().removeIf(
                            pointEntity -> pointEntity.getElectricalProperty() == electricalProperty);
                }
            }
            collectionService.updatePointsParentInTransaction(pointsToMove, createdCircuit.getCollection(), em);
        }
        // The kept circuit is saved only after the new circuits exist and have taken their points.
        // Its narrower point set then no longer includes the moved points.
        updateCircuitInTransaction(circuitDto, circuitEntity, true, em);
        niagaraComponentService.updateNiagaraComponent(convertToNiagaraComponentDto(circuitEntity));
        for (CircuitEntity circuitToCreate : circuitsToCreate) {
            niagaraComponentService.createNiagaraComponent(convertToNiagaraComponentDto(circuitToCreate, deviceDto));
        }
    }

    /**
     * Builds a position name from one channel label per pole and formats it with the pole-count
     * message. Labels come from the comma-separated enclosure layout by index, with an empty
     * string past its end, or from the plain position number when there is no layout. For example,
     * layout "1,3,5,2,4,6" at position 1 with 2 poles gives "3" and "5", while no layout gives "1"
     * and "2". More than two poles uses THREE_POLE.
     */
    private String getCircuitNameForPosition(DeviceDto deviceDto, int circuitPanelPosition, CircuitType circuitType) {
        int poles = circuitType.getPoles();
        List<String> channelNames = new ArrayList<>();
        String[] enclosureLayout = null;
        if (!StringUtils.isNullOrBlank(deviceDto.getEnclosureLayout())) {
            enclosureLayout = deviceDto.getEnclosureLayout().split(",");
        }
        for (int i = 0; i < poles; i++) {
            int position = circuitPanelPosition + i;
            if (enclosureLayout != null) {
                String enclosureLayoutPosition =
                        enclosureLayout.length > position && enclosureLayout[position] != null
                                ? enclosureLayout[position] : "";
                channelNames.add(enclosureLayoutPosition);
            } else {
                channelNames.add(String.valueOf(position));
            }
        }
        String name;
        if (poles == 1) {
            name = LocaleService.formatEnum(CircuitPositionName.ONE_POLE, channelNames.toArray());
        } else if (poles == 2) {
            name = LocaleService.formatEnum(CircuitPositionName.TWO_POLE, channelNames.toArray());
        } else {
            name = LocaleService.formatEnum(CircuitPositionName.THREE_POLE, channelNames.toArray());
        }
        return name;
    }

    /**
     * Does nothing when the id is unknown. The Niagara component is removed inside the same
     * transaction callback, after the database delete.
     */
    public void deleteCircuit(String id) {
        // BEGIN TXN
        HibernateTransactionManager.execute(em -> {
            CircuitEntity circuitEntity = hibernateCircuitDao.findById(id, em);
            if (circuitEntity != null) {
                deleteCircuitInTransaction(circuitEntity, em);
                niagaraComponentService.deleteNiagaraComponent(circuitEntity.getCollection().getId());
            }
        });
        // END TXN
    }

    /**
     * Breaks both associations before deleting. The rack is cleared on the entity and the
     * association service receives the old rack so it can detach the circuit. The circuit is
     * removed from its tenant's list and the tenant is saved. Null input is a no-op.
     */
    void deleteCircuitInTransaction(CircuitEntity circuitEntity, EntityManager em) {
        if (circuitEntity != null) {
            RackEntity associatedRack = circuitEntity.getRack();
            if (associatedRack != null) {
                circuitEntity.setRack(null);
                rackCircuitAssociationService.updateCircuitAssociationInTransaction(
                        circuitEntity, associatedRack, null, em);
            }
            TenantEntity tenant = circuitEntity.getTenant();
            if (tenant != null) {
                tenant.getCircuits().remove(circuitEntity);
                tenantService.updateCircuitsOnEntity(tenant, em);
            }
            hibernateCircuitDao.delete(circuitEntity.getId(), em);
        }
    }

    /**
     * Selects circuits through the lighter getCircuits listing and deletes them one at a time,
     * each in its own transaction. Failures are recorded per circuit, and the deletions before a
     * failure are kept. A filter is required. numberMatched is the size of the returned results,
     * which comes from the query's paged output.
     */
    public BatchResultDto deleteCircuits(Query query) {
        BatchResultDto batchResultDto = new BatchResultDto();
        if (query != null && query.getFilter() != null) {
            QueryResult<CircuitDto> queryResult = getCircuits(query);
            batchResultDto.setNumberMatched(queryResult.getResults().size());
            for (CircuitDto circuitDto : queryResult.getResults()) {
                try {
                    deleteCircuit(circuitDto.getId());
                    batchResultDto.setNumberProcessed(batchResultDto.getNumberProcessed() + 1);
                } catch (Exception ex) {
                    batchResultDto.addErrorMessage(String.valueOf(circuitDto.getId()), circuitDto.getName(),
                            ex.getMessage());
                }
            }
            return batchResultDto;
        } else {
            throw new InvalidParameterException(MessageKeys.QUERY_NULL_FILTER);
        }
    }

    /**
     * Clears only the circuit's side of the link. The tenant's own circuit list is left for the
     * caller to update.
     */
    void removeTenantAssociation(CircuitEntity circuitEntity, EntityManager em) {
        circuitEntity.setTenant(null);
        hibernateCircuitDao.update(circuitEntity, em);
    }

    /**
     * Assigns the tenant to every listed circuit with one JPA bulk update. Being a bulk statement,
     * it writes straight to the database and does not change circuit entities this EntityManager
     * has already loaded.
     */
    void updateTenantAssociation(List<String> circuitIdsList,
                                 TenantEntity tenantEntity, EntityManager em) {
        CriteriaBuilder cb = em.getCriteriaBuilder();
        cb.createCriteriaUpdate(CircuitEntity.class);
        CriteriaUpdate<CircuitEntity> update = cb.createCriteriaUpdate(CircuitEntity.class);
        Root e = update.from(CircuitEntity.class);
        update.set("tenant", tenantEntity);
        update.where(e.get("id").in(circuitIdsList));
        em.createQuery(update).executeUpdate();
    }

    /**
     * Basic shape checks in a fixed order: the DTO exists, the name is present, the direction is
     * present, then the type is present. The phase must then match the number of line conductors:
     * LN allows no phase or a single phase, LL and LLN require a two-phase value, and LLL and LLLN
     * require a three-phase value. Types not listed in the switch pass without a phase check.
     */
    public void validateCircuit(CircuitDto circuitDto) {
        if (circuitDto == null) {
            throw new InvalidParameterException(MessageKeys.CIRCUIT_NULL_DEFINITION);
        } else if (StringUtils.isNullOrBlank(circuitDto.getName())) {
            throw new InvalidParameterException(MessageKeys.CIRCUIT_MISSING_NAME);
        } else if (circuitDto.getIsInput() == null) {
            throw new InvalidParameterException(MessageKeys.CIRCUIT_MISSING_DIRECTION);
        }

        CircuitType circuitType = circuitDto.getCircuitType();
        if (circuitType == null) {
            throw new InvalidParameterException(MessageKeys.CIRCUIT_MISSING_TYPE);
        }

        Phase phase = circuitDto.getPhase();
        switch (circuitType) {
            case LN:
                if (phase != null && Phase.getPhaseCount(phase) != 1) {
                    throw new InvalidParameterException(MessageKeys.CIRCUIT_INVALID_PHASE_FOR_TYPE, phase, circuitType);
                }
                break;
            case LL:
            case LLN:
                if (phase == null) {
                    throw new InvalidParameterException(MessageKeys.CIRCUIT_MISSING_PHASE, circuitType);
                } else if (Phase.getPhaseCount(phase) != 2) {
                    throw new InvalidParameterException(MessageKeys.CIRCUIT_INVALID_PHASE_FOR_TYPE, phase, circuitType);
                }
                break;
            case LLL:
            case LLLN:
                if (phase == null) {
                    throw new InvalidParameterException(MessageKeys.CIRCUIT_MISSING_PHASE, circuitType);
                } else if (Phase.getPhaseCount(phase) != 3) {
                    throw new InvalidParameterException(MessageKeys.CIRCUIT_INVALID_PHASE_FOR_TYPE, phase, circuitType);
                }
                break;
        }
    }

    /**
     * On create the device comes from the DTO's device id and must exist. On update the circuit's
     * current device is used, and any device on the DTO is ignored. Names must be unique per
     * device. Rack, placement and output point checks follow, and they may change the DTO by
     * resolving the rack feed and converting a position label into an index.
     */
    private void validateCreateUpdate(CircuitDto circuitDto,
                                      CircuitEntity existingCircuitEntity, boolean isLinkUnlink, EntityManager em) {
        validateCircuit(circuitDto);

        DeviceEntity deviceEntity = null;
        if (existingCircuitEntity == null) {
            if (circuitDto.getDevice() == null) {
                throw new InvalidParameterException(MessageKeys.CIRCUIT_MISSING_DEVICE);
            } else if (!StringUtils.isNullOrBlank(circuitDto.getDevice().getId())) {
                deviceEntity = deviceService.getDeviceEntityInTransaction(circuitDto.getDevice().getId(), em);
                if (deviceEntity == null) {
                    throw new InvalidParameterException(MessageKeys.DEVICE_ID_NOT_FOUND);
                }
            }
        } else {
            deviceEntity = existingCircuitEntity.getDevice();
        }
        if (deviceEntity == null) {
            throw new InvalidParameterException(MessageKeys.CIRCUIT_MISSING_DEVICE);
        }

        CircuitEntity circuitMatchingName = hibernateCircuitDao.findByNameAndDevice(
                circuitDto.getName(), deviceEntity.getId(), em);
        // On create any match on the name is a conflict. On update, a match is a conflict only
        // when it is a different circuit. For example, renaming circuit X to the name held by
        // circuit Y on the same device fails, while saving X under its own name finds X itself and
        // passes.
        if (circuitMatchingName != null && (existingCircuitEntity == null
                || !circuitMatchingName.getId().equals(circuitDto.getId()))) {
            // A circuit with the provided name already exists on this device
            throw new InvalidParameterException(MessageKeys.CIRCUIT_NAME_EXISTS);
        }

        validateCircuitRack(circuitDto);
        validateCircuitPlacement(circuitDto, deviceEntity, isLinkUnlink);
        validateCircuitPoints(circuitDto, existingCircuitEntity, em);
    }

    /**
     * A rack requires both a rack feed and a rack id, and the rack must exist. The feed is
     * resolved by id or name, and may be created, through RackFeedService. The DTO's feed is then
     * replaced with the resolved one so that the entity mapping stores its id. On failure the
     * message names the id if one was given, else the name, else reports the missing feed.
     */
    private void validateCircuitRack(CircuitDto circuitDto) {
        if (circuitDto.getRack() != null) {
            if (circuitDto.getRackFeed() == null) {
                throw new InvalidParameterException(MessageKeys.CIRCUIT_MISSING_RACK_FEED);
            } else if (StringUtils.isNullOrBlank(circuitDto.getRack().getId())) {
                throw new InvalidParameterException(MessageKeys.RACK_MISSING_ID);
            }
            RackDto rackDto = rackService.getRackById(circuitDto.getRack().getId());
            if (rackDto == null) {
                throw new InvalidParameterException(MessageKeys.RACK_NOT_FOUND, circuitDto.getRack().getId());
            }

            // Find rack feed by name if necessary and create missing facility rack feed if needed
            RackFeedDto rackFeedDto = rackFeedService.findOrCreateFeedFromDto(circuitDto.getRackFeed());
            if (rackFeedDto == null) {
                if (!StringUtils.isNullOrBlank(circuitDto.getRackFeed().getId())) {
                    throw new InvalidParameterException(
                            MessageKeys.RACK_FEED_ID_NOT_FOUND, circuitDto.getRackFeed().getId());
                } else if (!StringUtils.isNullOrBlank(circuitDto.getRackFeed().getName())) {
                    throw new InvalidParameterException(
                            MessageKeys.RACK_FEED_NAME_NOT_FOUND, circuitDto.getRackFeed().getName());
                } else {
                    throw new InvalidParameterException(MessageKeys.CIRCUIT_MISSING_RACK_FEED);
                }
            }
            circuitDto.setRackFeed(rackFeedDto);
        }
    }

    /**
     * Checks that a link request can be carried out. Neither the existing circuit nor any circuit
     * being absorbed may be LL or LLL. The target cannot be LN, and the enclosure must have more
     * than one phase. Name and position must be unchanged. Absorbed circuits must have no rack or
     * tenant and must have a phase. Total poles must be 2 for LL or LLN and 3 for LLL or LLLN, and
     * the concatenated phase must exist. For example, LN at 4 linked to LLN finds the circuit at
     * 5, totals 1 + 1 = 2 and passes.
     */
    private void validateCircuitLinking(
            CircuitDto circuitDto, CircuitEntity existingCircuitEntity,
            DeviceDto deviceDto) {

        CircuitType existingCircuitType = existingCircuitEntity.getCircuitType();
        // Validate existing circuit is not line-line or delta
        if (CircuitType.LL == existingCircuitType) {
            throw new InvalidParameterException(
                    MessageKeys.CIRCUIT_INVALID_LINE_LINK, circuitDto.getName());
        }
        if (CircuitType.LLL == existingCircuitType) {
            throw new InvalidParameterException(
                    MessageKeys.CIRCUIT_INVALID_DELTA_LINK, circuitDto.getName());
        }

        if (CircuitType.LN == circuitDto.getCircuitType()) {
            throw new InvalidParameterException(MessageKeys.CIRCUIT_INVALID_LINK_TARGET);
        }

        if (deviceDto.getEnclosurePhase() == null
                || Phase.getPhaseCount(deviceDto.getEnclosurePhase()) == 1) {
            throw new InvalidParameterException(
                    MessageKeys.CIRCUIT_INVALID_SINGLE_PHASE_LINK, circuitDto.getName());
        } else if (!circuitDto.getName().equals(existingCircuitEntity.getName())
                || circuitDto.getPosition() != existingCircuitEntity.getPosition()) {
            throw new InvalidParameterException(
                    MessageKeys.CIRCUIT_INVALID_LINK_MODIFICATION);
        } else {
            List<CircuitEntity> circuitsToLink = getCircuitsToLink(circuitDto, existingCircuitEntity);
            if (CollectionUtils.isEmpty(circuitsToLink)) {
                throw new InvalidParameterException(
                        MessageKeys.CIRCUIT_LINK_CIRCUITS_NOT_FOUND, circuitDto.getName());
            }

            // Loop through the existing and linked circuits and validate the circuits
            int targetPoleCount = existingCircuitType.getPoles();
            for (CircuitEntity circuitToLink : circuitsToLink) {
                CircuitType circuitToLinkType = circuitToLink.getCircuitType();
                if (CircuitType.LL == circuitToLinkType) {
                    throw new InvalidParameterException(
                            MessageKeys.CIRCUIT_INVALID_LINE_LINK, circuitDto.getName());
                }
                if (CircuitType.LLL == circuitToLinkType) {
                    throw new InvalidParameterException(
                            MessageKeys.CIRCUIT_INVALID_DELTA_LINK, circuitDto.getName());
                }
                if (circuitToLink.getRack() != null) {
                    throw new InvalidParameterException(
                            MessageKeys.CIRCUIT_INVALID_LINK_RACK_ASSOCIATION, circuitDto.getName(),
                            circuitToLink.getName());
                }
                if (circuitToLink.getTenant() != null) {
                    throw new InvalidParameterException(
                            MessageKeys.CIRCUIT_INVALID_LINK_TENANT_ASSOCIATION, circuitDto.getName(),
                            circuitToLink.getName());
                }
                if (circuitToLink.getPhase() == null) {
                    throw new InvalidParameterException(
                            MessageKeys.CIRCUIT_LINK_UNKNOWN_PHASE, circuitDto.getName(), circuitToLink.getName());
                }
                // Add the pole count for this circuit type to the total count
                targetPoleCount += circuitToLinkType.getPoles();
            }

            // Make sure pole count matches circuit type
            if (CircuitType.LL == circuitDto.getCircuitType() || CircuitType.LLN == circuitDto.getCircuitType()) {
                if (targetPoleCount != 2) {
                    throw new InvalidParameterException(
                            MessageKeys.CIRCUIT_LINK_INVALID_TYPE, circuitDto.getName(), circuitsToLink.get(0).getName());
                }
            } else if (CircuitType.LLL == circuitDto.getCircuitType() || CircuitType.LLLN == circuitDto.getCircuitType()) {
                // A three-pole target is rejected outright on a two-phase enclosure, before the
                // pole count is checked.
                if (Phase.getPhaseCount(deviceDto.getEnclosurePhase()) == 2) {
                    throw new InvalidParameterException(
                            MessageKeys.CIRCUIT_INVALID_LINK_THREE_POLE_TWO_PHASE, circuitDto.getName());
                }
                if (targetPoleCount != 3) {
                    String linkCircuitNames = circuitsToLink.stream()
                            .map(CircuitEntity::getName)
                            .collect(Collectors.joining(" "));
                    throw new InvalidParameterException(MessageKeys.CIRCUIT_INVALID_THREE_POLE_LINK_NUMBER,
                            circuitDto.getName(), linkCircuitNames);
                }
            }

            // Make sure linked phase is valid
            Phase linkedPhase = getLinkedPhase(circuitDto, circuitsToLink);
            if (linkedPhase == null) {
                throw new InvalidParameterException(
                        MessageKeys.CIRCUIT_LINK_INVALID_PHASE, circuitDto.getName());
            }
        }
    }

    /**
     * Finds the circuit that starts right after this one, at position plus the current pole count.
     * A third circuit is added only for an LLLN target when the first two are both single-pole.
     * For example, LN at 6 becoming LLLN takes 7 and, if 7 is single-pole, also 8. An LLN at 6
     * takes only the circuit at 8. An LLL target never takes a third circuit.
     */
    private List<CircuitEntity> getCircuitsToLink(CircuitDto circuitDto, CircuitEntity existingCircuit) {
        List<CircuitEntity> circuitsToLink = new ArrayList<>();
        CircuitEntity secondCircuit = getNextCircuit(circuitDto, existingCircuit);
        if (secondCircuit != null) {
            circuitsToLink.add(secondCircuit);
            if (CircuitType.LLLN == circuitDto.getCircuitType() && existingCircuit.getCircuitType().getPoles() == 1
                    && secondCircuit.getCircuitType().getPoles() == 1) {
                // Special case where linking 3-pole from two single-pole circuits - will need to get the next
                // circuit as well
                CircuitEntity thirdCircuit = getNextCircuit(convertToDto(secondCircuit, false), secondCircuit);
                if (thirdCircuit != null) {
                    circuitsToLink.add(thirdCircuit);
                }
            }
        }
        return circuitsToLink;
    }

    /**
     * Returns null when the DTO has no position. When the stored type is null, the DTO's type
     * supplies the pole count. The device's circuit list is then scanned for the one starting at
     * position plus poles. The first match is returned, or null if no circuit starts there.
     */
    private CircuitEntity getNextCircuit(CircuitDto circuitDto, CircuitEntity existingCircuit) {
        Integer position = circuitDto.getPosition();
        if (position != null) {
            CircuitType existingCircuitType = existingCircuit.getCircuitType();
            if (existingCircuitType == null) {
                existingCircuitType = circuitDto.getCircuitType();
            }
            int nextPosition = position + existingCircuitType.getPoles();

            List<CircuitEntity> circuits = existingCircuit.getDevice().getCircuits();
            if (circuits != null) {
                for (CircuitEntity circuit : circuits) {
                    if (nextPosition == circuit.getPosition()) {
                        return circuit;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Only a circuit with two or more poles that includes neutral can be split, which rules out
     * LN, LL and LLL. The request must also clear the rack and tenant and keep the name and
     * position unchanged, since unlinking regenerates the name from the position. Checks run in
     * that order and the first failure is reported.
     */
    private void validateCircuitUnlinking(
            CircuitDto circuitDto, CircuitEntity existingCircuitEntity) {
        if (existingCircuitEntity.getCircuitType().getPoles() < 2) {
            throw new InvalidParameterException(
                    MessageKeys.CIRCUIT_INVALID_LN_UNLINK, circuitDto.getName());
        } else if (CircuitType.LL.equals(existingCircuitEntity.getCircuitType())) {
            throw new InvalidParameterException(
                    MessageKeys.CIRCUIT_INVALID_LL_UNLINK, circuitDto.getName());
        } else if (CircuitType.LLL.equals(existingCircuitEntity.getCircuitType())) {
            throw new InvalidParameterException(
                    MessageKeys.CIRCUIT_INVALID_DELTA_UNLINK, circuitDto.getName());
        } else if (circuitDto.getRack() != null) {
            throw new InvalidParameterException(
                    MessageKeys.CIRCUIT_INVALID_UNLINK_RACK_ASSOCIATION, circuitDto.getName());
        } else if (circuitDto.getTenant() != null) {
            throw new InvalidParameterException(
                    MessageKeys.CIRCUIT_INVALID_UNLINK_TENANT_ASSOCIATION, circuitDto.getName());
        } else if (!circuitDto.getName().equals(existingCircuitEntity.getName())
                || circuitDto.getPosition() != existingCircuitEntity.getPosition()) {
            throw new InvalidParameterException(
                    MessageKeys.CIRCUIT_INVALID_LINK_MODIFICATION);
        }
    }

    /**
     * Validates circuit against provided device.
     */
    void validateCircuitPlacement(CircuitDto circuitDto, DeviceDto deviceDto) {
        // Checks against the circuits listed on the device DTO, with the overlap check always on.
        validateCircuitPlacement(circuitDto, deviceDto.getCircuits(), false, deviceDto.getEnclosurePhase(),
                deviceDto.getEnclosurePositions(), deviceDto.getEnclosureColumns(), deviceDto.getEnclosureLayout());
    }

    /**
     * Validates circuit against provided device entity.
     */
    private void validateCircuitPlacement(
            CircuitDto circuitDto, DeviceEntity deviceEntity, boolean isLinkUnlink) {
        // Copies only the fields the overlap check reads from each circuit already on the device.
        // During link or unlink the list stays empty, because the overlap check is skipped in that
        // case anyway.
        List<CircuitDto> placedCircuits = new ArrayList<>();
        if (!isLinkUnlink && CollectionUtils.isNotEmpty(deviceEntity.getCircuits())) {
            deviceEntity.getCircuits().forEach(circuitEntity -> {
                CircuitDto circuit = new CircuitDto();
                circuit.setId(circuitEntity.getId());
                circuit.setName(circuitEntity.getName());
                circuit.setPosition(circuitEntity.getPosition());
                circuit.setCircuitType(circuitEntity.getCircuitType());
                placedCircuits.add(circuit);
            });
        }
        validateCircuitPlacement(circuitDto, placedCircuits, isLinkUnlink, deviceEntity.getEnclosurePhase(),
                deviceEntity.getEnclosurePositions(), deviceEntity.getEnclosureColumns(),
                deviceEntity.getEnclosureLayout());
    }

    /**
     * A null or negative position means the circuit is unplaced, and nothing beyond the label
     * conversion is checked. A placed circuit must fit within the enclosure and in one column. The
     * enclosure must have at least as many phases as the circuit has poles. The phases of the
     * positions it covers, joined in order, must equal its phase. It must not overlap any other
     * placed circuit.
     */
    private void validateCircuitPlacement(CircuitDto circuitDto, List<CircuitDto> placedCircuits, boolean isLinkUnlink,
                                          Phase enclosurePhase, Integer enclosurePositions, Integer enclosureColumns,
                                          String enclosureLayout) {
        if (circuitDto == null) {
            throw new InvalidParameterException(MessageKeys.CIRCUIT_NULL_DEFINITION);
        }

        CircuitType circuitType = circuitDto.getCircuitType();
        if (circuitType == null) {
            throw new InvalidParameterException(MessageKeys.CIRCUIT_MISSING_TYPE);
        }

        // Convert enclosure layout position label to position index
        Integer position = circuitDto.getPosition();
        // A label is converted only when no numeric position was given. The resolved index is
        // written back onto the DTO, so the entity mapping and later steps see it.
        if (position == null && !StringUtils.isNullOrBlank(circuitDto.getPositionLabel())) {
            position = getPositionForLabel(circuitDto.getPositionLabel(), enclosureLayout);
            if (position == null) {
                throw new InvalidParameterException(
                        MessageKeys.CIRCUIT_INVALID_PLACEMENT_POSITION_INVALID, circuitDto.getPositionLabel());
            }
            circuitDto.setPosition(position);
        }

        if (position != null && position >= 0) {
            if (enclosurePositions == null || enclosureColumns == null
                    || enclosurePositions < 1 || enclosureColumns < 1) {
                throw new InvalidParameterException(MessageKeys.CIRCUIT_INVALID_PLACEMENT_UNAVAILABLE_POSITION);

            } else {
                // Columns split the positions evenly. For example, 42 positions in 2 columns gives
                // 21 per column. A three-pole circuit at 19 reaches index 21, and 19 / 21 = 0
                // differs from 21 / 21 = 1, so it would cross a column and is rejected. The same
                // circuit at 18 reaches 20, both indexes divide to 0, and it passes.
                int maxIndex = position + circuitType.getPoles() - 1;
                int positionsPerColumn = enclosurePositions / enclosureColumns;
                if (circuitType.getPoles() > 1 && position / positionsPerColumn != maxIndex / positionsPerColumn) {
                    throw new InvalidParameterException(MessageKeys.CIRCUIT_INVALID_PLACEMENT_UNAVAILABLE_POSITION);
                }
                if (maxIndex >= enclosurePositions) {
                    throw new InvalidParameterException(MessageKeys.CIRCUIT_INVALID_PLACEMENT_UNAVAILABLE_POSITION);
                } else if (Phase.getPhaseCount(enclosurePhase) < circuitType.getPoles()) {
                    throw new InvalidParameterException(MessageKeys.CIRCUIT_INVALID_PLACEMENT_TOO_MANY_POLES);
                } else {
                    Phase layoutPhase = CircuitUtils.getPositionPhase(enclosurePhase, position);
                    if (layoutPhase != null) {
                        if (circuitType.getPoles() > 1) {
                            layoutPhase = CommonUtils.enumLookup(layoutPhase.name() + CircuitUtils.getPositionPhase(
                                            enclosurePhase, position + 1).name(), Phase.class);
                        }
                        if (circuitType.getPoles() > 2) {
                            layoutPhase = CommonUtils.enumLookup(layoutPhase.name() + CircuitUtils.getPositionPhase(
                                            enclosurePhase, position + 2).name(), Phase.class);
                        }
                    }
                    // If the enclosure gives no phase for the starting position, layoutPhase stays
                    // null, and only a circuit with a null phase matches it.
                    if (layoutPhase != circuitDto.getPhase()) {
                        throw new InvalidParameterException(
                                MessageKeys.CIRCUIT_INVALID_PLACEMENT_INCORRECT_PHASE,
                                layoutPhase, circuitDto.getPhase());
                    }
                }
                if (placedCircuits != null && !isLinkUnlink) {
                    for (CircuitDto circuit : placedCircuits) {
                        // The circuit being saved is skipped, whether matched by id or by equals,
                        // and so is any circuit that is unplaced.
                        if (circuit.getId() != null && circuit.getId().equals(circuitDto.getId())
                                || circuit.equals(circuitDto) || circuit.getPosition() == null
                                || circuit.getPosition() < 0) {
                            continue;
                        }

                        // Two circuits cannot start at the same position
                        if (position.equals(circuit.getPosition())) {
                            throw new InvalidParameterException(
                                    MessageKeys.CIRCUIT_INVALID_PLACEMENT_UNAVAILABLE_POSITION);
                        }
                        // Rejects both ways the spans can overlap. For example, an existing
                        // two-pole circuit at 4 covers 4 and 5, so a new circuit at 5 is rejected
                        // because 4 < 5 and 4 + 1 >= 5. A new two-pole circuit at 3 covers 3 and
                        // 4, so it is rejected because the existing start 4 is greater than 3 and
                        // 3 + 1 >= 4.
                        if (circuit.getCircuitType() != null) {
                            int poles = circuit.getCircuitType().getPoles();
                            if (circuit.getPosition() < position
                                    && circuit.getPosition() + (poles - 1) >= position) {
                                throw new InvalidParameterException(
                                        MessageKeys.CIRCUIT_INVALID_PLACEMENT_UNAVAILABLE_POSITION);
                            } else if (circuit.getPosition() > position
                                    && position + (circuitType.getPoles() - 1) >= circuit.getPosition()) {
                                throw new InvalidParameterException(
                                        MessageKeys.CIRCUIT_INVALID_PLACEMENT_UNAVAILABLE_POSITION);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the index of the first layout entry that equals the label exactly, with case and
     * spaces counted. For example, layout "A1,A2,B1" with label "A2" gives 1. No layout, or no
     * matching entry, gives null.
     */
    private Integer getPositionForLabel(String positionLabel, String enclosureLayout) {
        Integer position = null;
        if (!StringUtils.isNullOrBlank(enclosureLayout)) {
            String[] layout = enclosureLayout.split(",");
            for (int i = 0; i < layout.length; i++) {
                if (layout[i].equals(positionLabel)) {
                    position = i;
                    break;
                }
            }
        }
        return position;
    }

    /**
     * Validates the point set the save will produce, not just the points sent in. Each point is
     * checked by PointService against its current entity, or null for a new point. A point may not
     * take its value by proxy from any point of the same circuit. Two output points may not share
     * a name.
     */
    private void validateCircuitPoints(CircuitDto circuitDto, CircuitEntity circuitEntity, EntityManager em) {
        List<PointDto> circuitOutputPoints = getCircuitOutputPoints(circuitDto, circuitEntity);
        List<String> pointIds = circuitOutputPoints.stream()
                .map(BaseDto::getId)
                .collect(Collectors.toList());

        Set<String> outputPointNames = new HashSet<>();
        Map<String, PointEntity> pointIdMap = new HashMap<>();
        if (circuitEntity != null && CollectionUtils.isNotEmpty(circuitEntity.getCollection().getOutputPoints())) {
            circuitEntity.getCollection().getOutputPoints().forEach(
                    pointEntity -> pointIdMap.put(pointEntity.getId(), pointEntity));
        }
        if (CollectionUtils.isNotEmpty(circuitOutputPoints)) {
            for (PointDto outputPointDto : circuitOutputPoints) {
                pointService.validateCreateUpdate(
                        outputPointDto, pointIdMap.get(outputPointDto.getId()), em);
                if (outputPointDto.getProxyConfig() != null) {
                    PointDto proxyPoint = outputPointDto.getProxyConfig().getProxyPoint();
                    if (proxyPoint != null && pointIds.contains(proxyPoint.getId())) {
                        throw new InvalidParameterException(
                                MessageKeys.CIRCUIT_INVALID_SELF_LINK, outputPointDto.getName());
                    }
                }
                if (outputPointNames.contains(outputPointDto.getName())) {
                    throw new InvalidParameterException(
                            MessageKeys.CIRCUIT_DUPLICATE_POINT_NAME, outputPointDto.getName());
                } else {
                    outputPointNames.add(outputPointDto.getName());
                }
            }
        }
    }

    /**
     * Merges a template DTO onto an existing circuit DTO. Scalar fields go through
     * TemplateChangesService.setValue, which decides how each template value is applied. Each
     * measurement point is merged with getUpdatedPointTemplate, and each phase block with
     * updateCircuitPhaseFromTemplate. The rack follows its own rule below, and the rack feed and
     * tenant go through setValue as well.
     */
    private void applyTemplateChangesToCircuit(CircuitDto existingCircuitDto, CircuitDto template) {
        templateChangesSvc.setValue(template.getName(), existingCircuitDto::setName);
        templateChangesSvc.setValue(template.getDevice(), existingCircuitDto::setDevice);
        templateChangesSvc.setValue(template.getCircuitType(), existingCircuitDto::setCircuitType);
        templateChangesSvc.setValue(template.getIsInput(), existingCircuitDto::setIsInput);
        templateChangesSvc.setValue(template.getPhase(), existingCircuitDto::setPhase);
        templateChangesSvc.setValue(template.getPosition(), existingCircuitDto::setPosition);

        existingCircuitDto.setAmps(getUpdatedPointTemplate(existingCircuitDto.getAmps(), template.getAmps()));
        existingCircuitDto.setAmpsN(getUpdatedPointTemplate(existingCircuitDto.getAmpsN(), template.getAmpsN()));
        existingCircuitDto.setAmpsEarth(getUpdatedPointTemplate(
                existingCircuitDto.getAmpsEarth(), template.getAmpsEarth()));
        existingCircuitDto.setAmpsDemand(getUpdatedPointTemplate(
                existingCircuitDto.getAmpsDemand(), template.getAmpsDemand()));
        existingCircuitDto.setAmpsDemandMax(getUpdatedPointTemplate(
                existingCircuitDto.getAmpsDemandMax(), template.getAmpsDemandMax()));
        existingCircuitDto.setAmpsMax(getUpdatedPointTemplate(existingCircuitDto.getAmpsMax(), template.getAmpsMax()));
        existingCircuitDto.setAmpsAvg(getUpdatedPointTemplate(existingCircuitDto.getAmpsAvg(), template.getAmpsAvg()));
        existingCircuitDto.setAmpsUnbalance(getUpdatedPointTemplate(
                existingCircuitDto.getAmpsUnbalance(), template.getAmpsUnbalance()));

        existingCircuitDto.setBreakerSize(getUpdatedPointTemplate(
                existingCircuitDto.getBreakerSize(), template.getBreakerSize()));
        existingCircuitDto.setLoadPercent(getUpdatedPointTemplate(
                existingCircuitDto.getLoadPercent(), template.getLoadPercent()));

        existingCircuitDto.setVoltsLn(getUpdatedPointTemplate(existingCircuitDto.getVoltsLn(), template.getVoltsLn()));
        existingCircuitDto.setVoltsLnAvg(getUpdatedPointTemplate(
                existingCircuitDto.getVoltsLnAvg(), template.getVoltsLnAvg()));
        existingCircuitDto.setVoltsLlAvg(getUpdatedPointTemplate(
                existingCircuitDto.getVoltsLlAvg(), template.getVoltsLlAvg()));
        existingCircuitDto.setVoltsUnbalance(getUpdatedPointTemplate(
                existingCircuitDto.getVoltsUnbalance(), template.getVoltsUnbalance()));

        existingCircuitDto.setPf(getUpdatedPointTemplate(existingCircuitDto.getPf(), template.getPf()));
        existingCircuitDto.setPhaseAngle(getUpdatedPointTemplate(
                existingCircuitDto.getPhaseAngle(), template.getPhaseAngle()));
        existingCircuitDto.setKw(getUpdatedPointTemplate(existingCircuitDto.getKw(), template.getKw()));
        existingCircuitDto.setKwDemand(getUpdatedPointTemplate(
                existingCircuitDto.getKwDemand(), template.getKwDemand()));
        existingCircuitDto.setKwDemandMax(getUpdatedPointTemplate(
                existingCircuitDto.getKwDemandMax(), template.getKwDemandMax()));
        existingCircuitDto.setKwMax(getUpdatedPointTemplate(existingCircuitDto.getKwMax(), template.getKwMax()));
        existingCircuitDto.setKwh(getUpdatedPointTemplate(existingCircuitDto.getKwh(), template.getKwh()));
        existingCircuitDto.setKva(getUpdatedPointTemplate(existingCircuitDto.getKva(), template.getKva()));
        existingCircuitDto.setKvar(getUpdatedPointTemplate(existingCircuitDto.getKvar(), template.getKvar()));
        existingCircuitDto.setFrequency(getUpdatedPointTemplate(
                existingCircuitDto.getFrequency(), template.getFrequency()));

        existingCircuitDto.setPhaseA(updateCircuitPhaseFromTemplate(existingCircuitDto.getPhaseA(), template.getPhaseA()));
        existingCircuitDto.setPhaseB(updateCircuitPhaseFromTemplate(existingCircuitDto.getPhaseB(), template.getPhaseB()));
        existingCircuitDto.setPhaseC(updateCircuitPhaseFromTemplate(existingCircuitDto.getPhaseC(), template.getPhaseC()));

        // A null template rack leaves the existing rack untouched. Only a rack object that is
        // present but empty clears it.
        if (template.getRack() != null) {
            if (StringUtils.isNullOrBlank(template.getRack().getId())
                    && StringUtils.isNullOrBlank(template.getRack().getName())) {
                // Entry is set but has no values. Value of null is meant to clear out the template value.
                existingCircuitDto.setRack(null);
            } else {
                existingCircuitDto.setRack(template.getRack());
            }
        }

        templateChangesSvc.setValue(template.getRackFeed(), existingCircuitDto::setRackFeed);
        templateChangesSvc.setValue(template.getTenant(), existingCircuitDto::setTenant);
    }

    /**
     * TemplateChangesService supplies a fresh CircuitPhaseDto for its setupDto handling, and the
     * callback merges each per-phase point the same way as the circuit-level points.
     */
    private CircuitDto.CircuitPhaseDto updateCircuitPhaseFromTemplate(CircuitDto.CircuitPhaseDto toUpdate,
                                                                      CircuitDto.CircuitPhaseDto template) {
        return templateChangesSvc.setupDto(template, toUpdate, new CircuitDto.CircuitPhaseDto(), circuitPhaseDto -> {
            circuitPhaseDto.setAmps(getUpdatedPointTemplate(circuitPhaseDto.getAmps(), template.getAmps()));
            circuitPhaseDto.setLoadPercent(getUpdatedPointTemplate(
                    circuitPhaseDto.getLoadPercent(), template.getLoadPercent()));
            circuitPhaseDto.setVoltsLn(getUpdatedPointTemplate(
                    circuitPhaseDto.getVoltsLn(), template.getVoltsLn()));
            circuitPhaseDto.setVoltsLl(getUpdatedPointTemplate(
                    circuitPhaseDto.getVoltsLl(), template.getVoltsLl()));
            circuitPhaseDto.setPf(getUpdatedPointTemplate(
                    circuitPhaseDto.getPf(), template.getPf()));
            circuitPhaseDto.setPhaseAngle(getUpdatedPointTemplate(
                    circuitPhaseDto.getPhaseAngle(), template.getPhaseAngle()));
            circuitPhaseDto.setKw(getUpdatedPointTemplate(
                    circuitPhaseDto.getKw(), template.getKw()));
            circuitPhaseDto.setKwh(getUpdatedPointTemplate(
                    circuitPhaseDto.getKwh(), template.getKwh()));
            circuitPhaseDto.setKva(getUpdatedPointTemplate(
                    circuitPhaseDto.getKva(), template.getKva()));
            circuitPhaseDto.setKvar(getUpdatedPointTemplate(
                    circuitPhaseDto.getKvar(), template.getKvar()));
            circuitPhaseDto.setFrequency(getUpdatedPointTemplate(
                    circuitPhaseDto.getFrequency(), template.getFrequency()));
        });
    }

    /**
     * With no template point, the existing point is kept as it is. With no existing point, the
     * template object itself is used, and the reference is shared with the template rather than
     * copied. Otherwise only the enabled flag, the value source and the derived formula are
     * merged, so both points must carry a proxy config at this point.
     */
    private PointDto getUpdatedPointTemplate(PointDto toUpdate, PointDto template) {
        PointDto updatePoint = toUpdate;
        if (template != null) {
            if (toUpdate == null) {
                updatePoint = template;
            } else {
                templateChangesSvc.setValue(template.getEnabled(), toUpdate::setEnabled);
                templateChangesSvc.setValue(
                        template.getProxyConfig().getValueSource(), toUpdate.getProxyConfig()::setValueSource);
                templateChangesSvc.setValue(
                        template.getProxyConfig().getDerivedFormula(), toUpdate.getProxyConfig()::setDerivedFormula);
            }
        }
        return updatePoint;
    }

    /**
     * The collection is created, stamped and linked back to the circuit before the mapping,
     * because convertToExistingEntity reads the collection's version and writes the output points
     * into it. The device is attached as a transient reference by id, which validation has already
     * checked exists.
     */
    private CircuitEntity convertToNewEntity(CircuitDto circuitDto) {
        CircuitEntity circuitEntity = new CircuitEntity();
        circuitEntity.setCollection(new CollectionEntity());
        BeanMappingUtils.setDefaultCreatedFields(circuitEntity.getCollection());
        circuitEntity.getCollection().setCircuit(circuitEntity);
        convertToExistingEntity(circuitDto, circuitEntity);
        BeanMappingUtils.setDefaultCreatedFields(circuitEntity);
        circuitEntity.setDevice(BeanMappingUtils.getTransientEntity(DeviceEntity.class, circuitDto.getDevice().getId()));
        return circuitEntity;
    }

    /**
     * The optimistic-lock version check runs first, so a stale DTO fails before any field changes.
     * The output points are rebuilt from the DTO and applied through CollectionService, using the
     * collection's current version. Rack, rack feed and tenant are set as new or transient
     * entities that carry only identifiers, plus the feed name. A null rack clears the feed as
     * well.
     */
    private void convertToExistingEntity(CircuitDto circuitDto, CircuitEntity circuitEntity) {
        BeanMappingUtils.setDefaultUpdatedFields(circuitEntity);
        OptimisticLockingHelper.validateVersion(circuitDto, circuitEntity);

        circuitEntity.setName(circuitDto.getName());
        circuitEntity.setPhase(circuitDto.getPhase());
        circuitEntity.setInput(circuitDto.getIsInput());
        circuitEntity.setCircuitType(circuitDto.getCircuitType());
        // A missing position is stored as -1, which the placement and label logic read as unplaced
        // because they only act on positions of zero or more.
        circuitEntity.setPosition(circuitDto.getPosition() != null ? circuitDto.getPosition() : -1);

        List<PointDto> circuitOutputPoints = getCircuitOutputPoints(circuitDto, circuitEntity);
        CollectionDto updatedCollectionDto = new CollectionDto();
        updatedCollectionDto.setOutputPoints(circuitOutputPoints);
        updatedCollectionDto.setVersion(circuitEntity.getCollection().getVersion());
        collectionService.convertToExistingEntity(updatedCollectionDto, circuitEntity.getCollection());

        if (circuitDto.getRack() != null) {
            RackEntity rackEntity = new RackEntity();
            rackEntity.setId(circuitDto.getRack().getId());
            RackFeedEntity rackFeedEntity = new RackFeedEntity();
            rackFeedEntity.setId(circuitDto.getRackFeed().getId());
            rackFeedEntity.setName(circuitDto.getRackFeed().getName());
            circuitEntity.setRack(rackEntity);
            circuitEntity.setRackFeed(rackFeedEntity);
        } else {
            circuitEntity.setRackFeed(null);
            circuitEntity.setRack(null);
        }

        if (circuitDto.getTenant() != null) {
            circuitEntity.setTenant(BeanMappingUtils.getTransientEntity(TenantEntity.class,
                    circuitDto.getTenant().getId()));
        } else {
            circuitEntity.setTenant(null);
        }
    }

    /**
     * Collects the proxy point id behind every output point of every circuit, skipping points
     * without one. All of them are resolved through a single PointService call.
     */
    private Map<String, PointEntity> getProxyPointEntityIdMap(
            List<CircuitEntity> circuitEntities, EntityManager em) {
        List<String> proxyPointIds = new ArrayList<>();
        if (CollectionUtils.isNotEmpty(circuitEntities)) {
            for (CircuitEntity circuitEntity : circuitEntities) {
                if (CollectionUtils.isNotEmpty(circuitEntity.getCollection().getOutputPoints())) {
                    for (PointEntity pointEntity : circuitEntity.getCollection().getOutputPoints()) {
                        String proxyPointId = pointService.getProxyPointId(pointEntity);
                        if (proxyPointId != null) {
                            proxyPointIds.add(proxyPointId);
                        }
                    }
                }
            }
        }
        return pointService.getPointEntityIdMapInTransaction(proxyPointIds, em);
    }

    /**
     * The cache is read once for the whole list, so every DTO in one response reflects the same
     * snapshot. An empty input returns before the cache is read.
     */
    private List<CircuitDto> convertToDtoListUsingCachedValues(
            List<CircuitEntity> circuitEntities, Map<String, PointEntity> pointEntityIdMap) {
        if (CollectionUtils.isEmpty(circuitEntities)) {
            return new ArrayList<>();
        }
        CachedValuesDto cachedValues = cachedValueService.getCachedValues(
                CachedValueService.CacheType.COMPONENT_STATUS, CachedValueService.CacheType.POINT_STATUS,
                CachedValueService.CacheType.POINT_VALUE);
        return circuitEntities.stream()
                .map(entity -> convertToDtoUsingCachedValues(entity, false, pointEntityIdMap, cachedValues))
                .collect(Collectors.toList());
    }

    /**
     * Converts without cached values or a prepared proxy map. Statuses, point values and proxy
     * lookups are whatever PointService and CachedValueService produce when given null for these.
     */
    public CircuitDto convertToDto(CircuitEntity circuitEntity, boolean getMinimalData) {
        return convertToDtoUsingCachedValues(circuitEntity, getMinimalData, null, null);
    }

    /**
     * With minimal data, only the base DTO from toCircuitDto is returned. Otherwise each output
     * point is converted once and placed into the DTO slot for its electrical property, with its
     * proxy point resolved from the supplied map. Points already converted in the first pass are
     * reused in the second through an identity-keyed map. When two points share a property, the
     * later one in the collection ends up in the slot.
     */
    CircuitDto convertToDtoUsingCachedValues(
            CircuitEntity circuitEntity, boolean getMinimalData,
            Map<String, PointEntity> pointEntityIdMap, CachedValuesDto cachedValues) {
        if (circuitEntity == null) {
            return null;
        }

        CircuitDto circuitDto = toCircuitDto(circuitEntity, cachedValues, getMinimalData);

        if (!getMinimalData) {
            CircuitPointMapper circuitPointMapper = new CircuitPointMapper(circuitDto);
            if (circuitEntity.getCollection() != null
                    && CollectionUtils.isNotEmpty(circuitEntity.getCollection().getOutputPoints())) {
                // Add the type/phase independent points first
                Map<ElectricalProperty, PointEntity> typePhaseIndependentPointMap = CircuitUtils.getTypePhaseIndependentPoints(circuitEntity);
                Map<PointEntity, PointDto> convertedPoints = new HashMap<>();
                for (Map.Entry<ElectricalProperty, PointEntity> mapEntry : typePhaseIndependentPointMap.entrySet()) {
                    if (mapEntry.getValue() != null) {
                        PointDto pointDto = pointService.convertToDtoUsingCachedValues(mapEntry.getValue(), true, null, cachedValues);
                        pointDto.getProxyConfig().setProxyPoint(pointService.convertProxyPointToDto(
                                mapEntry.getValue(), pointEntityIdMap, cachedValues));
                        circuitPointMapper.set(mapEntry.getKey(), pointDto);
                        convertedPoints.put(mapEntry.getValue(), pointDto);
                    }
                }
                // Then map all output points, reusing the ones already converted above
                for (PointEntity pointEntity : circuitEntity.getCollection().getOutputPoints()) {
                    if (convertedPoints.containsKey(pointEntity)) {
                        circuitPointMapper.set(pointEntity.getElectricalProperty(), convertedPoints.get(pointEntity));
                    } else {
                        PointDto pointDto = pointService.convertToDtoUsingCachedValues(pointEntity, true, null, cachedValues);
                        pointDto.getProxyConfig().setProxyPoint(pointService.convertProxyPointToDto(
                                pointEntity, pointEntityIdMap, cachedValues));
                        circuitPointMapper.set(pointEntity.getElectricalProperty(), pointDto);
                    }
                }
            }

        }
        return circuitDto;
    }

    /**
     * Copies the core fields, the layout label for the position, the full path and the
     * collection's status from the cache. The device id is always set. Without minimal data,
     * summary DTOs for the device, rack and tenant are added, and the rack feed is included only
     * when a rack is present.
     */
    private CircuitDto toCircuitDto(CircuitEntity circuitEntity, CachedValuesDto cachedValues, boolean getMinimalData) {
        CircuitDto circuitDto = new CircuitDto();
        BeanMappingUtils.convertBaseEntityToBaseDto(circuitEntity, circuitDto);
        circuitDto.setName(circuitEntity.getName());
        circuitDto.setPhase(circuitEntity.getPhase());
        circuitDto.setIsInput(circuitEntity.isInput());
        circuitDto.setCircuitType(circuitEntity.getCircuitType());
        circuitDto.setPosition(circuitEntity.getPosition());
        circuitDto.setPositionLabel(getEnclosureLayoutPositionLabel(circuitEntity));
        circuitDto.setPath(buildCircuitPath(circuitEntity));
        if (circuitEntity.getCollection() != null) {
            circuitDto.setCollectionId(circuitEntity.getCollection().getId());
            circuitDto.setStatus(cachedValueService.getComponentStatus(
                    circuitEntity.getCollection().getId(), cachedValues));
        }
        circuitDto.setDeviceId(circuitEntity.getDevice().getId());
        if (!getMinimalData) {
            circuitDto.setDevice(deviceService.convertToDto(circuitEntity.getDevice(), true));
            if (circuitEntity.getRack() != null) {
                circuitDto.setRack(rackService.convertToDto(circuitEntity.getRack(), true));
                circuitDto.setRackFeed(rackFeedService.convertToDto(circuitEntity.getRackFeed()));
            }
            if (circuitEntity.getTenant() != null) {
                circuitDto.setTenant(tenantService.convertToDto(circuitEntity.getTenant(), true));
            }
        }
        return circuitDto;
    }

    /**
     * Joins the device path and the circuit name with a slash. For example, a device path
     * "Site/Room/PDU-A" and circuit "CB1" give "Site/Room/PDU-A/CB1". With no device, the path is
     * just the name.
     */
    String buildCircuitPath(CircuitEntity circuitEntity) {
        String path = "";
        if (circuitEntity.getDevice() != null) {
            path += deviceService.buildDevicePath(circuitEntity.getDevice()) + "/";
        }
        path += circuitEntity.getName();
        return path;
    }

    /**
     * Returns the layout entry at the circuit's position, or an empty string when the position is
     * beyond the layout. It returns null when the device has no layout or the circuit is unplaced.
     */
    private String getEnclosureLayoutPositionLabel(CircuitEntity circuitEntity) {
        String enclosureLayoutPositionLabel = null;
        if (!StringUtils.isNullOrBlank(circuitEntity.getDevice().getEnclosureLayout())
                && circuitEntity.getPosition() >= 0) {

            int position = circuitEntity.getPosition();
            String[] enclosureLayout = circuitEntity.getDevice().getEnclosureLayout().split(",");
            enclosureLayoutPositionLabel = enclosureLayout.length > position && enclosureLayout[position] != null
                    ? enclosureLayout[position] : "";
        }
        return enclosureLayoutPositionLabel;
    }

    /**
     * Determine which circuit output points need to be created to fulfill the electrical properties defined
     * for the circuit. Points that already exist in the circuit entity are reused, taking over the provided
     * proxy config and enabled flag.
     */
    List<PointDto> getCircuitOutputPoints(CircuitDto circuitDto, CircuitEntity circuitEntity) {
        // Produces one point for each electrical property that the circuit's type and phase
        // require, and drops any point for a property no longer required. A slot left empty gets a
        // new enabled, derived point with a unique default name. A filled slot on an update is
        // reloaded from the stored point, keeping its stored state, and takes only the requested
        // proxy config and enabled flag. On create, the DTO's own point is used as given.
        List<PointDto> outputPointDtos = new ArrayList<>();
        if (circuitDto.getCircuitType() != null) {
            Set<ElectricalProperty> electricalProperties = CircuitUtils.getElectricalProperties(circuitDto);
            CircuitPointMapper circuitPointMapper = new CircuitPointMapper(circuitDto);

            Map<String, PointEntity> pointEntityIdMap = new HashMap<>();
            if (circuitEntity != null && circuitEntity.getCollection() != null
                    && circuitEntity.getCollection().getOutputPoints() != null) {
                for (PointEntity outputPoint : circuitEntity.getCollection().getOutputPoints()) {
                    pointEntityIdMap.put(outputPoint.getId(), outputPoint);
                }
            }
            for (ElectricalProperty electricalProperty : electricalProperties) {
                PointDto pointDto = circuitPointMapper.get(electricalProperty);
                if (pointDto == null) {
                    pointDto = new PointDto();
                    pointDto.setEnabled(true);
                    pointDto.setName(getCircuitPointName(electricalProperty, circuitDto));
                    PointDto.ProxyConfig proxyConfig = new PointDto.ProxyConfig();
                    proxyConfig.setValueSource(PointValueSource.DERIVED);
                    pointDto.setProxyConfig(proxyConfig);
                } else if (circuitEntity != null) {
                    // existing point and is being updated
                    PointDto existingPoint = pointService.convertToDto(pointEntityIdMap.get(pointDto.getId()), false);
                    if (existingPoint != null) {    // should not be null but just in case...
                        existingPoint.setProxyConfig(pointDto.getProxyConfig());
                        existingPoint.setEnabled(pointDto.getEnabled());
                        pointDto = existingPoint;
                    }
                }

                // always override these fields since they can't be modified
                pointDto.setType(PointType.NUMERIC);
                pointDto.setElectricalProperty(electricalProperty);
                pointDto.setPrecision(CircuitUtils.getPrecision(electricalProperty));
                pointDto.setUnits(CircuitUtils.getUnits(electricalProperty));
                pointDto.setWritable(false);

                outputPointDtos.add(pointDto);
            }
        }
        return outputPointDtos;
    }

    /**
     * Starts from the localized name of the property and adds an increasing number until the name
     * is unused by the points already on the DTO. For example, if "Amps" is taken the result is
     * "Amps 1", and if that is taken too, "Amps 2". Points generated in the same pass are not on
     * the DTO, so they are not counted.
     */
    String getCircuitPointName(ElectricalProperty electricalProperty, CircuitDto circuitDto) {
        String name = LocaleService.formatEnum(electricalProperty);
        CircuitPointMapper circuitPointMapper = new CircuitPointMapper(circuitDto);

        Set<String> pointNames = new HashSet<>();
        for (CircuitPointMapper.MapGetter getter : circuitPointMapper.getGetters().values()) {
            if (getter.get() != null) {
                pointNames.add(getter.get().getName());
            }
        }
        String nameWithPostfix = name;
        int postfix = 1;
        while (pointNames.contains(nameWithPostfix)) {
            nameWithPostfix = name + " " + postfix;
            postfix++;
        }
        return nameWithPostfix;
    }

    /**
     * Reads the parent collection id, device name and location name from the entity graph, so the
     * device, its collection and its location must all be reachable.
     */
    NiagaraComponentDto convertToNiagaraComponentDto(CircuitEntity circuitEntity) {
        return convertToNiagaraComponentDto(circuitEntity, circuitEntity.getDevice().getCollection().getId(),
                circuitEntity.getDevice().getName(), circuitEntity.getDevice().getLocation().getName());
    }

    /**
     * Variant used when the device DTO is already loaded, such as during create and unlink, where
     * the entity's device may be only a transient reference.
     */
    private NiagaraComponentDto convertToNiagaraComponentDto(CircuitEntity circuitEntity, DeviceDto deviceDto) {
        return convertToNiagaraComponentDto(circuitEntity, deviceDto.getCollectionId(),
                deviceDto.getName(), deviceDto.getLocation().getName());
    }

    /**
     * The component is built from the circuit's collection. Its display name is location, device
     * and circuit name joined with spaces, for example "Room1 PDU-A CB1". It is enabled and
     * parented under the device's collection id.
     */
    private NiagaraComponentDto convertToNiagaraComponentDto(CircuitEntity circuitEntity, String collectionId,
                                                             String deviceName, String locationName) {
        CollectionDto collectionDto = collectionService.convertToDto(circuitEntity.getCollection(), false);
        return new NiagaraComponentBuilder(collectionDto, circuitEntity.getName(),
                locationName, locationName + " " + deviceName + " " + circuitEntity.getName())
                .enabled(true)
                .parentId(collectionId)
                .deviceName(deviceName)
                .circuitName(circuitEntity.getName())
                .build();
    }

    /**
     * Builds Niagara component DTOs for every circuit whose device sits in the given location,
     * using the entity-based conversion.
     */
    List<NiagaraComponentDto> getNiagaraComponentDtosInLocation(String locationId, EntityManager em) {
        List<NiagaraComponentDto> niagaraComponentDtos = new ArrayList<>();
        List<CircuitEntity> circuitEntities = hibernateCircuitDao.findByDeviceLocation(locationId, em);
        if (CollectionUtils.isNotEmpty(circuitEntities)) {
            circuitEntities.forEach(
                    circuitEntity -> niagaraComponentDtos.add(convertToNiagaraComponentDto(circuitEntity))
            );
        }
        return niagaraComponentDtos;
    }

    /**
     * Adds the circuit to the new tenant's list and saves it. A null id or an unknown tenant is
     * ignored without error. Removing the circuit from its former tenant is left to the caller.
     */
    private void updateCircuitOnTenant(CircuitEntity circuitEntity, String tenantDtoId, EntityManager em) {
        if (tenantDtoId != null) {
            TenantEntity tenantEntity = tenantService.getTenantEntityInTransaction(tenantDtoId, em);
            if (tenantEntity != null) {
                tenantEntity.getCircuits().add(circuitEntity);
                tenantService.updateCircuitsOnEntity(tenantEntity, em);
            }
        }
    }

    public CircuitService(CircuitFormulaService circuitFormulaService, HibernateCircuitDao hibernateCircuitDao, NiagaraComponentService niagaraComponentService, RackFeedService rackFeedService, TemplateChangesService templateChangesSvc, @Lazy CircuitCsvParser circuitCsvParser, @Lazy CollectionService collectionService, @Lazy DeviceService deviceService, @Lazy PointService pointService, @Lazy RackCircuitAssociationService rackCircuitAssociationService, @Lazy RackService rackService, @Lazy TenantService tenantService) {
        this.circuitFormulaService = circuitFormulaService;
        this.hibernateCircuitDao = hibernateCircuitDao;
        this.niagaraComponentService = niagaraComponentService;
        this.rackFeedService = rackFeedService;
        this.templateChangesSvc = templateChangesSvc;
        this.circuitCsvParser = circuitCsvParser;
        this.collectionService = collectionService;
        this.deviceService = deviceService;
        this.pointService = pointService;
        this.rackCircuitAssociationService = rackCircuitAssociationService;
        this.rackService = rackService;
        this.tenantService = tenantService;
    }

    /**
     * Message keys for circuit position names, one per pole count. getCircuitNameForPosition
     * formats them with the channel labels as arguments.
     */
    private enum CircuitPositionName {
        ONE_POLE,
        TWO_POLE,
        THREE_POLE
    }

}
