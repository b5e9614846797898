/*
 * Base for a routing rule: it holds a condition, two inheritance flags, a text snapshot of the
 * condition taken at construction, and a key that subclasses build and this class caches. merge
 * overwrites this rule's flags and snapshot with another rule's, and copies its condition only
 * when the rule does not inherit from the source.
 */
package com.garravan.irt.common.model.devops.routingrules;

import com.garravan.integration.directory.dto.Condition;
import com.garravan.irt.common.model.util.ProIcoParser;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@NoArgsConstructor
@ToString
public abstract class AbstractRoutingRule {

    private Condition condition;

    private boolean inheritFromSource;

    private boolean inheritFromTarget;

    private String initialSourceConditionAsString;

    private String key;

    public AbstractRoutingRule(Condition condition, boolean inheritFromSource, boolean inheritFromTarget) {
        this.condition = condition;
        this.inheritFromSource = inheritFromSource;
        this.inheritFromTarget = inheritFromTarget;
        // The snapshot is computed once here, so a later setCondition call leaves it unchanged.
        this.initialSourceConditionAsString = getConditionAsString();
    }

    public String getConditionAsString() {
        return ProIcoParser.parseCondition(condition);
    }

    /**
     * The key is built on the first call and cached, so later field changes are not reflected
     * unless the key is cleared with setKey(null).
     */
    public String getKey() {
        if (this.key == null) {
            this.key = buildKey();
        }
        return key;
    }

    public abstract String getType();

    public abstract String buildKey();

    public void merge(AbstractRoutingRule another) {
        this.inheritFromSource = another.inheritFromSource;
        this.inheritFromTarget = another.inheritFromTarget;
        // The flags are copied first, so this check uses the other rule's inheritFromSource value.
        if (!this.inheritFromSource) {
            this.condition = another.condition;
        }
        this.initialSourceConditionAsString = another.initialSourceConditionAsString;
    }

}
