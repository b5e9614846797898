/*
 * MyBatis mapper for comparison settings and their separate ComparisonSettingsData records, each
 * with its own insert, lookup and delete statements.
 */
package com.garravan.irt.dao;

import com.garravan.irt.common.dto.criteria.ComparisonSettingsSearchCriteria;
import com.garravan.irt.common.model.ComparisonSettings;
import com.garravan.irt.common.model.ComparisonSettingsData;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface ComparisonSettingsMapper {

    List<ComparisonSettings> searchByCriteria(ComparisonSettingsSearchCriteria criteria);
    /**
     * Looks up by the four fields of a unique key yet returns a list, so a caller gets an empty
     * list when nothing matches.
     */
    List<ComparisonSettings> selectByUniqueKey(
        String organizationId,
        String testObjectId,
        String comparisonRule,
        String type
    );
    int insert(ComparisonSettings comparisonSettings);
    int deleteByIds(List<String> comparisonRuleIds);
    /**
     * The data reads take the organization id as a second filter, while
     * deleteComparisonSettingsDataByIds takes the ids alone.
     */
    List<ComparisonSettingsData> selectComparisonSettingsDataByIds(
        List<String> comparisonRuleIds,
        String organizationId
    );
    ComparisonSettingsData selectComparisonSettingsDataById(String id, String organizationId);
    int insertComparisonSettingsData(ComparisonSettingsData comparisonSettingsData);
    int updateComparisonSettingsData(ComparisonSettingsData comparisonSettingsData);
    int deleteComparisonSettingsDataByIds(List<String> dataIds);
}
