/*
 * Keeps tenant records and the system points that measure each tenant's power, and offers create,
 * update, delete, query and CSV import and export, each running inside a transaction from
 * HibernateTransactionManager. Every tenant owns a collection whose TENANT_POWER-tagged points
 * hold the allocated maximums, derived formulas that sum or take the min, max or average of its
 * circuits' amps, kVA, kW and load-percent points, usage percentages, and energy totals. Whenever
 * a tenant's circuit set changes, those formulas are rebuilt. A circuit taken from another tenant
 * also triggers a rebuild of that tenant through updateCircuitsOnEntity. After each persisted
 * change the matching Niagara component is created, updated or deleted.
 */
package com.fendenex.environet.evo.facilities.svc;

import com.fendenex.common.CaseInsensitiveMap;
import com.fendenex.common.util.StringUtils;
import com.fendenex.environet.evo.EvoLogger;
import com.fendenex.environet.evo.contacts.data.entity.ContactEntity;
import com.fendenex.environet.evo.contacts.svc.ContactService;
import com.fendenex.environet.evo.data.HibernateTransactionManager;
import com.fendenex.environet.evo.facilities.data.HibernateTenantDao;
import com.fendenex.environet.evo.facilities.data.entity.CircuitEntity;
import com.fendenex.environet.evo.facilities.data.entity.CollectionEntity;
import com.fendenex.environet.evo.facilities.data.entity.PointEntity;
import com.fendenex.environet.evo.facilities.data.entity.TenantEntity;
import com.fendenex.environet.evo.facilities.jaxrs.dto.CachedValuesDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.CircuitDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.CollectionDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.DeviceDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.LocationDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.NiagaraComponentDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.PointDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.TenantDto;
import com.fendenex.environet.evo.itequipment.data.entity.RackEntity;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.jaxrs.dto.BaseDto;
import com.fendenex.environet.evo.jaxrs.dto.BatchResultDto;
import com.fendenex.environet.evo.locale.svc.LocaleService;
import com.fendenex.environet.evo.locale.svc.MessageKeys;
import com.fendenex.environet.evo.metadata.svc.SystemUnits;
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
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;

import lombok.Data;
import lombok.NoArgsConstructor;
import org.apache.commons.collections.CollectionUtils;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

@Service
public class TenantService {

    private final ContactService contactService;
    private final CustomFieldService customFieldService;

    private final CustomFieldDomainService customFieldDomainService;
    private final HibernateTenantDao hibernateTenantDao;
    private final NiagaraComponentService niagaraComponentService;
    private final TenantCsvParser tenantCsvParser;

    @Lazy
    private final CircuitService circuitService;

    @Lazy
    private final CollectionService collectionService;

    @Lazy
    private final PointService pointService;

    /**
     * Taken from the CachedValueService singleton rather than injected; used here only to read a
     * tenant collection's component status when building DTOs.
     */
    private final CachedValueService cachedValueService = CachedValueService.getInstance();

    @Data
    @NoArgsConstructor
    private static class PowerAllocatedReferenceLists {
        /**
         * Each adder wraps the id in braces, the point-reference form the formulas use; an id of
         * p7 is stored as {p7}.
         */
        void addAmpId(String ampId) { ampSumPointIds.add("{" + ampId + "}"); }
        void addKvaId(String kvaId) { kvaSumPointIds.add("{" + kvaId + "}"); }
        void addKwId(String kwId) { kwSumPointIds.add("{" + kwId + "}"); }
        void addLoadId(String loadId) { loadSumPointIds.add("{" + loadId + "}"); }

        private List<String> ampSumPointIds = new ArrayList<>();
        private List<String> kvaSumPointIds = new ArrayList<>();
        private List<String> kwSumPointIds = new ArrayList<>();
        /**
         * One list feeds three formulas: MIN_LOAD, MAX_LOAD and AVG_LOAD all read these
         * load-percent references.
         */
        private List<String> loadSumPointIds = new ArrayList<>();
    }


    /**
     * Each name() is stored as the tag value of a TENANT_POWER collection tag, and is the key used
     * to find a tenant's power points in the maps returned by getCollectionTagPointEntityMap. The
     * MAX values hold allocated limits, SUM and LOAD values aggregate circuit points, USAGE values
     * are sum over max as a percentage, and the KWH values hold energy totals.
     */
    public enum TenantPower {
        AMPS_MAX,
        AMPS_SUM,
        AMPS_USAGE,
        KVA_MAX,
        KVA_SUM,
        KVA_USAGE,
        KW_MAX,
        KW_SUM,
        KW_USAGE,
        MAX_LOAD,
        MIN_LOAD,
        AVG_LOAD,
        KWH_NET,
        KWH_SUM,
    }

    /**
     * Synchronized on the service, so concurrent creates and CSV imports run one at a time; it
     * calls back into itself from importFromCsv, which Java's reentrant monitors allow. The
     * tenant, its collection and its points are written in one transaction, and the saved tenant
     * is then read back in a second transaction.
     */
    public synchronized TenantDto createTenant(TenantDto tenantDto) {
        String entityId;
        // Expand circuits to their full details
        if (tenantDto.getCircuits() != null) {
            // Circuit DTOs are expanded before the transaction so that setCircuitsOnEntity can
            // read each circuit's amps, kVA, kW and load-percent point ids when it builds the sum
            // formulas.
            tenantDto.setCircuits(circuitService.getCircuitsWithDetails(tenantDto.getCircuits()));
        }
        entityId = HibernateTransactionManager.executeAndReturn(em -> {
            // Builds the default power points and replaces the DTO's allocated amps, kVA and kW
            // with them, so the validation on the next line checks these replacement point DTOs.
            CollectionDto collection = createDefaultPointList(tenantDto);
            validateTenantCreateUpdate(tenantDto, null, em);

            // Creates the collection and tenant entities; through convertToExistingEntity this
            // also creates the SUM and LOAD points, and tags AMPS_SUM, MAX_LOAD and KWH_NET as the
            // default KPIs.
            TenantEntity tenantEntity = convertToNewEntity(tenantDto, collection);
            tenantEntity = hibernateTenantDao.create(tenantEntity, em);
            // Pushes the pending inserts to the database before circuits are re-associated and
            // before point ids are placed in the energy formulas below.
            em.flush();

            if (tenantDto.getCircuits() != null) {
                List<String> circuitIds = tenantDto.getCircuits().stream().map(BaseDto::getId).toList();
                // Besides linking the circuits to this tenant, this detaches each one from any
                // tenant that held it before and rebuilds that tenant's formulas.
                associateTenantToCircuits(tenantEntity, circuitIds, em);
            }

            // This map now holds the MAX and KWH points from createDefaultPointList and the SUM
            // and LOAD points from setPowerAllocatedFormulas, so the KW_SUM and KWH lookups below
            // find entries.
            Map<String, PointEntity> powerPointMap = collectionService.getCollectionTagPointEntityMap(tenantEntity.getCollection(), CollectionTagType.TENANT_POWER);
            // Adds one usage-percentage point for each of amps, kVA and kW; each one divides its
            // SUM point by its MAX point.
            addUsagePoints(tenantEntity, powerPointMap);

            PointEntity kwhNet = powerPointMap.get(TenantPower.KWH_NET.name());
            PointEntity kwhSum = powerPointMap.get(TenantPower.KWH_SUM.name());
            PointEntity kwSum = powerPointMap.get(TenantPower.KW_SUM.name());

            // KWH_SUM accumulates energy from KW_SUM using getKwhSumFormula, and keeps history.
            // KWH_NET was created without a formula and gets one here, now that KWH_SUM's id is
            // known.
            kwhSum.setDerivedFormula(getKwhSumFormula(kwSum.getId(), kwhSum.getId()));
            kwhSum.setHistoryEnabled(true);

            kwhNet.setDerivedFormula(CollectionToken.createFunctionReference("netConsumption", new String[]{CollectionToken.createPointReference(kwhSum.getId())}));

            // Saves the formula changes on the tenant's collection within this transaction, then
            // creates the Niagara component from the finished entity.
            collectionService.updateCollectionInTransaction(tenantEntity.getCollection(), em);
            niagaraComponentService.createNiagaraComponent(convertToNiagaraComponent(tenantEntity));

            return tenantEntity.getId();
        });
        // Re-reads the tenant in a new transaction so the caller gets the full DTO: circuits,
        // power points, KPIs and status.
        return getTenantById(entityId);
    }
    /**
     * Builds the accumulating energy formula: the kWh point's own value plus previousValue(kW)
     * times deltaTime(kWh), divided by 3600. For example, a previous kW reading of 10 and a
     * deltaTime of 360 add 10 * 360 / 3600 = 1 to the running total at each evaluation. The
     * references and function calls come from CollectionToken; only the addition, parentheses and
     * division are written here.
     */
    public String getKwhSumFormula(String kwPointId, String kwhPointId) {
        String kwhPointReference = CollectionToken.createPointReference(kwhPointId);
        String delta = CollectionToken.createFunctionReference("deltaTime", new String[]{kwhPointReference});
        String previousVal = CollectionToken.createFunctionReference("previousValue", new String[]{CollectionToken.createPointReference(kwPointId)});
        String product = CollectionToken.createFunctionReference("product", new String[]{previousVal, delta});
        return kwhPointReference + " + (" + product + " / 3600)";
    }

