package com.garravan.irt.pro.integration.tpm.dto;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for FunctionaProfileFieldValues complex type.</p>
 * <p>
 * <p>The following schema fragment specifies the expected content contained within this class.</p>
 * <p>
 * <pre>
 * &lt;complexType name="FunctionaProfileFieldValues"&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="TestValue" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="ProductionValue" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(
        name = "FunctionaProfileFieldValues",
        propOrder = {
                "testValue",
                "productionValue"
        }
)
public class FunctionaProfileFieldValues {

    // TestValue and ProductionValue are both optional. Either, both or neither may be present, and
    // no rule ties them together.
    @XmlElement(name = "TestValue")
    protected String testValue;
    @XmlElement(name = "ProductionValue")
    protected String productionValue;

    /**
     * Gets the value of the testValue property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getTestValue() {
        return testValue;
    }

    /**
     * Sets the value of the testValue property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setTestValue(String value) {
        this.testValue = value;
    }

    /**
     * Gets the value of the productionValue property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getProductionValue() {
        // This returns null when the ProductionValue element was absent. It does not fall back to
        // TestValue.
        return productionValue;
    }

    /**
     * Sets the value of the productionValue property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setProductionValue(String value) {
        this.productionValue = value;
    }
}
