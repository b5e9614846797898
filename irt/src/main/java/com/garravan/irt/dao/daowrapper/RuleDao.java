/*
 * Searches, inserts and updates rules through a mapper chosen per call by passing batchMode to
 * getMapperWithCurrentContext. The search copies its criteria once and hands the rule id list to
 * performPartialOperation. In each callback it places the sub-list of ids on that copy and appends
 * the mapper's searchByCriteriaWithoutTestXml results to one list.
 */
package com.garravan.irt.dao.daowrapper;

import com.garravan.irt.common.dto.criteria.RuleSearchCriteria;
import com.garravan.irt.common.model.supporttool.Rule;
import com.garravan.irt.dao.RuleMapper;
import com.garravan.irt.dao.config.DaoComponent;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@DaoComponent
public class RuleDao extends AbstractDao<RuleMapper> {

    public RuleDao(
        RuleMapper mapper,
        @Qualifier("batchRuleMapper") RuleMapper batchMapper,
        SqlSessionFactory sqlSessionFactory
    ) {
        super(mapper, batchMapper, sqlSessionFactory);
    }


    /**
     * The other criteria on the copy stay as copied for every sub-query, so sub-queries differ
     * only in their rule ids. Result order follows the order in which the callbacks run.
     */
    public List<Rule> searchByCriteriaWithoutTestXml(RuleSearchCriteria ruleSearchCriteria, boolean batchMode) {
        int numberOfElementsInAllLists = getNumberOfElementsInAllLists(ruleSearchCriteria);
        List<Rule> rules = new ArrayList<>();

        RuleSearchCriteria partialRuleSearchCriteria = RuleSearchCriteria.copyRuleSearchCriteria(ruleSearchCriteria);


        performPartialOperation(numberOfElementsInAllLists, ruleSearchCriteria.getRuleIds(), subList -> {
            partialRuleSearchCriteria.setRuleIds(subList);
            rules.addAll(getMapperWithCurrentContext(batchMode).searchByCriteriaWithoutTestXml(partialRuleSearchCriteria));
        });

        return rules;
    }

    public int insert(Rule rule, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).insert(rule);
    }

    public int update(Rule rule, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).update(rule);
    }

    /**
     * A null rule id list counts as zero through CollectionUtils.size, making the total equal to
     * the size of the list being split.
     */
    private int getNumberOfElementsInAllLists(RuleSearchCriteria ruleSearchCriteria) {
        int numberOfElementsInAllLists = 0;
        numberOfElementsInAllLists += CollectionUtils.size(ruleSearchCriteria.getRuleIds());
        return numberOfElementsInAllLists;
    }

}
