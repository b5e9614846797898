package com.fendenex.environet.evo.analytics.svc;

import com.fendenex.common.util.CommonUtils;
import com.fendenex.common.util.StringUtils;
import com.fendenex.environet.evo.FileStore;
import com.fendenex.environet.evo.analytics.data.HibernateReportletDao;
import com.fendenex.environet.evo.analytics.data.entity.ReportletEntity;
import com.fendenex.environet.evo.analytics.jaxrs.dto.ReportletDto;
import com.fendenex.environet.evo.analytics.jaxrs.dto.ReportletDto.DataDefinition.CategorySelector;
import com.fendenex.environet.evo.data.HibernateTransactionManager;
import com.fendenex.environet.evo.jaxrs.EvoIOException;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.jaxrs.dto.BatchResultDto;
import com.fendenex.environet.evo.locale.svc.MessageKeys;
import com.fendenex.environet.evo.query.DataSetQuery;
import com.fendenex.environet.evo.query.DataSetQuery.Category;
import com.fendenex.environet.evo.query.Query;
import com.fendenex.environet.evo.query.QueryResult;
import com.fendenex.environet.evo.render.RendererImageHelper;
import com.fendenex.environet.evo.render.XlsReportRenderer;
import com.fendenex.environet.evo.svc.BeanMappingUtils;
import com.fendenex.environet.evo.svc.OptimisticLockingHelper;
import com.fendenex.environet.evo.svc.SystemFeatureService;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.collections.CollectionUtils;
import org.springframework.stereotype.Service;

/**
 * Service to orchestrate operations on reportlets.
 *
 */
@Service
public class ReportletService {

    private final HibernateReportletDao hibernateReportletDao;

    private final RendererImageHelper rendererImageHelper;

    private final SystemFeatureService systemFeatureService;

    private final XlsReportRenderer xlsReportRenderer;

    /**
     * Create a new reportlet in the reportlet store.
     *
     * @param reportletDto reportlet data transfer object
     * @return new reportlet with id and version
     */
    public ReportletDto createReportlet(ReportletDto reportletDto) {

        // Validation runs inside the transaction, so an invalid DTO throws before anything is
        // written and nothing is created.
        String reportletId = HibernateTransactionManager.executeAndReturn(em -> {
            validateCreateUpdate(reportletDto);

            ReportletEntity reportletEntity = convertToNewEntity(reportletDto);
            hibernateReportletDao.create(reportletEntity, em);

            return reportletEntity.getId();
        });

        // The reportlet is read back in a new transaction so the caller receives the stored state,
        // including the generated ID, version and created fields.
        return getReportlet(reportletId);
    }


    /**
     * Get a reportlet by its ID.
     *
     * @param reportletId reportlet ID
     * @return the reportlet, or null if none was found
     */
    public ReportletDto getReportlet(String reportletId) {

        return HibernateTransactionManager.executeAndReturn(em -> {

            ReportletEntity reportletEntity = hibernateReportletDao.findById(reportletId, em);
            return convertToDto(reportletEntity);
        });
    }

    /**
     * Retrieve rendered Xlsx
     *
     * @param reportletId the reportlet ID
     * @return rendered reportlet Xlsx, empty if the reportlet was not found
     */
    public byte[] getReportletXls(String reportletId) {
        // An unknown reportlet yields an empty array here, while the image method returns null in
        // the same case.
        byte[] file = new byte[0];
        ReportletDto reportletDto = getReportlet(reportletId);
        if(reportletDto != null) {
            file = xlsReportRenderer.createXlsForReportlet(reportletDto);
        }
        return file;
    }

    /**
     * Create report preview
     *
     * @param reportletDto the reportlet DTO
     * @return produces xls
     */
    public byte[] getReportXlsPreview(ReportletDto reportletDto) {
        return xlsReportRenderer.createXlsForReportlet(reportletDto);
    }

    /**
     * Get Reportlet rendered image bytes.
     *
     * @param reportletId report id
     * @return rendered reportlet in image form
     */
    public byte[] getReportletImage(String reportletId) {
        // Returns null when the reportlet does not exist or the renderer produces no image.
        byte[] returnBytes = null;
        ReportletDto reportletDto = getReportlet(reportletId);

        try {
            if(reportletDto != null) {
                BufferedImage img = rendererImageHelper.createReportletImage(reportletDto, null, null);
                if(img != null) {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    // ImageIO returns false without throwing when no writer exists for the format.
                    // The array is then empty rather than null.
                    ImageIO.write(img, "jpg", baos);
                    returnBytes = baos.toByteArray();
                }
            }
            return returnBytes;
        } catch(IOException e) {
            throw new EvoIOException("Cannot render image for reportlet " + reportletId, e);
        }
    }