    /**
     * Each parsed row is processed on its own, creating a tenant or updating one with the same
     * name. An error in a row is logged against its row number and the loop moves on, so one bad
     * row never stops the others. Everything runs while holding the service monitor that
     * createTenant also uses.
     */
    public BatchResultDto importFromCsv(String csv, boolean updateExisting) throws IOException {
        BatchResultDto batchResultDto = new BatchResultDto();
        synchronized (this) {
            // The tenant custom-field domain names are passed so the parser can map custom-field
            // columns.
            CommonCsvParser.CsvParseResult<TenantDto> parseResult = tenantCsvParser.parseCsv(csv, customFieldDomainService.getDomainNames(CustomFieldDomainType.TENANT));
            // numberMatched counts every parsed row, including rows that failed to parse;
            // numberProcessed counts only rows that were created or updated.
            batchResultDto.setNumberMatched(parseResult.getRows().size());
            int numProcessed = 0;
            if (!parseResult.getRows().isEmpty()) {
                // Contact and circuit lookup maps are built once per import and are
                // case-insensitive, so rows can refer to contacts and circuits in any letter case.
                CaseInsensitiveMap<String, String> contactNameToIdMap = contactService.getContactNameToIdMap();
                CaseInsensitiveMap<String, CircuitDto> circuitPathToIdMap = circuitService.getCircuitPathToDtoMap();
                for (CommonCsvParser.CsvParseResult.Row<TenantDto> row : parseResult.getRows()) {
                    TenantDto tenantDto = row.getDto();
                    try {
                        // Parse failures carry their own message and are reported without being
                        // counted as processed.
                        if (row.failed()) {
                            batchResultDto.addErrorMessage(null,
                                    LocaleService.formatMessage(MessageKeys.GENERAL_ROW_LABEL, row.getRowNumber()),
                                    row.getMessage());
                        } else {
                            if(tenantDto == null) {
                                throw new InvalidParameterException(MessageKeys.CSV_PARSE_UNABLE_TO_PARSE_ROW);
                            }
                            // A name made only of whitespace counts as missing, since the name is
                            // also the key used to find an existing tenant.
                            if (tenantDto.getName() == null || tenantDto.getName().trim().isEmpty()) {
                                throw new InvalidParameterException(MessageKeys.TENANT_MISSING_NAME);
                            }
                            //check contact
                            contactService.setContactIdFromNameLookup(tenantDto.getContact(), contactNameToIdMap);
                            //check circuits
                            if (CollectionUtils.isNotEmpty(tenantDto.getCircuits())) {
                                List<CircuitDto> fullCircuitList = new ArrayList<>();
                                for (CircuitDto circuitDto : tenantDto.getCircuits()) {
                                    DeviceDto device = circuitDto.getDevice();
                                    LocationDto location = device.getLocation();
                                    // A circuit is found by its location, device and circuit names
                                    // joined with slashes; for example location R1, device PDU2
                                    // and circuit C4 give R1/PDU2/C4. The first path with no match
                                    // throws, so the row fails and no tenant is written for it.
                                    String path = location.getName() + "/" + device.getName() + "/" + circuitDto.getName();
                                    CircuitDto circuitDtoByPath = circuitPathToIdMap.get(path);
                                    if (circuitDtoByPath == null) {
                                        throw new InvalidParameterException(MessageKeys.CIRCUIT_PATH_NOT_FOUND, path);
                                    }
                                    fullCircuitList.add(circuitDtoByPath);
                                }
                                // The row's partial circuit DTOs are replaced by the full DTOs
                                // from the lookup map; those carry ids and collection ids.
                                tenantDto.setCircuits(fullCircuitList);
                            }
                            //Check for existing tenant; reject or update
                            Query query = new Query();
                            // The existing tenant is found by an exact-name filter over all
                            // tenants; if there are several matches, the first result is used.
                            Query.QueryEQFilter nameFilter = new Query.QueryEQFilter("name", tenantDto.getName());
                            query.setFilter(nameFilter);
                            TenantDto existingTenant = null;
                            QueryResult<TenantDto> queryResult = getTenants(query);
                            if (!queryResult.getResults().isEmpty()) {
                                existingTenant = queryResult.getResults().get(0);
                            }
                            if (existingTenant != null && !updateExisting) {
                                throw new InvalidParameterException(MessageKeys.TENANT_ALREADY_EXISTS);
                            }
                            if(existingTenant != null) {
                                //reuse the collection id
                                tenantDto.setCollectionId(existingTenant.getCollectionId());
                                //Set the points ids from the paths
                                Map<String, PointDto> pointPathToDtoMap = pointService.getPointPathToDtoByCollection(getTenantAssociatedCollectionIds(tenantDto));
                                tenantDto.setKpi1(matchKpiPathToId(tenantDto.getKpi1(), pointPathToDtoMap));
                                tenantDto.setKpi2(matchKpiPathToId(tenantDto.getKpi2(), pointPathToDtoMap));
                                tenantDto.setKpi3(matchKpiPathToId(tenantDto.getKpi3(), pointPathToDtoMap));
                                // Applies the row's non-null values to the stored tenant and saves
                                // it through updateTenant, so the usual validation and circuit
                                // re-association run.
                                updateTenantFromTemplate(existingTenant, tenantDto);
                            } else {
                                // A tenant with this name does not exist yet, so the row goes
                                // through the full create path.
                                createTenant(tenantDto);
                            }
                            numProcessed++;
                        }
                    } catch(Exception ex) {
                        // Some exceptions carry no localized message; the generic unknown-error
                        // text is used for them, so each failed row still gets a readable message.
                        String errorMessage = ex.getLocalizedMessage() == null ? LocaleService.formatMessage(MessageKeys.GENERAL_UNKNOWN_ERROR) : ex.getLocalizedMessage();
                        batchResultDto.addErrorMessage(null,
                                LocaleService.formatMessage(MessageKeys.GENERAL_ROW_LABEL, row.getRowNumber()),
                                errorMessage);
                        EvoLogger.warning("Error processing CSV: " + ex.getMessage(), ex);
                    }
                }
            }
            batchResultDto.setNumberProcessed(numProcessed);
        }
        return batchResultDto;
    }

