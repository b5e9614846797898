package com.fendenex.environet.evo.analytics.svc;

import com.fendenex.common.CategoryEntry;
import com.fendenex.common.util.DateTimeUtils;
import com.fendenex.environet.evo.analytics.jaxrs.dto.DataSetDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.PointDto;
import com.fendenex.environet.evo.facilities.svc.PointValueSource;
import com.fendenex.environet.evo.query.DataSetQuery;
import com.fendenex.environet.evo.query.DataSetQuery.Category;
import com.fendenex.environet.evo.query.Query;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;

/**
 * The Class DtoBuilder is responsible for building a list of data set DTOs
 * from data set instances of type T.
 * 
 * @param <T>
 *            the instance type for building the data sets.
 */
public abstract class DtoBuilder<T> {

    /**
     * Builds and returns a list of data sets.
     *
     * @param dataSetQuery
     *            the DataSetQuery, containing query parameters for building the
     *            data sets.
     * @return the data sets.
     */
    public List<DataSetDto> getDataSets(DataSetQuery dataSetQuery) {
        // Instances are loaded once here and then filtered by the query against the built DTOs,
        // not against the raw instances.
        List<T> instances = getAllInstances(dataSetQuery);
        return getDataSetsFromInstances(instances, dataSetQuery);
    }

    /**
     * Builds and returns a list of data sets, with their entries, from the given
     * instances.
     *
     * @param instances
     *            the instances from which to build the data sets.
     * @param dataSetQuery
     *            the DataSetQuery, containing query parameters for building the
     *            data sets.
     * @return the data sets built from the given instances.
     */
    private List<DataSetDto> getDataSetsFromInstances(List<T> instances, DataSetQuery dataSetQuery) {
        List<DataSetWrapper<T>> dataSetWrappers = getDataDtoWrappersFromInstances(instances, dataSetQuery);
        // Each wrapper gets its own DTO and entry list, so the parallel stream shares no mutable
        // state; collect keeps the wrapper order.
        List<DataSetDto> dataSetDtoList = dataSetWrappers.parallelStream().map(dsWrapper -> {
            DataSetDto dataSetDto = dsWrapper.getDataSet();
            T instance = dsWrapper.getInstance();
            // The DataSetQuery, not the builder, supplies the category passed to each entry.
            List<DataSetDto.Entry> dataEntryDtoList = getDataSetEntriesFromInstance(instance, dataSetQuery);
            dataSetDto.setEntries(dataEntryDtoList);
            return dataSetDto;
        }).collect(Collectors.toList());
    
        return dataSetDtoList;
    }

    /**
     * Builds and returns the data set object.
     *
     * @param instance
     *            the instance from which to build the data set.
     * @return the data set built from the given instance.
     */
    private DataSetDto getDataSetFromInstance(T instance) {
        DataSetDto dataSetDto = createDataSet(instance);
        // The category name comes from the subclass, not from the query, so every data set from
        // one builder has the same category.
        dataSetDto.setCategory(getCategory().name());
        dataSetDto.setCategoryId(getCategoryId(instance));
        dataSetDto.setDisplayName(getDisplayName(instance));
        return dataSetDto;
    }

    /**
     * Builds and returns a list of data set entry objects.
     *
     * @param instance
     *            the instance from which to build the entries.
     * @param dataSetQuery
     *            the DataSetQuery, containing query parameters for building the
     *            data set.
     * @return the data set entries built from the given instance.
     */
    private List<DataSetDto.Entry> getDataSetEntriesFromInstance(T instance, DataSetQuery dataSetQuery) {
        List<DataSetQuery.EntrySelector> entrySelectors = dataSetQuery.getEntrySelectors();
        List<DataSetDto.Entry> dataSetEntryDtoList = new ArrayList<>();
        // With no entry selectors the data set still goes out, with an empty entry list rather
        // than null.
        if (entrySelectors != null) {
            Category category = dataSetQuery.getCategory();
            dataSetEntryDtoList = entrySelectors.stream()
                    .map(es -> createEntry(instance, es, category))
                    .filter(e -> e != null)
                    .collect(Collectors.toList());
        }
        return dataSetEntryDtoList;
    }

    /**
     * Creates the DataSet object
     * 
     * @param instance the instance to base the DataSet off of
     * @return an initialized DataSet object for sending to clients
     */
    protected abstract DataSetDto createDataSet(T instance);

