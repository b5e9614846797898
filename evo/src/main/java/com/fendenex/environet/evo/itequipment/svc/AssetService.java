/*
 * Manages IT assets stored through Hibernate: creating, updating, deleting and listing them, CSV
 * import and export, and conversion between AssetEntity and AssetDto. Each public operation runs
 * its database work inside HibernateTransactionManager. Writes pass through validateCreateUpdate
 * and then convertToExistingEntity, and the saved asset is then read back with getAsset so the
 * caller gets fresh data. An asset sits either in a rack or, one level deep, in a numbered slot of
 * another asset that acts as an enclosure; rack changes go to the rack DAO, to RackService space
 * checks and to the Niagara component service. During CSV import, paths built by buildAssetPath
 * (rack path/enclosure name/asset name) identify assets, and imports and exports lock on the class
 * object so an export's read never overlaps an import.
 */
package com.fendenex.environet.evo.itequipment.svc;

import com.fendenex.common.CaseInsensitiveMap;
import com.fendenex.environet.evo.EvoLogger;
import com.fendenex.environet.evo.contacts.data.entity.ContactEntity;
import com.fendenex.environet.evo.contacts.svc.ContactService;
import com.fendenex.environet.evo.data.HibernateTransactionManager;
import com.fendenex.environet.evo.facilities.svc.CustomFieldDomainService;
import com.fendenex.environet.evo.facilities.svc.CustomFieldDomainType;
import com.fendenex.environet.evo.facilities.svc.CustomFieldService;
import com.fendenex.environet.evo.facilities.svc.NiagaraComponentService;
import com.fendenex.environet.evo.itequipment.data.HibernateAssetDao;
import com.fendenex.environet.evo.itequipment.data.HibernateRackDao;
import com.fendenex.environet.evo.itequipment.data.entity.AssetEntity;
import com.fendenex.environet.evo.itequipment.data.entity.RackEntity;
import com.fendenex.environet.evo.itequipment.jaxrs.dto.AssetDto;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.jaxrs.dto.BatchResultDto;
import com.fendenex.environet.evo.locale.svc.LocaleService;
import com.fendenex.environet.evo.locale.svc.MessageKeys;
import com.fendenex.environet.evo.query.Query;
import com.fendenex.environet.evo.query.QueryResult;
import com.fendenex.environet.evo.svc.BeanMappingUtils;
import com.fendenex.environet.evo.svc.CommonCsvParser;
import com.fendenex.environet.evo.svc.TemplateChangesService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;

import lombok.RequiredArgsConstructor;
import org.apache.commons.collections.CollectionUtils;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

import static com.fendenex.common.util.StringUtils.isNullOrBlank;
import static com.fendenex.environet.evo.locale.svc.MessageKeys.*;
import static com.fendenex.environet.evo.svc.BeanMappingUtils.convertBaseEntityToBaseDto;
import static com.fendenex.environet.evo.svc.BeanMappingUtils.getIdsFromBaseDtoList;
import static com.fendenex.environet.evo.svc.BeanMappingUtils.getTransientEntity;
import static com.fendenex.environet.evo.svc.BeanMappingUtils.setDefaultCreatedFields;
import static com.fendenex.environet.evo.svc.BeanMappingUtils.setDefaultUpdatedFields;
import static com.fendenex.environet.evo.svc.BeanMappingUtils.toDouble;
import static com.fendenex.environet.evo.svc.BeanMappingUtils.toInt;
import static com.fendenex.environet.evo.svc.BeanMappingUtils.toTime;
import static com.fendenex.environet.evo.svc.OptimisticLockingHelper.validateVersion;
import static org.apache.commons.collections.CollectionUtils.isNotEmpty;

/**
 * Spring service; Lombok generates a constructor taking every final field, so all collaborators
 * below are injected through it.
 */
@Service
@RequiredArgsConstructor
public class AssetService {

    private final AssetCsvParser assetCsvParser;
    private final ContactService contactService;
    private final CustomFieldDomainService customFieldDomainService;
    private final CustomFieldService customFieldService;
    private final HibernateAssetDao hibernateAssetDao;
    private final HibernateRackDao hibernateRackDao;
    private final NiagaraComponentService niagaraComponentService;
    private final TemplateChangesService templateChangesSvc;
    /**
     * RackService supplies rack paths, rack DTOs, Niagara component DTOs and rack-space checks for
     * the asset operations below.
     */
    @Lazy
    private final RackService rackService;

    /**
     * True when an asset with this id is stored; the lookup runs in its own transaction.
     */
    public boolean assetExists(String assetId) {
        return HibernateTransactionManager.executeAndReturn(em -> hibernateAssetDao.existsById(assetId, em));
    }

    public AssetDto createAsset(AssetDto assetDto) {
        // The id is returned out of the transaction so the insert is complete before the asset is
        // read back.
        final String entityId = HibernateTransactionManager.executeAndReturn(em -> {
            // Validate
            validateCreateUpdate(assetDto, null, em);

            // Convert DTO to entity
            AssetEntity assetEntity = convertToNewEntity(assetDto, em);

            // Save entity
            hibernateAssetDao.create(assetEntity, em);
            return assetEntity.getId();
        });

        // Fetch the created entity to return the DTO
        return getAsset(entityId);
    }

