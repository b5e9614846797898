// Stand-in for the maker's client library, written from its callers in the irt code.
package com.garravan.integration.directory.dto;

import java.io.Serializable;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ModuleProcess")
public class ModuleProcess implements Serializable {

    private static final long serialVersionUID = 1L;

    @XmlElement(name = "ParameterGroup")
    private java.util.List<ParameterGroup> parameterGroup = new java.util.ArrayList<>();

    @XmlElement(name = "ProcessStep")
    private java.util.List<ProcessStep> processStep = new java.util.ArrayList<>();

    public void removeProcessStepByCriteria(java.util.function.Predicate<ProcessStep> criteria) {
        if (processStep != null) {
            processStep.removeIf(criteria);
        }
    }

    public void removeParameterGroupByCriteria(java.util.function.Predicate<ParameterGroup> criteria) {
        if (parameterGroup != null) {
            parameterGroup.removeIf(criteria);
        }
    }
}
