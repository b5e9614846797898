/*
 * Manages saved reports: creating, reading, updating and deleting them in database transactions,
 * rendering them to PDF or spreadsheet bytes, and keeping the shared Scheduler in step with each
 * report's schedules. Each database method opens a transaction through
 * HibernateTransactionManager, works on ReportEntity objects through the report and reportlet
 * DAOs, then commits, or rolls back and rethrows on any Throwable. Helpers at the end map between
 * entities and DTOs. Reportlets whose chart type is quick label belong to one container, so this
 * service creates, copies, updates and deletes them itself, while other reportlets are only linked
 * by id.
 */
package com.fendenex.environet.evo.analytics.svc;

import com.fendenex.environet.evo.EvoContext;
import com.fendenex.environet.evo.analytics.data.HibernateReportDao;
import com.fendenex.environet.evo.analytics.data.HibernateReportletDao;
import com.fendenex.environet.evo.analytics.data.entity.ReportEntity;
import com.fendenex.environet.evo.analytics.data.entity.ReportletContainerEntity;
import com.fendenex.environet.evo.analytics.data.entity.ReportletEntity;
import com.fendenex.environet.evo.analytics.jaxrs.dto.ReportDto;
import com.fendenex.environet.evo.analytics.jaxrs.dto.ReportletContainerDto;
import com.fendenex.environet.evo.analytics.jaxrs.dto.ReportletDto;
import com.fendenex.environet.evo.data.HibernateTransactionManager;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.jaxrs.dto.BatchResultDto;
import com.fendenex.environet.evo.locale.svc.LocaleService;
import com.fendenex.environet.evo.locale.svc.MessageKeys;
import com.fendenex.environet.evo.query.Query;
import com.fendenex.environet.evo.query.QueryResult;
import com.fendenex.environet.evo.render.PdfReportRenderer;
import com.fendenex.environet.evo.render.XlsReportRenderer;
import com.fendenex.environet.evo.scheduling.svc.ScheduleType;
import com.fendenex.environet.evo.scheduling.svc.Scheduler;
import com.fendenex.environet.evo.svc.BeanMappingUtils;
import com.fendenex.environet.evo.svc.OptimisticLockingHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import javax.persistence.EntityManager;

import org.springframework.stereotype.Service;

/**
 * Spring service bean whose collaborators all arrive through the single constructor and sit in
 * final fields, so the instance keeps no mutable state of its own and each method works only on
 * its arguments and the transaction it opens.
 */
@Service
public class ReportService {
    private final HibernateReportDao hibernateReportDao;
    private final HibernateReportletDao hibernateReportletDao;
    /**
     * Converts reportlet DTOs to new or existing entities and back; used by both mapping
     * directions and by updateReport.
     */
    private final ReportletService reportletService;
    /**
     * Renderers that produce the byte arrays returned by the download and preview methods.
     */
    private final PdfReportRenderer pdfReportRenderer;
    private final XlsReportRenderer xlsReportRenderer;
    /**
     * Only called when a downloaded report has auto-archive set.
     */
    private final ArchivedReportService archivedReportService;

    public ReportService(ArchivedReportService archivedReportService, HibernateReportDao hibernateReportDao, HibernateReportletDao hibernateReportletDao, PdfReportRenderer pdfReportRenderer, ReportletService reportletService, XlsReportRenderer xlsReportRenderer) {
        this.archivedReportService = archivedReportService;
        this.hibernateReportDao = hibernateReportDao;
        this.hibernateReportletDao = hibernateReportletDao;
        this.pdfReportRenderer = pdfReportRenderer;
        this.reportletService = reportletService;
        this.xlsReportRenderer = xlsReportRenderer;
    }

    //region Service functions