    /**
     * Only the query runs while holding the service monitor; the CSV is built outside it from the
     * DTOs already fetched.
     */
    public String exportToCsv(Query query) throws IOException {
        QueryResult<TenantDto> queryResult;
        synchronized(this) {
            queryResult = getTenants(query);
        }
        return tenantCsvParser.convertToCsv(queryResult.getResults(), customFieldDomainService.getDomainNames(CustomFieldDomainType.TENANT));
    }

    /**
     * Returns null when no tenant has this id; otherwise returns the full DTO, not the minimal
     * form.
     */
    public TenantDto getTenantById(String tenantId) {
        return HibernateTransactionManager.executeAndReturn(em -> {
            TenantDto tenantDto = null;
            TenantEntity tenantEntity = hibernateTenantDao.findById(tenantId, em);
            if (tenantEntity != null) {
                tenantDto = convertToDto(tenantEntity, false);
            }
            return tenantDto;
        });
    }

    public boolean tenantExists(String tenantId) {
        return HibernateTransactionManager.executeAndReturn(em -> {
            return tenantExistsInTransaction(tenantId, em);
        });
    }
    /**
     * For callers that already hold an EntityManager, so the check joins their transaction instead
     * of opening a new one.
     */
    public boolean tenantExistsInTransaction(String tenantId, EntityManager em) {
        return hibernateTenantDao.existsById(tenantId, em);
    }

    /**
     * Loads every tenant, converts each one to a full DTO, then applies the query's filter and
     * paging to that list in memory. The cost therefore grows with the total number of tenants,
     * whatever the filter.
     */
    public QueryResult<TenantDto> getTenants(Query query) {
        List<TenantDto> dtoList = HibernateTransactionManager.executeAndReturn(em -> {
            List<TenantDto> tenantDtoList = new ArrayList<>();
            List<TenantEntity> tenantEntityList = hibernateTenantDao.find(em);
            if (CollectionUtils.isNotEmpty(tenantEntityList)) {
                for (TenantEntity tenantEntity : tenantEntityList) {
                    TenantDto tenantDto = convertToDto(tenantEntity, false);
                    tenantDtoList.add(tenantDto);
                }
            }
            return tenantDtoList;
        });
        return Query.executeQuery(query, dtoList);
    }

    /**
     * Package-private; returns the managed entity within the caller's transaction, or null if the
     * id is unknown.
     */
    TenantEntity getTenantEntityInTransaction(String id, EntityManager em) {
        return hibernateTenantDao.findById(id, em);
    }

    public List<String> getTenantNamesByLocation(String locationId) {
        return HibernateTransactionManager.executeAndReturn(em -> {

            List<TenantEntity> tenantEntities = hibernateTenantDao.getTenantsByLocation(locationId, em);
            List<String> tenantNames = new ArrayList<>();
            for (TenantEntity tenant : tenantEntities) {
                tenantNames.add(tenant.getName());
            }
            return tenantNames;
        });
    }

    /**
     * Unlike createTenant, this method is not synchronized. It validates the DTO and copies it
     * onto the stored entity, which also rebuilds the power formulas. It then links newly listed
     * circuits, detaches dropped ones, and updates the Niagara component, all in one transaction.
     */
    public TenantDto updateTenant(TenantDto tenantDto) {
        // Expand circuits to their full details
        tenantDto.setCircuits(circuitService.getCircuitsWithDetails(tenantDto.getCircuits()));
        HibernateTransactionManager.execute(em -> {
            TenantEntity tenantEntity = hibernateTenantDao.findById(tenantDto.getId(), em);
            if (tenantEntity == null) {
                // An unknown id is rejected before validation, so nothing is written.
                throw new InvalidParameterException(MessageKeys.GENERAL_RECORD_NOT_FOUND, tenantDto.getId());
            }
            validateTenantCreateUpdate(tenantDto, tenantEntity, em);
            List<String> newCircuitsIdsList = new ArrayList<>();
            for (CircuitDto circuitDto : tenantDto.getCircuits()) {
                newCircuitsIdsList.add(circuitDto.getId());
            }

            // A snapshot of the current circuits, keyed by id and taken before
            // convertToExistingEntity changes the entity, so the old and new circuit sets can be
            // compared.
            Map<String, CircuitEntity> existingCircuits = new HashMap<>();
            if (tenantEntity.getCircuits() != null) {
                existingCircuits = tenantEntity.getCircuits().stream().collect(Collectors.toMap(CircuitEntity::getId, Function.identity()));
            }

            // Also checks the optimistic-lock version, rebuilds the SUM and LOAD formulas from the
            // DTO's circuits, and drops KPIs that lie outside the tenant's associated collections.
            convertToExistingEntity(tenantDto, tenantEntity);

            tenantEntity = hibernateTenantDao.updateAndReturn(tenantEntity, em);
            List<String> updateList = new ArrayList<>();
            // Switch associations for the new tenant association
            for (String circuitId : newCircuitsIdsList) {
                // Removing each kept circuit from the snapshot leaves only the dropped ones there.
                // For example, existing {A, B} and new [B, C] give updateList [C], and the
                // snapshot ends as {A}.
                if (existingCircuits.remove(circuitId) == null) {
                    updateList.add(circuitId);
                }
            }

            // Only circuits not already on this tenant are re-associated, which also rebuilds any
            // previous owner's formulas.
            associateTenantToCircuits(tenantEntity, updateList, em);

            // Circuits left in the snapshot are no longer listed for this tenant, so their tenant
            // association is removed.
            for (CircuitEntity circuitEntity : existingCircuits.values()) {
                if (!newCircuitsIdsList.contains(circuitEntity.getId())) {
                    circuitService.removeTenantAssociation(circuitEntity, em);
                }
            }


            niagaraComponentService.updateNiagaraComponent(convertToNiagaraComponent(tenantEntity));
        });

        return getTenantById(tenantDto.getId());
    }