    /**
     * Provides the Category of DataSet being made
     *
     * @return the category
     */
    protected abstract Category getCategory();

    /**
     * Gets the ID for a particular instance.
     *
     * @param instance
     *            the instance
     * @return the category ID
     */
    public abstract String getCategoryId(T instance);

    /**
     * Gets the displayname. This may be used in various situations, however it is
     * mainly used to give a human readable name to the component being analyzed.
     *
     * @param instance
     *            the instance
     * @return the human readable display name
     */
    public abstract String getDisplayName(T instance);

    /**
     * Builds and returns a list of data set instances of type T by given filtering
     * query
     *
     * @param query
     *            the Query, containing query parameters for building the data sets.
     * @return the data set instances.
     */
    public List<T> getDataSetInstancesByQuery(Query query) {
        // Same filtering as getDataSets, but returns the surviving instances instead of the DTOs,
        // with no entries built.
        List<T> filteredInstances = new ArrayList<>();
        List<T> instances = getAllInstances(query);
        List<DataSetWrapper<T>> wrappers = getDataDtoWrappersFromInstances(instances, query);
        for (DataSetWrapper<T> dataSetWrapper : wrappers) {
            filteredInstances.add(dataSetWrapper.getInstance());
        }
        return filteredInstances;
    }

    /**
     * Builds and returns wrappers holding the filtered data set DTOs and the
     * corresponding instances of type T from which they were created.
     *
     * @param instances
     *            the instances from which to create the data.
     * @param query
     *            the Query, containing query parameters for building the data set.
     * @return the wrappers built from the given instances.
     */
    private List<DataSetWrapper<T>> getDataDtoWrappersFromInstances(List<T> instances, Query query) {
        List<DataSetWrapper<T>> dataSetWrappers = new ArrayList<>();
        List<DataSetDto> dataSetDtoList = new ArrayList<>();
        Map<String, T> instanceMap = new ConcurrentHashMap<>();
        if (instances != null) {
            // Instances with a null category ID are dropped before building, because the ID is the
            // map key used to pair each DTO with its instance after filtering. ConcurrentHashMap
            // is needed because the parallel stream writes to the map.
            dataSetDtoList.addAll(instances.parallelStream().filter(inst -> inst != null && getCategoryId(inst) != null).map(inst -> {
                DataSetDto dataSetDto = getDataSetFromInstance(inst);
                // If two instances share a category ID, the later put wins, and both surviving
                // DTOs map back to that one instance.
                instanceMap.put(dataSetDto.getCategoryId(), inst);
                return dataSetDto;
            }).collect(Collectors.toList()));
        }
        // The query filters DTOs, not instances, so it can match on category, category ID and
        // display name.
        dataSetDtoList = query.filterList(dataSetDtoList);
        for (DataSetDto dataSetDto : dataSetDtoList) {
            DataSetWrapper<T> wrapper = new DataSetWrapper<>();
            wrapper.setDataSet(dataSetDto);
            // Looks the instance up again by category ID, since filterList returns DTOs only.
            wrapper.setInstance(instanceMap.get(dataSetDto.getCategoryId()));
            dataSetWrappers.add(wrapper);
        }
        return dataSetWrappers;
    }

    /**
     * Returns a list of all instances that can produce a DataSet matching the given
     * query (minus the dataset-specific filtering).
     * 
     * @param query The Query to match the instances to
     * @return List of the instances
     */
    public abstract List<T> getAllInstances(Query query);

    /**
     * Builds and returns a data DTO entry.
     *
     * @param instance
     *            the instance from which to create the data.
     * @param entrySelector
     *            the EntrySelector for building the data set entries.
     * @param category
     *            the category for the entry.
     * @return the data set entry built from the given instance, or null if it has
     *         no values.
     */
    private DataSetDto.Entry createEntry(T instance, DataSetQuery.EntrySelector entrySelector, Category category) {
        DataSetDto.Entry dataEntryDto = new DataSetDto.Entry(entrySelector, category);
        buildEntry(dataEntryDto, instance, entrySelector);
        // Only a null value list counts as no data; subclasses signal "no entry" by leaving values
        // unset.
        if (dataEntryDto.getValues() != null) {
            return dataEntryDto;
        } else {
            return null;
        }
    }

    /**
     * Fills in the given data set entry.
     *
     * @param entryDto
     *            the entry to fill in.
     * @param instance
     *            the instance from which to build the entry.
     * @param entrySelector
     *            the EntrySelector for the entry.
     */
    protected abstract void buildEntry(DataSetDto.Entry entryDto, T instance, DataSetQuery.EntrySelector entrySelector);