    /**
     * Imports CSV rows as assets. A new path creates an asset; an existing path is merged onto
     * that asset when updateExisting is true and is an error otherwise. Each row is handled on its
     * own: a failing row is recorded under its row number and the loop continues, so rows already
     * saved stay saved. numberMatched is the row count and numberProcessed the rows that
     * succeeded.
     */
    public BatchResultDto importFromCsv(String csv, boolean updateExisting) throws IOException {
        BatchResultDto batchResultDto = new BatchResultDto();
        // The lock is the class object, which exportToCsv also uses, so it spans all instances and
        // an export's read waits for a running import.
        synchronized (AssetService.class) { // prevents an import from happening at the same time as other imports
            // The parser receives the asset custom-field domain names along with the CSV text.
            CommonCsvParser.CsvParseResult<AssetDto> parseResult = assetCsvParser.parseCsv(csv, customFieldDomainService.getDomainNames(CustomFieldDomainType.ASSET));
            batchResultDto.setNumberMatched(parseResult.getRows().size());
            int numProcessed = 0;

            if (!parseResult.getRows().isEmpty()) {
                // Sorting by enclosure name puts rows without an enclosure (key is the empty
                // string) first, so enclosures listed in the same file are created and added to
                // assetPathDtoMap before child rows look them up. List.sort is stable, so rows
                // with equal keys keep their file order.
                parseResult.getRows().sort(Comparator.comparing(row -> {
                    if (row.getDto() != null && row.getDto().getEnclosure() != null) {
                        return row.getDto().getEnclosure().getName();
                    } else {
                        return "";
                    }
                }));

                // The three lookup maps are loaded once per import; only assetPathDtoMap grows as
                // rows are created.
                final CaseInsensitiveMap<String, AssetDto> assetPathDtoMap = getAssetsPathMap();
                final CaseInsensitiveMap<String, String> contactNameToIdMap = contactService.getContactNameToIdMap();
                final CaseInsensitiveMap<String, String> rackPathToIdMap = rackService.getRackPathToIdMap();

                for (CommonCsvParser.CsvParseResult.Row<AssetDto> row : parseResult.getRows()) {
                    AssetDto assetDto = row.getDto();
                    try {
                        // Rows the parser already rejected carry its message and are reported
                        // without being processed or counted.
                        if (row.failed()) {
                            batchResultDto.addErrorMessage(String.valueOf(row.getRowNumber()),
                                    LocaleService.formatMessage(MessageKeys.GENERAL_ROW_LABEL, row.getRowNumber()), row.getMessage());
                        } else if (assetDto == null) {
                            throw new InvalidParameterException(CSV_PARSE_UNABLE_TO_PARSE_ROW);
                        } else if (assetDto.getName() == null || assetDto.getName().trim().isEmpty()) {
                            throw new InvalidParameterException(ASSET_MISSING_NAME);
                        } else {
                            // A rack whose name is blank and whose location is present but also
                            // blank means the rack link should be cleared; a rack with only one of
                            // the two names filled in, or with no location object, is rejected.
                            boolean removeRackAssociation = false;
                            String rackPath = "";
                            if (assetDto.getRack() != null) {
                                if (isNullOrBlank(assetDto.getRack().getName())
                                        && assetDto.getRack().getLocation() != null && isNullOrBlank(assetDto.getRack().getLocation().getName())) {
                                    removeRackAssociation = true;
                                } else if (isNullOrBlank(assetDto.getRack().getName())
                                        || assetDto.getRack().getLocation() == null || isNullOrBlank(assetDto.getRack().getLocation().getName())) {
                                    throw new InvalidParameterException(ASSET_MISSING_RACK_NAME_OR_LOCATION);
                                }
                                if (removeRackAssociation) {
                                    assetDto.setRack(null);
                                } else {
                                    // Example: location Room1 and rack R2 give Room1/R2, looked up
                                    // case-insensitively to get the rack id; the trailing slash
                                    // added next lets the enclosure or asset name be appended.
                                    rackPath = assetDto.getRack().getLocation().getName() + "/" + assetDto.getRack().getName();
                                    if (!rackPathToIdMap.containsKey(rackPath)) {
                                        throw new InvalidParameterException(RACK_PATH_NOT_FOUND, rackPath);
                                    }
                                    assetDto.getRack().setId(rackPathToIdMap.get(rackPath));
                                    rackPath += "/"; // builds as we traverse down the rack
                                }
                            }

                            // parentPath stays empty for rows outside a rack, so a top-level
                            // enclosure is looked up by its bare name.
                            String parentPath = rackPath;
                            if (assetDto.getEnclosure() != null) {
                                // Continuing the example, enclosure Chassis gives
                                // Room1/R2/Chassis; the row's enclosure stub is replaced by the
                                // stored enclosure DTO so its id reaches validation and
                                // conversion.
                                parentPath += assetDto.getEnclosure().getName();
                                if (!assetPathDtoMap.containsKey(parentPath)) {
                                    throw new InvalidParameterException(ASSET_MISSING_PARENT);
                                } else {
                                    // for importing children nested enclosure (enclosureSlot)
                                    assetDto.setEnclosure(assetPathDtoMap.get(parentPath));
                                }
                                parentPath += "/"; // builds as we traverse down
                            }

                            // Passes the row's contact and the preloaded name-to-id map to the
                            // contact service before the asset is saved.
                            contactService.setContactIdFromNameLookup(assetDto.getContact(), contactNameToIdMap);

                            // With the example, asset Blade1 gives Room1/R2/Chassis/Blade1; the
                            // key is compared case-insensitively with paths from buildAssetPath,
                            // so both must join the segments the same way.
                            String assetPath = parentPath + assetDto.getName();
                            AssetDto existingAsset = assetPathDtoMap.get(assetPath);
                            if (existingAsset != null) {
                                if (updateExisting) {
                                    // The stored DTO is the target and the row is the template, so
                                    // the row's values are applied onto the existing asset before
                                    // it is saved.
                                    applyTemplateChangesToAsset(existingAsset, assetDto);
                                    // Set the rack to null if it should be removed
                                    if (removeRackAssociation) {
                                        // The row's rack was nulled above, so the clear is applied
                                        // to the existing asset directly rather than relying on
                                        // the template merge.
                                        existingAsset.setRack(null);
                                    }
                                    updateAsset(existingAsset);
                                } else {
                                    // Without updateExisting, a row whose path already exists
                                    // fails and the stored asset is left unchanged.
                                    throw new InvalidParameterException(ASSET_ALREADY_EXISTS);
                                }
                            } else {
                                assetDto = createAsset(assetDto);
                                // Registering the new asset lets later rows in the same file use
                                // it as their enclosure or be caught as duplicates.
                                assetPathDtoMap.put(assetPath, assetDto);
                            }
                            numProcessed++;
                        }
                    } catch (Exception ex) {
                        // Falls back to a generic localized message when the exception has none.
                        String errorMessage = ex.getLocalizedMessage() == null ?
                                LocaleService.formatMessage(GENERAL_UNKNOWN_ERROR) : ex.getLocalizedMessage();
                        batchResultDto.addErrorMessage(String.valueOf(row.getRowNumber()),
                                LocaleService.formatMessage(GENERAL_ROW_LABEL, row.getRowNumber()), errorMessage);
                        EvoLogger.warning("Error processing CSV: " + ex.getMessage(), ex);
                    }
                }
            }
            batchResultDto.setNumberProcessed(numProcessed);
            // Rows are processed in enclosure-sort order rather than file order, so the collected
            // messages are reordered by their id, the row number.
            batchResultDto.orderMessagesById();
        }
        return batchResultDto;
    }

