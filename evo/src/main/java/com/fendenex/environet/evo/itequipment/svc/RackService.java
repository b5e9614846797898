/*
 * Manages racks of IT equipment: creating, reading, updating, deleting, bulk CSV import and
 * export, and copying a rack dashboard to other racks. Each rack owns a collection of system
 * points that are found by tag (rack space, power, capacity, circuit totals, temperature, KPI) and
 * whose derived formulas this service rewrites as rack data and mounted assets change. Writes go
 * through a lambda run by HibernateTransactionManager and mostly hold this service's monitor, so
 * creates, updates, imports and exports on this bean run one at a time. Each create, update or
 * delete of a rack is mirrored to a Niagara component built from the rack's collection.
 */
package com.fendenex.environet.evo.itequipment.svc;

import com.fendenex.common.CaseInsensitiveMap;
import com.fendenex.common.util.StringUtils;
import com.fendenex.environet.evo.EvoLogger;
import com.fendenex.environet.evo.contacts.data.entity.ContactEntity;
import com.fendenex.environet.evo.contacts.svc.ContactService;
import com.fendenex.environet.evo.dashboards.jaxrs.dto.DashboardDto;
import com.fendenex.environet.evo.dashboards.svc.DashboardService;
import com.fendenex.environet.evo.data.HibernateTransactionManager;
import com.fendenex.environet.evo.facilities.data.entity.CollectionEntity;
import com.fendenex.environet.evo.facilities.data.entity.PointEntity;
import com.fendenex.environet.evo.facilities.jaxrs.dto.CachedValuesDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.CollectionDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.NiagaraComponentDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.PointDto;
import com.fendenex.environet.evo.facilities.svc.CachedValueService;
import com.fendenex.environet.evo.facilities.svc.CollectionService;
import com.fendenex.environet.evo.facilities.svc.CollectionTagType;
import com.fendenex.environet.evo.facilities.svc.CustomFieldDomainService;
import com.fendenex.environet.evo.facilities.svc.CustomFieldDomainType;
import com.fendenex.environet.evo.facilities.svc.CustomFieldService;
import com.fendenex.environet.evo.facilities.svc.ElectricalProperty;
import com.fendenex.environet.evo.facilities.svc.KpiTag;
import com.fendenex.environet.evo.facilities.svc.LocationService;
import com.fendenex.environet.evo.facilities.svc.NiagaraComponentBuilder;
import com.fendenex.environet.evo.facilities.svc.NiagaraComponentService;
import com.fendenex.environet.evo.facilities.svc.PointService;
import com.fendenex.environet.evo.facilities.svc.PointType;
import com.fendenex.environet.evo.facilities.svc.RackCircuitAssociationService;
import com.fendenex.environet.evo.groups.jaxrs.dto.GroupItemDto;
import com.fendenex.environet.evo.groups.jaxrs.dto.GroupItemType;
import com.fendenex.environet.evo.groups.svc.GroupService;
import com.fendenex.environet.evo.itequipment.data.HibernateAssetDao;
import com.fendenex.environet.evo.itequipment.data.HibernateRackDao;
import com.fendenex.environet.evo.itequipment.data.entity.AssetEntity;
import com.fendenex.environet.evo.itequipment.data.entity.RackEntity;
import com.fendenex.environet.evo.itequipment.jaxrs.dto.AssetDto;
import com.fendenex.environet.evo.itequipment.jaxrs.dto.RackDto;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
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
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

@Service
public class RackService {

   /**
    * Point kinds a rack exposes; LocaleService.formatEnum turns a constant into the display name
    * of the system point it labels, while the tag strings below are the keys the points are found
    * by.
    */
   public enum RackTotalPointName {
      TOTAL_AMPS,
      TOTAL_KW,
      TOTAL_KVA,
      TOTAL_AMPS_FEED,
      TOTAL_KW_FEED,
      TOTAL_KVA_FEED,
      KW_CAPACITY_PERCENT,
      RU_FRONT,
      RU_REAR,
      RU_FREE_FRONT,
      RU_FREE_REAR,
      MAX_CONT_RU_FRONT,
      MAX_CONT_RU_REAR,
      TOTAL_FACEPLATE_POWER;
   }

   private final HibernateRackDao hibernateRackDao;
   private final HibernateAssetDao hibernateAssetDao;
   private final CustomFieldService customFieldService;
   private final CustomFieldDomainService customFieldDomainService;
   private final NiagaraComponentService niagaraComponentService;
   private final ContactService contactService;
   private final RackCircuitAssociationService rackCircuitAssociationService;
   /**
    * Parses rack CSV rows into RackDto objects and writes them back out; used only by
    * importFromCsv and exportToCsv.
    */
   private final RackCsvParser rackCsvParser;
   /**
    * Decides, field by field, whether a value from an imported template row is written onto an
    * existing rack DTO.
    */
   private final TemplateChangesService templateChangesSvc;

   @Lazy
   private final AssetService assetService;
   @Lazy
   private final CollectionService collectionService;
   @Lazy
   private final DashboardService dashboardService;
   @Lazy
   private final GroupService groupService;
   @Lazy
   private final LocationService locationService;
   @Lazy
   private final PointService pointService;

   /**
    * Shared singleton taken from CachedValueService.getInstance() rather than injected; supplies
    * point values and component status for DTO conversion.
    */
   private final CachedValueService cachedValueService = CachedValueService.getInstance();

   /**
    * Tag names under which rack points are stored on the collection; lookups through
    * getCollectionTagPointEntityMap and getCollectionsTagPointMap use these strings as map keys,
    * so renaming one breaks reads of points already tagged with the old value.
    */
   public static final String KW_CAPACITY_PERCENT_TAG = "KW_CAPACITY_PERCENT";
   public static final String RU_FRONT_TAG = "RU_FRONT";
   public static final String RU_REAR_TAG = "RU_REAR";
   public static final String RU_FREE_FRONT_TAG = "RU_FREE_FRONT";
   public static final String RU_FREE_REAR_TAG = "RU_FREE_REAR";
   /**
    * The contiguous free space tags are spelled MAX_CONT_FREE_* while the matching display-name
    * constants in RackTotalPointName are MAX_CONT_RU_*; the two spellings are separate and must
    * not be swapped.
    */
   public static final String MAX_CONT_FREE_FRONT_TAG = "MAX_CONT_FREE_FRONT";
   public static final String MAX_CONT_FREE_REAR_TAG = "MAX_CONT_FREE_REAR";
   public static final String TOTAL_FACEPLATE_POWER_TAG = "TOTAL_FACEPLATE_POWER";


//-------------------------------------------------------------------------------------------------   
// Transaction wrappers
//-------------------------------------------------------------------------------------------------
   public boolean rackExists(final String rackId) {
      // Opens its own transaction; callers already holding an EntityManager use
      // rackExistsInTransaction so the check joins their work.
      return HibernateTransactionManager.executeAndReturn(em -> {
         return rackExistsInTransaction(rackId, em);
      });
   }

   public boolean rackExistsInTransaction(final String rackId, EntityManager em) {
      return hibernateRackDao.existsById(rackId, em);
   }

   /**
    * Validation, entity creation, KPI tagging and the Niagara component all happen inside one
    * transaction lambda; the returned DTO is re-read afterwards so it reflects the state after
    * that lambda has run.
    */
   public RackDto createRack(final RackDto rackDto) {
      String rackId;
      // Held across validation and insert so the name-per-location uniqueness check in
      // validateRackCreateUpdate cannot race with another create or update on this bean; Java
      // monitors are reentrant, so importFromCsv can call in while holding the same lock.
      synchronized (RackService.this) {
         rackId = HibernateTransactionManager.executeAndReturn(em -> {
            // Passing null as the existing entity marks this as a create, so any rack with the
            // same name and location is a conflict.
            validateRackCreateUpdate(rackDto, null, em);
            // Builds the collection with the default rack space and faceplate power points and the
            // circuit total outputs before copying the rest of the DTO.
            RackEntity rackEntity = convertToNewEntity(rackDto, em);
            hibernateRackDao.create(rackEntity, em);

            // Associate the Total output points from the collection that were created by default as KPI points
            Map<String, PointEntity> taggedPointMap = collectionService.getCollectionTagPointEntityMap(rackEntity.getCollection(), CollectionTagType.RACK_CIRCUIT_TOTAL);
            // Keys are tag strings; either lookup returns null when setTotalOutputs produced no
            // point with that tag.
            PointEntity totalAmpsPoint = taggedPointMap.get("TOTAL_AMPS");
            PointEntity totalKwPoint = taggedPointMap.get("TOTAL_KW");

            // Create a derived point for the KPI
            PointEntity capacityPercentPoint = createCapacityPercentPoint(rackEntity);

            // The amps and kW totals plus the capacity percent point become the rack's KPI points,
            // then the collection is saved so these tags persist with the new rack.
            collectionService.tagKpiPointEntities(rackEntity.getCollection(), totalAmpsPoint, totalKwPoint, capacityPercentPoint);
            collectionService.updateCollectionInTransaction(rackEntity.getCollection(), em);
            // Uses the rack entity as it stands inside the transaction, including the collection
            // just updated.
            niagaraComponentService.createNiagaraComponent(convertToNiagaraComponentDto(rackEntity));
            return rackEntity.getId();
         });
      }
      // Runs outside the lock; a null result means the rack could not be reloaded by its new ID.
      return getRackById(rackId);
   }

