/*
 * Resolves the testing template (test suite) that imported test cases attach to within one
 * organization: it either loads an existing one by id or creates a new one by title. Subclasses
 * call createOrGetTestingTemplate, which either reads through the template mapper or falls through
 * to the private creator. The creator inserts the template and then writes a creation audit entry
 * through the audit service. Both paths throw ApplicationException instead of returning null.
 */
package com.garravan.irt.service;

import com.garravan.irt.audit.AuditService;
import com.garravan.irt.common.dto.criteria.TestingTemplateSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Property;
import com.garravan.irt.common.model.TestingTemplate;
import com.garravan.irt.common.model.audit.AuditEntry;
import com.garravan.irt.common.model.enumeration.EventName;
import com.garravan.irt.dao.PropertyMapper;
import com.garravan.irt.dao.TestingTemplateMapper;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import static com.garravan.commons.Utils.buildIdToObjectMap;
import static com.garravan.irt.audit.AuditService.addTestingTemplateLinkToAuditEntry;
import static com.garravan.irt.audit.AuditService.objectLifecycleAuditEntry;

@Slf4j
@RequiredArgsConstructor
public abstract class AbstractTestCaseService {

    protected final TestingTemplateMapper batchTestingTemplateMapper;
    protected final PropertyMapper batchPropertyMapper;
    protected final AuditService auditService;

    /**
     * An id takes priority: when it is non-null the title argument is ignored, and the lookup is
     * scoped to organizationId, so an id from another organization counts as not found.
     */
    protected TestingTemplate createOrGetTestingTemplate(String id, String title, String currentUserName, String organizationId) {
        log.debug("#createOrGetTestingTemplate(String id, String title, String currentUserName, String organizationId): {}, {}, {}, {}", id, title, currentUserName, organizationId);
        TestingTemplate testingTemplate;
        if (id != null) {
            testingTemplate = batchTestingTemplateMapper.getByIdAndOrganizationId(id, organizationId);
            if (testingTemplate == null) {
                throw new ApplicationException(String.format("Test suite with id '%s' wasn't found!", id));
            }
        } else {

            // With no id, all templates matched by the organization's search criteria are loaded
            // so the new title can be checked against them before anything is inserted.
            TestingTemplateSearchCriteria testingTemplateSearchCriteria = new TestingTemplateSearchCriteria(organizationId);
            List<TestingTemplate> existedTestingTemplates = batchTestingTemplateMapper.searchByCriteria(testingTemplateSearchCriteria);

            Map<String, TestingTemplate> titleToTestingTemplateMap = buildIdToObjectMap(
                existedTestingTemplates,
                TestingTemplate::getTitle
            );

            // Title matching is exact. "Smoke" blocks a second "Smoke" but not "smoke".
            if (titleToTestingTemplateMap.containsKey(title)) {
                throw new ApplicationException(
                    String.format("Test suite with title '%s' already exists! Select it and try again.", title)
                );
            }
            testingTemplate = createTestingTemplate(title, currentUserName, organizationId);
        }
        return testingTemplate;
    }

    private TestingTemplate createTestingTemplate(String title, String currentUserName, String organizationId) {
        TestingTemplate testingTemplate = new TestingTemplate();
        testingTemplate.setOrganizationId(organizationId);
        testingTemplate.setTitle(title);
        testingTemplate.setCreationDate(new Date());
        testingTemplate.setCreatedBy(currentUserName);
        // The organization property decides the scheduled flag. parseBoolean gives true only for
        // "true" in any letter case, so "yes" or a null value gives false, and a missing property
        // leaves the template's default untouched.
        Property scheduledTemplateProperty = batchPropertyMapper.getByOrganizationIdAndName(organizationId, "isScheduleTemplates");
        if (scheduledTemplateProperty != null) {
            testingTemplate.setScheduled(Boolean.parseBoolean(scheduledTemplateProperty.getValue()));
        }
        // The insert happens before the audit entry is linked, so the link is built from the
        // template after it has been persisted.
        batchTestingTemplateMapper.insert(testingTemplate);
        AuditEntry testingTemplateAuditEntry = objectLifecycleAuditEntry(
            currentUserName,
            EventName.CREATED,
            "Test Suite was created",
            organizationId
        );
        addTestingTemplateLinkToAuditEntry(testingTemplateAuditEntry, testingTemplate);
        auditService.saveInTheSameTransactionWithBatchMode(Collections.singletonList(testingTemplateAuditEntry));
        return testingTemplate;
    }
}