    /**
     * Only the read is under the class lock; CSV rendering runs after the lock is released, with
     * the asset custom-field domain names passed to the parser.
     */
    public String exportToCsv(Query query) throws IOException {
        List<AssetDto> assetDtoList;
        synchronized (AssetService.class) { // make sure export doesn't happen while import is running
            assetDtoList = getAssets(query).getResults();
        }

        return assetCsvParser.convertToCsv(assetDtoList, customFieldDomainService.getDomainNames(CustomFieldDomainType.ASSET));
    }

    /**
     * Returns null when no asset has this id; otherwise a full DTO including its children.
     */
    public AssetDto getAsset(String assetId) {
        return HibernateTransactionManager.executeAndReturn(em -> {
            AssetDto assetDto = null;
            AssetEntity assetEntity = hibernateAssetDao.findById(assetId, em);
            if (assetEntity != null) {
                assetDto = convertToDto(assetEntity, false);
            }
            return assetDto;
        });
    }

    /**
     * assetDto is the target and template holds the incoming values; each field is handed to
     * TemplateChangesService.setValue together with the target's setter, and that service decides
     * what is written.
     */
    private void applyTemplateChangesToAsset(AssetDto assetDto, AssetDto template) {
        templateChangesSvc.setValue(template.getName(), assetDto::setName);
        templateChangesSvc.setValue(template.getAssetType(), assetDto::setAssetType);
        templateChangesSvc.setValue(template.getMake(), assetDto::setMake);
        templateChangesSvc.setValue(template.getModel(), assetDto::setModel);
        templateChangesSvc.setValue(template.getSerialNumber(), assetDto::setSerialNumber);
        templateChangesSvc.setValue(template.getAssetTag(), assetDto::setAssetTag);
        templateChangesSvc.setValue(template.getRack(), assetDto::setRack);
        templateChangesSvc.setValue(template.getPosition(), assetDto::setPosition);
        templateChangesSvc.setValue(template.getOrientation(), assetDto::setOrientation);
        templateChangesSvc.setValue(template.getUHeight(), assetDto::setUHeight);
        templateChangesSvc.setValue(template.getDepth(), assetDto::setDepth);
        templateChangesSvc.setValue(template.getWeight(), assetDto::setWeight);
        templateChangesSvc.setValue(template.getDeRatingPercentage(), assetDto::setDeRatingPercentage);
        templateChangesSvc.setValue(template.getFacePlatePower(), assetDto::setFacePlatePower);
        templateChangesSvc.setValue(template.getPowerSource(), assetDto::setPowerSource);
        templateChangesSvc.setValue(template.getInstallDate(), assetDto::setInstallDate);
        templateChangesSvc.setValue(template.getWarrantyExpiration(), assetDto::setWarrantyExpiration);
        templateChangesSvc.setValue(template.getStatus(), assetDto::setStatus);
        templateChangesSvc.setValue(template.getNotes(), assetDto::setNotes);
        templateChangesSvc.setValue(template.getSlots(), assetDto::setSlots);
        templateChangesSvc.setValue(template.getEnclosureSlot(), assetDto::setEnclosureSlot);
        templateChangesSvc.setValue(template.getEnclosure(), assetDto::setEnclosure);

        // TODO add common types for contact, enclosure, and rack and use getUpdatedDtoAssociation in templateChangesSvc
        assetDto.setContact(BeanMappingUtils.getUpdatedDtoAssociation(assetDto.getContact(), template.getContact()));
        // Contact and custom fields do not go through setValue: the contact is merged with
        // BeanMappingUtils.getUpdatedDtoAssociation and custom fields by CustomFieldService.
        assetDto.setCustomFields(customFieldService.applyTemplateChangesToCustomFields(assetDto.getCustomFields(), template.getCustomFields()));
    }

    /**
     * Loads every asset and converts each one, children included, before the query's filtering and
     * paging are applied in memory by Query.executeQuery.
     */
    public QueryResult<AssetDto> getAssets(Query query) {
        List<AssetDto> dtos = HibernateTransactionManager.executeAndReturn(em -> {
            List<AssetEntity> assetEntityList = hibernateAssetDao.find(em);
            return assetEntityList.stream().map(entity -> convertToDto(entity, false)).collect(Collectors.toList());
        });
        return Query.executeQuery(query, dtos);
    }