    /**
     * Retrieves reportlets according to the query passed in.
     *
     * @param query query object containing filtering parameter
     * @return a subset or entirety of the requested reports according to
     * limits and offsets defined in the query.
     */
    public QueryResult<ReportletDto> getReportlets(Query query) {
        List<ReportletDto> dtos = HibernateTransactionManager.executeAndReturn(em -> {
            List<ReportletDto> reportletDtoList = new ArrayList<>();
            // All reportlets are loaded and converted first; the filtering and paging of the query
            // are applied afterwards, in memory.
            List<ReportletEntity> reportletEntityList = hibernateReportletDao.find(em);
            if(CollectionUtils.isNotEmpty(reportletEntityList)) {
                reportletEntityList.forEach(reportletEntity -> reportletDtoList.add(convertToDto(reportletEntity)));
            }
            return reportletDtoList;
        });

        return Query.executeQuery(query, dtos);
    }

    /**
     * Retrieves the reportlets in use on dashboards. The query is applied against the entire
     * list.
     *
     * @param query query that leverages paging and specifies which sort fields are legal to
     * sort on. This query is not passed into the specific hibernate dao - this is the independent
     * service-layer version of the db-specific data query used in paging.
     */
    public List<ReportletDto> getUsedReportlets(Query query) {

        List<ReportletDto> dtos = HibernateTransactionManager.executeAndReturn(em -> {
            List<ReportletEntity> reportletEntityList = hibernateReportletDao.getUsedReportlets(em);
            List<ReportletDto> reportletDtoList = new ArrayList<>();
            if(CollectionUtils.isNotEmpty(reportletEntityList)) {
                reportletEntityList.forEach(reportletEntity ->
                        reportletDtoList.add(convertToDto(reportletEntity)));
            }
            return reportletDtoList;
        });

        // Only the current page is returned; the total count is discarded.
        return Query.executeQuery(query, dtos).getResults();
    }

    /**
     * Update an existing Reportlet.
     *
     * @param reportletDto reportlet from UI
     * @return details of patched reportlet
     */
    public ReportletDto updateReportlet(ReportletDto reportletDto) {
        HibernateTransactionManager.execute(em -> {
            // The lookup comes before validation, so an unknown ID is reported as a missing record
            // even when the DTO is also invalid.
            ReportletEntity reportletEntity = hibernateReportletDao.findById(reportletDto.getId(), em);
            if(reportletEntity == null) {
                throw new InvalidParameterException(
                        MessageKeys.GENERAL_RECORD_NOT_FOUND, reportletDto.getId());
            }

            validateCreateUpdate(reportletDto);

            // The version check inside this conversion throws if the DTO version does not match
            // the stored entity, so a stale update writes nothing.
            convertToExistingEntity(reportletDto, reportletEntity);
            hibernateReportletDao.update(reportletEntity, em);
        });

        // The result is re-read after the update transaction has closed, so the caller sees the
        // values as stored.
        return getReportlet(reportletDto.getId());
    }

    /**
     * Deletes Select Reportlets
     *
     * @param query which set of reports to delete
     * @return results of deletedReportlets
     */
    public BatchResultDto deleteReportlets(Query query) {
        BatchResultDto batchResultDto = new BatchResultDto();

        // A filter is required, so a null query or a query without a filter can never delete every
        // reportlet.
        if((query == null) || (query.getFilter() == null)) {
            throw new InvalidParameterException(MessageKeys.QUERY_NULL_FILTER);
        }

        // The matched set is taken from the same paged query used for listing, so only reportlets
        // on the requested page are deleted, while numberMatched still reports the total count.
        QueryResult<ReportletDto> queryResult = getReportlets(query);
        batchResultDto.setNumberMatched(queryResult.getTotalCount());

        for(ReportletDto reportletDto : queryResult.getResults()) {
            // Each delete runs in its own transaction, so one failure is recorded as an error
            // message and the remaining reportlets are still processed.
            try {
                deleteReportlet(reportletDto.getId());
                batchResultDto.setNumberProcessed(batchResultDto.getNumberProcessed() + 1);
            } catch(Exception e) {
                batchResultDto.addErrorMessage(String.valueOf(reportletDto.getId()), reportletDto.getTitle(),
                        e.getMessage());
            }

        }

        return batchResultDto;
    }

    /**
     * Delete Reportlet.
     *
     * @param reportletId ID of reportlet to delete
     */
    public void deleteReportlet(String reportletId) {
        // Nothing is checked here; the DAO alone decides how an unknown ID is handled.
        HibernateTransactionManager.execute(em -> hibernateReportletDao.delete(reportletId, em));
    }

