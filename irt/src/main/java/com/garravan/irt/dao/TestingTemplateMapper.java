package com.garravan.irt.dao;

import com.garravan.irt.common.dto.criteria.TestingTemplateSearchCriteria;
import com.garravan.irt.common.dto.filter.TestSuiteFilter;
import com.garravan.irt.common.model.TestingTemplate;
import com.garravan.irt.common.model.projection.Counter;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;

/**
 * MyBatis mapper for testing templates; statements are resolved by method name.
 */
@Mapper
public interface TestingTemplateMapper {

    TestingTemplate getById(String id);

    TestingTemplate getByIdAndOrganizationId(String id, String organizationId);

    List<TestingTemplate> getByTestingTemplateRunIds(List<String> testingTemplateRunIds);

    /**
     * The filter methods below take a test suite filter, so testing templates are searched here as
     * test suites.
     */
    List<TestingTemplate> searchByCriteria(TestingTemplateSearchCriteria criteria);

    /**
     * Selects testing templates matching the filter
     * @param criteria reflects hold conditions for search
     * @return list of testing templates from filter
     */
    List<TestingTemplate> selectByFilter(TestSuiteFilter criteria);

    /**
     * Counts testing templates matching the filter
     * @param criteria reflects hold conditions for search
     * @return count of testing templates from filter
     */
    Integer getCountOfTestSuitesByFilter(TestSuiteFilter criteria);

    /**
     * Returns one counter per template id that has recording requests; ids with none may be absent
     * from the result.
     */
    List<Counter> selectRecordingRequestsCountForTestingTemplates(List<String> testingTemplateIds);

    int insert(TestingTemplate testingTemplate);

    int update(TestingTemplate testingTemplate);

    int deleteByIds(List<String> ids);

}