    /**
     * Maps each asset's path to its id straight from the entities, without building DTOs; keys are
     * case-insensitive and the map is empty when no assets exist.
     */
    public CaseInsensitiveMap<String, String> getAssetPathToIdMap() {
        final CaseInsensitiveMap<String, String> assetPathToIdMap = new CaseInsensitiveMap<>();
        // The map is filled inside the transaction callback, so it must be an effectively final
        // local declared outside it.
        HibernateTransactionManager.execute(em -> {
            List<AssetEntity> assetEntities = hibernateAssetDao.find(em);
            if (CollectionUtils.isNotEmpty(assetEntities)) {
                assetEntities.forEach(assetEntity ->
                        assetPathToIdMap.put(buildAssetPath(assetEntity), assetEntity.getId()));
            }
        });
        return assetPathToIdMap;
    }

    /**
     * Fails with ASSET_NOT_FOUND for an unknown id. Validation receives the stored entity, so the
     * asset's own current name and enclosure slot do not count as conflicts.
     */
    public AssetDto updateAsset(AssetDto assetDto) {
        HibernateTransactionManager.execute(em -> {
            AssetEntity assetEntity = hibernateAssetDao.findById(assetDto.getId(), em);
            if (assetEntity == null) {
                throw new InvalidParameterException(ASSET_NOT_FOUND, assetDto.getId());
            }

            // Validate
            validateCreateUpdate(assetDto, assetEntity, em);

            // Transfer changes to DB entity
            convertToExistingEntity(assetDto, assetEntity, em);
            // convertToExistingEntity has already changed the managed entity in place, including
            // its rack and children, before this save.
            hibernateAssetDao.update(assetEntity, em);
        });

        // Fetch the updated entity to return the DTO
        return getAsset(assetDto.getId());
    }

    /**
     * Deletes every asset the query matches, one transaction per asset; a query with no filter is
     * refused, so an unfiltered call cannot reach every asset.
     */
    public BatchResultDto deleteAssets(Query query) {
        BatchResultDto batchResultDto = new BatchResultDto();

        if (query == null || query.getFilter() == null) {
            throw new InvalidParameterException(QUERY_NULL_FILTER);
        }

        QueryResult<AssetDto> queryResult = getAssets(query);
        // numberMatched uses the query's total count, while numberProcessed counts only deletes
        // that did not throw; each failure is keyed by asset id and labelled with the asset's
        // name.
        batchResultDto.setNumberMatched(queryResult.getTotalCount());
        for (AssetDto assetDto : queryResult.getResults()) {
            try {
                deleteAsset(assetDto.getId());
                batchResultDto.setNumberProcessed(batchResultDto.getNumberProcessed() + 1);
            } catch (Exception e) {
                batchResultDto.addErrorMessage(String.valueOf(assetDto.getId()), assetDto.getName(), e.getMessage());
            }
        }
        return batchResultDto;
    }

    public void deleteAsset(String assetId) {
        // Children and the rack are updated in the same transaction before the delete, so neither
        // still refers to the removed asset.
        HibernateTransactionManager.execute(em -> {
            AssetEntity assetEntity = hibernateAssetDao.findById(assetId, em);
            if (assetEntity != null) {
                // detach all children from this asset
                for (AssetEntity childEntity : assetEntity.getChildren()) {
                    detachAsset(childEntity);
                    hibernateAssetDao.update(childEntity, em);
                }

                // remove the asset from its rack
                RackEntity rackEntity = assetEntity.getRack();
                if (rackEntity != null) {
                    // After removal the rack's remaining assets are re-checked by RackService
                    // before the rack is saved.
                    rackEntity.removeAsset(assetEntity);
                    rackService.verifyAssetsInRackSpace(rackEntity);
                    hibernateRackDao.update(rackEntity, em);
                }
            }
            hibernateAssetDao.delete(assetId, em);
        });
    }

    /**
     * Resets every placement field to the unplaced state: position 0 and enclosure slot 0, with
     * rack, enclosure and orientation cleared.
     */
    private void detachAsset(AssetEntity assetEntity) {
        assetEntity.setPosition(0);
        assetEntity.setOrientation(null);
        assetEntity.setRack(null);
        assetEntity.setEnclosure(null);
        assetEntity.setEnclosureSlot(0);
    }

