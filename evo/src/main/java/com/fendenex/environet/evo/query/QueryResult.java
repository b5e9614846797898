package com.fendenex.environet.evo.query;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;

/**
 * One page of query results and the number of entries that matched before paging.
 */
@Data
@XmlRootElement
public class QueryResult<T> {
    private int totalCount;
    private List<T> results = new ArrayList<>();
}