    /**
     * Merges a partial template into a full tenant DTO. Scalar fields, allocations and circuits
     * are copied only when the template sets them. The three KPIs are always copied, so a template
     * without KPIs clears them. Contact and custom fields are merged by their helper methods, and
     * the result is saved through updateTenant.
     */
    private void updateTenantFromTemplate(TenantDto existingTenantDto, TenantDto template) {
        if (template.getName() != null) {
            existingTenantDto.setName(template.getName());
        }
        if (template.getTenantId() != null){
            existingTenantDto.setTenantId(template.getTenantId());
        }
        if (template.getAddressLine1() != null){
            existingTenantDto.setAddressLine1(template.getAddressLine1());
        }
        if (template.getAddressLine2() != null){
            existingTenantDto.setAddressLine2(template.getAddressLine2());
        }
        if (template.getAddressLine3() != null){
            existingTenantDto.setAddressLine3(template.getAddressLine3());
        }
        if (template.getAmpsAllocated() != null){
            existingTenantDto.setAmpsAllocated(template.getAmpsAllocated());
        }
        if (template.getKvaAllocated() != null){
            existingTenantDto.setKvaAllocated(template.getKvaAllocated());
        }
        if (template.getKwAllocated() != null){
            existingTenantDto.setKwAllocated(template.getKwAllocated());
        }
        if (template.getCircuits() != null){
            existingTenantDto.setCircuits(template.getCircuits());
        }
        // NOTE: Null will remove kpi assignment
        existingTenantDto.setKpi1(template.getKpi1());
        existingTenantDto.setKpi2(template.getKpi2());
        existingTenantDto.setKpi3(template.getKpi3());

        // The contact association and the custom fields are merged by shared helpers rather than
        // copied straight across.
        existingTenantDto.setContact(BeanMappingUtils.getUpdatedDtoAssociation(existingTenantDto.getContact(), template.getContact()));
        existingTenantDto.setCustomFields(customFieldService.applyTemplateChangesToCustomFields(existingTenantDto.getCustomFields(), template.getCustomFields()));

        this.updateTenant(existingTenantDto);
    }

    /**
     * A null query or a query with no filter is rejected before anything is deleted. Each matched
     * tenant is then deleted in its own transaction, so one failure is recorded against that
     * tenant's id and name and does not stop the rest.
     */
    public BatchResultDto deleteTenants(Query query) {
        BatchResultDto batchResultDto = new BatchResultDto();
        if ((query == null) || (query.getFilter() == null)) {
            throw new InvalidParameterException(MessageKeys.QUERY_NULL_FILTER);
        }
        QueryResult<TenantDto> queryResult = getTenants(query);
        // numberMatched uses the query's total count, while numberProcessed counts only the
        // deletions that succeeded.
        batchResultDto.setNumberMatched(queryResult.getTotalCount());
        for (TenantDto tenantDto :queryResult.getResults()) {
            try {
                deleteTenant(tenantDto.getId());
                batchResultDto.setNumberProcessed(batchResultDto.getNumberProcessed() + 1);
            } catch(Exception ex) {
                batchResultDto.addErrorMessage(String.valueOf(tenantDto.getId()),
                        tenantDto.getName(),
                        ex.getMessage());
            }
        }
        return batchResultDto;
    }

    /**
     * An unknown id does nothing. Otherwise the tenant's circuits are released first, then the
     * tenant is deleted, and finally the Niagara component keyed by the tenant's collection id is
     * removed.
     */
    public void deleteTenant(String tenantId) {
        HibernateTransactionManager.execute(em -> {
            TenantEntity tenantEntity = hibernateTenantDao.findById(tenantId, em);
            if(tenantEntity != null) {
                if(tenantEntity.getCircuits() != null) {
                    for(CircuitEntity circuit : tenantEntity.getCircuits()) {
                        circuitService.removeTenantAssociation(circuit, em);
                    }
                }
                hibernateTenantDao.delete(tenantId, em);
                // The entity loaded earlier is still in hand, so its collection id can be read
                // after the delete.
                niagaraComponentService.deleteNiagaraComponent(tenantEntity.getCollection().getId());
            }
        });
    }

    /**
     * Joins the caller's transaction and returns full DTOs for every tenant, with no filtering.
     */
    public List<TenantDto> getTenantsInTransaction(EntityManager em) {
        List<TenantEntity> tenantEntities = hibernateTenantDao.find(em);
        List<TenantDto> tenantDtos = new ArrayList<>();
        for(TenantEntity tenantEntity : tenantEntities) {
            TenantDto tenantDto = convertToDto(tenantEntity, false);
            tenantDtos.add(tenantDto);
        }
        return tenantDtos;
    }

    /**
     * The template is used only for its KPIs, and only by name. For each matched tenant, a KPI the
     * template sets is replaced by that tenant's own point with the same name, or by null if it
     * has none. The tenant is then saved with updateTenant. Each tenant succeeds or fails on its
     * own.
     */
    public BatchResultDto updateTenants(TenantDto template, Query query) {
        BatchResultDto result = new BatchResultDto();
        if (template == null) {
            throw new InvalidParameterException(MessageKeys.TENANT_NULL_DEFINITION);
        }
        if ((query == null) || (query.getFilter() == null)) {
            throw new InvalidParameterException(MessageKeys.QUERY_NULL_FILTER);
        }
        QueryResult<TenantDto> queryResult = getTenants(query);
        result.setNumberMatched(queryResult.getTotalCount());
        for (TenantDto tenantToUpdate : queryResult.getResults()) {
            try {
                // Built for each tenant, because a KPI name has to resolve to a point that belongs
                // to that particular tenant.
                Map<String, PointDto> kpiNameToIdMap = getKpiNameToIdMap(tenantToUpdate);
                if (template.getKpi1() != null) {
                    PointDto kpi = kpiNameToIdMap.get(template.getKpi1().getName());
                    tenantToUpdate.setKpi1(kpi);
                }
                if (template.getKpi2() != null) {
                    PointDto kpi = kpiNameToIdMap.get(template.getKpi2().getName());
                    tenantToUpdate.setKpi2(kpi);
                }
                if (template.getKpi3() != null) {
                    PointDto kpi = kpiNameToIdMap.get(template.getKpi3().getName());
                    tenantToUpdate.setKpi3(kpi);
                }
                updateTenant(tenantToUpdate);
                result.setNumberProcessed(result.getNumberProcessed() + 1);
            } catch(Exception ex) {
                result.addErrorMessage(tenantToUpdate.getId(), tenantToUpdate.getName(), ex.getMessage());
            }
        }
        return result;
    }

    /**
     * An empty or null list does nothing. Before any circuit is reassigned, each circuit that
     * belongs to another tenant is taken off that tenant's circuit list, and that tenant's
     * formulas and KPIs are rebuilt, so its sums no longer include the circuit.
     */
    private void associateTenantToCircuits(TenantEntity tenantEntity, List<String> circuitIds, EntityManager em) {
        if (CollectionUtils.isNotEmpty(circuitIds)) {
            for (CircuitEntity circuitEntity : circuitService.getCircuitEntityList(circuitIds, em)) {
                TenantEntity previousTenant = circuitEntity.getTenant();
                if(previousTenant != null) {
                    previousTenant.getCircuits().remove(circuitEntity);
                    updateCircuitsOnEntity(previousTenant, em);
                }
            }
            // Only after every previous owner is cleaned up are all listed circuits pointed at
            // this tenant.
            circuitService.updateTenantAssociation(circuitIds, tenantEntity,em);
        }
    }