    /**
     * Validate the contents of a ReportletDTO. This performs some general validations that
     * apply to all publicly-exposed service methods.
     * <p>
     * Dashboard-specific validations are done in
     * {@link #validateDashboardReportlet(ReportletDto, String, String)}.
     *
     * @param reportletDto reportletDTO to validate
     */
    public void validateCreateUpdate(ReportletDto reportletDto) {
        if(reportletDto == null) {
            throw new InvalidParameterException(MessageKeys.REPORTLET_NULL_DEFINITION);
        }

        if(StringUtils.isNullOrBlank(reportletDto.getTitle())) {
            throw new InvalidParameterException(MessageKeys.REPORTLET_MISSING_NAME);
        }

        // Chart type
        if(StringUtils.isNullOrBlank(reportletDto.getChartType())) {
            throw new InvalidParameterException(MessageKeys.REPORTLET_MISSING_TYPE);
        }
        ReportletChartType reportletChartType = CommonUtils.enumLookup(reportletDto.getChartType(),
                ReportletChartType.class);
        if(reportletChartType == null) {
            throw new InvalidParameterException(MessageKeys.REPORTLET_INVALID_TYPE, reportletDto.getChartType());
        }

        // An equal minimum and maximum is accepted; only a maximum below the minimum is rejected.
        if(reportletDto.getMaxRange() < reportletDto.getMinRange()) {
            throw new InvalidParameterException(MessageKeys.REPORTLET_INVALID_RANGE);
        }

        // A gauge needs a scale, so the default range of 0 to 0 is rejected. A range of 5 to 5
        // still passes this check.
        if(reportletChartType == ReportletChartType.GAUGE && reportletDto.getMaxRange() == 0.0 &&
                reportletDto.getMinRange() == 0.0) {
            throw new InvalidParameterException(MessageKeys.REPORTLET_INVALID_RANGE);
        }

        // The warning and error bands follow the same rule as the range: high may equal low but
        // may not be below it.
        if(reportletDto.getWarningHigh() < reportletDto.getWarningLow()) {
            throw new InvalidParameterException(MessageKeys.REPORTLET_INVALID_WARNING_RANGE);
        }

        if(reportletDto.getErrorHigh() < reportletDto.getErrorLow()) {
            throw new InvalidParameterException(MessageKeys.REPORTLET_INVALID_ERROR_RANGE);
        }

        if(CollectionUtils.isNotEmpty(reportletDto.getDataDefinitions())) {
            for(ReportletDto.DataDefinition dataDefinition : reportletDto.getDataDefinitions()) {

                // Category
                if(StringUtils.isNullOrBlank(dataDefinition.getCategory())) {
                    throw new InvalidParameterException(MessageKeys.REPORTLET_MISSING_CATEGORY);
                }
                Category category = CommonUtils.enumLookup(dataDefinition.getCategory(), Category.class);
                // A category is accepted only if its name resolves and the system feature it
                // belongs to is enabled. Either failure produces the same message.
                if(category == null || !systemFeatureService.isFeatureEnabled(category.getFeature())) {
                    throw new InvalidParameterException(MessageKeys.REPORTLET_INVALID_CATEGORY);
                }
            }
        }

        // User data is limited to 255 characters unless the chart type is exactly USER_IMAGE,
        // because image data arrives as a long Base64 string. The comparison is case-sensitive.
        if(reportletDto.getUserData() != null) {
            if(!(reportletDto.getChartType() != null &&
                    reportletDto.getChartType().equals(ReportletChartType.USER_IMAGE.name())) &&
                    reportletDto.getUserData().length() > 255) {
                throw new InvalidParameterException(MessageKeys.REPORTLET_INVALID_USER_DATA_LENGTH,
                        255);
            }
        }
    }

    /**
     * Convert Reportlet DTO into a new Entity.
     *
     * @param reportletDto DTO object to convert from
     * @return converted Entity object
     */
    public ReportletEntity convertToNewEntity(ReportletDto reportletDto) {
        // Returns null for a null DTO, so callers must not assume that an entity exists.
        ReportletEntity reportletEntity = null;

        if(reportletDto != null) {
            reportletEntity = new ReportletEntity();
            convertToExistingEntity(reportletDto, reportletEntity);
            // The created fields are set after the shared conversion, which has already set the
            // updated fields.
            BeanMappingUtils.setDefaultCreatedFields(reportletEntity);
        }

        return reportletEntity;
    }