    public ReportDto createReport(ReportDto reportDto) {
        // Returns the DTO built from the saved entity, so the caller gets back the fields set
        // during creation. A null DTO is rejected at once, and validateSchedule runs before the
        // transaction opens, so bad schedule input or an unwritable save folder fails without
        // touching the database.
        if (reportDto == null)
            throw new InvalidParameterException(MessageKeys.REPORT_NULL_DEFINITION);

        // Make sure the data looks good.
        validateSchedule(reportDto);

        EntityManager em = null;
        try {
            em = HibernateTransactionManager.startTransaction();

            // convertToEntity can throw InvalidParameterException for a bad paper size, a page
            // number below 1 or an unknown reportlet that is not a quick label; the catch below
            // rolls back.
            ReportEntity reportEntity = convertToEntity(reportDto, em);

            BeanMappingUtils.setDefaultCreatedFields(reportEntity);
            BeanMappingUtils.setDefaultUpdatedFields(reportEntity);

            // Go through the reportlet containers and give each "quick label" style reportlet
            // its own new copy, so the report does not share it with anything else.
            if (reportEntity.getReportletContainers() != null) {
                // convertToEntity left the looked-up or newly converted quick reportlet in the
                // container with the DTO's values; here only its chart type, user data and title
                // are copied into a brand-new entity, which is persisted and put in its place, so
                // the existing reportlet row is not changed. Example: two reports built from the
                // same quick reportlet each end up with their own copy, and deleting one report
                // removes only its copy.
                for (ReportletContainerEntity reportletContainerEntity : reportEntity.getReportletContainers()) {
                    if (containerHasQuickReportlet(reportletContainerEntity)) {
                        ReportletEntity existingQuickReportlet = reportletContainerEntity.getReportlet();
                        ReportletEntity newQuickReportletEntity = new ReportletEntity();
                        newQuickReportletEntity.setChartType(existingQuickReportlet.getChartType());
                        newQuickReportletEntity.setUserData(existingQuickReportlet.getUserData());
                        newQuickReportletEntity.setTitle(existingQuickReportlet.getTitle());

                        // New reportlet -- create it.
                        hibernateReportletDao.create(newQuickReportletEntity, em);

                        reportletContainerEntity.setReportlet(newQuickReportletEntity);
                    }
                }
            }

            // Save the new report.
            hibernateReportDao.create(reportEntity, em);

            // The DTO is built after the DAO create, so the schedules it lists come from the saved
            // entity, and those are what the scheduler is given.
            ReportDto resultReportDto = convertToDto(reportEntity);

            // New scheduling entry.
            if (resultReportDto.getSchedules() != null && resultReportDto.getSchedules().isEmpty() == false) {
                // Schedule entities are rebuilt from the result DTO, id included, rather than
                // reusing the entity list; for a new report there is nothing to remove, so null is
                // passed as the removed list.
                ArrayList<ReportEntity.ReportSchedule> scheduleEntityList = new ArrayList<>();
                for (ReportDto.Schedule scheduleDto : resultReportDto.getSchedules()) {
                    ReportEntity.ReportSchedule scheduleEntity = new ReportEntity.ReportSchedule();
                    scheduleEntity.setId(scheduleDto.getId());
                    scheduleEntity.setDayOfMonth(scheduleDto.getDayOfMonth());
                    scheduleEntity.setDayOfWeek(scheduleDto.getDayOfWeek());
                    scheduleEntity.setEmailRecipient(scheduleDto.getEmailRecipient());
                    scheduleEntity.setFileFormat(scheduleDto.getFileFormat());
                    scheduleEntity.setSaveFileLocation(scheduleDto.getSaveFileLocation());
                    scheduleEntity.setScheduleType(scheduleDto.getScheduleType());
                    scheduleEntity.setTimeOfDay(scheduleDto.getTimeofDay());
                    scheduleEntityList.add(scheduleEntity);
                }
                // Tell the scheduler to create a new report generation scheduled job.
                Scheduler.getInstance().update(resultReportDto.getId(), null, scheduleEntityList);
            }

            // The commit follows the scheduler call, so an exception from the scheduler rolls the
            // new report back.
            HibernateTransactionManager.commitTransaction(em);

            return resultReportDto;
        }
        catch (Throwable t) {
            // Any Throwable, including the validation exceptions above, rolls back and is rethrown
            // unchanged.
            HibernateTransactionManager.rollbackTransaction(em);
            throw t;
        }
    }

    /**
     * Loads one report by id in its own short transaction and converts it after the commit; an
     * unknown id gives null, because convertToDto returns null for a null entity.
     */
    public ReportDto getReport(String reportId) {
        EntityManager em = null;
        ReportEntity reportEntity;
        try {
            em = HibernateTransactionManager.startTransaction();

            reportEntity = hibernateReportDao.findById(reportId, em);

            HibernateTransactionManager.commitTransaction(em);
        }
        catch (Throwable t) {
            HibernateTransactionManager.rollbackTransaction(em);
            throw t;
        }
        return convertToDto(reportEntity);
    }

    /**
     * Renders a stored report to PDF bytes; an unknown id yields an empty array rather than an
     * exception. When the report has auto-archive set, every call also passes the rendered bytes
     * to createArchivedReport as a PDF, so each download is archived again.
     */
    public byte[] getReportPdf(String reportId) {
        byte[] file = new byte[0];

        ReportDto reportDto = getReport(reportId);

        if (reportDto != null) {
            file = pdfReportRenderer.createPdfForReport(reportDto);

            if (reportDto.isAutoArchive())
                archivedReportService.createArchivedReport(reportDto, file, FileType.PDF);
        }

        return file;
    }

    /**
     * Same flow as getReportPdf with the spreadsheet renderer, archiving as XLSX when auto-archive
     * is set.
     */
    public byte[] getReportXls(String reportId) {
        byte[] file = new byte[0];

        ReportDto reportDto = getReport(reportId);

        if (reportDto != null) {
            file = xlsReportRenderer.createXlsForReport(reportDto);

            if (reportDto.isAutoArchive())
                archivedReportService.createArchivedReport(reportDto, file, FileType.XLSX);
        }

        return file;
    }

    /**
     * Renders an unsaved DTO exactly as given, with no database read and no archiving; null input
     * gives an empty array.
     */
    public byte[] getReportPdfPreview(ReportDto reportDto) {
        byte[] file = new byte[0];

        if (reportDto != null) {
            file = pdfReportRenderer.createPdfForReport(reportDto);
        }

        return file;
    }

    /**
     * Spreadsheet counterpart of getReportPdfPreview, with the same null and no-archive behaviour.
     */
    public byte[] getReportXlsPreview(ReportDto reportDto) {
        byte[] file = new byte[0];

        if (reportDto != null) {
            file = xlsReportRenderer.createXlsForReport(reportDto);
        }

        return file;
    }

