package com.fendenex.environet.evo.views.data.entity;

import com.fendenex.environet.evo.data.entity.BaseIdentifierEntity;
import com.fendenex.environet.evo.query.DataSetQuery;
import com.fendenex.environet.evo.views.svc.LabelAlignment;
import com.fendenex.environet.evo.views.svc.LabelStyle;
import com.fendenex.environet.evo.views.svc.ViewComponentType;

import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OrderColumn;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * Model ViewComponent entity in EVO.
 */
@Entity
@Table(name = "view_component")
@Data
@EqualsAndHashCode(callSuper = true)
public class ViewComponentEntity extends BaseIdentifierEntity {

    /**
     * Component type.
     */
    @Column(nullable = false)
    @NotNull
    @Enumerated(value = EnumType.STRING)
    private ViewComponentType componentType;

    /**
     * Group membership.
     */
    @ManyToOne
    @JoinColumn(name = "group_id")
    private ViewComponentEntity group;

    /**
     * Group member components.
     */
    @OneToMany(mappedBy = "group", orphanRemoval = true, cascade = CascadeType.ALL)
    @OrderColumn(name = "pos")
    @ToString.Exclude
    @EqualsAndHashCode.Exclude
    private List<ViewComponentEntity> groupMembers;

    /**
     * User assigned name.
     */
    @Column(nullable = false)
    @NotNull
    @Size(min = 1, max = 255)
    private String displayName;

    /**
     * Horizontal position within view.
     */
    private Double x;

    /**
     * Vertical position within view.
     */
    private Double y;

    /**
     * Component render width.
     */
    private Double width;

    /**
     * Component render height.
     */
    private Double height;

    /**
     * Label text.
     */
    private String labelText;

    /**
     * Label display type.
     */
    private String labelDisplayType;

    /**
     * Horizontal label alignment within component.
     */
    @Enumerated(value = EnumType.STRING)
    private LabelAlignment labelHAlign;

    /**
     * Vertical label alignment within component.
     */
    @Enumerated(value = EnumType.STRING)
    private LabelAlignment labelVAlign;

    /**
     * Horizontal label padding.
     */
    private Double labelHPadding;

    /**
     * Vertical label padding.
     */
    private Double labelVPadding;

    /**
     * Label text style.
     */
    @Enumerated(value = EnumType.STRING)
    private LabelStyle labelTextStyle;

    /**
     * Scale text with component.
     */
    private Boolean scaleText;

    /**
     * Component background style.
     */
    @Enumerated(value = EnumType.STRING)
    private LabelStyle bgStyle;

    /**
     * Background opacity.
     */
    private Double bgOpacity;

    /**
     * Heatmap resolution.
     */
    private Double heatmapResolution;

    /**
     * Color scale.
     */
    private String colorScale;

    /**
     * Component URL.
     */
    private String URL;

    /**
     * Hyperlink target.
     */
    private String hyperlinkTarget;

    /**
     * Destination URL of component hyperlink.
     */
    private String hyperlinkUrl;

    /**
     * Serialized area vertices.
     */
    private String areaVertices;

    /**
     * Data range minimum.
     */
    private Double dataRangeMin;

    /**
     * Data range maximum.
     */
    private Double dataRangeMax;

    /**
     * Data range timeframe.
     */
    @Enumerated(value = EnumType.STRING)
    private DataSetQuery.TimeFrame dataRangeTimeframe;

    /**
     * Data user entry name.
     */
    private String dataUserEntryName;

    /**
     * Data user entry label.
     */
    private String dataUserEntryLabel;

    /**
     * Data category.
     */
    @Enumerated(value = EnumType.STRING)
    private DataSetQuery.Category dataCategory;

    /**
     * Category-specific data identifier.
     */
    private String dataCategoryId;

}