    /**
     * Convert a Reportlet DTO into an existing Reportlet Entity.
     *
     * @param reportletDto    reportletDto object from which data are pulled for the update
     * @param reportletEntity reportletEntity the entity being updated
     */
    void convertToExistingEntity(ReportletDto reportletDto, ReportletEntity reportletEntity) {
        if(reportletDto != null && reportletEntity != null) {

            // The version check comes before any field is copied, so a conflicting version leaves
            // the entity unchanged.
            OptimisticLockingHelper.validateVersion(reportletDto, reportletEntity);
            BeanMappingUtils.setDefaultUpdatedFields(reportletEntity);

            if(reportletDto.getChartType() != null) {
                ReportletChartType chartType;

                try {
                    // The chart type is upper-cased before the enum lookup, so input in any case
                    // is accepted here. The USER_IMAGE test further down still needs the exact
                    // upper-case name.
                    chartType = ReportletChartType.valueOf(reportletDto.getChartType().toUpperCase());
                } catch(NullPointerException | IllegalArgumentException e) {
                    // Normally caught in validation; this covers callers that skip the validation method.
                    throw new InvalidParameterException(MessageKeys.REPORTLET_INVALID_TYPE, e,
                            reportletDto.getChartType());
                }
                reportletEntity.setChartType(chartType);
            } else {
                reportletEntity.setChartType(null);
            }

            reportletEntity.setTitle(reportletDto.getTitle());
            reportletEntity.setUserGrouping(reportletDto.getUserGrouping());
            reportletEntity.setMinRange(reportletDto.getMinRange());
            reportletEntity.setMaxRange(reportletDto.getMaxRange());
            reportletEntity.setWarningLow(reportletDto.getWarningLow());
            reportletEntity.setWarningHigh(reportletDto.getWarningHigh());
            reportletEntity.setErrorLow(reportletDto.getErrorLow());
            reportletEntity.setErrorHigh(reportletDto.getErrorHigh());
            reportletEntity.setXAxisLabel(reportletDto.getXAxisLabel());
            reportletEntity.setYAxis1Label(reportletDto.getYAxis1Label());
            reportletEntity.setYAxis2Label(reportletDto.getYAxis2Label());
            reportletEntity.setHorizontal(reportletDto.isHorizontal());
            reportletEntity.setGroupBy(reportletDto.getGroupBy());
            reportletEntity.setSortByField(reportletDto.getSortByField());

            // Only a USER_IMAGE whose data is valid Base64 is written to a file; the entity then
            // stores the file path instead of the image bytes. Any other user data is stored as it
            // was given.
            if(reportletDto.getChartType() != null &&
                    reportletDto.getChartType().equals(ReportletChartType.USER_IMAGE.name()) &&
                    reportletDto.getUserData() != null && Base64.isBase64(reportletDto.getUserData())) {
                // Save the image to a file and store its path
                String path = FileStore.saveBase64UserImage(reportletDto.getTitle(), "jpg", reportletDto.getUserData());

                reportletEntity.setUserData(path);
            } else {
                reportletEntity.setUserData(reportletDto.getUserData());
                // Font fields are copied only on this branch, so an image reportlet never stores
                // font settings.
                if(reportletDto.getFontData() != null) {
                    ReportletDto.FontData fontData = reportletDto.getFontData();
                    reportletEntity.setFontColor(fontData.getColor());
                    reportletEntity.setFontFamily(fontData.getFamily());
                    reportletEntity.setFontSize(fontData.getSize());
                    reportletEntity.setFontStyle(fontData.getStyle());
                    reportletEntity.setFontWeight(fontData.getWeight());
                }
            }

            if(reportletDto.getSortByMethod() != null) {
                ReportletSortMethod sortMethod;

                try {
                    // The sort method is matched without regard to case, in the same way as the
                    // chart type.
                    sortMethod = ReportletSortMethod.valueOf(reportletDto.getSortByMethod().toUpperCase());
                } catch(NullPointerException | IllegalArgumentException e) {
                    throw new InvalidParameterException(MessageKeys.REPORTLET_INVALID_SORT_METHOD, e);
                }
                reportletEntity.setSortByMethod(sortMethod);
            } else {
                reportletEntity.setSortByMethod(null);
            }

            // Data-defs
            convertDataDefsToEntities(reportletDto, reportletEntity);
        }
    }

    /**
     * Convert data definitions, if any, into their entity form.
     *
     * @param reportletDto    reportlet DTO
     * @param reportletEntity reportlet entity whose children will be updated
     */
    private void convertDataDefsToEntities(ReportletDto reportletDto,
                                           ReportletEntity reportletEntity) {

        // The list the entity already holds is reused and cleared, so on update the old child rows
        // are replaced by the new ones.
        List<ReportletEntity.DataDefinition> dataDefEntityList =
                reportletEntity.getDataDefinitions() != null ? reportletEntity.getDataDefinitions() :
                        new ArrayList<>();
        dataDefEntityList.clear();

        // If data definitions were supplied...
        if(CollectionUtils.isNotEmpty(reportletDto.getDataDefinitions())) {
            // The list is attached only when the DTO has definitions. With none, the existing list
            // has still been cleared, so an update removes every stored definition.
            reportletEntity.setDataDefinitions(dataDefEntityList);

            reportletDto.getDataDefinitions().forEach(dataDefDto ->
                    dataDefEntityList.add(convertDataDefToNewEntity(dataDefDto)));
        }
    }