    /**
     * Throws InvalidParameterException on the first rule broken; existingEntity is null when
     * creating. Checks run in order: name present, position, enclosure contents, then placement in
     * an enclosure, a rack or at top level, then the contact and custom fields. When the DTO names
     * an enclosure id, the enclosure rules apply and the rack rules are skipped.
     */
    private void validateCreateUpdate(AssetDto assetDto, AssetEntity existingEntity, EntityManager em) {
        if (assetDto == null) {
            throw new InvalidParameterException(ASSET_NULL_DEFINITION);
        }

        if (isNullOrBlank(assetDto.getName())) {
            throw new InvalidParameterException(ASSET_MISSING_NAME);
        }

        // Position is checked only for assets outside an enclosure, since an enclosed asset is
        // shown with its enclosure's position.
        if (assetDto.getPosition() != null && assetDto.getEnclosure() == null) {
            // A position above 0 means the asset is mounted, so its U-height must be at least 1. A
            // position of 0 means unplaced. A missing U-height with a positive position is
            // rejected as invalid.
            if (assetDto.getPosition() > 0 && assetDto.getUHeight() < 1) {
                throw new InvalidParameterException(ASSET_INVALID_U_HEIGHT);
            } else if (assetDto.getPosition() < 0) {
                throw new InvalidParameterException(ASSET_NEGATIVE_POSITION);
            }
        }

        // Any non-null children list, even an empty one, runs the enclosure checks, including the
        // check on children dropped from a stored enclosure.
        if (assetDto.getChildren() != null) {
            validateEnclosure(assetDto, existingEntity, em);
        }

        if (assetDto.getEnclosure() != null && assetDto.getEnclosure().getId() != null) {
            // The enclosure must already be stored; its current children and slot count drive the
            // checks on this child.
            AssetEntity enclosure = hibernateAssetDao.findById(assetDto.getEnclosure().getId(), em);
            if (enclosure == null) {
                throw new InvalidParameterException(ASSET_NOT_FOUND, assetDto.getEnclosure().getId());
            }
            validateAssetInEnclosure(assetDto, enclosure);
        } else if (assetDto.getRack() != null) {
            RackEntity rackEntity = null;
            // A rack given without an id is treated like an unknown rack and rejected.
            if (!isNullOrBlank(assetDto.getRack().getId())) {
                rackEntity = hibernateRackDao.findById(assetDto.getRack().getId(), em);
            }
            if (rackEntity == null) {
                throw new InvalidParameterException(ASSET_NULL_RACK_ID, assetDto.getRack().getId());
            } else {
                // Verify no other asset in the rack has the same name
                List<AssetEntity> assetEntityList = rackEntity.getAssets();
                if (assetEntityList != null) {
                    for (AssetEntity existingAssetEntity : assetEntityList) {
                        // The match ignores case. A new asset has a null id, so any same-named
                        // asset in the rack conflicts, while an update skips its own entry.
                        if (existingAssetEntity.getName().equalsIgnoreCase(assetDto.getName())
                                && !existingAssetEntity.getId().equals(assetDto.getId())) {
                            throw new InvalidParameterException(ASSET_NAME_EXISTS_IN_RACK, assetDto.getName(), rackEntity.getName(),
                                    rackEntity.getLocation().getName());
                        }
                    }
                }
            }
        } else {
            // Assets with neither enclosure nor rack share one namespace. A rename that changes
            // only letter case skips this check, because the names compare equal when case is
            // ignored.
            if (existingEntity == null || !existingEntity.getName().equalsIgnoreCase(assetDto.getName())) {
                // New asset or the name was changed, validate that it is unique
                AssetEntity assetByNameNoParent = hibernateAssetDao.findByNameNoParent(assetDto.getName(), em);
                // Finding the asset itself under this name is not a conflict.
                if (assetByNameNoParent != null && (existingEntity == null || !assetByNameNoParent.getId().equals(existingEntity.getId()))) {
                    throw new InvalidParameterException(ASSET_NAME_EXISTS, assetDto.getName());
                }
            }
        }

        // Validate assigned objects
        contactService.validateExists(assetDto.getContact());

        // Validate custom fields
        customFieldService.validateCustomFields(assetDto.getCustomFields(), CustomFieldDomainType.ASSET);
    }

    /**
     * Checks a child against the stored enclosure it is being placed in. Only one level of nesting
     * is allowed, so the parent may not itself be enclosed and the child may not have children.
     */
    private void validateAssetInEnclosure(AssetDto child, AssetEntity parent) {
        // Check if parent is already in an enclosure
        if (parent.getEnclosure() != null || isNotEmpty(child.getChildren())) {
            throw new InvalidParameterException(ASSET_NESTED_ENCLOSURE);
        } else if (parent.getId().equals(child.getId())) {
            throw new InvalidParameterException(ASSET_CHILD_SELF_REFERENCE);
        } else {
            // Names are lower-cased so the sibling count ignores case.
            List<String> children = parent.getChildren().stream().map(asset -> asset.getName().toLowerCase()).collect(Collectors.toList());

            // A child of the parent that has this name, normally this same asset being saved
            // again, is not counted. Example: 4 slots and 4 children, one of them this asset,
            // gives 3 siblings and fits; a fifth, new child gives 4 and is refused.
            int siblings = children.contains(child.getName().toLowerCase()) ?
                    parent.getChildren().size() - 1 : parent.getChildren().size();
            if (siblings >= parent.getSlots()) {
                // Check that there is a slot available in Parent for child
                throw new InvalidParameterException(ASSET_INSUFFICIENT_SPACE);
            } else if (child.getEnclosureSlot() == null || child.getEnclosureSlot() == 0) {
                // Check that child has an enclosure slot
                throw new InvalidParameterException(ASSET_MISSING_ENCLOSURE_SLOT, child.getName());
            } else if (child.getEnclosureSlot() > parent.getSlots() || child.getEnclosureSlot() < 0) {
                // Check that child's enclosure slot is within the bounds of parent's slots
                throw new InvalidParameterException(ASSET_INVALID_SLOT, child.getEnclosureSlot());
            } else if (parent.getChildren().stream().anyMatch(asset ->
                    child.getEnclosureSlot().equals(asset.getEnclosureSlot()) && !asset.getId().equals(child.getId()))) {
                // Check that child is not doubling up a slot already in use
                throw new InvalidParameterException(ASSET_OVERLAPPING_SLOT, child.getEnclosureSlot());
            } else if (parent.getChildren().stream().anyMatch(asset ->
                    asset.getName().equalsIgnoreCase(child.getName()) && !asset.getId().equals(child.getId()))) {
                // Check that no other child in the parent has the same name
                throw new InvalidParameterException(ASSET_DUPLICATE_CHILD, child.getName());
            }
        }
    }

