/*
 * Maps a group of views in table view_set; saving or deleting a set cascades to its views, and
 * views dropped from the list are deleted.
 */
package com.fendenex.environet.evo.views.data.entity;

import com.fendenex.environet.evo.data.entity.BaseIdentifierEntity;

import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Entity representing a view set (a group of views)
 */
@Entity
@Table(name = "view_set")
@Data
@EqualsAndHashCode(callSuper = true)
public class ViewSetEntity extends BaseIdentifierEntity {

  /**
   * Inverse side, so each view added here also needs its viewSet set.
   */
  @OneToMany(
      mappedBy = "viewSet",
      orphanRemoval = true,
      cascade = {CascadeType.ALL})
  private List<ViewEntity> views;

  private Boolean homeViewSet;
}