   /**
    * Adds a numeric percent point to the rack's collection whose formula divides the TOTAL_KW
    * circuit total by the rack's kW capacity, and tags it RACK_CAPACITY under KW_CAPACITY_PERCENT
    * so later updates can find and rewrite it. The point is appended to the collection's output
    * list and tag list, which are created here when null, and is also returned so createRack can
    * tag it as a KPI.
    */
   public PointEntity createCapacityPercentPoint(RackEntity rack) {
      CollectionEntity collection = rack.getCollection();
      List<PointEntity> outputPoints = collection.getOutputPoints();
      // A new collection may have no output list yet; creating and attaching one keeps the point
      // from being dropped.
      if (outputPoints == null) {
         outputPoints = new ArrayList<>();
         collection.setOutputPoints(outputPoints);
      }

      // Reads the capacity from the entity, so callers must set totalKwCapacity before calling;
      // convertToExistingEntity does this before it creates a missing capacity point.
      String formula = generateCapacityPercentFormula(collection, rack.getTotalKwCapacity());

      // The formula may be null here when the collection has no TOTAL_KW tag.
      PointEntity capacityPercent = pointService.createSystemPointEntity(LocaleService.formatEnum(RackTotalPointName.KW_CAPACITY_PERCENT), formula, PointType.NUMERIC,
            collection);
      capacityPercent.setUnits(SystemUnits.PERCENT);
      outputPoints.add(capacityPercent);

      // Tagging is what lets convertToExistingEntity and convertToDtoUsingCachedValues find this
      // point later by KW_CAPACITY_PERCENT_TAG.
      CollectionEntity.CollectionTag capacityTag = new CollectionEntity.CollectionTag();
      capacityTag.setTagType(CollectionTagType.RACK_CAPACITY);
      capacityTag.setTag(KW_CAPACITY_PERCENT_TAG);
      capacityTag.setPoint(capacityPercent);
      List<CollectionEntity.CollectionTag> tagList = collection.getTaggedPoints();
      if (tagList == null) {
         tagList = new ArrayList<>();
         collection.setTaggedPoints(tagList);
      }
      tagList.add(capacityTag);
      return capacityPercent;
   }

   /**
    * Builds the derived formula text for the capacity percent point, referencing the TOTAL_KW
    * point by ID inside braces.
    */
   private String generateCapacityPercentFormula(CollectionEntity collectionEntity, double rackKwCapacity) {
      // Collection should have points for the TOTAL_KW tag
      Map<String, PointEntity> taggedPointMap = collectionService.getCollectionTagPointEntityMap(collectionEntity, CollectionTagType.RACK_CIRCUIT_TOTAL);
      PointEntity totalKw = taggedPointMap.get("TOTAL_KW");
      // No TOTAL_KW total point means there is nothing to divide, so the caller receives a null
      // formula.
      if (totalKw == null) {
         return null;
      }
      // Example: TOTAL_KW point ID abc and capacity 10.0 give the text "({abc} / 10.0) * 100", so
      // a 4 kW load reads as 40 percent.
      return "(" + "{" + totalKw.getId() + "}" + " / " + rackKwCapacity + ")" + " * 100";
   }

   /**
    * Each parsed row either creates a rack, updates the existing rack with the same name and site
    * when updateExisting is true, or records an error against its row number; group memberships
    * listed on the row are then added. numberMatched counts every parsed row, including those the
    * parser marked failed, while numberProcessed counts only rows that got through without error.
    */
   public BatchResultDto importFromCsv(String csv, boolean updateExisting) throws IOException {
      BatchResultDto batchResultDto = new BatchResultDto();

      // Read before taking the lock and handed to the parser so group paths in the CSV can be
      // turned into group IDs.
      Map<String,String> groupPathMap = groupService.getGroupPathMap();


      // Held for the whole import so no other create or update on this bean interleaves with the
      // rows; createRack and updateRack re-enter the same monitor.
      synchronized (RackService.this) {
         // Get all dynamic field names for racks
         CommonCsvParser.CsvParseResult<RackDto> parseResult = rackCsvParser.parseCsv(csv, customFieldDomainService.getDomainNames(CustomFieldDomainType.RACK), groupPathMap);
         batchResultDto.setNumberMatched(parseResult.getRows().size());

         int numProcessed = 0;
         // Nothing is looked up when the CSV has no data rows; numberProcessed is then reported as
         // 0.
         if (!parseResult.getRows().isEmpty()) {
            // Name lookup maps are fetched once and used for every row
            CaseInsensitiveMap<String,String> contactNameToIdMap = contactService.getContactNameToIdMap();
            CaseInsensitiveMap<String,String> locationNameToIdMap = locationService.getLocationNameToIdMap();

            // Create racks
            for (CommonCsvParser.CsvParseResult.Row<RackDto> row : parseResult.getRows()) {
               RackDto rackDto = row.getDto();
               try {

                  // Rows the parser already rejected are reported with its message and skipped
                  // without counting.
                  if (row.failed()) {
                     batchResultDto.addErrorMessage(null, LocaleService.formatMessage(MessageKeys.GENERAL_ROW_LABEL, row.getRowNumber()), row.getMessage());
                     continue;
                  }
                  // Thrown exceptions are caught at the bottom of the loop and turned into a
                  // per-row error, so one bad row never stops the import.
                  if (rackDto == null) {
                     throw new InvalidParameterException(MessageKeys.CSV_PARSE_UNABLE_TO_PARSE_ROW);
                  }
                  if (rackDto.getName() == null || rackDto.getName().trim().isEmpty()) {
                     throw new InvalidParameterException(MessageKeys.RACK_MISSING_NAME);
                  }
                  // A site is required and is matched by name; setLocationIdFromNameLookup fills
                  // in the ID so later steps can use getLocation().getId().
                  if (rackDto.getLocation() != null && rackDto.getLocation().getName() != null) {
                     locationService.setLocationIdFromNameLookup(rackDto.getLocation(), locationNameToIdMap);
                  }
                  else {
                     throw new InvalidParameterException(MessageKeys.RACK_MISSING_SITE);
                  }

                  // Contact and owner are resolved from names to IDs with the same
                  // case-insensitive map fetched once above.
                  contactService.setContactIdFromNameLookup(rackDto.getContact(), contactNameToIdMap);
                  contactService.setContactIdFromNameLookup(rackDto.getOwner(), contactNameToIdMap);

                  // Existing racks are matched by name within the resolved site; a null result
                  // means this row creates a new rack.
                  RackDto existingDto = getByNameAndLocationId(rackDto.getName(), rackDto.getLocation().getId());
                  // With updateExisting false, a row naming an existing rack is an error rather
                  // than a silent overwrite.
                  if (existingDto != null && (!updateExisting)) {
                     throw new InvalidParameterException(MessageKeys.RACK_ALREADY_EXISTS);
                  }
                  else if(existingDto != null) {
                     // The row is treated as a template: its set values are merged into the stored
                     // rack, then KPI names are resolved against the rack's own points before
                     // saving.
                     applyTemplateChanges(existingDto, rackDto);
                     // Build a point map for use in KPI validation
                     // Get the point map for the rack by collection ID
                     CaseInsensitiveMap<String, String> pointNameToIdMap = pointService.getPointNameToIdMapForCollection(existingDto.getCollectionId());
                     // Apply KPI changes
                     applyKpiTemplateChangesToRack(existingDto, rackDto, pointNameToIdMap);

                     // Update
                     updateRack(existingDto);
                     // Copying the ID back lets the group step below add the right rack.
                     rackDto.setId(existingDto.getId());
                  }
                  else {
                     // Default missing rack units to 0
                     if (rackDto.getRackUnitsFront() == null) {
                        // New racks without rack unit counts get 0-unit front and rear points;
                        // with 0 units, any asset placed at position 1 or higher fails the
                        // position check in verifyAssetsInRackSpace, since position + height - 1
                        // is at least 1 and exceeds 0.
                        PointDto ruFront
                              = pointService.createSystemPointDto(LocaleService.formatEnum(RackTotalPointName.RU_FRONT), "0", PointType.NUMERIC);
                        rackDto.setRackUnitsFront(ruFront);
                     }
                     if (rackDto.getRackUnitsRear() == null) {
                        PointDto ruRear
                              = pointService.createSystemPointDto(LocaleService.formatEnum(RackTotalPointName.RU_REAR), "0", PointType.NUMERIC);
                        rackDto.setRackUnitsRear(ruRear);
                     }

                     // Create
                     final RackDto created = createRack(rackDto);
                     // The created rack's ID is the one the group step uses.
                     rackDto.setId(created.getId());
                  }
                  // Groups are only added to here; the rack is not removed from groups the row
                  // leaves out.
                  if (rackDto.getGroupIds() != null) {
                     // One single-item list is built and reused for every group ID on the row.
                     GroupItemDto groupItemDto = new GroupItemDto();
                     groupItemDto.setId(rackDto.getId());
                     groupItemDto.setType(GroupItemType.RACK);
                     List<GroupItemDto> giList = new ArrayList<>();
                     giList.add(groupItemDto);

                     // Insert this rack as an item to any groups that this rack belongs to
                     for (String groupId : rackDto.getGroupIds()) {
                        groupService.addGroupItemsToGroup(groupId, giList);
                     }
                  }

                  // Reached only after create or update and all group additions succeed for this
                  // row.
                  numProcessed++;

               }
               catch (Exception e) {
                  // Some exceptions carry no message, so a localized generic error is used to keep
                  // each failed row explained in the result.
                  String errorMessage = e.getLocalizedMessage() == null ? LocaleService.formatMessage(MessageKeys.GENERAL_UNKNOWN_ERROR) : e.getLocalizedMessage();
                  batchResultDto.addErrorMessage(null, LocaleService.formatMessage(MessageKeys.GENERAL_ROW_LABEL, row.getRowNumber()), errorMessage);
                  EvoLogger.warning("Error processing CSV: " + e.getMessage(), e);
               }
            }
         }
         // Set even when the row list is empty so the result always carries a processed count.
         batchResultDto.setNumberProcessed(numProcessed);
      }
      return batchResultDto;
   }