    /**
     * Checks an asset that carries a children list, first against the list itself and then against
     * the stored children it no longer lists; originalEnclosure is null on create.
     */
    private void validateEnclosure(AssetDto updatedEnclosure, AssetEntity originalEnclosure, EntityManager em) {
        // Check that there is at least as many slots as children
        int numberOfChildren = updatedEnclosure.getChildren().size();
        // An enclosure holding children may not sit inside another enclosure, and a slot count
        // below the child count can never fit them.
        if (numberOfChildren > 0 && updatedEnclosure.getEnclosure() != null) {
            throw new InvalidParameterException(ASSET_NESTED_ENCLOSURE);
        } else if (numberOfChildren > updatedEnclosure.getSlots()) {
            throw new InvalidParameterException(ASSET_INSUFFICIENT_SPACE);
        }

        // Slots and lower-cased names seen so far; a repeat of either is an error. Example with 4
        // slots: children in slots 1 and 3 pass, another child in slot 3 fails as overlapping,
        // slot 5 fails as out of range, and slot 0 or no slot fails as missing.
        List<Integer> childSlots = new ArrayList<>();
        List<String> childNames = new ArrayList<>();
        for (AssetDto childDto : updatedEnclosure.getChildren()) {
            // Make sure enclosure does not refer to itself
            if (childDto.getId() != null && (updatedEnclosure.getId() != null && childDto.getId().equals(updatedEnclosure.getId()))) {
                throw new InvalidParameterException(ASSET_CHILD_SELF_REFERENCE);
            }
            if (childDto.getEnclosureSlot() == null || childDto.getEnclosureSlot() == 0) {
                throw new InvalidParameterException(ASSET_MISSING_ENCLOSURE_SLOT, childDto.getName());
            } else if (childDto.getEnclosureSlot() > updatedEnclosure.getSlots() || childDto.getEnclosureSlot() < 0) {
                throw new InvalidParameterException(ASSET_INVALID_SLOT, childDto.getEnclosureSlot());
            } else if (childSlots.contains(childDto.getEnclosureSlot())) {
                throw new InvalidParameterException(ASSET_OVERLAPPING_SLOT, childDto.getEnclosureSlot());
            } else if (childNames.contains(childDto.getName().toLowerCase())) {
                throw new InvalidParameterException(ASSET_DUPLICATE_CHILD, childDto.getName());
            } else {
                // Add slot and name to list so we can check for double slotting and duplication
                childSlots.add(childDto.getEnclosureSlot());
                childNames.add(childDto.getName().toLowerCase());
            }
        }

        // Children dropped from the list are detached by convertToExistingEntity and become
        // top-level assets, so their names must not clash with existing top-level names.
        if (originalEnclosure != null && originalEnclosure.getChildren() != null) {
            List<String> updatedIds = updatedEnclosure.getChildren().stream()
                    .map(AssetDto::getId).collect(Collectors.toList());

            List<String> removedNames = originalEnclosure.getChildren().stream()
                    .filter(child -> !updatedIds.contains(child.getId()))
                    .map(AssetEntity::getName).collect(Collectors.toList());

            if (!removedNames.isEmpty()) {
                // If the DAO returns any names for the dropped children, only the first is
                // reported.
                List<String> duplicateNames = hibernateAssetDao.getNamesNoParent(removedNames, em);
                if (!duplicateNames.isEmpty()) {
                    throw new InvalidParameterException(ASSET_NAME_EXISTS, duplicateNames.get(0));
                }
            }
        }
    }

    /**
     * Returns null for a null DTO; otherwise a fresh entity filled by convertToExistingEntity,
     * with creation defaults applied after the update defaults.
     */
    AssetEntity convertToNewEntity(AssetDto assetDto, EntityManager em) {
        AssetEntity assetEntity = null;
        if (assetDto != null) {
            assetEntity = new AssetEntity();
            convertToExistingEntity(assetDto, assetEntity, em);
            // Set default values
            setDefaultCreatedFields(assetEntity);
        }

        return assetEntity;
    }