    /**
     * Create a new Data Definition entity. Its entries are converted in a separate call.
     *
     * @param dataDefDto data definition DTO, if any
     * @return data definition entity, if a DTO was supplied
     */
    private ReportletEntity.DataDefinition convertDataDefToNewEntity(ReportletDto.DataDefinition dataDefDto) {
        ReportletEntity.DataDefinition dataDefEntity = null;

        if(dataDefDto != null) {
            dataDefEntity = new ReportletEntity.DataDefinition();
            dataDefEntity.setAxis(dataDefDto.getAxis());
            if(dataDefDto.getCategory() != null) {
                // Category.lookup is used here instead of the enum lookup in validation, so a
                // category can pass one check and fail the other with a different message.
                Category category = Category.lookup(dataDefDto.getCategory());
                if(category == null) {
                    throw new InvalidParameterException(MessageKeys.ANALYTICS_INVALID_DATA_SET_CATEGORY);
                }
                dataDefEntity.setCategory(category);
            }
            dataDefEntity.setCategoryIds(dataDefDto.getCategoryIds());

            // Category selector, if it exists
            CategorySelector selector = dataDefDto.getCategorySelector();
            if(selector != null) {
                dataDefEntity.setCategorySelectorAlarm(selector.getAlarm());
                dataDefEntity.setCategorySelectorAlarmTimeFrame(selector.getAlarmTime());
                dataDefEntity.setCategorySelectorAsset(selector.getAsset());
                dataDefEntity.setCategorySelectorAssetEnclosure(selector.getAssetEnclosure());
                dataDefEntity.setCategorySelectorCircuit(selector.getCircuit());
                dataDefEntity.setCategorySelectorDevice(selector.getDevice());
                dataDefEntity.setCategorySelectorGroup(selector.getGroup());
                dataDefEntity.setCategorySelectorLocation(selector.getLocation());
                dataDefEntity.setCategorySelectorMaintenance(selector.getMaintenance());
                dataDefEntity.setCategorySelectorRack(selector.getRack());
                dataDefEntity.setCategorySelectorTenant(selector.getTenant());
                dataDefEntity.setCategorySelectorPoint(selector.getPoint());
            }

            // Entries
            convertDataDefEntriesToEntities(dataDefDto, dataDefEntity);

        }

        return dataDefEntity;
    }

    /**
     * Convert Data Definition entries into Entry Entity Objects.
     *
     * @param dataDefDto    dataDefDto object
     * @param dataDefEntity dataDefEntity object
     */
    private void convertDataDefEntriesToEntities(ReportletDto.DataDefinition dataDefDto,
                                                 ReportletEntity.DataDefinition dataDefEntity) {

        // The same clear-and-refill pattern as the data definitions: a DTO with no entries leaves
        // the entity with an empty entry list.
        List<ReportletEntity.DataDefinition.Entry> entryEntityList = dataDefEntity.getEntries() != null ?
                dataDefEntity.getEntries() : new ArrayList<>();
        entryEntityList.clear();

        if(CollectionUtils.isNotEmpty(dataDefDto.getEntries())) {
            dataDefEntity.setEntries(entryEntityList);
            dataDefDto.getEntries().forEach(entryDto ->
                    entryEntityList.add(convertDataDefEntryToNewEntity(entryDto)));
        }
    }