   /**
    * Produces CSV for the racks matching the query, with custom field columns and each rack's
    * group paths.
    */
   public String exportToCsv(Query query) throws IOException {
      List<RackDto>  rackDtoList;
      Map<String, List<String>> rackGroupPathMap;
      // Both the rack list and the group paths are read under the lock so they reflect the same
      // moment relative to writers on this bean; formatting happens after release.
      synchronized (RackService.this) {
         rackDtoList = getRacks(query).getResults();
         rackGroupPathMap = groupService.getRackIdToGroupPathMap();
      }
      return rackCsvParser.convertToCsv(rackDtoList, customFieldDomainService.getDomainNames(CustomFieldDomainType.RACK),rackGroupPathMap);
   }

   /**
    * Uses the caller's EntityManager so it runs inside the caller's transaction.
    */
   public List<RackEntity> getAllRackEntities(EntityManager em) {
      return hibernateRackDao.find(em);
   }

   /**
    * Returns null when no rack has this ID; the DTO is built with full data, not the minimal form.
    */
   public RackDto getRackById(final String rackId) {
      return HibernateTransactionManager.executeAndReturn(em -> {
         RackDto rackDto = null;
         RackEntity rackEntity = hibernateRackDao.findById(rackId, em);
         // convertToDto also copes with null, but the check keeps the result explicitly null for a
         // missing rack.
         if (rackEntity != null) {
            rackDto = convertToDto(rackEntity, false);
         }
         return rackDto;
      });
   }

   public QueryResult<RackDto> getRacks(Query query) {
      // ID prefilter values from the query are pushed down to the database lookup; a null query
      // loads every rack.
      List<String> filterIds = (query == null) ? null : query.getAllowedPrefilterValues("id", String.class);

      List<RackDto> dtos = HibernateTransactionManager.executeAndReturn(em -> {
         return getRacksInTransaction(filterIds, em);
      });
      // Remaining query terms are applied in memory to the loaded DTOs.
      return Query.executeQuery(query, dtos);
   }

   /**
    * Loads the listed racks, or all racks when the filter is null or empty, and converts them with
    * one shared fetch of cached point values.
    */
   public List<RackDto> getRacksInTransaction(List<String> filterIds, EntityManager em) {
      List<RackEntity> rackEntityList;
      if (CollectionUtils.isNotEmpty(filterIds)) {
         rackEntityList = hibernateRackDao.findByIdList(filterIds, em);
      }
      else {
         rackEntityList = hibernateRackDao.find(em);
      }
      return convertToDtoListUsingCachedValues(rackEntityList, false);
   }

   /**
    * Loads racks related to the given device through the DAO and then applies the query in memory
    * like getRacks.
    */
   public QueryResult<RackDto> getRacksByDeviceId(String deviceId, Query query) {
      List<RackDto> dtos = HibernateTransactionManager.executeAndReturn(em -> {
         List<RackEntity> rackEntityList = hibernateRackDao.findByDevice(deviceId, em);
         return convertToDtoListUsingCachedValues(rackEntityList, false);
      });
      return Query.executeQuery(query, dtos);
   }

   /**
    * Maps each rack's path, site name then rack name joined by a slash, to its ID; keys compare
    * ignoring case.
    */
   public CaseInsensitiveMap<String, String> getRackPathToIdMap() {
      final CaseInsensitiveMap<String, String> rackPathToIdMap = new CaseInsensitiveMap<>();
      // The map is filled inside the transaction lambda and returned after it completes.
      HibernateTransactionManager.execute(em -> {
         List<RackEntity> rackEntities = hibernateRackDao.find(em);
         if (CollectionUtils.isNotEmpty(rackEntities)) {
            rackEntities.forEach(rackEntity -> {
               rackPathToIdMap.put(buildRackPath(rackEntity), rackEntity.getId());
            });
         }
      });
      return rackPathToIdMap;
   }

   /**
    * Loads the stored rack, validates the DTO against it, copies the DTO onto it (assets, points,
    * KPIs and custom fields included), saves it and updates its Niagara component, all inside one
    * transaction under this bean's monitor.
    */
   public RackDto updateRack(final RackDto rackDto) {
      synchronized (RackService.this) {
         HibernateTransactionManager.execute(em -> {
            // The DTO must carry the ID of an existing rack; otherwise the update fails with a
            // not-found error naming that ID.
            RackEntity rackEntity = hibernateRackDao.findById(rackDto.getId(), em);
            if (rackEntity == null) {
               throw new InvalidParameterException(MessageKeys.GENERAL_RECORD_NOT_FOUND, rackDto.getId());
            }

            // Validation runs before any field is copied, so a failed check leaves the loaded
            // entity unchanged.
            validateRackCreateUpdate(rackDto, rackEntity, em);
            // Also checks the DTO's version against the entity before changing anything.
            convertToExistingEntity(rackDto, rackEntity, em);
            hibernateRackDao.update(rackEntity, em);
            // Built after the copy so the Niagara component mirrors the updated name, location and
            // collection.
            niagaraComponentService.updateNiagaraComponent(convertToNiagaraComponentDto(rackEntity));
         });
      }
      // Re-read after the transaction so the caller sees the saved state, including recalculated
      // free space points.
      return getRackById(rackDto.getId());
   }

   /**
    * Copies the dashboard of the source rack onto every rack matched by the query, passing
    * destination IDs and names to DashboardService and returning its batch result.
    */
   public BatchResultDto copyRackDashboard(Query query, String sourceRackId) {

      // Validate the parameters
      if (StringUtils.isNullOrBlank(sourceRackId)) {
         throw new InvalidParameterException(MessageKeys.RACK_MISSING_ID);
      }

      // Checked in its own transaction before the destinations are queried.
      if (!rackExists(sourceRackId)) {
         throw new InvalidParameterException(MessageKeys.RACK_NOT_FOUND, sourceRackId);
      }
      // A query without a filter is rejected, so the destination set is always narrowed by a
      // filter.
      if (query == null || query.getFilter() == null) {
         throw new InvalidParameterException(MessageKeys.QUERY_NULL_FILTER);
      }

      // Get the racks pointed to by the query
      QueryResult<RackDto> queryResult = getRacks(query);

      // Build a simple map from rack ID to rack name
      Map<String, String> destinationRackIdToNameMap = new HashMap<>();
      // Rack names go along with IDs so the dashboard service can label what it creates or reports
      // per rack.
      queryResult.getResults().forEach(rackDto -> destinationRackIdToNameMap.put(rackDto.getId(), rackDto.getName()));

      // Copy the source rack dashboard to each destination rack
      return dashboardService.copyDashboard(DashboardService.DashboardAssociationType.RACK, sourceRackId, destinationRackIdToNameMap);
   }

   // Apply the values set in the template to the existing rack
   private void applyTemplateChanges(RackDto rackDto, RackDto template) {
      // Either argument being null makes this a no-op.
      if (rackDto != null && template != null) {
         // Each template value is handed over with the matching setter of the existing DTO;
         // TemplateChangesService decides whether to call it.
         templateChangesSvc.setValue(template.getName(), rackDto::setName);
         templateChangesSvc.setValue(template.getDescription(), rackDto::setDescription);
         templateChangesSvc.setValue(template.getMake(), rackDto::setMake);
         templateChangesSvc.setValue(template.getModel(), rackDto::setModel);
         templateChangesSvc.setValue(template.getSerialNumber(), rackDto::setSerialNumber);
         templateChangesSvc.setValue(template.getAssetTag(), rackDto::setAssetTag);
         templateChangesSvc.setValue(template.getLocation(), rackDto::setLocation);
         templateChangesSvc.setValue(template.getLocationDetail(), rackDto::setLocationDetail);
         templateChangesSvc.setValue(template.getRackUnitsFront(), rackDto::setRackUnitsFront);
         templateChangesSvc.setValue(template.getRackUnitsRear(), rackDto::setRackUnitsRear);
         templateChangesSvc.setValue(template.getHeight(), rackDto::setHeight);
         templateChangesSvc.setValue(template.getWidth(), rackDto::setWidth);
         templateChangesSvc.setValue(template.getDepth(), rackDto::setDepth);
         templateChangesSvc.setValue(template.getWeight(), rackDto::setWeight);
         templateChangesSvc.setValue(template.getWeightCapacity(), rackDto::setWeightCapacity);
         templateChangesSvc.setValue(template.getTotalKwCapacity(), rackDto::setTotalKwCapacity);
         templateChangesSvc.setValue(template.getInstallDate(), rackDto::setInstallDate);
         templateChangesSvc.setValue(template.getOwner(), rackDto::setOwner);
         templateChangesSvc.setValue(template.getNotes(), rackDto::setNotes);

         // Contact and custom fields are merged by their own helpers rather than setValue, since
         // they are an association and a map.
         rackDto.setContact(BeanMappingUtils.getUpdatedDtoAssociation(rackDto.getContact(), template.getContact()));
         // KPIs and temperature points are not touched here; applyKpiTemplateChangesToRack handles
         // KPIs.
         rackDto.setCustomFields(customFieldService.applyTemplateChangesToCustomFields(rackDto.getCustomFields(), template.getCustomFields()));
      }
   }