    /**
     * Rebuilds a tenant's aggregate formulas from the circuits now on the entity, not from a DTO.
     * It also keeps only the KPI tags whose point lies in the tenant's own collection or in a
     * collection of one of its remaining circuits. It then saves the collection and updates the
     * Niagara component, all within the caller's transaction.
     */
    void updateCircuitsOnEntity(TenantEntity tenantEntity, EntityManager em) {
        CollectionEntity collection = tenantEntity.getCollection();
        Map<String, PointEntity> pointPowerMap = collectionService.getCollectionTagPointEntityMap(collection, CollectionTagType.TENANT_POWER);
        PowerAllocatedReferenceLists powerLists = new PowerAllocatedReferenceLists();
        // First collect all the reference IDs we need to sum
        // Keep kpis only for associated collections
        List<String> associatedCollectionIds = new ArrayList<>();
        // The tenant's own collection is always allowed, so KPIs on its own power points survive
        // even when it has no circuits left.
        associatedCollectionIds.add(tenantEntity.getCollection().getId());
        for (CircuitEntity circuitEntity : tenantEntity.getCircuits()) {
            associatedCollectionIds.add(circuitEntity.getCollection().getId());
            // Each circuit contributes at most one amps, kVA, kW and load-percent point; any
            // quantity the circuit lacks is skipped rather than counted.
            Map<ElectricalProperty, PointEntity> electricPointMap = CircuitUtils.getTypePhaseIndependentPoints(circuitEntity);
            PointEntity ampPoint = electricPointMap.get(ElectricalProperty.AMPS);
            if (ampPoint != null) {
                powerLists.addAmpId(ampPoint.getId());
            }
            PointEntity kvaPoint = electricPointMap.get(ElectricalProperty.KVA);
            if (kvaPoint != null) {
                powerLists.addKvaId(kvaPoint.getId());
            }
            PointEntity kwPoint = electricPointMap.get(ElectricalProperty.KW);
            if (kwPoint != null) {
                powerLists.addKwId(kwPoint.getId());
            }
            PointEntity loadPoint = electricPointMap.get(ElectricalProperty.LOAD_PERCENT);
            if (loadPoint != null) {
                powerLists.addLoadId(loadPoint.getId());
            }
        }

        setPowerAllocatedFormulas(powerLists, pointPowerMap, collection);
        // A KPI tag is kept only if its point's collection is still associated with the tenant;
        // tags on points of a circuit just removed are dropped.
        List<CollectionEntity.CollectionTag> kpiTags = collection.getTaggedPoints().stream().filter(tag ->
                tag.getTagType().equals(CollectionTagType.KPI) && associatedCollectionIds.contains(tag.getPoint().getCollection().getId())).collect(Collectors.toList());
        collectionService.replaceCollectionTagsByType(collection, CollectionTagType.KPI, kpiTags);
        collectionService.updateCollectionInTransaction(collection, em);
        niagaraComponentService.updateNiagaraComponent(convertToNiagaraComponent(tenantEntity));
    }

    /**
     * Builds unsaved tenant and collection entities. The collection comes from the default point
     * list, and the tenant fields come from the DTO via convertToExistingEntity. That step also
     * creates the SUM and LOAD points, so the three default KPIs looked up afterwards exist.
     */
    private TenantEntity convertToNewEntity(TenantDto tenantDto, CollectionDto collectionDto) {
        TenantEntity tenantEntity = new TenantEntity();

        CollectionEntity collectionEntity = new CollectionEntity();
        collectionService.convertToExistingEntity(collectionDto, collectionEntity);
        BeanMappingUtils.setDefaultCreatedFields(collectionEntity);
        tenantEntity.setCollection(collectionEntity);

        // The KPI-filtering part of convertToExistingEntity runs only when the DTO carries an id;
        // the default KPIs are set just below.
        convertToExistingEntity(tenantDto, tenantEntity);

        Map<String, PointEntity> taggedPointMap = collectionService.getCollectionTagPointEntityMap(collectionEntity, CollectionTagType.TENANT_POWER);
        PointEntity kpi1 = taggedPointMap.get(TenantPower.AMPS_SUM.name());
        PointEntity kpi2 = taggedPointMap.get(TenantPower.MAX_LOAD.name());
        PointEntity kpi3 = taggedPointMap.get(TenantPower.KWH_NET.name());

        // New tenants start with AMPS_SUM, MAX_LOAD and KWH_NET as KPI 1, 2 and 3.
        collectionService.tagKpiPointEntities(collectionEntity, kpi1, kpi2, kpi3);

        BeanMappingUtils.setDefaultCreatedFields(tenantEntity);

        return tenantEntity;
    }

    /**
     * Creates five system point DTOs, AMPS_MAX, KVA_MAX, KW_MAX, KWH_NET and KWH_SUM, each added
     * to the shared output list with a TENANT_POWER tag named by its enum value. The tenant DTO's
     * allocated and kWh fields are replaced with these points, so the caller's original allocation
     * DTOs are only read here, for their formulas.
     */
    private CollectionDto createDefaultPointList(TenantDto tenant) {
        CollectionDto collection = new CollectionDto();
        List<PointDto> defaultPoints = new ArrayList<>();
        List<CollectionDto.CollectionTagDto> collectionTags = new ArrayList<>();

        // The allocated maximums take their formulas from the tenant's input via
        // getFormulaWithDefault and are shown with one decimal place.
        PointDto maxAmps = collectionService.createTaggedSystemPoint(pointService.getFormulaWithDefault(tenant.getAmpsAllocated()),
                LocaleService.formatEnum(TenantPower.AMPS_MAX),
                TenantPower.AMPS_MAX.name(), collectionTags, defaultPoints, CollectionTagType.TENANT_POWER);
        maxAmps.setUnits(SystemUnits.AMPERE);
        maxAmps.setPrecision(1);
        tenant.setAmpsAllocated(maxAmps);

        PointDto maxKVA = collectionService.createTaggedSystemPoint(pointService.getFormulaWithDefault(tenant.getKvaAllocated()),
                LocaleService.formatEnum(TenantPower.KVA_MAX),
                TenantPower.KVA_MAX.name(), collectionTags, defaultPoints, CollectionTagType.TENANT_POWER);
        maxKVA.setUnits(SystemUnits.KILOVOLT_AMPERE);
        maxKVA.setPrecision(1);
        tenant.setKvaAllocated(maxKVA);

        PointDto maxKW = collectionService.createTaggedSystemPoint(pointService.getFormulaWithDefault(tenant.getKwAllocated()),
                LocaleService.formatEnum(TenantPower.KW_MAX),
                TenantPower.KW_MAX.name(), collectionTags, defaultPoints, CollectionTagType.TENANT_POWER);
        maxKW.setUnits(SystemUnits.KILOWATT);
        maxKW.setPrecision(1);
        tenant.setKwAllocated(maxKW);

        // The two kWh points are created here without their real formulas; createTenant fills them
        // in once the point ids exist. They are shown with two decimal places.
        PointDto kwhNet = collectionService.createTaggedSystemPoint("",
                LocaleService.formatEnum(TenantPower.KWH_NET),
                TenantPower.KWH_NET.name(), collectionTags, defaultPoints, CollectionTagType.TENANT_POWER);
        kwhNet.setUnits(SystemUnits.KILOWATT_HOUR);
        kwhNet.setPrecision(2);
        tenant.setKwhNet(kwhNet);

        PointDto kwhSum = collectionService.createTaggedSystemPoint("",
                LocaleService.formatEnum(TenantPower.KWH_SUM),
                TenantPower.KWH_SUM.name(), collectionTags, defaultPoints, CollectionTagType.TENANT_POWER);
        kwhSum.setUnits(SystemUnits.KILOWATT_HOUR);
        kwhSum.setPrecision(2);
        tenant.setKwhSum(kwhSum);

        collection.setTaggedPoints(collectionTags);
        collection.setOutputPoints(defaultPoints);

        return collection;
    }

