/*
 * Concrete list type whose superclass exposes ScenarioUpdateRequest as the runtime element type.
 */
package com.garravan.irt.pro.dto.prodcomponent;

import java.util.ArrayList;
import java.util.List;

public class ScenarioUpdateRequestList extends ArrayList<ScenarioUpdateRequest> implements List<ScenarioUpdateRequest> {
}