   /**
    * For each of the three KPI slots: a null template entry leaves the rack's KPI as is; an entry
    * with blank ID and blank name clears it; an entry with only a name is resolved through
    * pointNameToIdMap into a new PointDto holding just that ID; an entry with an ID is used as
    * given.
    */
   private void applyKpiTemplateChangesToRack(RackDto rackDto, RackDto template, CaseInsensitiveMap<String, String> pointNameToIdMap) {
      // KPI Point Dtos in RackDto must map to an existing point ID
      // Check point name or ID for KPI Point Dto, if both are null, set it to null, else if name is not blank but ID is, lookup the ID, if that fails error
      if (template.getKpi1() != null) {
         // Example: a template KPI named "Inlet Temp" with no ID becomes a PointDto whose only
         // field is the ID that the rack's point name map gives for that name, matched ignoring
         // case.
         PointDto kpiPoint = template.getKpi1();
         // Blank counts as missing, so a row with empty KPI cells removes the KPI from the rack.
         if (StringUtils.isNullOrBlank(kpiPoint.getId()) && StringUtils.isNullOrBlank(kpiPoint.getName())) {
            rackDto.setKpi1(null);
         }
         else {
            // An ID present in the template is trusted and not checked against the map here.
            if (StringUtils.isNullOrBlank(kpiPoint.getId())) {
               // Lookup the point ID
               String pointId = pointNameToIdMap.get(kpiPoint.getName());
               // If the ID could not be found then throw an exception
               if (pointId == null) {
                  throw new InvalidParameterException(MessageKeys.KPI_MISSING_ID, kpiPoint.getName());
               }
               // A fresh DTO is used so only the resolved ID, not the template's name or other
               // fields, is carried into the rack.
               kpiPoint = new PointDto();
               kpiPoint.setId(pointId);
            }
            // Stored on the existing rack DTO; updateRack later turns these into collection KPI
            // tags.
            rackDto.setKpi1(kpiPoint);
         }
      }
      // Same rules as slot 1, applied to KPI 2.
      if (template.getKpi2() != null) {
         PointDto kpiPoint = template.getKpi2();

         if (StringUtils.isNullOrBlank(template.getKpi2().getId()) && StringUtils.isNullOrBlank(template.getKpi2().getName())) {
            rackDto.setKpi2(null);
         }
         else {
            if (StringUtils.isNullOrBlank(kpiPoint.getId())) {
               // Lookup the point ID
               String pointId = pointNameToIdMap.get(kpiPoint.getName());
               // If the ID could not be found then throw an exception
               if (pointId == null) {
                  throw new InvalidParameterException(MessageKeys.KPI_MISSING_ID, kpiPoint.getName());
               }
               kpiPoint = new PointDto();
               kpiPoint.setId(pointId);
            }
            rackDto.setKpi2(kpiPoint);
         }
      }
      // Same rules as slot 1, applied to KPI 3.
      if (template.getKpi3() != null) {
         PointDto kpiPoint = template.getKpi3();
         if (StringUtils.isNullOrBlank(template.getKpi3().getId()) && StringUtils.isNullOrBlank(template.getKpi3().getName())) {
            rackDto.setKpi3(null);
         }
         else {
            if (StringUtils.isNullOrBlank(kpiPoint.getId())) {
               // Lookup the point ID
               String pointId = pointNameToIdMap.get(kpiPoint.getName());
               // If the ID could not be found then throw an exception
               if (pointId == null) {
                  throw new InvalidParameterException(MessageKeys.KPI_MISSING_ID, kpiPoint.getName());
               }
               kpiPoint = new PointDto();
               kpiPoint.setId(pointId);
            }
            rackDto.setKpi3(kpiPoint);
         }
      }
   }

   /**
    * Deletes every rack the filtered query matches, each in its own deleteRack call, recording
    * per-rack failures instead of stopping.
    */
   public BatchResultDto deleteRacks(Query query) {
      BatchResultDto batchResultDto = new BatchResultDto();
      // A query without a filter is rejected so a missing filter can never select every rack.
      if(query == null || query.getFilter() == null) {
         throw new InvalidParameterException(MessageKeys.QUERY_NULL_FILTER);
      }

      QueryResult<RackDto> queryResult = getRacks(query);
      // numberMatched comes from the query's total count, while the loop deletes only the racks in
      // its results.
      batchResultDto.setNumberMatched(queryResult.getTotalCount());

      // A failure on one rack is recorded with that rack's ID and name, and the loop continues.
      for(RackDto rackDto : queryResult.getResults()) {
         try {
            deleteRack(rackDto.getId());
            batchResultDto.setNumberProcessed(batchResultDto.getNumberProcessed() + 1);
         }
         catch(Exception e) {
            // String.valueOf keeps a null ID printable as the text "null".
            batchResultDto.addErrorMessage(String.valueOf(rackDto.getId()), rackDto.getName(), e.getMessage());
         }
      }
      return batchResultDto;
   }

   /**
    * Detaches the rack's assets, removes its dashboard, deletes the rack and removes its Niagara
    * component, all in one transaction; an unknown ID does nothing.
    */
   public void deleteRack(final String rackId) {
      HibernateTransactionManager.execute(em -> {
         RackEntity rackEntity = hibernateRackDao.findById(rackId, em);
         // No error is raised for a missing rack, so deleting the same ID twice is harmless.
         if (rackEntity != null) {
            // Must disassociate assets first
            for (AssetEntity assetEntity : rackEntity.getAssets()) {
               // Detached assets are reset to position 0 and no orientation, which
               // verifyAssetsInRackSpace treats as not mounted.
               assetEntity.setPosition(0);
               assetEntity.setOrientation(null);
               assetEntity.setRack(null);
               hibernateAssetDao.update(assetEntity, em);
            }
            // A rack has at most one dashboard looked up by association; it is deleted inside the
            // same transaction as the rack.
            DashboardDto dashboardDto = dashboardService.getDashboardForAssociation(DashboardService.DashboardAssociationType.RACK, rackId);
            if (dashboardDto != null) {
               dashboardService.deleteDashboardInTransaction(dashboardDto.getId(), em);
            }
            // Runs after the assets are detached and saved, so the delete does not remove rows
            // that still point at the assets.
            hibernateRackDao.delete(rackId, em);

            // The Niagara component is keyed by the rack's collection ID, so it can only be
            // removed when a collection exists.
            if (rackEntity.getCollection() != null) {
               niagaraComponentService.deleteNiagaraComponent(rackEntity.getCollection().getId());
            }
         }
      });
   }

   /**
    * Creates the system points a new rack needs, sets them on the DTO, tags them on the given
    * collection DTO and returns them as the output point list. The free and max contiguous points
    * start with the same formula as the rack unit totals, so before any asset is placed a 42U
    * front reads 42 units free and 42 contiguous; verifyAssetsInRackSpace later overwrites them.
    */
   public List<PointDto> createDefaultPointList(RackDto rackDto, CollectionDto collection, String ruFrontFormula, String ruRearFormula) {
      List<PointDto> defaultPoints = new ArrayList<>();
      // A working tag list is used when the collection has none; it is set back on the collection
      // at the end.
      List<CollectionDto.CollectionTagDto> tags = (collection.getTaggedPoints() == null ? new ArrayList<>() : collection.getTaggedPoints());

      PointDto ruFront
            = collectionService.createTaggedSystemPoint(ruFrontFormula, LocaleService.formatEnum(RackTotalPointName.RU_FRONT), RU_FRONT_TAG, tags, defaultPoints, CollectionTagType.RACK_SPACE);
      // Each createTaggedSystemPoint call appends to both defaultPoints and tags, so these lists
      // fill in call order.
      rackDto.setRackUnitsFront(ruFront);

      PointDto ruRear
            = collectionService.createTaggedSystemPoint(ruRearFormula, LocaleService.formatEnum(RackTotalPointName.RU_REAR), RU_REAR_TAG, tags, defaultPoints, CollectionTagType.RACK_SPACE);
      rackDto.setRackUnitsRear(ruRear);

      // The free front point is seeded from the front unit formula, not from a count of used
      // units.
      PointDto ruFreeFront
            = collectionService.createTaggedSystemPoint(ruFrontFormula, LocaleService.formatEnum(RackTotalPointName.RU_FREE_FRONT), RU_FREE_FRONT_TAG, tags, defaultPoints, CollectionTagType.RACK_SPACE);
      rackDto.setRackUnitsFreeFront(ruFreeFront);

      PointDto ruFreeRear
            = collectionService.createTaggedSystemPoint(ruRearFormula, LocaleService.formatEnum(RackTotalPointName.RU_FREE_REAR), RU_FREE_REAR_TAG, tags, defaultPoints, CollectionTagType.RACK_SPACE);
      rackDto.setRackUnitsFreeRear(ruFreeRear);

      PointDto maxContFront
            = collectionService.createTaggedSystemPoint(ruFrontFormula, LocaleService.formatEnum(RackTotalPointName.MAX_CONT_RU_FRONT), MAX_CONT_FREE_FRONT_TAG, tags, defaultPoints, CollectionTagType.RACK_SPACE);
      rackDto.setMaxContiguousFreeRUFront(maxContFront);

      PointDto maxContRear
            = collectionService.createTaggedSystemPoint(ruRearFormula, LocaleService.formatEnum(RackTotalPointName.MAX_CONT_RU_REAR), MAX_CONT_FREE_REAR_TAG, tags, defaultPoints, CollectionTagType.RACK_SPACE);
      rackDto.setMaxContiguousFreeRURear(maxContRear);

      // Total Faceplate Power
      PointDto totalFaceplatePower = collectionService.createTaggedSystemPoint("0", LocaleService.formatEnum(RackTotalPointName.TOTAL_FACEPLATE_POWER), TOTAL_FACEPLATE_POWER_TAG, tags,
            defaultPoints, CollectionTagType.RACK_POWER);
      // Faceplate power starts at 0 and is measured in kilowatts.
      totalFaceplatePower.setUnits(SystemUnits.KILOWATT);
      rackDto.setTotalFaceplatePower(totalFaceplatePower);

      // Required when the collection had no tag list, since the new list was not attached earlier.
      collection.setTaggedPoints(tags);
      return defaultPoints;
   }

//-------------------------------------------------------------------------------------------------   
//Type conversion methods - converting from RackDto to RackEntity and vice versa
//-------------------------------------------------------------------------------------------------

