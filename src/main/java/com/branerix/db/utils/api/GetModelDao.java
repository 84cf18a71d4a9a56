/*
 * Fetches models by filter with offset and limit paging. The default get reads from offset 0 with
 * limit Integer.MAX_VALUE and returns null when nothing matches. It throws DataException
 * "Incorrect result", without the count, when more than one model comes back.
 */
package com.branerix.db.utils.api;

import com.branerix.db.utils.exception.DataException;

import java.util.Collection;

import org.apache.commons.collections.CollectionUtils;

/**
 * GET API
 */
@Deprecated
public interface GetModelDao<FILTER, MODEL> {
    Collection<MODEL> batchGet(FILTER f, int offset, int limit) throws DataException;

    default MODEL get(FILTER f) throws DataException {
        Collection<MODEL> models = batchGet(f, 0, Integer.MAX_VALUE);
        if (!CollectionUtils.isEmpty(models) && models.size() != 1) {
            throw new DataException("Incorrect result");
        }
        return CollectionUtils.isEmpty(models) ? null : models.iterator().next();
    }
}
