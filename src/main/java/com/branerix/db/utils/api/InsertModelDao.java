/*
 * Inserts models in batches and returns their ids. The default single insert wraps the model in a
 * one-element list and returns the first id, or null when batchInsert returns null or an empty
 * list.
 */
package com.branerix.db.utils.api;

import com.branerix.db.utils.exception.DataException;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;

/**
 * INSERT Model API
 */
@Deprecated
public interface InsertModelDao<MODEL, ID> {
    List<ID> batchInsert(List<MODEL> models) throws DataException;

    /**
     * INSERT one
     */
    default ID insert(MODEL model) throws DataException {
        List<ID> ids = batchInsert(Arrays.asList(model));
        return CollectionUtils.isEmpty(ids) ? null : ids.iterator().next();
    }
}
