/*
 * Spring service with generic callback helpers that push a template value or a default into a
 * target only when there is something to apply.
 */
package com.fendenex.environet.evo.svc;

import org.springframework.stereotype.Service;

@Service
public class TemplateChangesService {

    public interface GenericCallback<T> {
        void invoke(T t);
    }

    /**
     * Nothing is invoked for a null value or setter; a blank string is passed on as null.
     */
    public <T> void setValue(T templateValue, GenericCallback<T> setter) {
        if (templateValue != null && setter != null) {
            // Treat empty string as null
            if (templateValue instanceof String && ((String) templateValue).trim().isEmpty()) {
                templateValue = null;
            }

            setter.invoke(templateValue);
        }
    }

    /**
     * Without a template, toUpdate is returned unchanged and the callback is not run.
     */
    public <T> T setupDto(T template, T toUpdate, T defaultValue, GenericCallback<T> callback) {
        if (template != null) {
            if (toUpdate == null) {
                toUpdate = defaultValue;
            }

            callback.invoke(toUpdate);
        }

        return toUpdate;
    }

    public <T> void setDefaultValue(GenericCallback<T> setter, T currentValue, T defaultValue) {
        if (currentValue == null) {
            setter.invoke(defaultValue);
        }
    }
}