   RackEntity convertToNewEntity(RackDto rackDto, EntityManager em) {
      // New entity with no ID; that missing ID is what makes convertToExistingEntity skip its
      // update-only steps.
      RackEntity rackEntity = new RackEntity();

      // Create the collection first, this will provide some points to be later associated as
      // KPI points with the rack
      CollectionDto collectionDto = new CollectionDto();
      // getFormulaWithDefault supplies the rack unit formulas from the DTO's front and rear
      // points.
      collectionDto.setOutputPoints(createDefaultPointList(rackDto, collectionDto, pointService.getFormulaWithDefault(rackDto.getRackUnitsFront()), pointService.getFormulaWithDefault(rackDto.getRackUnitsRear())));
      // Adds the circuit total output points; createRack later finds the TOTAL_AMPS and TOTAL_KW
      // points among them by tag.
      rackCircuitAssociationService.setTotalOutputs(collectionDto, null);
      CollectionEntity collectionEntity = new CollectionEntity();
      // Copies the DTO with its default points and tags onto a new collection entity.
      collectionService.convertToExistingEntity(collectionDto, collectionEntity);
      rackEntity.setCollection(collectionEntity);
      // The collection gets created fields of its own because it is a separate entity from the
      // rack.
      BeanMappingUtils.setDefaultCreatedFields(rackEntity.getCollection());
      // Links the collection back to the rack so both sides of the association are set before the
      // rack is saved.
      rackEntity.getCollection().setRack(rackEntity);

      // Then convert the rest of the rack
      convertToExistingEntity(rackDto, rackEntity, em);

      // Initialize total kW capacity if not set
      if (rackDto.getTotalKwCapacity() == null) {
         // Runs after convertToExistingEntity copied a null capacity, giving 10.0 kW; the capacity
         // percent formula createRack builds then divides by 10.0.
         rackEntity.setTotalKwCapacity(10.0);
      }

      // Stamped last so the created fields are not overwritten by the updated fields set during
      // conversion.
      BeanMappingUtils.setDefaultCreatedFields(rackEntity);

      return rackEntity;
   }

   /**
    * Copies a DTO onto a new or stored rack entity. For both it sets plain fields, rack unit
    * formulas, custom fields and asset membership; for a stored rack (ID present) it also
    * refreshes the capacity percent point, KPIs and temperature tags. Asset changes are applied in
    * order: drop assets missing from the DTO, add new ones, check the rack's space, detach added
    * assets from their previous racks and check those, then save everything.
    */
   void convertToExistingEntity(RackDto rackDto, RackEntity rackEntity, EntityManager em) {
      // Runs first so a stale DTO is rejected before any field changes.
      OptimisticLockingHelper.validateVersion(rackDto, rackEntity);
      BeanMappingUtils.setDefaultUpdatedFields(rackEntity);

      // A null DTO location leaves the stored location as it is.
      if (rackDto.getLocation() != null) {
         rackEntity.setLocation(locationService.getLocationEntityById(rackDto.getLocation().getId(), em));
      }

      // Contact and owner are always overwritten: a null in the DTO clears them on the entity.
      ContactEntity contactEntity = null;
      if (rackDto.getContact() != null) {
         contactEntity = BeanMappingUtils.getTransientEntity(ContactEntity.class, rackDto.getContact().getId());
      }
      rackEntity.setContact(contactEntity);

      // Only the owner's ID is carried; the entity is built from the ID without a database read.
      ContactEntity ownerEntity = null;
      if (rackDto.getOwner() != null) {
         ownerEntity = BeanMappingUtils.getTransientEntity(ContactEntity.class, rackDto.getOwner().getId());
      }
      rackEntity.setOwner(ownerEntity);

      rackEntity.setAssetTag(rackDto.getAssetTag());
      rackEntity.setDepth(BeanMappingUtils.toDouble(rackDto.getDepth()));
      rackEntity.setDescription(rackDto.getDescription());
      rackEntity.setHeight(BeanMappingUtils.toDouble(rackDto.getHeight()));
      rackEntity.setInstallDate(BeanMappingUtils.toTime(rackDto.getInstallDate()));
      rackEntity.setLocationDetail(rackDto.getLocationDetail());
      rackEntity.setMake(rackDto.getMake());
      rackEntity.setModel(rackDto.getModel());
      rackEntity.setName(rackDto.getName());
      rackEntity.setNotes(rackDto.getNotes());
      rackEntity.setSerialNumber(rackDto.getSerialNumber());

      //Get the collection
      CollectionEntity collectionEntity = rackEntity.getCollection();

      //Update RU_FRONT and RU_REAR
      Map<String, PointEntity> rackSpacePointsMap = collectionService.getCollectionTagPointEntityMap(collectionEntity, CollectionTagType.RACK_SPACE);
      // The front and rear unit formulas change only when the DTO carries a derived formula;
      // otherwise the tagged points keep their current formula.
      if (rackDto.getRackUnitsFront() != null) {
         // Both the proxy config and its formula must be present before the tagged RU_FRONT point
         // is rewritten.
         if (rackDto.getRackUnitsFront().getProxyConfig() != null && rackDto.getRackUnitsFront().getProxyConfig().getDerivedFormula() != null) {
            PointEntity ruFront = rackSpacePointsMap.get(RackService.RU_FRONT_TAG);
            ruFront.setDerivedFormula(rackDto.getRackUnitsFront().getProxyConfig().getDerivedFormula());
         }
      }
      if (rackDto.getRackUnitsRear() != null) {
         if (rackDto.getRackUnitsRear().getProxyConfig() != null && rackDto.getRackUnitsRear().getProxyConfig().getDerivedFormula() != null) {
            PointEntity ruRear = rackSpacePointsMap.get(RackService.RU_REAR_TAG);
            ruRear.setDerivedFormula(rackDto.getRackUnitsRear().getProxyConfig().getDerivedFormula());
         }
      }

      // Check to see if this is an update
      if (rackEntity.getId() != null) {
         // Check if there is an existing KW_CAPACITY_PERCENT point tagged on the collection
         Map<String, PointEntity> taggedPointMap = collectionService.getCollectionTagPointEntityMap(collectionEntity, CollectionTagType.RACK_CAPACITY);
         // Null when the rack was created before a capacity percent point was tagged on its
         // collection.
         PointEntity kwCapacityPoint = taggedPointMap.get(KW_CAPACITY_PERCENT_TAG);

         // The capacity is set on the entity first because createCapacityPercentPoint reads it
         // from there.
         if (kwCapacityPoint == null) {
            // Creating a point here gives older racks without one a capacity percent point on
            // their next update.
            rackEntity.setTotalKwCapacity(BeanMappingUtils.toDouble(rackDto.getTotalKwCapacity()));
            createCapacityPercentPoint(rackEntity);
         } else {
            // Update the point if the capacity has changed
            if (rackEntity.getTotalKwCapacity() != rackDto.getTotalKwCapacity()) {
               // Example: capacity raised from 10.0 to 20.0 gives "({id} / 20.0) * 100", where id
               // is the TOTAL_KW point's ID, so the same 4 kW load reads 20 percent.
               String formula = generateCapacityPercentFormula(collectionEntity, rackDto.getTotalKwCapacity());
               kwCapacityPoint.setDerivedFormula(formula);
            }
         }
      }

      // Set for new and stored racks alike, after the branch above compared the old stored value
      // with the DTO's.
      rackEntity.setTotalKwCapacity(BeanMappingUtils.toDouble(rackDto.getTotalKwCapacity()));
      rackEntity.setWeight(BeanMappingUtils.toDouble(rackDto.getWeight()));
      rackEntity.setWeightCapacity(BeanMappingUtils.toDouble(rackDto.getWeightCapacity()));
      rackEntity.setWidth(BeanMappingUtils.toDouble(rackDto.getWidth()));

      // If rackEntity already exists, update the KPIs
      if (rackEntity.getId() != null) {
         // The three KPI points from the DTO replace the collection's KPI entries.
         collectionService.convertPointDtosToCollectionKpiEntities(rackEntity.getCollection(), rackDto.getKpi1(), rackDto.getKpi2(), rackDto.getKpi3());

         // Set Rack temperature tags
         List<CollectionEntity.CollectionTag> temperatureTags = new ArrayList<>();
         // Five temperature tags (average, max, bottom, middle, top) are built from the DTO and
         // then replace every RACK_TEMP tag on the collection.
         temperatureTags.add(collectionService.convertPointDtoToCollectionTagEntity(CollectionTagType.RACK_TEMP, RackTempTag.AVG.name(), rackDto.getTempAvg()));
         temperatureTags.add(collectionService.convertPointDtoToCollectionTagEntity(CollectionTagType.RACK_TEMP, RackTempTag.MAX.name(), rackDto.getTempMax()));
         temperatureTags.add(collectionService.convertPointDtoToCollectionTagEntity(CollectionTagType.RACK_TEMP, RackTempTag.BOTTOM.name(), rackDto.getTempBottom()));
         temperatureTags.add(collectionService.convertPointDtoToCollectionTagEntity(CollectionTagType.RACK_TEMP, RackTempTag.MIDDLE.name(), rackDto.getTempMiddle()));
         temperatureTags.add(collectionService.convertPointDtoToCollectionTagEntity(CollectionTagType.RACK_TEMP, RackTempTag.TOP.name(), rackDto.getTempTop()));
         // Replacing by type means a temperature point left out of the DTO is no longer tagged.
         collectionService.replaceCollectionTagsByType(rackEntity.getCollection(), CollectionTagType.RACK_TEMP, temperatureTags);
      }

      // Update the custom fields
      rackEntity.setCustomFields(customFieldService.processCustomFields(rackDto.getCustomFields(), rackEntity.getCustomFields(), CustomFieldDomainType.RACK, RackEntity.RackCustomField::new));

      // Track assets in old racks that are getting added to new rack
      List<AssetEntity> addedAssetEntityList = new ArrayList<>();
      // Track assets that are getting removed from rack
      List<AssetEntity> removedAssetEntityList = new ArrayList<>();


      // Remove assets from rack
      if (rackEntity.getAssets() != null) {
         // Iterates over a copy because removeAsset changes the rack's asset list during the loop.
         for (AssetEntity assetEntity : new ArrayList<>(rackEntity.getAssets())) {
            boolean isInUpdate = false;
            // A null asset list in the DTO matches nothing, so every asset currently in the rack
            // is removed.
            if (rackDto.getAssets() != null) {
               for (AssetDto assetDto : rackDto.getAssets()) {
                  if (assetEntity.getId().equals(assetDto.getId())) {
                     isInUpdate = true;
                     break;
                  }
               }
            }

            // Removed assets are remembered so they can be reset and saved after the checks below.
            if (!isInUpdate) {
               // if the Dto passed from the client doesn't match any assets from the entity
               // then remove it from the rack

               rackEntity.removeAsset(assetEntity);
               removedAssetEntityList.add(assetEntity);
            }
         }
      }


      // Add assets to the Rack
      if (rackDto.getAssets() != null) {
         // Assets are matched by ID; those already in the rack need no change.
         for (AssetDto assetDto : rackDto.getAssets()) {
            AssetEntity addedAssetEntity = null;

            // A copy is iterated so the list is not read while it may be changed elsewhere in this
            // method.
            if (rackEntity.getAssets() != null) {
               for (AssetEntity assetEntity : new ArrayList<>(rackEntity.getAssets())) {
                  if (assetEntity.getId().equals(assetDto.getId())) {
                     addedAssetEntity = assetEntity;
                     break;
                  }

               }
            }

            // Assets new to this rack are loaded by ID and remembered so their previous rack can
            // be updated.
            if (addedAssetEntity == null) {
               // Asset is not already associated with the rack so add it
               addedAssetEntity = hibernateAssetDao.findById(assetDto.getId(), em);
               if (addedAssetEntity != null) {
                  rackEntity.addAsset(addedAssetEntity);
                  addedAssetEntityList.add(addedAssetEntity);
               }
               else {
                  // An unknown asset ID fails the whole update, naming both the ID and the name
                  // from the DTO.
                  throw new InvalidParameterException(MessageKeys.ASSET_DOES_NOT_EXIST_RACK, assetDto.getId(), assetDto.getName());
               }
            }
         }
      }

      // Verify all the current assets are in valid, non-overlapping positions in the target rack
      verifyAssetsInRackSpace(rackEntity);

      // Remove added assets from their old Racks and verify that all assets will fit in the old Rack's space
      List<RackEntity> oldRackEntityList = new ArrayList<>();
      // Each added asset is removed from its previous rack, and that rack is re-checked so its
      // free space and faceplate power points drop the asset.
      for (AssetEntity assetEntity : addedAssetEntityList) {
         // Relies on the asset's rack reference still naming its previous rack here; the persist
         // loop below is where this method sets it to the new rack.
         RackEntity oldRackEntity = assetEntity.getRack();
         if (oldRackEntity != null) {
            oldRackEntity.removeAsset(assetEntity);
            verifyAssetsInRackSpace(oldRackEntity);
            oldRackEntityList.add(oldRackEntity);
         }
      }

      // Persist everything
      if (rackEntity.getAssets() != null) {
         // Every asset in the rack, new or kept, gets its rack reference set to this rack and is
         // saved.
         for (AssetEntity assetEntity : rackEntity.getAssets()) {
            assetEntity.setRack(rackEntity);
            hibernateAssetDao.update(assetEntity, em);
         }
      }
      // Removed assets become unmounted: no rack, position 0 and no orientation.
      for (AssetEntity assetEntity : removedAssetEntityList) {
         assetEntity.setRack(null);
         assetEntity.setPosition(0);
         assetEntity.setOrientation(null);
         hibernateAssetDao.update(assetEntity, em);
      }
      // Previous racks are saved so their changed asset lists and recalculated points persist.
      for (RackEntity oldRackEntity : oldRackEntityList) {
         hibernateRackDao.update(oldRackEntity, em);
      }
   }

