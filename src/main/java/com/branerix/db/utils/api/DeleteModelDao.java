/*
 * Deletes models by id in batches; the default single delete wraps the id in a one-element list
 * and returns batchDelete's count.
 */
package com.branerix.db.utils.api;

import com.branerix.db.utils.exception.DataException;

import java.util.Arrays;
import java.util.List;

/**
 * DELETE Model API
 */
@Deprecated
public interface DeleteModelDao<ID> {
    /**
     * DELETE
     */
    int batchDelete(List<ID> ids) throws DataException;

    /**
     * DELETE one
     */
    default int delete(ID i) throws DataException {
        return batchDelete(Arrays.asList(i));
    }
}
