/*
 * Registers as a Spring component that implements Validator for JSONObject models; its validate
 * method returns without reading or changing the given model.
 */
package com.garravan.irt.hcp.validator.impl;

import com.garravan.irt.hcp.validator.Validator;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class IntegrationFlowModelValidator implements Validator<JSONObject> {

    private static final Logger log = LoggerFactory.getLogger(IntegrationFlowModelValidator.class);

    @Override
    public void validate(JSONObject model) {

    }
}
