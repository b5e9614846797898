/*
 * Holds two lists: the items describing objects that lack a license, and the requested tracked
 * objects kept apart as not linked; ObjectLicenseException carries an instance of it.
 */
package com.garravan.irt.common.dto.license;

import com.garravan.irt.common.model.TrackedObject;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import java.util.List;

@ToString
@NoArgsConstructor
@AllArgsConstructor
@Getter
@Setter
public class MissingObjectLicenseData {

    private List<MissingObjectLicenseItem> missingObjectLicenseItems;

    private List<TrackedObject> notLinkedRequestedObjects;

}