   /**
    * Converts a list of racks with one fetch of cached point values, component statuses and point
    * statuses shared by all of them; returns an empty list, never null, for null or empty input.
    */
   private List<RackDto> convertToDtoListUsingCachedValues(List<RackEntity> rackEntities, boolean getMinimalData) {
      List<RackDto> rackDtos = new ArrayList<>();
      if (CollectionUtils.isNotEmpty(rackEntities)) {
         // One fetch of all three cache types is reused for every rack rather than repeated per
         // rack.
         CachedValuesDto cachedValues = cachedValueService
               .getCachedValues(CachedValueService.CacheType.POINT_VALUE, CachedValueService.CacheType.POINT_STATUS, CachedValueService.CacheType.COMPONENT_STATUS);
         for (RackEntity rackEntity : rackEntities) {
            rackDtos.add(convertToDtoUsingCachedValues(rackEntity, getMinimalData, cachedValues));
         }
      }
      return rackDtos;
   }

   /**
    * Converts each rack without shared cached values; unlike the cached variant, returns null
    * rather than an empty list for null or empty input, so callers must check.
    */
   public List<RackDto> convertToDtoList(List<RackEntity> rackEntityList, boolean getMinimalData) {
      List<RackDto> rackDtos = null;
      if (CollectionUtils.isNotEmpty(rackEntityList)) {
         rackDtos = new ArrayList<>();
         for (RackEntity rackEntity : rackEntityList) {
            rackDtos.add(convertToDto(rackEntity, getMinimalData));
         }
      }
      return rackDtos;
   }

   /**
    * Passes null cached values, leaving CachedValueService and CollectionService to handle the
    * missing cache.
    */
   public RackDto convertToDto(RackEntity rackEntity, boolean getMinimalData) {
      return convertToDtoUsingCachedValues(rackEntity, getMinimalData, null);
   }

