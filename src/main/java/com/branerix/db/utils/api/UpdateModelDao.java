/*
 * Updates models in batches; the default single update wraps the model in a one-element list and
 * returns batchUpdate's count.
 */
package com.branerix.db.utils.api;

import com.branerix.db.utils.exception.DataException;

import java.util.Arrays;
import java.util.Collection;

/**
 * UPDATE Model API
 */
@Deprecated
public interface UpdateModelDao<MODEL> {
    /**
     * UPDATE only.
     */
    int batchUpdate(Collection<MODEL> models) throws DataException;

    /**
     * UPDATE one only.
     */
    default int update(MODEL m) throws DataException {
        return batchUpdate(Arrays.asList(m));
    }
}
