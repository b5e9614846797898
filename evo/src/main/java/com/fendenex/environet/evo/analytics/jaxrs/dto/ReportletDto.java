/*
 * Holds a reportlet's display and data settings as a JAXB-bound transfer object, with Lombok
 * generating accessors, equality and toString. Bean Validation caps most strings at 255 characters
 * and reports failures as bracketed message keys. @Valid carries validation from the top level
 * into each data definition and from there into its entries. Nested static classes group font
 * settings, per-series data definitions, their entries and a category selector.
 * hasRollupSettingOtherThanAll is the only behaviour beyond accessors.
 */
package com.fendenex.environet.evo.analytics.jaxrs.dto;

import com.fendenex.environet.evo.analytics.svc.FontColor;
import com.fendenex.environet.evo.analytics.svc.FontFamily;
import com.fendenex.environet.evo.analytics.svc.FontStyle;
import com.fendenex.environet.evo.analytics.svc.FontWeight;
import com.fendenex.environet.evo.jaxrs.dto.BaseDto;
import com.fendenex.environet.evo.query.DataSetQuery;

import java.util.Date;
import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.Size;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@Data
@EqualsAndHashCode(callSuper = true)
@ToString
public class ReportletDto extends BaseDto {
	@Size(max = 255, message = "{CHART_TYPE_INVALID_LENGTH}")
	private String chartType;

	@Size(max = 255, message = "{TITLE_INVALID_LENGTH}")
	private String title;
	
	@Size(max = 255, message = "{USER_GROUPING_INVALID_LENGTH}")
	private String userGrouping;

	/**
	 * These primitive doubles read as 0 when absent from input, and nothing here checks that min
	 * is below max or that warning and error bounds are ordered.
	 */
	private double minRange;
	private double maxRange;
	/**
	 * The wire names differ from the field names, so renaming a field leaves the format unchanged
	 * but editing the annotation breaks clients.
	 */
	@XmlElement(name = "warnLow")
	private double warningLow;
	@XmlElement(name = "warnHigh")
	private double warningHigh;
	private double errorLow;
	private double errorHigh;

	@XmlElement(name = "xLabel")
	@Size(max = 255, message = "{X_AXIS_LABEL_INVALID_LENGTH}")
	private String xAxisLabel;

	@XmlElement(name = "y1Label")
	@Size(max = 255, message = "{Y_AXIS1_LABEL_INVALID_LENGTH}")
	private String yAxis1Label;

	@XmlElement(name = "y2Label")
	@Size(max = 255, message = "{Y_AXIS2_LABEL_INVALID_LENGTH}")
	private String yAxis2Label;

	private String userData;

	private FontData fontData;

	/**
	 * With a boolean field named isHorizontal, Lombok generates isHorizontal() and
	 * setHorizontal(boolean); the element is named isHoriz.
	 */
	@XmlElement(name = "isHoriz")
	private boolean isHorizontal;

	@Size(max = 255, message = "{GROUP_BY_INVALID_LENGTH}")
	private String groupBy;

	@Size(max = 255, message = "{SORT_BY_FIELD_INVALID_LENGTH}")
	private String sortByField;

	@Size(max = 255, message = "{SORT_BY_METHOD_INVALID_LENGTH}")
	private String sortByMethod;

	/**
	 * A null list passes validation; only the definitions that are present are checked.
	 */
	@XmlElement(name = "dataDefs")
	@Valid
	private List<DataDefinition> dataDefinitions;

	@Data
	@EqualsAndHashCode
	@ToString
	@XmlAccessorType(XmlAccessType.FIELD)
	public static class FontData {
		private FontFamily family;
		private FontColor color;
		private Integer size;
		private FontWeight weight;
		private FontStyle style;
	}

	@Data
	@EqualsAndHashCode
	@ToString
	@XmlAccessorType(XmlAccessType.FIELD)
	public static class DataDefinition {
		private String id;
		private int version;

		@Size(max = 255, message = "{AXIS_INVALID_LENGTH}")
		private String axis;

		@Size(max = 255, message = "{CATEGORY_INVALID_LENGTH}")
		private String category;
		
		/**
		 * categoryIds and categorySelector carry no constraints and are not cascaded into.
		 */
		private List<String> categoryIds;
		private CategorySelector categorySelector;
		
		@Valid
		private List<Entry> entries;

		/**
		 * Returns true at the first entry whose rollUp looks up to anything but ALL, else false.
		 * Null or empty entries give false. With rollUps ALL then another value, the loop checks
		 * both and stops at the second.
		 */
		public boolean hasRollupSettingOtherThanAll() {
			boolean returnVal = false;
			if (this.entries != null) {
				for (Entry entry : this.entries) {
					if (DataSetQuery.RollUp.lookup(entry.getRollUp()) != DataSetQuery.RollUp.ALL) {
						returnVal = true;
						break;
					}
				}
			}
			
			return returnVal;
		}

		@Data
		@EqualsAndHashCode
		@ToString
		@XmlAccessorType(XmlAccessType.FIELD)
		public static class Entry {
			private String id;

			@Size(max = 255, message = "{NAME_INVALID_LENGTH}")
			private String name;

			@Size(max = 255, message = "{LABEL_INVALID_LENGTH}")
			private String label;

			@XmlElement(name = "func")
			@Size(max = 255, message = "{FUNCTION_INVALID_LENGTH}")
			private String function;

			@Size(max = 255, message = "{TIMEFRAME_INVALID_LENGTH}")
			private String timeframe;

			/**
			 * Start and end are free Date values; nothing here requires start to precede end.
			 */
			@XmlElement(name = "userTFStart")
			private Date userTimeFrameStart;

			@XmlElement(name = "userTFEnd")
			private Date userTimeFrameEnd;

			@Size(max = 255, message = "{ROLL_UP_INVALID_LENGTH}")
			private String rollUp;

			@XmlElement(name = "ruFunc")
			@Size(max = 255, message = "{ROLL_UP_FUNCTION_INVALID_LENGTH}")
			private String rollUpFunction;

			/**
			 * Lombok names this boolean's accessors isNotDisplayed() and setNotDisplayed(boolean).
			 */
			private boolean isNotDisplayed;
		}

		@Data
		@EqualsAndHashCode
		@ToString
		@XmlAccessorType(XmlAccessType.FIELD)
		public static class CategorySelector {
			/**
			 * Each selector field binds to a short four-letter element name, and clients depend on
			 * these names.
			 */
			@XmlElement(name = "sloc")
			private String location;
			
			@XmlElement(name = "srac")
			private String rack;
			
			@XmlElement(name = "sass")
			private String asset;
			
			@XmlElement(name = "saen")
			private String assetEnclosure;
			
			@XmlElement(name = "sdev")
			private String device;
			
			@XmlElement(name = "sgro")
			private String group;

			@XmlElement(name = "scir")
			private String circuit;
			
			@XmlElement(name = "sten")
			private String tenant;
			
			@XmlElement(name = "smai")
			private String maintenance;

			@XmlElement(name = "sala")
			private String alarm;
			
			@XmlElement(name = "spoi")
			private String point;
			
			@XmlElement(name = "salt")
			private String alarmTime;
		}
	}
}