    /**
     * A wrapper for returning both the data and the instance from which the
     * data was created.
     *
     * @param <T>
     *            the instance type for building the data sets.
     */
    protected static class DataSetWrapper<T> {
        private DataSetDto dataSetDto;
        private T instance;

        DataSetDto getDataSet() {
            return dataSetDto;
        }

        void setDataSet(DataSetDto dataSetDto) {
            this.dataSetDto = dataSetDto;
        }

        public T getInstance() {
            return instance;
        }

        public void setInstance(T instance) {
            this.instance = instance;
        }
    }

    protected List<DataSetDto.Entry.Value> createSingleValueList(String stringValue, String timestamp) {
        List<DataSetDto.Entry.Value> values = new ArrayList<>();
        DataSetDto.Entry.Value value = new DataSetDto.Entry.Value(stringValue, timestamp);
        values.add(value);
        return values;
    }

    protected List<DataSetDto.Entry.Value> createSingleValueList(String stringValue) {
        // The timestamp is taken when the entry is built, not when the value was read.
        String now = DateTimeUtils.getIso8601TimeStamp(System.currentTimeMillis());
        return createSingleValueList(stringValue, now);
    }

    protected List<DataSetDto.Entry.Value> createCollectionValueList(List<String> collection) {
        List<DataSetDto.Entry.Value> values = new ArrayList<>();
        // A null or empty collection gives an empty list, not null, so createEntry keeps the
        // entry.
        if (CollectionUtils.isNotEmpty(collection)) {
            // All values in the collection share one timestamp.
            String timestamp = DateTimeUtils.getIso8601TimeStamp(System.currentTimeMillis());
            for (String stringValue : collection) {
                DataSetDto.Entry.Value value = new DataSetDto.Entry.Value(stringValue, timestamp);
                values.add(value);
            }
        }
        return values;
    }

    /**
     * A point entry needs a name that is not a built-in entry of this category and no function
     * applied.
     */
    boolean isValidPointEntry(DataSetQuery.EntrySelector entrySelector) {
        return entrySelector.getEntryName() != null
                && !CategoryEntry.categoryHasEntry(entrySelector.getEntryName(), getCategory())
                && entrySelector.getFunction() == null;
    }

    void buildLiveValueEntryFromPointDto(DataSetDto.Entry entryDto, PointDto pointDto, DataSetQuery.EntrySelector entrySelector) {
        if (pointDto != null) {
            PointDto sourcePointDto = pointDto;
            // A proxied point reads its live value, status, ID and limits from the proxy point
            // when one is set.
            if (PointValueSource.PROXY == pointDto.getProxyConfig().getValueSource() && pointDto.getProxyConfig().getProxyPoint() != null) {
                sourcePointDto = pointDto.getProxyConfig().getProxyPoint();
            }
            entryDto.setUnits(pointDto.getUnits() != null ? pointDto.getUnits().getSymbol() : null); // units are always taken from
            // the DB point, not the proxy point.
            if (entrySelector.getTimeframe().equals(DataSetQuery.TimeFrame.NOW)) {
                entryDto.setValues(createSingleValueList(sourcePointDto.getLiveValue()));
            }
            entryDto.setStatus(sourcePointDto.getStatus());
            entryDto.setPointId(sourcePointDto.getId());
            PointDto.AlarmConfig alarmConfig = sourcePointDto.getAlarmConfig();
            PointDto.AlarmConfig warningConfig = sourcePointDto.getWarningConfig();
            // Each limit is copied only when enabled, so disabled limits stay unset on the entry
            // rather than carrying stale numbers.
            if (alarmConfig != null) {
                if (alarmConfig.getLowLimitEnabled()) {
                    entryDto.setAlarmLowLimit(alarmConfig.getLowLimit());
                }
                if (alarmConfig.getHighLimitEnabled()) {
                    entryDto.setAlarmHighLimit(alarmConfig.getHighLimit());
                }
            }
            if (warningConfig != null) {
                if (warningConfig.getLowLimitEnabled()) {
                    entryDto.setWarnLowLimit(warningConfig.getLowLimit());
                }
                if (warningConfig.getHighLimitEnabled()) {
                    entryDto.setWarnHighLimit(warningConfig.getHighLimit());
                }
            }
        }
    }
}