    /**
     * Convert the data-def entry to new entity
     *
     * @param dataDefEntryDto dto to convert
     * @return new entity
     */
    private ReportletEntity.DataDefinition.Entry convertDataDefEntryToNewEntity(ReportletDto.DataDefinition.Entry dataDefEntryDto) {

        ReportletEntity.DataDefinition.Entry entryEntity
                = new ReportletEntity.DataDefinition.Entry();

        entryEntity.setName(dataDefEntryDto.getName());
        // A null or empty label falls back to the entry name. A blank label such as "  " is kept
        // as it is.
        String label = (dataDefEntryDto.getLabel() == null || dataDefEntryDto.getLabel().equals("")) ? dataDefEntryDto.getName() : dataDefEntryDto.getLabel();
        entryEntity.setLabel(label);
        entryEntity.setFunction(dataDefEntryDto.getFunction());

        if(dataDefEntryDto.getRollUp() != null) {
            DataSetQuery.RollUp rollup = DataSetQuery.RollUp.lookup(dataDefEntryDto.getRollUp());
            if(rollup == null) {
                throw new InvalidParameterException(MessageKeys.REPORTLET_INVALID_ROLLUP);
            }
            entryEntity.setRollUp(rollup);
        }

        if(dataDefEntryDto.getRollUpFunction() != null) {
            DataSetQuery.RollUpFunction rollupFunction
                    = DataSetQuery.RollUpFunction.lookup(dataDefEntryDto.getRollUpFunction());
            if(rollupFunction == null) {
                throw new InvalidParameterException(MessageKeys.REPORTLET_INVALID_ROLLUP_FUNCTION);
            }
            entryEntity.setRollUpFunction(rollupFunction);
        }
        if(dataDefEntryDto.getTimeframe() != null) {
            DataSetQuery.TimeFrame tf = DataSetQuery.TimeFrame.lookup(dataDefEntryDto.getTimeframe());
            if(tf == null) {
                throw new InvalidParameterException(MessageKeys.REPORTLET_INVALID_TIME_FRAME);
            }
            entryEntity.setTimeframe(tf);
        }

        // A missing user time bound is stored as 0. On the way back it turns into the epoch date
        // rather than null.
        entryEntity.setUserTimeFrameEnd(dataDefEntryDto.getUserTimeFrameEnd() != null ?
                dataDefEntryDto.getUserTimeFrameEnd().getTime() : 0);

        entryEntity.setUserTimeFrameStart(dataDefEntryDto.getUserTimeFrameStart() != null ?
                dataDefEntryDto.getUserTimeFrameStart().getTime() : 0);
        entryEntity.setNotDisplayed(dataDefEntryDto.isNotDisplayed());

        return entryEntity;
    }

    /**
     * Convert entity to DTO.
     *
     * @param reportletEntity reportletEntity entity to convert to a DTO
     * @return converted DTO object
     */
    public ReportletDto convertToDto(ReportletEntity reportletEntity) {
        ReportletDto reportletDto = null;

        if(reportletEntity != null) {
            reportletDto = new ReportletDto();
            BeanMappingUtils.convertBaseEntityToBaseDto(reportletEntity, reportletDto);

            reportletDto.setChartType(reportletEntity.getChartType() != null ? reportletEntity.getChartType().name() :
                    null);
            reportletDto.setTitle(reportletEntity.getTitle());
            reportletDto.setUserGrouping(reportletEntity.getUserGrouping());
            reportletDto.setMinRange(reportletEntity.getMinRange());
            reportletDto.setMaxRange(reportletEntity.getMaxRange());
            reportletDto.setWarningLow(reportletEntity.getWarningLow());
            reportletDto.setWarningHigh(reportletEntity.getWarningHigh());
            reportletDto.setErrorLow(reportletEntity.getErrorLow());
            reportletDto.setErrorHigh(reportletEntity.getErrorHigh());
            reportletDto.setXAxisLabel(reportletEntity.getXAxisLabel());
            reportletDto.setYAxis1Label(reportletEntity.getYAxis1Label());
            reportletDto.setYAxis2Label(reportletEntity.getYAxis2Label());

            // User data
            reportletDto.setUserData(reportletEntity.getUserData());
            // Font data is returned only for USER_TEXT, although it is stored for every type
            // except a Base64 image.
            if(reportletEntity.getChartType() == ReportletChartType.USER_TEXT) {
                ReportletDto.FontData fontData = new ReportletDto.FontData();
                fontData.setColor(reportletEntity.getFontColor());
                fontData.setFamily(reportletEntity.getFontFamily());
                fontData.setSize(reportletEntity.getFontSize());
                fontData.setStyle(reportletEntity.getFontStyle());
                fontData.setWeight(reportletEntity.getFontWeight());

                reportletDto.setFontData(fontData);
            }

            reportletDto.setHorizontal(reportletEntity.isHorizontal());
            reportletDto.setGroupBy(reportletEntity.getGroupBy());
            reportletDto.setSortByField(reportletEntity.getSortByField());
            reportletDto.setSortByMethod(reportletEntity.getSortByMethod() != null ?
                    reportletEntity.getSortByMethod().name() : null);

            reportletDto.setDataDefinitions(convertDataDefsToDtos(reportletEntity.getDataDefinitions()));
        }

        return reportletDto;
    }

    /**
     * Convert data-definitions to their DTO form
     *
     * @param dataDefEntityList list of data definition entities
     * @return DTO equivalent of entities
     */
    private List<ReportletDto.DataDefinition> convertDataDefsToDtos(
            List<ReportletEntity.DataDefinition> dataDefEntityList) {
        List<ReportletDto.DataDefinition> dataDefDtoList = new ArrayList<>();

        if(dataDefEntityList != null) {
            for(ReportletEntity.DataDefinition dataDefEntity : dataDefEntityList) {
                ReportletDto.DataDefinition dataDefDto = new ReportletDto.DataDefinition();

                dataDefDto.setId(dataDefEntity.getId());
                dataDefDto.setAxis(dataDefEntity.getAxis());
                dataDefDto.setCategory(dataDefEntity.getCategory() != null ? dataDefEntity.getCategory().name() : null);
                // The category IDs are copied into a new list, so changes the caller makes to the
                // DTO cannot affect the entity collection.
                dataDefDto.setCategoryIds(dataDefEntity.getCategoryIds() != null ?
                        new ArrayList<>(dataDefEntity.getCategoryIds()) : null);
                dataDefDto.setCategorySelector(convertCategorySelectorToDto(dataDefEntity));

                dataDefDto.setEntries(convertDataDefEntriesToDtos(dataDefEntity.getEntries()));
                dataDefDtoList.add(dataDefDto);
            }
        }

        return dataDefDtoList;
    }

