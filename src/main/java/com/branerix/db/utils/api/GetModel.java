/*
 * Fetches models described by a data graph typed by filter F. The default get returns null for a
 * null or empty result and the only element for one result. It throws DataException carrying the
 * count otherwise, e.g. "Expect 1 actual 2".
 */
package com.branerix.db.utils.api;

import com.branerix.db.utils.exception.DataException;
import com.branerix.db.utils.graph.DataGraph;

import java.util.Collection;

import org.apache.commons.collections.CollectionUtils;

/**
 * GET API
 */
public interface GetModel<M, F extends Filter> {
    Collection<M> batchGet(DataGraph<F> dataGraph) throws DataException;

    default M get(DataGraph<F> dataGraph) throws DataException {
        Collection<M> models = batchGet(dataGraph);
        if (!CollectionUtils.isEmpty(models) && models.size() != 1) {
            throw new DataException(String.format("Incorrect result. Expect 1 actual %s", models.size()));
        }
        return CollectionUtils.isEmpty(models) ? null : models.iterator().next();
    }
}