   /**
    * Spring caches the result in memCache under the rack ID only, so the getMinimalData flag and
    * cached values do not change which cached entry is returned; the cache applies only to calls
    * that arrive through the Spring proxy, and calls from within this class run the method
    * directly.
    */
   @Cacheable(value = "memCache", key = "#rackEntity.id")
   public RackDto convertToDtoUsingCachedValues(RackEntity rackEntity, boolean getMinimalData, CachedValuesDto cachedValues) {
      RackDto rackDto;

      // Lets getByNameAndLocationId pass a lookup that found nothing and get null back.
      if (rackEntity == null) {
         return null;
      }

      rackDto = new RackDto();
      // Copies the shared base fields such as ID and version, which later updates need for the
      // version check.
      BeanMappingUtils.convertBaseEntityToBaseDto(rackEntity, rackDto);
      rackDto.setName(rackEntity.getName());

      // The path is built from the rack's own name and location name, as in getRackPathToIdMap.
      rackDto.setLocation(locationService.convertToDto(rackEntity.getLocation(), false));
      rackDto.setPath(buildRackPath(rackEntity));

      // Get the status if available
      if (rackEntity.getCollection() != null) {
         // Status and collection ID are set only when the rack has a collection.
         rackDto.setCollectionId(rackEntity.getCollection().getId());
         rackDto.setStatus(cachedValueService.getComponentStatus(rackEntity.getCollection().getId(), cachedValues));
      }

      // Minimal data stops here with name, location, path, collection ID and status; everything
      // below needs the tagged point map.
      if (!getMinimalData) {
         //This gives us an element for all tagged points
         Map<String, PointDto> tagPointDtoMap = collectionService
               .getCollectionsTagPointMap(rackEntity.getCollection(), Set.of(CollectionTagType.KPI, CollectionTagType.RACK_TEMP, CollectionTagType.RACK_CIRCUIT_TOTAL, CollectionTagType.RACK_CAPACITY,
                     CollectionTagType.RACK_CIRCUIT_FEED_TOTAL, CollectionTagType.RACK_SPACE, CollectionTagType.RACK_POWER), true, cachedValues);
         // One map lookup per tag name; KPI, temperature, total, capacity, feed, space and power
         // tags all share this map, so the tag names must not overlap across these types.
         rackDto.setKpi1(tagPointDtoMap.get(KpiTag.KPI1.name()));
         rackDto.setKpi2(tagPointDtoMap.get(KpiTag.KPI2.name()));
         rackDto.setKpi3(tagPointDtoMap.get(KpiTag.KPI3.name()));
         rackDto.setTempAvg(tagPointDtoMap.get(RackTempTag.AVG.name()));
         rackDto.setTempMax(tagPointDtoMap.get(RackTempTag.MAX.name()));
         rackDto.setTempBottom(tagPointDtoMap.get(RackTempTag.BOTTOM.name()));
         rackDto.setTempMiddle(tagPointDtoMap.get(RackTempTag.MIDDLE.name()));
         rackDto.setTempTop(tagPointDtoMap.get(RackTempTag.TOP.name()));
         // Circuit totals are read by the same string names the circuit association service tags
         // them with.
         rackDto.setTotalAmps(tagPointDtoMap.get("TOTAL_AMPS"));
         rackDto.setTotalKva(tagPointDtoMap.get("TOTAL_KVA"));
         rackDto.setTotalKw(tagPointDtoMap.get("TOTAL_KW"));
         rackDto.setKwCapacityPercent(tagPointDtoMap.get(KW_CAPACITY_PERCENT_TAG));

         List<RackDto.RackFeedTotal> feedTotals = new ArrayList<>();
         // Groups the feed total points from the same tag map by feed name, each feed holding
         // points per electrical property.
         Map<String, Map<ElectricalProperty, PointDto>> feedPointMap = rackCircuitAssociationService.getFeedPointMap(tagPointDtoMap);

         // One feed total entry per feed name; a property without a point is left null on that
         // entry.
         for (Map.Entry<String, Map<ElectricalProperty, PointDto>> feedPointsEntry : feedPointMap.entrySet()) {
            String feedName = feedPointsEntry.getKey();
            Map<ElectricalProperty, PointDto> electricalPropertyPointDtoMap = feedPointsEntry.getValue();
            RackDto.RackFeedTotal feedTotal = new RackDto.RackFeedTotal();
            feedTotal.setFeedName(feedName);
            feedTotal.setAmps(electricalPropertyPointDtoMap.get(ElectricalProperty.AMPS));
            feedTotal.setKva(electricalPropertyPointDtoMap.get(ElectricalProperty.KVA));
            feedTotal.setKw(electricalPropertyPointDtoMap.get(ElectricalProperty.KW));
            feedTotals.add(feedTotal);
         }
         rackDto.setFeedTotals(feedTotals);

         //Convert contact and owner
         rackDto.setContact(contactService.convertToDto(rackEntity.getContact()));
         // Contact and owner are converted separately; either may be null.
         rackDto.setOwner(contactService.convertToDto(rackEntity.getOwner()));

         rackDto.setAssetTag(rackEntity.getAssetTag());
         rackDto.setDepth(rackEntity.getDepth());
         rackDto.setDescription(rackEntity.getDescription());
         rackDto.setHeight(rackEntity.getHeight());
         // The stored install time is wrapped in a Date for the DTO.
         rackDto.setInstallDate(new Date(rackEntity.getInstallDate()));
         rackDto.setLocationDetail(rackEntity.getLocationDetail());
         rackDto.setMake(rackEntity.getMake());
         rackDto.setModel(rackEntity.getModel());
         rackDto.setNotes(rackEntity.getNotes());
         rackDto.setSerialNumber(rackEntity.getSerialNumber());
         rackDto.setTotalKwCapacity(rackEntity.getTotalKwCapacity());
         rackDto.setWeight(rackEntity.getWeight());
         rackDto.setWeightCapacity(rackEntity.getWeightCapacity());
         rackDto.setWidth(rackEntity.getWidth());

         rackDto.setMaxContiguousFreeRUFront(tagPointDtoMap.get(MAX_CONT_FREE_FRONT_TAG));
         rackDto.setMaxContiguousFreeRURear(tagPointDtoMap.get(MAX_CONT_FREE_REAR_TAG));
         rackDto.setRackUnitsFront(tagPointDtoMap.get(RU_FRONT_TAG));
         rackDto.setRackUnitsRear(tagPointDtoMap.get(RU_REAR_TAG));
         rackDto.setRackUnitsFreeFront(tagPointDtoMap.get(RU_FREE_FRONT_TAG));
         rackDto.setRackUnitsFreeRear(tagPointDtoMap.get(RU_FREE_REAR_TAG));

         rackDto.setCustomFields(customFieldService.convertCustomFieldsToDtoMap(rackEntity.getCustomFields()));

         // Add assets
         List<AssetDto> assetDtoList = new ArrayList<>();
         // A rack with a null asset list still returns an empty asset list.
         if (rackEntity.getAssets() != null) {
            for (AssetEntity assetEntity : rackEntity.getAssets()) {
               AssetDto assetDto = assetService.convertToDto(assetEntity, false);
               assetDtoList.add(assetDto);
            }
         }
         rackDto.setAssets(assetDtoList);
         rackDto.setTotalFaceplatePower(tagPointDtoMap.get(TOTAL_FACEPLATE_POWER_TAG));
      }

      return rackDto;
   }

   /**
    * Joins the site name and rack name with a slash; with no location the path is just the rack
    * name. Example: site "Site A" and rack "R1" give "Site A/R1".
    */
   public String buildRackPath(RackEntity rackEntity) {
      String path = "";
      if (rackEntity.getLocation() != null) {
         path += rackEntity.getLocation().getName() + "/";
      }
      path += rackEntity.getName();
      return path;
   }

   /**
    * Rejects null DTOs, blank names, missing site IDs, removed assets whose names would clash with
    * assets that have no parent, unknown contacts, invalid custom fields and duplicate names
    * within the same site. existingRackEntity is null for a create.
    */
   private void validateRackCreateUpdate(RackDto rackDto, RackEntity existingRackEntity, EntityManager em) {
      if (rackDto == null) {
         throw new InvalidParameterException(MessageKeys.RACK_NULL_DEFINITION);
      }

      if (StringUtils.isNullOrBlank(rackDto.getName())) {
         throw new InvalidParameterException(MessageKeys.RACK_MISSING_NAME);
      }

      // Unlike the CSV import, which resolves sites by name, this check needs the site ID to be
      // filled in.
      if (rackDto.getLocation() == null || StringUtils.isNullOrBlank(rackDto.getLocation().getId())) {
         throw new InvalidParameterException(MessageKeys.RACK_MISSING_SITE);
      }

      // Only updates that supply an asset list can remove assets, so only they need this check.
      if (existingRackEntity != null && existingRackEntity.getAssets() != null && rackDto.getAssets() != null) {
         // Assets deleted from Rack will become orphans and must be checked for name duplication
         List<String> updatedIds = BeanMappingUtils.getIdsFromBaseDtoList(rackDto.getAssets());
         // Names of assets in the stored rack whose IDs are absent from the DTO; these assets will
         // end up with no rack.
         List<String> removedNames
               = existingRackEntity.getAssets().stream().filter(asset -> !updatedIds.contains(asset.getId())).map(AssetEntity::getName).collect(Collectors.toList());
         // Example: removing an asset named "srv1" fails when another asset named "srv1" already
         // has no parent, and the first clashing name is reported.
         if (CollectionUtils.isNotEmpty(removedNames)) {
            List<String> duplicateNames = hibernateAssetDao.getNamesNoParent(removedNames, em);
            if (CollectionUtils.isNotEmpty(duplicateNames)) {
               throw new InvalidParameterException(MessageKeys.ASSET_NAME_EXISTS, duplicateNames.get(0));
            }
         }
      }

      // Validate the Contact ID
      contactService.validateExists(rackDto.getContact());

      // Validate the custom fields
      customFieldService.validateCustomFields(rackDto.getCustomFields(), CustomFieldDomainType.RACK);

      // Check if the name is unique within the location
      RackEntity rackByNameAndLocation = hibernateRackDao.findByNameAndLocation(rackDto.getName(), rackDto.getLocation().getId(), em);
      // On an update, finding the rack's own record is fine since its ID equals the DTO's; any
      // other match, or any match on a create, is a duplicate name.
      if (rackByNameAndLocation != null && (existingRackEntity == null || !rackByNameAndLocation.getId().equals(rackDto.getId()))) {
         throw new InvalidParameterException(MessageKeys.RACK_NAME_ALREADY_EXISTS, rackDto.getName());
      }
   }

   /**
    * Used by the CSV import; returns null when no rack has this name in this location.
    */
   private RackDto getByNameAndLocationId(String rackName, String locationId) {
      return HibernateTransactionManager.executeAndReturn(em -> this.convertToDto(hibernateRackDao.findByNameAndLocation(rackName, locationId, em), false));
   }