    /**
     * Convert the category selector entity to Dto
     *
     * @param dataDefEntity data definition entity with relevant category selectors
     * @return category selector
     */
    private CategorySelector convertCategorySelectorToDto(ReportletEntity.DataDefinition dataDefEntity) {
        CategorySelector categorySelectorDto = null;

        // A selector is built only when no category IDs are present, because explicit IDs take the
        // place of the selector in the DTO.
        if(dataDefEntity != null && CollectionUtils.isEmpty(dataDefEntity.getCategoryIds())) {
            categorySelectorDto = new CategorySelector();
            categorySelectorDto.setAlarm(dataDefEntity.getCategorySelectorAlarm());
            categorySelectorDto.setAlarmTime(dataDefEntity.getCategorySelectorAlarmTimeFrame());
            categorySelectorDto.setAsset(dataDefEntity.getCategorySelectorAsset());
            categorySelectorDto.setAssetEnclosure(dataDefEntity.getCategorySelectorAssetEnclosure());
            categorySelectorDto.setCircuit(dataDefEntity.getCategorySelectorCircuit());
            categorySelectorDto.setDevice(dataDefEntity.getCategorySelectorDevice());
            categorySelectorDto.setGroup(dataDefEntity.getCategorySelectorGroup());
            categorySelectorDto.setLocation(dataDefEntity.getCategorySelectorLocation());
            categorySelectorDto.setMaintenance(dataDefEntity.getCategorySelectorMaintenance());
            categorySelectorDto.setRack(dataDefEntity.getCategorySelectorRack());
            categorySelectorDto.setTenant(dataDefEntity.getCategorySelectorTenant());
            categorySelectorDto.setPoint(dataDefEntity.getCategorySelectorPoint());
        }

        return categorySelectorDto;
    }

    /**
     * Convert Data Definition entries into Entry DTO Objects
     *
     * @param entryEntityList Data Definition Entry entity list
     * @return List of Object DTOs
     */
    private List<ReportletDto.DataDefinition.Entry> convertDataDefEntriesToDtos(
            List<ReportletEntity.DataDefinition.Entry> entryEntityList) {

        List<ReportletDto.DataDefinition.Entry> entryDtoList = new ArrayList<>();

        if(CollectionUtils.isNotEmpty(entryEntityList)) {
            entryEntityList.forEach(entryEntity ->
                    entryDtoList.add(convertDataDefEntryToDto(entryEntity)));
        }

        return entryDtoList;
    }

    /**
     * Convert data-def entry to DTO.
     *
     * @param dataDefEntryEntity the entity
     * @return the equivalent DTO
     */
    private ReportletDto.DataDefinition.Entry convertDataDefEntryToDto(ReportletEntity.DataDefinition.Entry dataDefEntryEntity) {
        ReportletDto.DataDefinition.Entry entryDto = null;
        if(dataDefEntryEntity != null) {
            entryDto = new ReportletDto.DataDefinition.Entry();
            entryDto.setId(dataDefEntryEntity.getId());
            entryDto.setName(dataDefEntryEntity.getName());
            entryDto.setLabel(dataDefEntryEntity.getLabel());
            entryDto.setFunction(dataDefEntryEntity.getFunction());
            entryDto.setRollUp(dataDefEntryEntity.getRollUp() != null ? dataDefEntryEntity.getRollUp().name() : null);
            entryDto.setRollUpFunction(dataDefEntryEntity.getRollUpFunction() != null ?
                    dataDefEntryEntity.getRollUpFunction().name() : null);
            entryDto.setTimeframe(dataDefEntryEntity.getTimeframe() != null ?
                    dataDefEntryEntity.getTimeframe().name() : null);
            // A stored 0 comes back as the epoch date, so a time bound that was never set is not
            // null after a round trip.
            entryDto.setUserTimeFrameEnd(new Date(dataDefEntryEntity.getUserTimeFrameEnd()));
            entryDto.setUserTimeFrameStart(new Date(dataDefEntryEntity.getUserTimeFrameStart()));
            entryDto.setNotDisplayed(dataDefEntryEntity.isNotDisplayed());
        }
        return entryDto;
    }

