/*
 * Fetches models for a raw data graph and a filter, with offset and limit paging. The default get
 * asks batchGet for offset 0 and limit Integer.MAX_VALUE. It returns null for a null or empty
 * result and the single model for a one-element result. For larger results it throws DataException
 * with the count, e.g. "Expect 1 actual 3".
 */
package com.branerix.db.utils.api;

import com.branerix.db.utils.exception.DataException;
import com.branerix.db.utils.graph.DataGraph;

import java.util.Collection;

import org.apache.commons.collections.CollectionUtils;

/**
 * Data Graph required
 */
@Deprecated
public interface GetGraphModelDao<FILTER, MODEL> {
    Collection<MODEL> batchGet(DataGraph dataGraph, FILTER filter, int offset, int limit) throws DataException;

    default MODEL get(DataGraph dataGraph, FILTER f) throws DataException {
        Collection<MODEL> models = batchGet(dataGraph, f, 0, Integer.MAX_VALUE);
        if (!CollectionUtils.isEmpty(models) && models.size() != 1) {
            throw new DataException(String.format("Incorrect result. Expect 1 actual %s", models.size()));
        }
        return CollectionUtils.isEmpty(models) ? null : models.iterator().next();
    }
}