   /**
    * Verifies that all the assets contained within the specified rack entity are in valid, non-overlapping positions, and updates the rack's
    * free space, contiguous free space and faceplate power points.
    */
   void verifyAssetsInRackSpace(RackEntity rackEntity) {
      // There may be no rack to update
      if (rackEntity == null) {
         // Lets callers pass a previous rack that may be absent without checking first.
         return;
      }

      // Must use the tags since additional points may have been added to the collection
      Map<String, PointEntity> rackSpaceTagMap = collectionService.getCollectionTagPointEntityMap(rackEntity.getCollection(), CollectionTagType.RACK_SPACE);
      // The front and rear totals come from the RU_FRONT and RU_REAR formulas, which must be plain
      // whole numbers because they are parsed with Integer.parseInt; a non-numeric formula throws
      // NumberFormatException.
      int totalRackSpaceFront = 0;
      PointEntity ruFrontPoint = rackSpaceTagMap.get(RackService.RU_FRONT_TAG);
      if (ruFrontPoint != null && ruFrontPoint.getDerivedFormula() != null) {
         totalRackSpaceFront = Integer.parseInt(ruFrontPoint.getDerivedFormula());
      }
      else {
         throw new InvalidParameterException(MessageKeys.RACK_MISSING_RU_FRONT);
      }
      int totalRackSpaceRear = 0;
      PointEntity ruRearPoint = rackSpaceTagMap.get(RackService.RU_REAR_TAG);
      if (ruRearPoint != null && ruRearPoint.getDerivedFormula() != null) {
         totalRackSpaceRear = Integer.parseInt(ruRearPoint.getDerivedFormula());
      }
      else {
         throw new InvalidParameterException(MessageKeys.RACK_MISSING_RU_REAR);
      }
      // Slots are indexed by U position 1 to total, so index 0 is left empty and the arrays are
      // one longer than the rack.
      String[] frontUSpaces = new String[totalRackSpaceFront + 1];
      String[] rearUSpaces = new String[totalRackSpaceRear + 1];
      int usedFrontUSpace = 0;
      int usedRearUSpace = 0;

      // Sum total power while looping
      int totalFaceplatePower = 0;

      if (rackEntity.getAssets() != null) {

         // Asset names must be unique within a rack; the error names the rack and its site.
         List<String> seenAssets = new ArrayList<>();
         // Run through the assets to be analyzed
         for (AssetEntity assetEntity : rackEntity.getAssets()) {

            // Verify that none of the assets have the same name
            if (seenAssets.contains(assetEntity.getName())) {
               throw new InvalidParameterException(MessageKeys.ASSET_NAME_EXISTS_IN_RACK, assetEntity.getName(), rackEntity.getName(), rackEntity.getLocation().getName());
            }
            seenAssets.add(assetEntity.getName());

            // Faceplate power is summed before the position check, so unmounted assets still count
            // toward it.
            int position = assetEntity.getPosition();
            totalFaceplatePower += assetEntity.getFacePlatePower();
            // Position 0 or below means the asset is in the rack but not placed in any U slot.
            if (position <= 0) {
               continue;
            }
            int height = assetEntity.getUHeight();

            // Check if logically valid position
            if (position + (height - 1) > totalRackSpaceFront) {
               // Every placed asset, rear ones included, must fit within the front unit count.
               // Example: a 42U front with a 2U asset at position 41 covers 41 to 42 and fits,
               // while position 42 would reach 43 and fail.
               throw new InvalidParameterException(MessageKeys.ASSET_LOGICALLY_INVALID_POSITION, assetEntity.getName(), assetEntity.getPosition(), assetEntity.getUHeight());
            }

            // A null orientation is treated as front-mounted.
            if (assetEntity.getOrientation() == null || assetEntity.getOrientation() == AssetOrientation.FRONT) {

               // Check if occupied
               usedFrontUSpace += height;
               for (int i = position; i < (position + height); i++) {
                  // An occupied slot fails with the names of both the asset already there and the
                  // new one.
                  if (frontUSpaces[i] != null) {
                     throw new InvalidParameterException(MessageKeys.ASSET_OVERLAPPING_POSITION, frontUSpaces[i], assetEntity.getName());
                  }
                  // Place the asset across the U heights
                  frontUSpaces[i] = assetEntity.getName();
               }
            }
            else if (assetEntity.getOrientation() == AssetOrientation.REAR) {
               // Rear assets must also fit within the rear unit count.
               if (position + (height - 1) > totalRackSpaceRear) {
                  throw new InvalidParameterException(MessageKeys.ASSET_LOGICALLY_INVALID_POSITION, assetEntity.getName(), assetEntity.getPosition(), assetEntity.getUHeight());
               }
               // Check if occupied
               usedRearUSpace += height;
               for (int i = position; i < (position + height); i++) {
                  if (rearUSpaces[i] != null) {
                     throw new InvalidParameterException(MessageKeys.ASSET_OVERLAPPING_POSITION, rearUSpaces[i], assetEntity.getName());
                  }
                  // Place the asset across the U heights
                  rearUSpaces[i] = assetEntity.getName();
               }
            }
         }
      }

      // Update the derived formula for the faceplate power point
      Map<String, PointEntity> powerTagPointMap = collectionService.getCollectionTagPointEntityMap(rackEntity.getCollection(), CollectionTagType.RACK_POWER);
      // The rack's collection must carry a TOTAL_FACEPLATE_POWER tag of type RACK_POWER for this
      // update to work.
      PointEntity totalFaceplatePowerPoint = powerTagPointMap.get(TOTAL_FACEPLATE_POWER_TAG);
      // The sum is written as a constant formula, so the point shows the total faceplate power of
      // every asset in the rack.
      totalFaceplatePowerPoint.setDerivedFormula(String.valueOf(totalFaceplatePower));

      // Update the derived formula for the free space points
      int freeUFront = totalRackSpaceFront - usedFrontUSpace;
      PointEntity ruFreeFront = rackSpaceTagMap.get(RU_FREE_FRONT_TAG);
      // Free space is total minus the heights of placed assets. Example: 42 units with a 2U and a
      // 4U asset placed gives 36.
      ruFreeFront.setDerivedFormula(String.valueOf(freeUFront));

      int freeURear = totalRackSpaceRear - usedRearUSpace;
      PointEntity ruFreeRear = rackSpaceTagMap.get(RU_FREE_REAR_TAG);
      ruFreeRear.setDerivedFormula(String.valueOf(freeURear));

      // Determine the largest contiguous free U space on the front and update the point
      int maxContiguousUSpace = 0;
      // Counts runs of empty slots from position 1 upward and keeps the longest run.
      int count = 0;
      // Example: a 6U front with one 2U asset at position 2 fills slots 2 and 3, leaving runs of 1
      // and 3, so the maximum is 3.
      for (int i = 1; i < frontUSpaces.length; i++) {
         if (frontUSpaces[i] == null) {
            count++;
         }
         else {
            if (count > maxContiguousUSpace) {
               maxContiguousUSpace = count;
            }
            count = 0;
         }
      }
      // The run still open at the top of the rack is checked after the loop, since no occupied
      // slot ended it.
      if (count > maxContiguousUSpace) {
         maxContiguousUSpace = count;
      }
      PointEntity maxContFront = rackSpaceTagMap.get(MAX_CONT_FREE_FRONT_TAG);
      maxContFront.setDerivedFormula(String.valueOf(maxContiguousUSpace));

      // Determine the largest contiguous free U space on the rear and update the point
      maxContiguousUSpace = 0;
      count = 0;
      // Same scan over the rear slots.
      for (int i = 1; i < rearUSpaces.length; i++) {
         if (rearUSpaces[i] == null) {
            count++;
         }
         else {
            if (count > maxContiguousUSpace) {
               maxContiguousUSpace = count;
            }
            count = 0;
         }
      }
      if (count > maxContiguousUSpace) {
         maxContiguousUSpace = count;
      }
      PointEntity maxContRear = rackSpaceTagMap.get(MAX_CONT_FREE_REAR_TAG);
      maxContRear.setDerivedFormula(String.valueOf(maxContiguousUSpace));
   }

   /**
    * Builds the Niagara component from the collection DTO, rack name and location name; the
    * display name joins location and rack with a space, e.g. "Site A R1". Requires the rack to
    * have a location.
    */
   public NiagaraComponentDto convertToNiagaraComponentDto(final RackEntity rackEntity) {
      CollectionDto collectionDto = collectionService.convertToDto(rackEntity.getCollection(), false);
      return new NiagaraComponentBuilder(collectionDto, rackEntity.getName(), rackEntity.getLocation().getName(), rackEntity.getLocation().getName() + " " + rackEntity.getName())
            .enabled(true)
            .rackName(rackEntity.getName())
            .build();
   }

   /**
    * Builds a Niagara component DTO for each rack in the location, using the caller's
    * EntityManager; returns an empty list when the location has no racks.
    */
   public List<NiagaraComponentDto> getNiagaraComponentDtosInLocation(String locationId, EntityManager em) {
      List<NiagaraComponentDto> niagaraComponentDtos = new ArrayList<>();


      List<RackEntity> rackEntities = hibernateRackDao.findByLocation(locationId, em);
      if (CollectionUtils.isNotEmpty(rackEntities)) {
         rackEntities.forEach(rackEntity -> {
            niagaraComponentDtos.add(convertToNiagaraComponentDto(rackEntity));
         });
      }
      return niagaraComponentDtos;
   }

   public RackService(HibernateRackDao hibernateRackDao, HibernateAssetDao hibernateAssetDao, CustomFieldService customFieldService, CustomFieldDomainService customFieldDomainService,
         NiagaraComponentService niagaraComponentService, ContactService contactService, RackCircuitAssociationService rackCircuitAssociationService, RackCsvParser rackCsvParser,
         TemplateChangesService templateChangesSvc, @Lazy AssetService assetService, @Lazy CollectionService collectionService, @Lazy DashboardService dashboardService, @Lazy GroupService groupService,
         @Lazy LocationService locationService, @Lazy PointService pointService) {
      this.hibernateRackDao = hibernateRackDao;
      this.hibernateAssetDao = hibernateAssetDao;
      this.customFieldService = customFieldService;
      this.customFieldDomainService = customFieldDomainService;
      this.niagaraComponentService = niagaraComponentService;
      this.contactService = contactService;
      this.rackCircuitAssociationService = rackCircuitAssociationService;
      this.rackCsvParser = rackCsvParser;
      this.templateChangesSvc = templateChangesSvc;
      this.assetService = assetService;
      this.collectionService = collectionService;
      this.dashboardService = dashboardService;
      this.groupService = groupService;
      this.locationService = locationService;
      this.pointService = pointService;
   }

}