    /**
     * Adds usage points for amps, kVA and kW. Each needs its MAX and SUM points to exist already
     * in the given map, so it must run after the SUM points have been created.
     */
    private void addUsagePoints(TenantEntity tenantEntity, Map<String, PointEntity> powerPointMap) {
        CollectionEntity collectionEntity = tenantEntity.getCollection();
        PointEntity ampsMax = powerPointMap.get(TenantPower.AMPS_MAX.name());
        PointEntity ampsSum = powerPointMap.get(TenantPower.AMPS_SUM.name());
        createUsagePoint(TenantPower.AMPS_USAGE, ampsMax, ampsSum, collectionEntity);

        PointEntity kvaMax = powerPointMap.get(TenantPower.KVA_MAX.name());
        PointEntity kvaSum = powerPointMap.get(TenantPower.KVA_SUM.name());
        createUsagePoint(TenantPower.KVA_USAGE, kvaMax, kvaSum, collectionEntity);

        PointEntity kwMax = powerPointMap.get(TenantPower.KW_MAX.name());
        PointEntity kwSum = powerPointMap.get(TenantPower.KW_SUM.name());
        createUsagePoint(TenantPower.KW_USAGE, kwMax, kwSum, collectionEntity);
    }

    private void createUsagePoint(TenantPower powerType, PointEntity maxPoint, PointEntity sumPoint, CollectionEntity collectionEntity) {
        // A percentage of the allocation; for example, a sum of 30 A against an allocated 40 A
        // gives (30 / 40) * 100 = 75.
        String formula = "({" + sumPoint.getId() + "} / {" + maxPoint.getId() + "}) * 100";
        PointEntity usagePoint = pointService.createSystemPointEntity(LocaleService.formatEnum(powerType), formula, PointType.NUMERIC, collectionEntity);
        usagePoint.setUnits(SystemUnits.PERCENT);
        collectionEntity.getOutputPoints().add(usagePoint);

        // The usage point is added to the output points and tagged with its enum name, so later
        // lookups by TenantPower find it.
        CollectionEntity.CollectionTag tag = collectionService.createCollectionTagEntity(CollectionTagType.TENANT_POWER, usagePoint, powerType.name());
        collectionEntity.getTaggedPoints().add(tag);
    }

    /**
     * Copies the DTO onto an entity for both create and update. It stamps the updated fields,
     * checks the DTO's version against the entity's, and sets scalars and contact. It then applies
     * allocation formulas and circuit sums, filters the KPIs when the DTO has an id, and merges
     * custom fields.
     */
    private void convertToExistingEntity(TenantDto tenantDto, TenantEntity tenantEntity) {
        BeanMappingUtils.setDefaultUpdatedFields(tenantEntity);
        OptimisticLockingHelper.validateVersion(tenantDto, tenantEntity);

        tenantEntity.setName(tenantDto.getName());
        tenantEntity.setTenantId(tenantDto.getTenantId());
        tenantEntity.setAddressLine1(tenantDto.getAddressLine1());
        tenantEntity.setAddressLine2(tenantDto.getAddressLine2());
        tenantEntity.setAddressLine3(tenantDto.getAddressLine3());

        ContactEntity contactEntity = null;
        if ( tenantDto.getContact() != null) {
            // The contact is set as a transient entity holding only its id, so the association is
            // written without loading the contact.
            contactEntity = BeanMappingUtils.getTransientEntity(ContactEntity.class, tenantDto.getContact().getId());
        }
        tenantEntity.setContact(contactEntity);
        setCircuitsOnEntity(tenantDto, tenantEntity);
        // KPIs must belong to the tenant's collection or one of its circuits' collections
        if(tenantDto.getId() != null) {
            List<String> kpiCollectionIds = getTenantAssociatedCollectionIds(tenantDto);
            if (tenantDto.getKpi1() != null && !kpiCollectionIds.contains(tenantDto.getKpi1().getCollectionId())) {
                tenantDto.setKpi1(null);
            }
            if (tenantDto.getKpi2() != null && !kpiCollectionIds.contains(tenantDto.getKpi2().getCollectionId())) {
                tenantDto.setKpi2(null);
            }
            if (tenantDto.getKpi3() != null && !kpiCollectionIds.contains(tenantDto.getKpi3().getCollectionId())) {
                tenantDto.setKpi3(null);
            }
            CollectionEntity collection = tenantEntity.getCollection();
            collectionService.convertPointDtosToCollectionKpiEntities(collection, tenantDto.getKpi1(), tenantDto.getKpi2(), tenantDto.getKpi3());
        }

        // Custom fields are merged against the entity's current ones, and TenantCustomField is the
        // factory used for any new field entries.
        tenantEntity.setCustomFields(customFieldService.processCustomFields(tenantDto.getCustomFields(), tenantEntity.getCustomFields(), CustomFieldDomainType.TENANT, TenantEntity.TenantCustomField::new));
    }

    /**
     * Applies any allocated-maximum formulas given in the DTO to the existing MAX points, leaving
     * each one unchanged when no formula is given. It then rebuilds every SUM and LOAD formula
     * from the DTO's circuit list.
     */
    private void setCircuitsOnEntity(TenantDto tenantDto, TenantEntity tenantEntity) {
        CollectionEntity collection = tenantEntity.getCollection();
        Map<String, PointEntity> powerPointMap = collectionService.getCollectionTagPointEntityMap(collection, CollectionTagType.TENANT_POWER);
        PointDto maxAmpsDto = tenantDto.getAmpsAllocated();
        if (maxAmpsDto != null && maxAmpsDto.getProxyConfig() != null && maxAmpsDto.getProxyConfig().getDerivedFormula() != null) {
            PointEntity maxAmpsEntity = powerPointMap.get(TenantPower.AMPS_MAX.name());
            maxAmpsEntity.setDerivedFormula(maxAmpsDto.getProxyConfig().getDerivedFormula());
        }
        PointDto maxKvaDto = tenantDto.getKvaAllocated();
        if (maxKvaDto != null && maxKvaDto.getProxyConfig() != null && maxKvaDto.getProxyConfig().getDerivedFormula() != null) {
            PointEntity maxKvaEntity = powerPointMap.get(TenantPower.KVA_MAX.name());
            maxKvaEntity.setDerivedFormula(maxKvaDto.getProxyConfig().getDerivedFormula());
        }
        PointDto maxKwDto = tenantDto.getKwAllocated();
        if (maxKwDto != null && maxKwDto.getProxyConfig() != null && maxKwDto.getProxyConfig().getDerivedFormula() != null) {
            PointEntity maxKwEntity = powerPointMap.get(TenantPower.KW_MAX.name());
            maxKwEntity.setDerivedFormula(maxKwDto.getProxyConfig().getDerivedFormula());
        }
        // A null circuit list gives empty reference lists, so every aggregate formula becomes 0.
        PowerAllocatedReferenceLists powerAllocatedReferenceLists = new PowerAllocatedReferenceLists();
        if (tenantDto.getCircuits() != null) {
            for (CircuitDto circuitDto : tenantDto.getCircuits()) {
                if (circuitDto.getAmps() != null) {
                    powerAllocatedReferenceLists.addAmpId(circuitDto.getAmps().getId());
                }
                if (circuitDto.getKva() != null) {
                    powerAllocatedReferenceLists.addKvaId(circuitDto.getKva().getId());
                }
                if (circuitDto.getKw() != null) {
                    powerAllocatedReferenceLists.addKwId(circuitDto.getKw().getId());
                }
                if (circuitDto.getLoadPercent() != null) {
                    powerAllocatedReferenceLists.addLoadId(circuitDto.getLoadPercent().getId());
                }
            }
        }
        setPowerAllocatedFormulas(powerAllocatedReferenceLists, powerPointMap, collection);
    }

