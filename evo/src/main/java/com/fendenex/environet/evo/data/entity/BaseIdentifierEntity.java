package com.fendenex.environet.evo.data.entity;

import javax.persistence.Column;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.MappedSuperclass;

import org.hibernate.annotations.GenericGenerator;

import lombok.Data;

/**
 * The shared string id of every entity, a UUID assigned by HibernateIdGenerator unless set.
 */
@Data
@MappedSuperclass
public abstract class BaseIdentifierEntity {

    @Id
    @GeneratedValue(generator = "evo-uuid")
    @GenericGenerator(name = "evo-uuid", strategy = "com.fendenex.environet.evo.data.HibernateIdGenerator")
    @Column(name = "id", length = 36, nullable = false, updatable = false)
    private String id;
}
