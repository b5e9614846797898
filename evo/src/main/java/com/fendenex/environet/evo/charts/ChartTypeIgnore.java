package com.fendenex.environet.evo.charts;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Jackson mix-in for points inside chart export payloads: leaves out the point configuration the
 * export server does not use.
 */
@JsonIgnoreProperties({"alarmConfig", "warningConfig", "historyConfig", "proxyConfig", "snmpConfig", "modbusConfig",
        "bacnetConfig", "links", "device", "circuit", "location", "group", "rack", "tenant"})
public abstract class ChartTypeIgnore {
}