    /**
     * Reads every report inside one transaction, converts them all to DTOs after the commit, and
     * only then hands the whole list to Query.executeQuery, so whatever the query selects is
     * chosen from the DTOs in memory; the DAO call itself takes no query.
     */
    public QueryResult<ReportDto> getReports(Query query) {
        EntityManager em = null;
        List<ReportDto> reportDtoList = new ArrayList<>();

        List<ReportEntity> reportEntityList = null;
        try {
            em = HibernateTransactionManager.startTransaction();
            reportEntityList = hibernateReportDao.find(em);
            HibernateTransactionManager.commitTransaction(em);
        }
        catch (Throwable t) {
            HibernateTransactionManager.rollbackTransaction(em);
            throw t;
        }

        if (reportEntityList != null) {
            for (ReportEntity reportEntity : reportEntityList) {
                ReportDto reportDto = convertToDto(reportEntity);
                reportDtoList.add(reportDto);
            }
        }

        return Query.executeQuery(query, reportDtoList);
    }

    /**
     * Applies a full DTO over an existing report: containers and schedules missing from the DTO
     * are removed, matching ones are updated and the rest are added. A null DTO or unknown id is
     * rejected, the DTO's version must match through OptimisticLockingHelper, and the DTO's
     * container and schedule lists are iterated directly, so both must be non-null.
     */
    public void updateReport(ReportDto reportDto) {
        if (reportDto == null)
            throw new InvalidParameterException(MessageKeys.REPORT_NULL_DEFINITION);

        validateSchedule(reportDto);

        EntityManager em = null;
        try {
            em = HibernateTransactionManager.startTransaction();

            // Loaded in the same transaction that will save it, so the version check compares
            // against the row being changed.
            ReportEntity reportEntity = hibernateReportDao.findById(reportDto.getId(), em);

            if (reportEntity == null)
                throw new InvalidParameterException(MessageKeys.GENERAL_RECORD_NOT_FOUND, reportDto.getId());

            // Optimistic locking check of the DTO version against the entity
            OptimisticLockingHelper.validateVersion(reportDto, reportEntity);

            // Audit fields are set here by hand; the user name comes from the EvoContext
            // principal.
            reportEntity.setLastUpdatedBy(EvoContext.getUserPrincipal().getName());
            reportEntity.setUpdatedDateTime(new Date().getTime());

            // The name is upper-cased before the enum lookup, so case does not matter; an unknown
            // name becomes InvalidParameterException, and a null size clears the stored value.
            if (reportDto.getPaperSize() != null) {
                ReportEntity.PaperSize paperSize = null;
                try {
                    paperSize = ReportEntity.PaperSize.valueOf(reportDto.getPaperSize().toUpperCase());
                }
                catch (IllegalArgumentException | NullPointerException e) {
                    throw new InvalidParameterException(MessageKeys.REPORT_INVALID_PAPER_SIZE, e);
                }
                reportEntity.setPaperSize(paperSize);
            }
            else {
                reportEntity.setPaperSize(null);
            }

            reportEntity.setLandscape(reportDto.isLandscape());

            // First process updates of existing reportlets.  Make a list of reportlets to remove while we go, at the end we
            // will remove them.
            List<ReportletEntity> quickReportletsToRemove = new ArrayList<>();

            // Remove existing reportlet containers that are not in the DTO.
            ArrayList<ReportletContainerEntity> existingContainerEntityList = new ArrayList<>(reportEntity.getReportletContainers());
            // The snapshot is taken because removeReportletContainer changes the entity's own
            // collection during this loop. Containers are matched by id, so a DTO container
            // without an id never matches and is treated as new further down. A removed container
            // that held a quick reportlet queues it for deletion.
            for (ReportletContainerEntity existingContainerEntity : existingContainerEntityList) {
                boolean found = false;
                for (ReportletContainerDto containerDto : reportDto.getReportletContainers()) {
                    if (existingContainerEntity.getId().equals(containerDto.getId())) {
                        found = true;
                        break;
                    }
                }

                if (!found) {
                    reportEntity.removeReportletContainer(existingContainerEntity);

                    if (containerHasQuickReportlet(existingContainerEntity)) {
                        quickReportletsToRemove.add(existingContainerEntity.getReportlet());
                    }
                }
            }

            // Update any existing reportlet containers and add any new ones.
            for (ReportletContainerDto containerDto : reportDto.getReportletContainers()) {
                // Each DTO container is matched against the snapshot; when none matches, a new
                // container entity is added to the report.
                ReportletContainerEntity updatedContainerEntity = null;
                for (ReportletContainerEntity existingContainerEntity : existingContainerEntityList) {
                    if (existingContainerEntity.getId().equals(containerDto.getId())) {
                        updatedContainerEntity = existingContainerEntity;
                        break;
                    }
                }

                if (updatedContainerEntity == null) {
                    updatedContainerEntity = new ReportletContainerEntity();
                    reportEntity.addReportletContainer(updatedContainerEntity);
                }

                updatedContainerEntity.setHeight(containerDto.getHeight());
                updatedContainerEntity.setWidth(containerDto.getWidth());
                updatedContainerEntity.setXLocation(containerDto.getXLocation());
                updatedContainerEntity.setYLocation(containerDto.getYLocation());
                // The page check runs inside the transaction, so a page number of 0 aborts the
                // whole update through the rollback below.
                if (containerDto.getPageNumber() < 1)
                    throw new InvalidParameterException(MessageKeys.REPORTLET_CONTAINER_INVALID_PAGE);
                updatedContainerEntity.setPageNumber(containerDto.getPageNumber());

                // The current quick reportlet is remembered before the container is repointed, so
                // it can be deleted if the container ends up holding something else.
                ReportletEntity previousQuickReportlet = containerHasQuickReportlet(updatedContainerEntity) ? updatedContainerEntity.getReportlet() : null;
                ReportletDto reportletDto = containerDto.getReportlet();
                if (reportletDto != null) {
                    boolean isNewReportletDto = false;
                    // Reportlets are resolved by id: an unknown id is accepted only as a new quick
                    // reportlet, which is then created; a known quick reportlet is overwritten
                    // with the DTO's values and updated, and a known reportlet of any other type
                    // is only linked, without applying the DTO's values.
                    ReportletEntity reportletEntity = hibernateReportletDao.findById(reportletDto.getId(), em);
                    if (reportletEntity == null) {
                        isNewReportletDto = true;
                        reportletEntity = reportletService.convertToNewEntity(reportletDto);
                        updatedContainerEntity.setReportlet(reportletEntity);

                        // setReportlet has to come first because containerHasQuickReportlet reads
                        // the reportlet from the container.
                        if (!containerHasQuickReportlet(updatedContainerEntity))
                            throw new InvalidParameterException(MessageKeys.REPORTLET_INVALID_QUICK_LABEL_TYPE);
                    }
                    else {
                        updatedContainerEntity.setReportlet(reportletEntity);

                        // Update the reportlet entity if it is "quick label"
                        if (containerHasQuickReportlet(updatedContainerEntity)) {
                            reportletService.convertToExistingEntity(reportletDto, reportletEntity);
                        }
                    }

                    // Quick reportlets are auto-saved and auto-created from this service when they are attached to containers.
                    if (containerHasQuickReportlet(updatedContainerEntity)) {
                        // The flag from the lookup above chooses between inserting a new row and
                        // updating the existing one.
                        if (isNewReportletDto)
                            hibernateReportletDao.create(reportletEntity, em);
                        else
                            hibernateReportletDao.update(reportletEntity, em);
                    }
                }
                else {
                    // A container with no reportlet in the DTO is emptied; a quick reportlet it
                    // held is queued by the check below.
                    updatedContainerEntity.setReportlet(null);
                }

                // Compared by identity. Example: a container moving from quick reportlet Q to
                // shared chart R queues Q, while a container keeping Q, updated in place, queues
                // nothing.
                if (previousQuickReportlet != null && previousQuickReportlet != updatedContainerEntity.getReportlet())
                    quickReportletsToRemove.add(previousQuickReportlet);
            }

            // Keep track of scheduling items we have to remove and add (modified entities are removed with their old values and added with the new values).
            ArrayList<ReportEntity.ReportSchedule> removedScheduleEntityList = new ArrayList<>();
            // Scheduler changes are gathered in two lists; an edited schedule appears in both, as
            // a copy holding its old values in the removed list and as the live entity in the
            // added list.
            ArrayList<ReportEntity.ReportSchedule> addedScheduleEntityList = new ArrayList<>();

            // Update the existing schedules to add / update / delete existing ones.
            ArrayList<ReportEntity.ReportSchedule> existingScheduleEntityList = new ArrayList<>(reportEntity.getSchedules());
            // Same snapshot and id matching as for containers; schedules whose ids are absent from
            // the DTO are removed from the entity and passed to the scheduler as removed.
            for (ReportEntity.ReportSchedule scheduleEntity : existingScheduleEntityList) {
                boolean found = false;
                for (ReportDto.Schedule scheduleDto : reportDto.getSchedules()) {
                    if (scheduleEntity.getId().equals(scheduleDto.getId())) {
                        found = true;
                        break;
                    }
                }

                if (!found) {
                    reportEntity.removeSchedule(scheduleEntity);

                    removedScheduleEntityList.add(scheduleEntity);
                }
            }

            // Update existing and add new.
            for (ReportDto.Schedule scheduleDto : reportDto.getSchedules()) {
                ReportEntity.ReportSchedule updatedScheduleEntity = null;
                for (ReportEntity.ReportSchedule existingScheduleEntity : existingScheduleEntityList) {
                    if (existingScheduleEntity.getId().equals(scheduleDto.getId())) {
                        updatedScheduleEntity = existingScheduleEntity;
                        break;
                    }
                }

                // New schedules are not put in the added list here; they are picked up after the
                // commit because they are not in the snapshot.
                if (updatedScheduleEntity == null) {
                    updatedScheduleEntity = new ReportEntity.ReportSchedule();
                    reportEntity.addSchedule(updatedScheduleEntity);
                }
                else {
                    // An existing schedule counts as edited only when one of these seven fields
                    // differs; recipient, save location and time of day are compared with
                    // Objects.equals so two nulls match, the rest with !=.
                    if (updatedScheduleEntity.getDayOfMonth() != scheduleDto.getDayOfMonth() ||
                            updatedScheduleEntity.getDayOfWeek() != scheduleDto.getDayOfWeek() ||
                            Objects.equals(updatedScheduleEntity.getEmailRecipient(), scheduleDto.getEmailRecipient()) == false ||
                            updatedScheduleEntity.getFileFormat() != scheduleDto.getFileFormat() ||
                            Objects.equals(updatedScheduleEntity.getSaveFileLocation(), scheduleDto.getSaveFileLocation()) == false ||
                            updatedScheduleEntity.getScheduleType() != scheduleDto.getScheduleType() ||
                            Objects.equals(updatedScheduleEntity.getTimeOfDay(), scheduleDto.getTimeofDay()) == false) {

                        // Remove the old schedule and add it again with the new values.
                        removedScheduleEntityList.add(copySchedule(updatedScheduleEntity));
                        // The copy is needed because the setters below overwrite the live entity.
                        // Example: a schedule moved from 09:00 to 17:00 yields removed = [copy at
                        // 09:00] and added = [same entity, now at 17:00].
                        addedScheduleEntityList.add(updatedScheduleEntity);
                    }
                }

                updatedScheduleEntity.setDayOfMonth(scheduleDto.getDayOfMonth());
                updatedScheduleEntity.setDayOfWeek(scheduleDto.getDayOfWeek());
                updatedScheduleEntity.setEmailRecipient(scheduleDto.getEmailRecipient());
                updatedScheduleEntity.setFileFormat(scheduleDto.getFileFormat());
                updatedScheduleEntity.setSaveFileLocation(scheduleDto.getSaveFileLocation());
                updatedScheduleEntity.setScheduleType(scheduleDto.getScheduleType());
                updatedScheduleEntity.setTimeOfDay(scheduleDto.getTimeofDay());
            }

            // These fields are overwritten unconditionally, so a null title or description in the
            // DTO clears the stored value.
            reportEntity.setTitle(reportDto.getTitle());
            reportEntity.setDescription(reportDto.getDescription());
            reportEntity.setUserGrouping(reportDto.getUserGrouping());
            reportEntity.setAutoArchive(reportDto.isAutoArchive());

            // Persist the changes.
            hibernateReportDao.update(reportEntity, em);

            // Remove whatever auto-saved quick reportlets need to be removed.
            for (ReportletEntity reportletEntity : quickReportletsToRemove) {
                // Deleted after the report update, once no container of this report points at them
                // any more.
                hibernateReportletDao.delete(reportletEntity.getId(), em);
            }

            // The commit comes before the scheduler calls below, so the scheduler only hears about
            // schedule changes that were saved.
            HibernateTransactionManager.commitTransaction(em);

            // Now that we have the schedule updated in the database, tell the scheduler about it.
            // Newly created schedules are added as well.
            for (ReportEntity.ReportSchedule scheduleEntity : reportEntity.getSchedules()) {
                // Any schedule on the entity that is not in the snapshot was created by this
                // update. Example: snapshot [A, B] and DTO [A edited, C] give removed = [B, old A]
                // and added = [A, C].
                if (!existingScheduleEntityList.contains(scheduleEntity))
                    addedScheduleEntityList.add(scheduleEntity);
            }
            // The scheduler is called only when at least one list has entries, so an update that
            // leaves schedules alone does not reach it.
            if (!removedScheduleEntityList.isEmpty() || !addedScheduleEntityList.isEmpty())
                Scheduler.getInstance().update(reportEntity.getId(), removedScheduleEntityList, addedScheduleEntityList);
        }
        catch (Throwable t) {
            HibernateTransactionManager.rollbackTransaction(em);
            throw t;
        }
    }

