package com.fendenex.environet.evo.facilities.jaxrs.dto;

import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;

/**
 * The outcome of evaluating a formula on the Niagara server: the value, or why it failed.
 */
@Data
@XmlRootElement
public class FormulaTestResultDto {
    private String value;
    private String errorMessage;
}