    /**
     * Copies a validated DTO onto an entity and also changes the related racks, enclosure and
     * children, so it must run inside the caller's transaction with its EntityManager. The version
     * check comes first, so a stale DTO fails before anything changes.
     */
    void convertToExistingEntity(AssetDto assetDto, AssetEntity assetEntity, EntityManager em) {

        validateVersion(assetDto, assetEntity);

        // Set default values
        setDefaultUpdatedFields(assetEntity);

        // Set values
        assetEntity.setAssetTag(assetDto.getAssetTag());
        assetEntity.setDepth(toDouble(assetDto.getDepth()));
        assetEntity.setDeRatingPercentage(toDouble(assetDto.getDeRatingPercentage()));
        assetEntity.setFacePlatePower(toDouble(assetDto.getFacePlatePower()));

        assetEntity.setInstallDate(toTime(assetDto.getInstallDate()));
        assetEntity.setMake(assetDto.getMake());
        assetEntity.setModel(assetDto.getModel());
        assetEntity.setName(assetDto.getName());
        assetEntity.setNotes(assetDto.getNotes());
        assetEntity.setPowerSource(assetDto.getPowerSource());
        assetEntity.setSlots(toInt(assetDto.getSlots()));
        assetEntity.setEnclosureSlot(toInt(assetDto.getEnclosureSlot()));

        ContactEntity contactEntity = null;
        if (assetDto.getContact() != null) {
            // Only the contact's id is taken from the DTO; validation has already passed this
            // contact to contactService.validateExists.
            contactEntity = getTransientEntity(ContactEntity.class, assetDto.getContact().getId());
        }
        assetEntity.setContact(contactEntity);

        assetEntity.setSerialNumber(assetDto.getSerialNumber());
        assetEntity.setAssetType(assetDto.getAssetType());
        assetEntity.setUHeight(toInt(assetDto.getUHeight()));
        assetEntity.setWarrantyExpiration(toTime(assetDto.getWarrantyExpiration()));
        assetEntity.setWeight(toDouble(assetDto.getWeight()));

        if (assetDto.getStatus() != null) {
            AssetStatus status;
            try {
                // Status text is upper-cased before matching an AssetStatus constant name, so the
                // match ignores case; unknown text becomes ASSET_INVALID_STATUS, and a null status
                // clears the stored one.
                status = AssetStatus.valueOf(assetDto.getStatus().toUpperCase());
            } catch (IllegalArgumentException | NullPointerException e) {
                throw new InvalidParameterException(ASSET_INVALID_STATUS, e, assetDto.getStatus());
            }
            assetEntity.setStatus(status);
        } else {
            assetEntity.setStatus(null);
        }

        // For an enclosed asset the stored position is left unchanged here.
        if (assetDto.getEnclosure() == null) {
            assetEntity.setPosition(toInt(assetDto.getPosition()));
        }

        // Orientation is parsed the same way as status but kept only for assets outside an
        // enclosure; a null orientation keeps the stored value, which the FRONT default below may
        // fill.
        if (assetDto.getOrientation() != null && assetDto.getEnclosure() == null) {
            AssetOrientation orientation;
            try {
                orientation = AssetOrientation.valueOf(assetDto.getOrientation().toUpperCase());
            } catch (IllegalArgumentException | NullPointerException e) {
                throw new InvalidParameterException(ASSET_INVALID_ORIENTATION, e, assetDto.getOrientation());
            }
            assetEntity.setOrientation(orientation);
        }

        // The enclosure is cleared when the DTO drops it and is looked up again only when its id
        // differs from the stored one.
        if (assetDto.getEnclosure() != null || assetEntity.getEnclosure() != null) {
            if (assetDto.getEnclosure() == null) {
                assetEntity.setEnclosure(null);
            } else if (assetEntity.getEnclosure() == null || !assetDto.getEnclosure().getId().equals(assetEntity.getEnclosure().getId())) {
                assetEntity.setEnclosure(hibernateAssetDao.findById(assetDto.getEnclosure().getId(), em));
            }
        }

        // The entity's own list is reused when present, so the clearing and refilling below change
        // the entity's children directly.
        List<AssetEntity> children = assetEntity.getChildren() != null ? assetEntity.getChildren() : new ArrayList<>();
        assetEntity.setChildren(children);
        List<String> childIds = getIdsFromBaseDtoList(assetDto.getChildren());
        // Stored children missing from the DTO's id list are made unplaced; the ones that stay are
        // re-added below with fresh placement.
        for (AssetEntity child : children) {
            if (!childIds.contains(child.getId())) {
                detachAsset(child);
            }
        }
        children.clear();

        if (isNotEmpty(assetDto.getChildren())) {
            for (AssetDto child : assetDto.getChildren()) {
                // Each listed child must exist. Joining the enclosure drops its rack, position and
                // orientation, and its slot comes from the DTO.
                AssetEntity newChild = hibernateAssetDao.findById(child.getId(), em);
                if (newChild == null) {
                    throw new InvalidParameterException(ASSET_DOES_NOT_EXIST_ENCLOSURE, child.getId(), child.getName());
                }
                newChild.setEnclosure(assetEntity);
                newChild.setRack(null);
                newChild.setPosition(0);
                newChild.setOrientation(null);
                newChild.setEnclosureSlot(toInt(child.getEnclosureSlot()));

                children.add(newChild);
            }
        }

        // Set Custom Fields
        assetEntity.setCustomFields(customFieldService.processCustomFields(
                assetDto.getCustomFields(), assetEntity.getCustomFields(),
                CustomFieldDomainType.ASSET, AssetEntity.AssetCustomField::new));

        // Setting up rack/enclosure associations
        // First, make sure the rack is being set according to the DTO (if assetEntity.enclosure is being set, this doesn't matter)
        if (assetEntity.getEnclosure() == null) {
            setRackOnEntity(assetDto, assetEntity, em);
        }

        // Sanity check to make sure orientation can't be null when we have a rack at this point
        if (assetEntity.getRack() != null && assetEntity.getOrientation() == null) {
            assetEntity.setOrientation(AssetOrientation.FRONT);
        }
    }

    /**
     * Brings the asset's rack into line with the DTO, updating each rack entity involved,
     * re-checking its space and refreshing its Niagara component. No rack in the DTO removes the
     * asset from its old rack and sets position 0; a different rack moves it from the old rack to
     * the new one; a first rack just adds it; the same rack leaves membership alone but is still
     * checked and saved.
     */
    private void setRackOnEntity(AssetDto assetDto, AssetEntity assetEntity, EntityManager em) {
        RackEntity previousRackEntity = assetEntity.getRack();
        if (assetDto.getRack() == null) {
            // The asset no longer belongs to a rack
            if (previousRackEntity != null) {
                // There was a previous rack - remove the asset from the old rack
                previousRackEntity.removeAsset(assetEntity);
                assetEntity.setRack(null);
                rackService.verifyAssetsInRackSpace(previousRackEntity);
                hibernateRackDao.update(previousRackEntity, em);

                niagaraComponentService.updateNiagaraComponent(rackService.convertToNiagaraComponentDto(previousRackEntity));
            }
            assetEntity.setPosition(0); // no longer belongs to a rack
        } else {
            // The asset belongs to a rack - get the new rack
            RackEntity newRackEntity = hibernateRackDao.findById(assetDto.getRack().getId(), em);

            // Did the asset move to a new rack?
            boolean movedToNewRack = previousRackEntity != null && !previousRackEntity.getId().equals(newRackEntity.getId());
            if (movedToNewRack) {
                // Remove from the old Rack and verify child assets are still in range
                previousRackEntity.removeAsset(assetEntity);
                rackService.verifyAssetsInRackSpace(previousRackEntity);
            }
            if (previousRackEntity == null || movedToNewRack) {
                // The asset didn't already belong to this new rack - add it now
                newRackEntity.addAsset(assetEntity);
                assetEntity.setRack(newRackEntity);
            }

            // Need to verify here to make sure new and updated assets are in range
            rackService.verifyAssetsInRackSpace(newRackEntity);

            if (previousRackEntity != null) {
                hibernateRackDao.update(previousRackEntity, em);

                niagaraComponentService.updateNiagaraComponent(rackService.convertToNiagaraComponentDto(previousRackEntity));
            }

            hibernateRackDao.update(newRackEntity, em);

            niagaraComponentService.updateNiagaraComponent(rackService.convertToNiagaraComponentDto(newRackEntity));
        }
    }