    /**
     * Deletes every report the query selects and records each outcome instead of stopping at the
     * first error. A null query or a query with no filter is rejected before anything is read.
     */
    public BatchResultDto deleteReports(Query query) {
        BatchResultDto batchResultDto = new BatchResultDto();

        if (query == null || query.getFilter() == null)
            throw new InvalidParameterException(MessageKeys.QUERY_NULL_FILTER);

        QueryResult<ReportDto> queryResult = getReports(query);
        // Matched comes from the query's total count, while processed counts only successful
        // deletions; e.g. 5 matched with 1 failure gives 4 processed and one error message holding
        // that report's id, title and exception message.
        batchResultDto.setNumberMatched(queryResult.getTotalCount());

        for (ReportDto reportDto : queryResult.getResults()) {
            try {

                // Each report goes through deleteReport in its own transaction, so one failure
                // does not undo the others.
                deleteReport(reportDto.getId());

                batchResultDto.setNumberProcessed(batchResultDto.getNumberProcessed() + 1);
            }
            catch (Exception e) {
                batchResultDto.addErrorMessage(String.valueOf(reportDto.getId()), reportDto.getTitle(), e.getMessage());
            }
        }

        return batchResultDto;
    }

    /**
     * Removes a report, its quick reportlets and its scheduler entries in one transaction; an
     * unknown id commits an empty transaction and changes nothing.
     */
    public void deleteReport(String reportId) {
        EntityManager em = null;
        try {
            em = HibernateTransactionManager.startTransaction();

            // Get the report and each report container, and see if there is a quick label reportlet associated with the container.
            List<ReportletEntity> quickReportletsToRemove = new ArrayList<>();
            ReportEntity reportEntity = hibernateReportDao.findById(reportId, em);

            if (reportEntity != null) {
                // Quick reportlets are collected before the report is deleted, while its
                // containers can still be read.
                for (ReportletContainerEntity containerEntity : reportEntity.getReportletContainers()) {
                    if (containerHasQuickReportlet(containerEntity)) {
                        quickReportletsToRemove.add(containerEntity.getReportlet());
                    }
                }

                hibernateReportDao.delete(reportId, em);

                // Delete any quick reportlets attached to the report.
                for (ReportletEntity reportletEntity : quickReportletsToRemove) {
                    // Deleted after the report whose containers referred to them; reportlets of
                    // other types are left in place.
                    hibernateReportletDao.delete(reportletEntity.getId(), em);
                }

                // Delete any scheduling item associated with this report
                if (reportEntity.getSchedules() != null && reportEntity.getSchedules().isEmpty() == false) {
                    // Every schedule of the report is passed as removed with null for added; this
                    // runs before the commit, so an exception here rolls the deletion back.
                    Scheduler.getInstance().update(reportEntity.getId(), reportEntity.getSchedules(), null);
                }
            }

            HibernateTransactionManager.commitTransaction(em);
        }
        catch (Throwable t) {
            HibernateTransactionManager.rollbackTransaction(em);
            throw t;
        }
    }
    //endregion

