/*
 * Marks transport data that exposes a list of child object name mappings.
 */
package com.garravan.irt.common.model.transport;

import java.util.List;

public interface TransportConfigurationDataWithChildObjectNameMappings {

    List<ChildObjectNameMapping> getChildObjectNameMappings();

}