    /**
     * Writes the six aggregate points: sums for amps, kVA and kW, and the min, max and average of
     * load percent, all three of which read the same load list.
     */
    private void setPowerAllocatedFormulas(PowerAllocatedReferenceLists powerAllocatedReferenceLists, Map<String, PointEntity> powerPointsIdMap, CollectionEntity collection) {
        setFormulaFromPointList(powerPointsIdMap.get(TenantPower.AMPS_SUM.name()), powerAllocatedReferenceLists.getAmpSumPointIds(), "sum", TenantPower.AMPS_SUM, collection, SystemUnits.AMPERE);
        setFormulaFromPointList(powerPointsIdMap.get(TenantPower.KVA_SUM.name()), powerAllocatedReferenceLists.getKvaSumPointIds(), "sum", TenantPower.KVA_SUM, collection, SystemUnits.KILOVOLT_AMPERE);
        setFormulaFromPointList(powerPointsIdMap.get(TenantPower.KW_SUM.name()), powerAllocatedReferenceLists.getKwSumPointIds(), "sum", TenantPower.KW_SUM, collection, SystemUnits.KILOWATT);
        setFormulaFromPointList(powerPointsIdMap.get(TenantPower.MIN_LOAD.name()), powerAllocatedReferenceLists.getLoadSumPointIds(), "min", TenantPower.MIN_LOAD, collection, SystemUnits.PERCENT);
        setFormulaFromPointList(powerPointsIdMap.get(TenantPower.MAX_LOAD.name()), powerAllocatedReferenceLists.getLoadSumPointIds(), "max", TenantPower.MAX_LOAD, collection, SystemUnits.PERCENT);
        setFormulaFromPointList(powerPointsIdMap.get(TenantPower.AVG_LOAD.name()), powerAllocatedReferenceLists.getLoadSumPointIds(), "average", TenantPower.AVG_LOAD, collection, SystemUnits.PERCENT);
    }

    /**
     * Builds function(ref1,ref2,…) from the references, or the constant 0 when the list is empty.
     * For example, "sum" with [{a},{b}] gives sum({a},{b}). A missing output point is created with
     * this formula and the given units, gets precision 2 unless the units are a percentage, and is
     * tagged with the enum name. An existing point has only its formula replaced, and its units
     * and precision are left as they were.
     */
    private void setFormulaFromPointList(PointEntity outputPoint, List<String> inputPointIds, String function, TenantPower pointName, CollectionEntity collection, SystemUnits units) {
        String formula;
        if (CollectionUtils.isNotEmpty(inputPointIds)) {
            formula = function + "(" + StringUtils.join(inputPointIds, ",", true) + ")";
        } else {
            formula = "0";
        }
        if (outputPoint == null) {
            outputPoint = pointService.createSystemPointEntity(LocaleService.formatEnum(pointName), formula, PointType.NUMERIC, collection);
            outputPoint.setUnits(units);
            if (units != SystemUnits.PERCENT) {
                outputPoint.setPointPrecision(2);
            }
            collection.getOutputPoints().add(outputPoint);

            CollectionEntity.CollectionTag pointTag = collectionService.createCollectionTagEntity(CollectionTagType.TENANT_POWER, outputPoint, pointName.name());
            collection.getTaggedPoints().add(pointTag);
        } else {
            outputPoint.setDerivedFormula(formula);
        }
    }

    /**
     * Convenience form that passes no cached values to the status lookup.
     */
    TenantDto convertToDto(TenantEntity tenantEntity, boolean getMinimalData) {
        return convertToDtoUsingCachedValues(tenantEntity, getMinimalData, null);
    }

    /**
     * Returns null for a null entity. The minimal form holds base fields, name, path (set to the
     * name), tenant id, address, collection id and status. The full form adds contact, custom
     * fields, all fourteen power points, circuits with circuit and rack counts, inferred
     * locations, and the three KPIs.
     */
    public TenantDto convertToDtoUsingCachedValues(TenantEntity tenantEntity, boolean getMinimalData, CachedValuesDto cachedValues) {
        TenantDto tenantDto = null;
        if (tenantEntity != null) {
            tenantDto = new TenantDto();
            BeanMappingUtils.convertBaseEntityToBaseDto(tenantEntity, tenantDto);
            tenantDto.setName(tenantEntity.getName());
            tenantDto.setPath(tenantEntity.getName());
            tenantDto.setTenantId(tenantEntity.getTenantId());
            tenantDto.setAddressLine1(tenantEntity.getAddressLine1());
            tenantDto.setAddressLine2(tenantEntity.getAddressLine2());
            tenantDto.setAddressLine3(tenantEntity.getAddressLine3());

            CollectionEntity collectionEntity = tenantEntity.getCollection();
            tenantDto.setCollectionId(collectionEntity.getId());
            // Status is read from the value cache for the tenant's collection, using the supplied
            // cached values when given.
            tenantDto.setStatus(cachedValueService.getComponentStatus(collectionEntity.getId(), cachedValues));


            if (!getMinimalData) {
                tenantDto.setContact(contactService.convertToDto(tenantEntity.getContact()));
                tenantDto.setCustomFields(customFieldService.convertCustomFieldsToDtoMap(tenantEntity.getCustomFields()));

                Map<String, PointEntity> powerPointMap = collectionService.getCollectionTagPointEntityMap(collectionEntity, CollectionTagType.TENANT_POWER);

                setPowerPoint(TenantPower.AMPS_MAX, powerPointMap, tenantDto::setAmpsAllocated);
                setPowerPoint(TenantPower.KVA_MAX, powerPointMap, tenantDto::setKvaAllocated);
                setPowerPoint(TenantPower.KW_MAX, powerPointMap, tenantDto::setKwAllocated);

                setPowerPoint(TenantPower.AMPS_SUM, powerPointMap, tenantDto::setAmpsSum);
                setPowerPoint(TenantPower.AMPS_USAGE, powerPointMap, tenantDto::setAmpsUsage);
                setPowerPoint(TenantPower.KVA_SUM, powerPointMap, tenantDto::setKvaSum);
                setPowerPoint(TenantPower.KVA_USAGE, powerPointMap, tenantDto::setKvaUsage);
                setPowerPoint(TenantPower.KW_SUM, powerPointMap, tenantDto::setKwSum);
                setPowerPoint(TenantPower.KW_USAGE, powerPointMap, tenantDto::setKwUsage);

                setPowerPoint(TenantPower.MIN_LOAD, powerPointMap, tenantDto::setLoadMin);
                setPowerPoint(TenantPower.MAX_LOAD, powerPointMap, tenantDto::setLoadMax);
                setPowerPoint(TenantPower.AVG_LOAD, powerPointMap, tenantDto::setLoadAvg);
                setPowerPoint(TenantPower.KWH_NET, powerPointMap, tenantDto::setKwhNet);
                setPowerPoint(TenantPower.KWH_SUM, powerPointMap, tenantDto::setKwhSum);

                List<CircuitDto> circuitList = new ArrayList<>();
                // The sets remove duplicates, so rackCount counts distinct racks among the
                // circuits, and the inferred locations list each location once by LocationDto
                // equality.
                Set<RackEntity> associatedRacks = new HashSet<>();
                Set<LocationDto> locationSet = new HashSet<>();
                for (CircuitEntity circuit : tenantEntity.getCircuits()) {
                    CircuitDto circuitDto = circuitService.convertToDto(circuit, false);
                    circuitList.add(circuitDto);
                    if (circuit.getRack() != null) {
                        associatedRacks.add(circuit.getRack());
                    }
                    if (circuitDto.getDevice().getLocation() != null) {
                        locationSet.add(circuitDto.getDevice().getLocation());
                    }
                }
                tenantDto.setCircuits(circuitList);
                tenantDto.setCircuitCount(circuitList.size());
                tenantDto.setRackCount(associatedRacks.size());
                tenantDto.setLocationsInferred(new ArrayList<>(locationSet));

                // KPI tags are keyed by KpiTag name; a slot with no tag comes back null.
                Map<String, PointDto> kpiMap = collectionService.getCollectionTagPointMap(tenantEntity.getCollection(), CollectionTagType.KPI, true, null);
                tenantDto.setKpi1(kpiMap.get(KpiTag.KPI1.name()));
                tenantDto.setKpi2(kpiMap.get(KpiTag.KPI2.name()));
                tenantDto.setKpi3(kpiMap.get(KpiTag.KPI3.name()));
            }
        }
        return tenantDto;
    }