    //region Helper functions

    private ReportEntity.ReportSchedule copySchedule(ReportEntity.ReportSchedule source) {
        // Snapshot of a schedule's current values, id included, taken before updateReport
        // overwrites the live entity, so the scheduler can be told which old job to drop.
        ReportEntity.ReportSchedule copy = new ReportEntity.ReportSchedule();
        copy.setId(source.getId());
        copy.setDayOfMonth(source.getDayOfMonth());
        copy.setDayOfWeek(source.getDayOfWeek());
        copy.setEmailRecipient(source.getEmailRecipient());
        copy.setFileFormat(source.getFileFormat());
        copy.setSaveFileLocation(source.getSaveFileLocation());
        copy.setScheduleType(source.getScheduleType());
        copy.setTimeOfDay(source.getTimeOfDay());
        return copy;
    }

    /**
     * True only when the container holds a reportlet whose chart type equals QUICK_LABEL; an empty
     * container gives false.
     */
    private boolean containerHasQuickReportlet(ReportletContainerEntity containerEntity) {
        ReportletEntity reportletEntity = containerEntity.getReportlet();

        return reportletEntity != null && ReportletChartType.QUICK_LABEL.equals(reportletEntity.getChartType());
    }

    /**
     * Checks each schedule in the DTO before any transaction and throws InvalidParameterException
     * at the first bad one; a null list passes. It also rewrites the DTO, so comma-separated
     * recipients are stored by createReport and updateReport in semicolon form.
     */
    private void validateSchedule(ReportDto reportDto) {
        List<ReportDto.Schedule> scheduleDtoList = reportDto.getSchedules();

        if (scheduleDtoList != null) {
            for (ReportDto.Schedule scheduleDto : scheduleDtoList) {
                ScheduleType type = scheduleDto.getScheduleType();
                int dayOfMonth = scheduleDto.getDayOfMonth();

                // Validate the day of month, if used.
                if (type == ScheduleType.MONTHLY && (dayOfMonth < 1 || dayOfMonth > 31))
                    throw new InvalidParameterException(MessageKeys.SCHEDULE_INVALID_DAY_OF_MONTH, dayOfMonth);

                // Validate the time of day, it should be like x:y or x:yam or x:ypm or x:y am x:y pm
                String timeOfDay = scheduleDto.getTimeofDay();
                // Example: " 10:30 pm" is trimmed and upper-cased to "10:30 PM", the suffix is cut
                // to leave "10:30", and the split gives "10" and "30".
                if (timeOfDay != null) {
                    // Trim out space, transform to uppercase so we can search for AM and PM consistently
                    String time = timeOfDay.trim().toUpperCase();
                    // If its 10:10am or 10:10PM, trim the AM / PM off the end
                    if (time.endsWith("AM") || time.endsWith("PM"))
                        time = time.substring(0, time.length() - 2).trim();

                    // Okay, now just make sure its 10:50 etc, with nothing different.
                    String[] timeParts = time.split(":");
                    // Only the form is tested: each part has to parse as an int, and an input such
                    // as "ab:30" fails here with the original text in the error.
                    try {
                        if (timeParts.length > 0) {
                            int hours = Integer.parseInt(timeParts[0]);
                        }
                    }
                    catch (NumberFormatException e) {
                        throw new InvalidParameterException(MessageKeys.SCHEDULE_INVALID_TIME_FORMAT, e, timeOfDay);
                    }

                    try {
                        // A time with no colon, such as "10", has a single part and passes with
                        // only the hours checked.
                        if (timeParts.length > 1) {
                            // Leading zeros are dropped, so "05" becomes "5", and "00" becomes
                            // empty and is set back to "0" so that parseInt is never given an
                            // empty string.
                            String minutePart = timeParts[1];
                            // Strip off leading zeros
                            while (minutePart.startsWith("0"))
                                minutePart = minutePart.substring(1);
                            if (minutePart.equals(""))
                                minutePart = "0";

                            int minutes = Integer.parseInt(minutePart);
                        }
                    }
                    catch (NumberFormatException e) {
                        throw new InvalidParameterException(MessageKeys.SCHEDULE_INVALID_TIME_FORMAT, e, timeOfDay);
                    }
                }

                String toAddresses = scheduleDto.getEmailRecipient();
                // Commas become semicolons and the result is written back to the DTO, so "x,y" is
                // stored as "x;y"; surrounding spaces are kept.
                if (toAddresses != null) {
                    // Okay, if the user supplied addresses delimited by comma, change them over to the Java Mail delimiter
                    toAddresses = toAddresses.replace(',', ';');

                    scheduleDto.setEmailRecipient(toAddresses);
                }

                // Verify we are allowed to create files in the given path.  Use this error for any problem.
                String fileLocation = scheduleDto.getSaveFileLocation();
                // An empty or null location is skipped. Otherwise the folder has to exist and be a
                // directory, and a probe file is created and deleted in it to prove it can be
                // written; every failure, including an IOException while creating the probe, is
                // reported with the same message and the location.
                if (fileLocation != null && fileLocation.length() > 0) {
                    MessageKeys message = MessageKeys.FILE_LOCATION_DOES_NOT_EXIST;

                    try {
                        File file = new File(fileLocation);
                        if (file.exists() && file.isDirectory()) {
                            file = new File(fileLocation, "permissionscheck_deleteme.txt");
                            file.createNewFile();
                            if (file.delete() == false)
                                throw new InvalidParameterException(message, fileLocation);
                        }
                        else {
                            throw new InvalidParameterException(message, fileLocation);
                        }
                    }
                    catch (IOException e) {
                        throw new InvalidParameterException(message, e, fileLocation);
                    }

                    scheduleDto.setSaveFileLocation(fileLocation);
                }
            }
        }
    }

