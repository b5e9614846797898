/*
 * MyBatis mapper for ScriptTestCase records. Reads and deletes work per id or per list of tracked
 * object group ids, and writes return void with no row count.
 */
package com.garravan.irt.dao;

import com.garravan.irt.common.model.groovyide.ScriptTestCase;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface ScriptTestCaseMapper {

    /**
     * Returns null when no row matches.
     */
    ScriptTestCase getById(String id);

    List<ScriptTestCase> getByTrackedObjectGroupIds(List<String> trackedObjectGroupIds);

    void insert(ScriptTestCase scriptTestCase);

    void update(ScriptTestCase scriptTestCase);

    void deleteById(String id);

    void deleteByTrackedObjectGroupIds(List<String> trackedObjectGroupIds);
}
