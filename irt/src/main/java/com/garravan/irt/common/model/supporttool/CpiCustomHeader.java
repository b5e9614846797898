/*
 * One name/value header of a CPI message, stored as an entity that records the id of the alert
 * metadata it belongs to.
 */
package com.garravan.irt.common.model.supporttool;

import com.garravan.irt.common.model.AbstractEntity;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString(callSuper = true)
@NoArgsConstructor
@AllArgsConstructor
public class CpiCustomHeader extends AbstractEntity {

    private String cpiAlertMetadataId;
    private String name;
    private String value;
}