    /**
     * Builds a new, unsaved ReportEntity tied to the current user's locale; a null DTO gives null.
     * Containers are always new entities, but their reportlets are looked up by id with the given
     * EntityManager and follow the same quick-label rules as updateReport.
     */
    private ReportEntity convertToEntity(ReportDto reportDto, EntityManager em) {
        ReportEntity reportEntity = null;

        if (reportDto != null) {
            reportEntity = new ReportEntity();
            BeanMappingUtils.setDefaultCreatedFields(reportEntity);
            BeanMappingUtils.setDefaultUpdatedFields(reportEntity);
            reportEntity.setDescription(reportDto.getDescription());
            reportEntity.setUserGrouping(reportDto.getUserGrouping());
            reportEntity.setAutoArchive(reportDto.isAutoArchive());
            // Tie this report to the user's current locale
            reportEntity.setLocale(LocaleService.getUserLocale());

            if (reportDto.getPaperSize() != null) {
                ReportEntity.PaperSize paperSize = null;
                try {
                    paperSize = ReportEntity.PaperSize.valueOf(reportDto.getPaperSize().toUpperCase());
                }
                catch (IllegalArgumentException | NullPointerException e) {
                    throw new InvalidParameterException(MessageKeys.REPORT_INVALID_PAPER_SIZE, e);
                }
                reportEntity.setPaperSize(paperSize);
            }
            reportEntity.setLandscape(reportDto.isLandscape());

            ArrayList<ReportletContainerEntity> containerEntityList = new ArrayList<>();
            for (ReportletContainerDto containerDto : reportDto.getReportletContainers()) {
                ReportletContainerEntity containerEntity = new ReportletContainerEntity();
                containerEntity.setWidth(containerDto.getWidth());
                containerEntity.setHeight(containerDto.getHeight());
                containerEntity.setXLocation(containerDto.getXLocation());
                containerEntity.setYLocation(containerDto.getYLocation());
                if (containerDto.getPageNumber() < 1)
                    throw new InvalidParameterException(MessageKeys.REPORTLET_CONTAINER_INVALID_PAGE);
                containerEntity.setPageNumber(containerDto.getPageNumber());

                ReportletDto reportletDto = containerDto.getReportlet();
                if (reportletDto != null) {
                    ReportletEntity reportletEntity = hibernateReportletDao.findById(reportletDto.getId(), em);
                    if (reportletEntity == null) {
                        reportletEntity = reportletService.convertToNewEntity(reportletDto);
                        containerEntity.setReportlet(reportletEntity);

                        if (!containerHasQuickReportlet(containerEntity))
                            throw new InvalidParameterException(MessageKeys.REPORTLET_INVALID_QUICK_LABEL_TYPE);
                    }
                    else {
                        containerEntity.setReportlet(reportletEntity);

                        // Update the reportlet entity if it is "quick label"
                        if (containerHasQuickReportlet(containerEntity)) {
                            // Detaching before the DTO values are applied keeps the edits off the
                            // managed entity, so the transaction does not write them to the
                            // existing reportlet row; createReport then copies the edited values
                            // into a new entity.
                            em.detach(reportletEntity);
                            reportletService.convertToExistingEntity(reportletDto, reportletEntity);
                        }
                    }
                }

                containerEntityList.add(containerEntity);
            }
            // The DTO's container list is iterated directly above, so it has to be non-null.
            reportEntity.setReportletContainers(containerEntityList);

            // Schedules come out without ids, as new entries.
            reportEntity.setSchedules(convertSchedulesToEntities(reportDto.getSchedules()));

            reportEntity.setTitle(reportDto.getTitle());
        }

        return reportEntity;
    }

