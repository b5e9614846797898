/*
 * Maps the bacnet_network_config table, holding a BACnet network number and object id on top of
 * the base identifier.
 */
package com.fendenex.environet.evo.facilities.data.entity;

import com.fendenex.environet.evo.data.entity.BaseIdentifierEntity;

import javax.persistence.Entity;
import javax.persistence.Table;

import lombok.EqualsAndHashCode;

@Entity
@Table(name = "bacnet_network_config")
@lombok.Data
@EqualsAndHashCode(callSuper = true)
public class BacnetNetworkConfigEntity extends BaseIdentifierEntity {
    private Integer networkNumber;
    private Integer objectId;
}