    /**
     * Returns null, not an empty list, when given null or an empty list.
     */
    public List<AssetDto> convertToDtoList(List<AssetEntity> assetEntityList) {
        List<AssetDto> assetDtos = null;
        if (isNotEmpty(assetEntityList)) {
            assetDtos = new ArrayList<>();
            for (AssetEntity assetEntity : assetEntityList) {
                assetDtos.add(convertToDto(assetEntity, false));
            }
        }
        return assetDtos;
    }

    /**
     * Builds a DTO for an entity, or returns null for null. getMinimalData only controls whether
     * children are included; the enclosure and the children are always converted in minimal form,
     * so a parent and child never convert each other endlessly.
     */
    public AssetDto convertToDto(AssetEntity assetEntity, boolean getMinimalData) {
        AssetDto assetDto = null;
        if (assetEntity != null) {
            assetDto = new AssetDto();
            convertBaseEntityToBaseDto(assetEntity, assetDto);

            assetDto.setAssetTag(assetEntity.getAssetTag());
            assetDto.setDepth(assetEntity.getDepth());
            assetDto.setDeRatingPercentage(assetEntity.getDeRatingPercentage());
            assetDto.setFacePlatePower(assetEntity.getFacePlatePower());
            // Both dates are built from the entity's stored time values.
            assetDto.setInstallDate(new Date(assetEntity.getInstallDate()));
            assetDto.setMake(assetEntity.getMake());
            assetDto.setModel(assetEntity.getModel());
            assetDto.setName(assetEntity.getName());
            assetDto.setNotes(assetEntity.getNotes());
            assetDto.setPosition(assetEntity.getPosition());
            assetDto.setPowerSource(assetEntity.getPowerSource());
            assetDto.setSerialNumber(assetEntity.getSerialNumber());
            assetDto.setAssetType(assetEntity.getAssetType());
            assetDto.setUHeight(assetEntity.getUHeight());
            assetDto.setWarrantyExpiration(new Date(assetEntity.getWarrantyExpiration()));
            assetDto.setWeight(assetEntity.getWeight());
            assetDto.setStatus(assetEntity.getStatus() != null ? assetEntity.getStatus().name() : null);
            assetDto.setOrientation(assetEntity.getOrientation() != null ? assetEntity.getOrientation().name() : null);

            assetDto.setContact(contactService.convertToDto(assetEntity.getContact()));

            if (assetEntity.getRack() != null) {
                assetDto.setRack(rackService.convertToDto(assetEntity.getRack(), true));
            } else if (assetEntity.getEnclosure() != null && assetEntity.getEnclosure().getRack() != null) {
                // if there is no rack but there is an enclosure, use the enclosure's rack (for filtering/display purposes)
                assetDto.setRack(rackService.convertToDto(assetEntity.getEnclosure().getRack(), true));
                // and use the enclosure's orientation/position
                assetDto.setOrientation(assetEntity.getEnclosure().getOrientation() != null ?
                        assetEntity.getEnclosure().getOrientation().name() : null);
                assetDto.setPosition(assetEntity.getEnclosure().getPosition()); // this is the enclosure's position
            }
            assetDto.setPath(buildAssetPath(assetEntity));
            assetDto.setCustomFields(customFieldService.convertCustomFieldsToDtoMap(assetEntity.getCustomFields()));
            assetDto.setSlots(assetEntity.getSlots());
            // availableSlots is slots minus the current children; for example 8 slots with 3
            // children gives 5.
            assetDto.setAvailableSlots(assetEntity.getSlots());
            if (CollectionUtils.isNotEmpty(assetEntity.getChildren())) {
                assetDto.setAvailableSlots(assetDto.getAvailableSlots() - assetEntity.getChildren().size());
            }
            assetDto.setEnclosureSlot(assetEntity.getEnclosureSlot());
            assetDto.setEnclosure(convertToDto(assetEntity.getEnclosure(), true));

            if (!getMinimalData && assetEntity.getChildren() != null) {
                // Children are listed in enclosure-slot order.
                List<AssetDto> children = assetEntity.getChildren().stream().map(child -> convertToDto(child, true))
                        .sorted(Comparator.comparing(AssetDto::getEnclosureSlot)).collect(Collectors.toList());
                assetDto.setChildren(children);
            }
        }

        return assetDto;
    }

    /**
     * Joins rack path, enclosure name and asset name with slashes. An asset in a rack gives
     * rackPath/name; a child gives rackPath/enclosureName/name when its enclosure is in a rack and
     * enclosureName/name when not; a top-level asset is just its name. A rack on the asset itself
     * takes precedence over an enclosure.
     */
    private String buildAssetPath(AssetEntity assetEntity) {
        String path = "";
        if (assetEntity.getRack() != null) {
            path += rackService.buildRackPath(assetEntity.getRack()) + "/";
        } else if (assetEntity.getEnclosure() != null) {
            if (assetEntity.getEnclosure().getRack() != null) {
                path += rackService.buildRackPath(assetEntity.getEnclosure().getRack()) + "/";
            }
            path += assetEntity.getEnclosure().getName() + "/";
        }
        path += assetEntity.getName();
        return path;
    }

    /**
     * Keys every asset DTO by its path, ignoring case, for the lookups during CSV import;
     * getAssets is called here with a null query.
     */
    private CaseInsensitiveMap<String, AssetDto> getAssetsPathMap() {
        QueryResult<AssetDto> assets = getAssets(null);
        CaseInsensitiveMap<String, AssetDto> assetPathMap = new CaseInsensitiveMap<>();
        for (AssetDto assetDto : assets.getResults()) {
            assetPathMap.put(assetDto.getPath(), assetDto);
        }
        return assetPathMap;
    }

}