    /**
     * Builds a DTO with base fields copied by BeanMappingUtils, the paper size as its enum name,
     * one container DTO per container carrying its id and version, and reportlets mapped by
     * reportletService; a null entity gives null.
     */
    public ReportDto convertToDto(ReportEntity reportEntity) {
        ReportDto reportDto = null;

        if (reportEntity != null) {
            reportDto = new ReportDto();
            BeanMappingUtils.convertBaseEntityToBaseDto(reportEntity, reportDto);
            reportDto.setDescription(reportEntity.getDescription());
            reportDto.setUserGrouping(reportEntity.getUserGrouping());
            reportDto.setAutoArchive(reportEntity.isAutoArchive());

            reportDto.setPaperSize(reportEntity.getPaperSize() != null ? reportEntity.getPaperSize().name() : null);
            reportDto.setLandscape(reportEntity.isLandscape());

            ArrayList<ReportletContainerDto> rcList = new ArrayList<>();
            // The entity's container list is iterated directly, so it has to be non-null.
            for (ReportletContainerEntity containerEntity : reportEntity.getReportletContainers()) {
                ReportletDto reportletDto = reportletService.convertToDto(containerEntity.getReportlet());

                ReportletContainerDto containerDto = new ReportletContainerDto();
                containerDto.setReportlet(reportletDto);
                containerDto.setId(containerEntity.getId());
                containerDto.setVersion(containerEntity.getVersion());
                containerDto.setWidth(containerEntity.getWidth());
                containerDto.setHeight(containerEntity.getHeight());
                containerDto.setXLocation(containerEntity.getXLocation());
                containerDto.setYLocation(containerEntity.getYLocation());
                containerDto.setPageNumber(containerEntity.getPageNumber());
                rcList.add(containerDto);
            }
            reportDto.setReportletContainers(rcList);

            reportDto.setSchedules(convertSchedulesToDtos(reportEntity.getSchedules()));

            reportDto.setTitle(reportEntity.getTitle());
        }

        return reportDto;
    }

