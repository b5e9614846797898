/*
 * Sends a data set query to the builder for its category and wraps the returned list in a
 * QueryResult. A null query, a missing category, or a category with no builder here fails with
 * InvalidParameterException before any builder runs. Circuit, device, group, rack and tenant are
 * the categories handled.
 */
package com.fendenex.environet.evo.analytics.svc;

import com.fendenex.environet.evo.analytics.jaxrs.dto.DataSetDto;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.locale.svc.MessageKeys;
import com.fendenex.environet.evo.query.DataSetQuery;
import com.fendenex.environet.evo.query.QueryResult;

import java.util.List;

import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

/**
 * Data sets of any category, built by the category's builder.
 */
@Service
public class DataSetService {

    private final CircuitDtoBuilder circuitDtoBuilder;
    private final DeviceDtoBuilder deviceDtoBuilder;
    private final GroupDtoBuilder groupDtoBuilder;
    private final RackDtoBuilder rackDtoBuilder;
    private final TenantDtoBuilder tenantDtoBuilder;

    public DataSetService(@Lazy CircuitDtoBuilder circuitDtoBuilder, @Lazy DeviceDtoBuilder deviceDtoBuilder,
                          @Lazy GroupDtoBuilder groupDtoBuilder, @Lazy RackDtoBuilder rackDtoBuilder,
                          @Lazy TenantDtoBuilder tenantDtoBuilder) {
        this.circuitDtoBuilder = circuitDtoBuilder;
        this.deviceDtoBuilder = deviceDtoBuilder;
        this.groupDtoBuilder = groupDtoBuilder;
        this.rackDtoBuilder = rackDtoBuilder;
        this.tenantDtoBuilder = tenantDtoBuilder;
    }

    public QueryResult<DataSetDto> getDataSets(DataSetQuery dataSetQuery) {
        if (dataSetQuery == null) {
            throw new InvalidParameterException(MessageKeys.ANALYTICS_NULL_DATA_SET_QUERY);
        }
        if (dataSetQuery.getCategory() == null) {
            throw new InvalidParameterException(MessageKeys.ANALYTICS_MISSING_CATEGORY);
        }
        List<DataSetDto> dataSets;
        switch (dataSetQuery.getCategory()) {
            case CIRCUIT:
                dataSets = circuitDtoBuilder.getDataSets(dataSetQuery);
                break;
            case DEVICE:
                dataSets = deviceDtoBuilder.getDataSets(dataSetQuery);
                break;
            case GROUP:
                dataSets = groupDtoBuilder.getDataSets(dataSetQuery);
                break;
            case RACK:
                dataSets = rackDtoBuilder.getDataSets(dataSetQuery);
                break;
            case TENANT:
                dataSets = tenantDtoBuilder.getDataSets(dataSetQuery);
                break;
            // Reached by any Category constant not listed above, so such a category is refused
            // instead of yielding an empty result.
            default:
                throw new InvalidParameterException(MessageKeys.ANALYTICS_INVALID_DATA_SET_CATEGORY);
        }
        QueryResult<DataSetDto> result = new QueryResult<>();
        result.setResults(dataSets);
        // The total is the size of the whole list from the builder, because no paging is applied
        // here.
        result.setTotalCount(dataSets.size());
        return result;
    }
}
