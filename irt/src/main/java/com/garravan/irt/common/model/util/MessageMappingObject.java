/*
 * Holds one mapping rule: an element path, a MessageMappingFunctions constant and string
 * parameters, the same function and parameter types that
 * MessageMappingFunctionUtils.applyMappingFunction takes. equals, hashCode and toString are
 * value-based over all three fields. canEqual lets subclasses keep equality symmetric.
 */
package com.garravan.irt.common.model.util;

import com.garravan.irt.common.model.enumeration.MessageMappingFunctions;

import java.io.Serializable;
import java.util.List;

public class MessageMappingObject implements Serializable {

    private String elementPath;

    private MessageMappingFunctions messageMappingFunction;

    /**
     * Compared with List.equals, so parameter order matters.
     */
    private List<String> parameters;


    public String getElementPath() {
        return elementPath;
    }

    public MessageMappingFunctions getMessageMappingFunction() {
        return messageMappingFunction;
    }

    public List<String> getParameters() {
        return parameters;
    }

    public void setElementPath(final String elementPath) {
        this.elementPath = elementPath;
    }

    public void setMessageMappingFunction(final MessageMappingFunctions messageMappingFunction) {
        this.messageMappingFunction = messageMappingFunction;
    }

    public void setParameters(final List<String> parameters) {
        this.parameters = parameters;
    }

    /**
     * Two objects are equal only if each accepts the other through canEqual and all three fields
     * are equal or both null. Since the fields are mutable, changing one after storing the object
     * in a hash-based collection changes its hash.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof MessageMappingObject)) {
            return false;
        }
        MessageMappingObject other = (MessageMappingObject) o;
        if (!other.canEqual(this)) {
            return false;
        }
        Object thisElementPath = this.getElementPath();
        Object otherElementPath = other.getElementPath();
        if (thisElementPath == null ? otherElementPath != null : !thisElementPath.equals(otherElementPath)) {
            return false;
        }
        Object thisMessageMappingFunction = this.getMessageMappingFunction();
        Object otherMessageMappingFunction = other.getMessageMappingFunction();
        if (thisMessageMappingFunction == null ? otherMessageMappingFunction != null : !thisMessageMappingFunction.equals(otherMessageMappingFunction)) {
            return false;
        }
        Object thisParameters = this.getParameters();
        Object otherParameters = other.getParameters();
        if (thisParameters == null ? otherParameters != null : !thisParameters.equals(otherParameters)) {
            return false;
        }
        return true;
    }

    /**
     * A subclass that adds state can override this to return false for plain instances, so that
     * a.equals(b) and b.equals(a) agree.
     */
    protected boolean canEqual(final Object other) {
        return other instanceof MessageMappingObject;
    }

    /**
     * Each field folds in as result * 59 plus its hash, or 43 when null. With all fields null, the
     * result is ((1*59+43)*59+43)*59+43 = 357642.
     */
    @Override
    public int hashCode() {
        int prime = 59;
        int result = 1;
        Object elementPathValue = this.getElementPath();
        result = result * 59 + (elementPathValue == null ? 43 : elementPathValue.hashCode());
        Object messageMappingFunctionValue = this.getMessageMappingFunction();
        result = result * 59 + (messageMappingFunctionValue == null ? 43 : messageMappingFunctionValue.hashCode());
        Object parametersValue = this.getParameters();
        result = result * 59 + (parametersValue == null ? 43 : parametersValue.hashCode());
        return result;
    }

    @Override
    public String toString() {
        return "MessageMappingObject(elementPath=" + this.getElementPath() + ", messageMappingFunction=" + this.getMessageMappingFunction() + ", parameters=" + this.getParameters() + ")";
    }

}
