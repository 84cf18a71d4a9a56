/*
 * Counting contract that takes a raw data graph plus a separate filter, instead of one graph typed
 * by its filter.
 */
package com.branerix.db.utils.api;

import com.branerix.db.utils.exception.DataException;
import com.branerix.db.utils.graph.DataGraph;

@Deprecated
public interface CountModelDao<F extends Filter> {
    Integer count(DataGraph dataGraph, F f) throws DataException;
}
