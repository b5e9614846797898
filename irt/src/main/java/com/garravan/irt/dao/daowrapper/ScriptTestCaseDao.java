/*
 * Reads, inserts, updates and deletes script test cases. All methods except the group delete take
 * no batchMode and use the no-argument getMapperWithCurrentContext; the group delete forwards its
 * batchMode flag. Methods taking group id lists hand the list and a mapper method reference to
 * inherited helpers, one returning a list and one returning nothing.
 */
package com.garravan.irt.dao.daowrapper;

import com.garravan.irt.common.model.groovyide.ScriptTestCase;
import com.garravan.irt.dao.ScriptTestCaseMapper;
import com.garravan.irt.dao.config.DaoComponent;

import java.util.List;

import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@DaoComponent
public class ScriptTestCaseDao extends AbstractDao<ScriptTestCaseMapper> {

    public ScriptTestCaseDao(
        ScriptTestCaseMapper mapper,
        @Qualifier("batchScriptTestCaseMapper") ScriptTestCaseMapper batchMapper,
        SqlSessionFactory sqlSessionFactory
    ) {
        super(mapper, batchMapper, sqlSessionFactory);
    }


    public ScriptTestCase getById(String id) {
        return getMapperWithCurrentContext().getById(id);
    }

    public List<ScriptTestCase> getByTrackedObjectGroupIds(List<String> groupIds) {
        return applyMethodWithStringCollectionArgumentAndThatReturnList(groupIds, getMapperWithCurrentContext()::getByTrackedObjectGroupIds);
    }

    /**
     * insert, update and deleteById return nothing, so callers cannot learn an affected row count
     * from these methods.
     */
    public void insert(ScriptTestCase scriptTestCase) {
        getMapperWithCurrentContext().insert(scriptTestCase);
    }

    public void update(ScriptTestCase scriptTestCase) {
        getMapperWithCurrentContext().update(scriptTestCase);
    }

    public void deleteById(String id) {
        getMapperWithCurrentContext().deleteById(id);
    }

    /**
     * The only method here whose mapper choice depends on a caller-supplied batchMode flag.
     */
    public void deleteByTrackedObjectGroupIds(List<String> groupIds, boolean batchMode) {
        applyMethodWithStringCollectionArgumentAndThatReturnVoid(groupIds, getMapperWithCurrentContext(batchMode)::deleteByTrackedObjectGroupIds);
    }
}
