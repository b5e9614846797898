/*
 * JPA entity for one row of table snmp_network_config. It holds SNMP polling settings (version,
 * transport, ping OIDs, MIB file, community string or SNMPv3 credentials), trap handling flags and
 * a many-to-one link to an alarm class. Lombok generates accessors, and equals/hashCode that also
 * use the inherited fields.
 */
package com.fendenex.environet.evo.facilities.data.entity;

import com.fendenex.common.protocol.snmp.SnmpTransport;
import com.fendenex.common.protocol.snmp.SnmpV3Authentication;
import com.fendenex.common.protocol.snmp.SnmpV3Privacy;
import com.fendenex.common.protocol.snmp.SnmpVersion;
import com.fendenex.environet.evo.data.entity.BaseIdentifierEntity;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Entity
@Table(name = "snmp_network_config")
@Data
@EqualsAndHashCode(callSuper = true)
public class SnmpNetworkConfigEntity extends BaseIdentifierEntity {

    /**
     * Stored as the enum constant's name, so renaming a constant breaks existing rows while
     * reordering constants does not.
     */
    @Enumerated(EnumType.STRING)
    private SnmpVersion version;

    @Enumerated(EnumType.STRING)
    private SnmpTransport transport;

    private String pingOids;

    private String mibFile;

    private String communityString;

    private String v3UserName;

    @Enumerated(EnumType.STRING)
    private SnmpV3Authentication v3AuthProtocol;

    private String v3AuthPassword;

    @Enumerated(EnumType.STRING)
    private SnmpV3Privacy v3PrivacyProtocol;

    private String v3PrivacyPassword;

    /**
     * A Boolean wrapper, so the column may hold null as well as true or false.
     */
    private Boolean trapsEnabled;

    private Boolean forcePollOnTrap;

    /**
     * The foreign key to the alarm class row is held in column trap_alarm_class_id.
     */
    @ManyToOne
    @JoinColumn(name = "trap_alarm_class_id")
    private AlarmClassEntity trapAlarmClass;
}
