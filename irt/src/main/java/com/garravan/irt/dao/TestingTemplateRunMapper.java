/*
 * Declares MyBatis data access for TestingTemplateRun records: lookups by id and organization, the
 * last run of a template, id lists by age or by template ids, projections pairing a template id
 * with a count, result status or run id, and insert, update, delete and batch flush. Each method
 * maps to the statement with the same id in this interface's namespace.
 */
package com.garravan.irt.dao;

import com.garravan.irt.common.dto.criteria.TestingTemplateRunSearchCriteria;
import com.garravan.irt.common.model.TestingTemplateRun;
import com.garravan.irt.common.model.projection.PairOfStringAndInteger;
import com.garravan.irt.common.model.projection.PairOfStringAndResultStatus;
import com.garravan.irt.common.model.projection.PairOfStrings;

import java.util.Date;
import java.util.List;

import org.apache.ibatis.annotations.Flush;
import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface TestingTemplateRunMapper {

    /**
     * Marked deprecated, so callers get a compiler warning; getByIdAndOrganizationId is the
     * undeprecated lookup that also takes an organization id.
     */
    @Deprecated
    TestingTemplateRun getById(String id);

    TestingTemplateRun getByIdAndOrganizationId(String id, String organizationId);

    TestingTemplateRun selectLastTestingTemplateRun(String testingTemplateId, String organizationId);

    List<String> selectTestingTemplateRunIdsWhichAreOlderThanDate(Date date, String organizationId);

    List<String> selectTestingTemplateRunIdsByTestingTemplateIdsAndOrganizationId(List<String> testingTemplateIds, String organizationId);

    List<TestingTemplateRun> searchByCriteria(TestingTemplateRunSearchCriteria searchCriteria);

    List<String> selectChangedReportIdsByOrganizationId(String organizationId);

    List<PairOfStringAndInteger> selectCountOfRunsForTestingTemplateByTestingTemplateIds(List<String> testingTemplateIds);

    List<PairOfStringAndResultStatus> selectLastResultsByTestingTemplateIds(List<String> testingTemplateIds);

    List<PairOfStrings> selectLastRunResultIdsByTestingTemplateIds(List<String> testingTemplateIds);

    /**
     * As a primitive int, a null from the statement raises a BindingException; the two dates are
     * passed unchanged, so whether the range is inclusive is set by the statement.
     */
    int getCountOfTestingTemplateRunsByTestingTemplateIdStartDateAndEndDate(String testingTemplateId, Date startDate, Date endDate);

    int insert(TestingTemplateRun testingTemplateRun);

    int update(TestingTemplateRun testingTemplateRun);

    int deleteByIds(List<String> ids);

    /**
     * Runs queued batch statements and returns their BatchResult list.
     */
    @Flush
    List flush();

}