    /**
     * Builds the Niagara component from the collection DTO and the tenant's name, and sets it
     * enabled with the tenant's id and name.
     */
    public NiagaraComponentDto convertToNiagaraComponent(TenantEntity tenantEntity) {
        CollectionDto collectionDto = collectionService.convertToDto(tenantEntity.getCollection(), false);

        return new NiagaraComponentBuilder(collectionDto,tenantEntity.getName(), "", tenantEntity.getName())
                .enabled(true)
                .tenantId(tenantEntity.getTenantId())
                .tenantName(tenantEntity.getName())
                .build();
    }

    /**
     * A null KPI or blank path yields null, which clears that KPI. A path missing from the map
     * throws, naming the path, so an unresolved KPI is never silently dropped.
     */
    private PointDto matchKpiPathToId(PointDto kpi, Map<String, PointDto> pathToDtoMap) {
        PointDto result = null;
        if (kpi != null && !StringUtils.isNullOrBlank(kpi.getPointPath())) {
            result = pathToDtoMap.get(kpi.getPointPath());
            if (result == null) {
                throw new InvalidParameterException(MessageKeys.KPI_MISSING_PATH_ID, kpi.getPointPath());
            }
        }
        return result;
    }

    /**
     * Returns the collection ids of the DTO's circuits, with the tenant's own collection id
     * appended last; with no circuits the list holds only the tenant's id.
     */
    private List<String> getTenantAssociatedCollectionIds(TenantDto tenantDto) {
        List<String> associatedCollectionIds;
        if(CollectionUtils.isNotEmpty(tenantDto.getCircuits())) {
            associatedCollectionIds = tenantDto.getCircuits().stream().map(CircuitDto::getCollectionId).collect(Collectors.toList());
        } else {
            associatedCollectionIds = new ArrayList<>();
        }
        associatedCollectionIds.add(tenantDto.getCollectionId());
        return associatedCollectionIds;
    }

    /**
     * Looks up the point tagged with this enum name, converts it, and hands the result to the
     * given DTO setter.
     */
    private void setPowerPoint(TenantPower pointType, Map<String, PointEntity> powerPointMap, TemplateChangesService.GenericCallback<PointDto> setter) {
        PointDto powerPoint = pointService.convertToDto(powerPointMap.get(pointType.name()), true);
        setter.invoke(powerPoint);
    }

    /**
     * Checks run in order and the first failure throws: a null DTO, a blank name, a name used by
     * another tenant, then each of the three allocated maximums. Each maximum needs a non-blank
     * derived formula and must pass point validation against the stored point. Last come the
     * contact's existence and the custom fields.
     */
    private void validateTenantCreateUpdate(TenantDto tenantDto, TenantEntity tenantEntity, EntityManager em) {
        if (tenantDto == null) {
            throw new InvalidParameterException(MessageKeys.TENANT_NULL_DEFINITION);
        }
        if(StringUtils.isNullOrBlank(tenantDto.getName())) {
            throw new InvalidParameterException(MessageKeys.TENANT_MISSING_NAME);
        }
        // The DTO's own id is passed so that, on update, the tenant's current name is not reported
        // as a duplicate of itself.
        if (hibernateTenantDao.isDuplicateName(tenantDto.getName(), tenantDto.getId(), em)) {
            throw new InvalidParameterException(MessageKeys.TENANT_NAME_EXISTS, tenantDto.getName());
        }
        // On create there is no entity, so the map stays empty and point validation receives null
        // as the existing point.
        Map<String, PointEntity> existingPowerPointMap = new HashMap<>();
        if(tenantEntity != null) {
            existingPowerPointMap = collectionService.getCollectionTagPointEntityMap(tenantEntity.getCollection(), CollectionTagType.TENANT_POWER);
        }
        PointDto maxAmps = tenantDto.getAmpsAllocated();
        if (maxAmps == null || maxAmps.getProxyConfig() == null || StringUtils.isNullOrBlank(maxAmps.getProxyConfig().getDerivedFormula())) {
            throw new InvalidParameterException(MessageKeys.TENANT_MISSING_MAX_AMPS);
        }
        pointService.validateCreateUpdate(maxAmps, existingPowerPointMap.get(TenantPower.AMPS_MAX.name()), em);
        PointDto maxKva = tenantDto.getKvaAllocated();
        if (maxKva == null || maxKva.getProxyConfig() == null || StringUtils.isNullOrBlank(maxKva.getProxyConfig().getDerivedFormula())) {
            throw new InvalidParameterException(MessageKeys.TENANT_MISSING_MAX_KVA);
        }
        pointService.validateCreateUpdate(maxKva,existingPowerPointMap.get(TenantPower.KVA_MAX.name()), em);
        PointDto maxKw = tenantDto.getKwAllocated();
        if (maxKw == null || maxKw.getProxyConfig() == null || StringUtils.isNullOrBlank(maxKw.getProxyConfig().getDerivedFormula())) {
            throw new InvalidParameterException(MessageKeys.TENANT_MISSING_MAX_KW);
        }
        pointService.validateCreateUpdate(maxKw, existingPowerPointMap.get(TenantPower.KW_MAX.name()), em);
        contactService.validateExists(tenantDto.getContact());
        customFieldService.validateCustomFields(tenantDto.getCustomFields(), CustomFieldDomainType.TENANT);
    }

    /** Maps point names to the tenant's points. */
    private Map<String, PointDto> getKpiNameToIdMap(TenantDto tenant) {
        // Keyed by point name across all of the tenant's points; if two points share a name, the
        // later one in the results wins.
        Map<String, PointDto> kpiNameToIdMap = new HashMap<>();
        QueryResult<PointDto> pointsByTenant = pointService.getPointsByTenantId(tenant.getId(), null);
        for (PointDto point : pointsByTenant.getResults()) {
            kpiNameToIdMap.put(point.getName(), point);
        }
        return kpiNameToIdMap;
    }
    public TenantService(ContactService contactService, CustomFieldService customFieldService, CustomFieldDomainService customFieldDomainService, HibernateTenantDao hibernateTenantDao, NiagaraComponentService niagaraComponentService, TenantCsvParser tenantCsvParser, @Lazy CircuitService circuitService, @Lazy CollectionService collectionService, @Lazy PointService pointService) {
        this.contactService = contactService;
        this.customFieldService = customFieldService;
        this.customFieldDomainService = customFieldDomainService;
        this.hibernateTenantDao = hibernateTenantDao;
        this.niagaraComponentService = niagaraComponentService;
        this.tenantCsvParser = tenantCsvParser;
        this.circuitService = circuitService;
        this.collectionService = collectionService;
        this.pointService = pointService;
    }
}