    /**
     * Copies each schedule DTO into a fresh entity without its id; a null list gives an empty
     * list.
     */
    private List<ReportEntity.ReportSchedule> convertSchedulesToEntities(List<ReportDto.Schedule> scheduleDtoList) {
        List<ReportEntity.ReportSchedule> scheduleEntityList = new ArrayList<>();

        if (scheduleDtoList != null) {
            for (ReportDto.Schedule scheduleDto : scheduleDtoList) {
                ReportEntity.ReportSchedule scheduleEntity = new ReportEntity.ReportSchedule();
                scheduleEntity.setDayOfMonth(scheduleDto.getDayOfMonth());
                scheduleEntity.setDayOfWeek(scheduleDto.getDayOfWeek());
                scheduleEntity.setEmailRecipient(scheduleDto.getEmailRecipient());
                scheduleEntity.setFileFormat(scheduleDto.getFileFormat());
                scheduleEntity.setSaveFileLocation(scheduleDto.getSaveFileLocation());
                scheduleEntity.setScheduleType(scheduleDto.getScheduleType());
                scheduleEntity.setTimeOfDay(scheduleDto.getTimeofDay());
                scheduleEntityList.add(scheduleEntity);
            }
        }

        return scheduleEntityList;
    }

    /**
     * Keeps the schedule id, unlike convertSchedulesToEntities, so updateReport can match the
     * returned DTOs to entities again; a null list gives an empty list.
     */
    private List<ReportDto.Schedule> convertSchedulesToDtos(List<ReportEntity.ReportSchedule> scheduleEntityList) {
        List<ReportDto.Schedule> scheduleDtoList = new ArrayList<>();

        if (scheduleEntityList != null) {
            for (ReportEntity.ReportSchedule scheduleEntity : scheduleEntityList) {
                ReportDto.Schedule scheduleDto = new ReportDto.Schedule();
                scheduleDto.setId(scheduleEntity.getId());
                scheduleDto.setDayOfMonth(scheduleEntity.getDayOfMonth());
                scheduleDto.setDayOfWeek(scheduleEntity.getDayOfWeek());
                scheduleDto.setEmailRecipient(scheduleEntity.getEmailRecipient());
                scheduleDto.setFileFormat(scheduleEntity.getFileFormat());
                scheduleDto.setSaveFileLocation(scheduleEntity.getSaveFileLocation());
                scheduleDto.setScheduleType(scheduleEntity.getScheduleType());
                scheduleDto.setTimeofDay(scheduleEntity.getTimeOfDay());
                scheduleDtoList.add(scheduleDto);
            }
        }

        return scheduleDtoList;
    }
    //endregion
}