    /**
     * Validate a dashboard reportlet. Calls the general validation on the dto, then performs dashboard-specific
     * validations.
     *
     * @param reportletDto       reportlet to validate
     * @param expectedCategory   e.g. DashboardEntity.Category.ASSET.name(); every data definition's category must
     *                           match it.
     * @param expectedCategoryId if null, the category ID is not checked. If not null, any data definition's
     *                           category-ids, when present, must consist of exactly this value.
     */
    public void validateDashboardReportlet(ReportletDto reportletDto, String expectedCategory,
                                           String expectedCategoryId) {

        validateCreateUpdate(reportletDto);

        if(CollectionUtils.isNotEmpty(reportletDto.getDataDefinitions())) {
            for(ReportletDto.DataDefinition dataDefinition : reportletDto.getDataDefinitions()) {
                // Every data definition must have exactly the expected category name. A definition
                // whose category is null has already been rejected by the general validation.
                if(!dataDefinition.getCategory().equals(expectedCategory)) {
                    throw new InvalidParameterException(MessageKeys.REPORTLET_INVALID_DASHBOARD_CATEGORY);
                }
                if(expectedCategoryId != null) {
                    List<String> categoryIds = dataDefinition.getCategoryIds();
                    // Missing or empty category IDs are allowed. When IDs are present, there must
                    // be exactly one and it must equal the expected ID.
                    if(CollectionUtils.isNotEmpty(categoryIds)) {
                        if(categoryIds.size() > 1 || !categoryIds.get(0).equals(expectedCategoryId)) {
                            throw new InvalidParameterException(MessageKeys.REPORTLET_INVALID_DASHBOARD_CATEGORY_ID);
                        }
                    }
                }
            }
        }
    }

    /**
     * Assign the given category ID as the only category ID of every data definition of the reportlet.
     * <p>
     * This should be done only after {@link #validateDashboardReportlet(ReportletDto, String, String)} is
     * invoked with a specific categoryId.
     *
     * @param reportletDto the reportlet
     * @param categoryId   the categoryId to assign
     */
    public void relativizeDashboardReportlet(ReportletDto reportletDto, String categoryId) {
        // A null DTO, null definitions, or a blank ID is ignored, and nothing is changed.
        if(reportletDto != null && reportletDto.getDataDefinitions() != null && !StringUtils.isNullOrBlank(categoryId)) {
            for(ReportletDto.DataDefinition dataDefinition : reportletDto.getDataDefinitions()) {
                // Assign the caller-specified ID (asset, rack, etc.).
                if(dataDefinition.getCategoryIds() == null) {
                    dataDefinition.setCategoryIds(new ArrayList<>());
                }
                // Any earlier IDs are replaced, so each definition ends up with exactly the one
                // given ID.
                dataDefinition.getCategoryIds().clear();
                dataDefinition.getCategoryIds().add(categoryId);
            }
        }
    }

    /**
     * Null out instance-specific properties of the reportlet, its data-defs and their entries.
     *
     * @param reportletDto reportlet to tune
     */
    public void removeInstanceFields(ReportletDto reportletDto) {
        if(reportletDto != null) {
            reportletDto.setId(null);
            // Version 0 together with a null ID makes the DTO usable as input for a new reportlet.
            reportletDto.setVersion(0);

            reportletDto.setCreatedBy(null);
            reportletDto.setCreatedDateTime(null);
            reportletDto.setLastUpdatedBy(null);
            reportletDto.setUpdatedDateTime(null);

            List<ReportletDto.DataDefinition> dataDefinitions = reportletDto.getDataDefinitions();
            if(CollectionUtils.isNotEmpty(dataDefinitions)) {

                for(ReportletDto.DataDefinition dataDefinition : dataDefinitions) {
                    dataDefinition.setId(null);
                    dataDefinition.setVersion(0);

                    // Category IDs are always cleared.
                    dataDefinition.setCategoryIds(null);

                    List<ReportletDto.DataDefinition.Entry> entries = dataDefinition.getEntries();
                    if(CollectionUtils.isNotEmpty(entries)) {
                        entries.forEach(entry -> entry.setId(null));
                    }
                }
            }
        }
    }

    /**
     * ReportletService Constructor.
     *
     * @param hibernateReportletDao DAO for accessing reportlets in the db
     */
    public ReportletService(HibernateReportletDao hibernateReportletDao, RendererImageHelper rendererImageHelper,
                            SystemFeatureService systemFeatureService, XlsReportRenderer xlsReportRenderer) {
        this.hibernateReportletDao = hibernateReportletDao;
        this.rendererImageHelper = rendererImageHelper;
        this.systemFeatureService = systemFeatureService;
        this.xlsReportRenderer = xlsReportRenderer;
    }
}
