/*
 * Counts the models selected by a data graph typed by filter F, reporting failures as
 * DataException.
 */
package com.branerix.db.utils.api;

import com.branerix.db.utils.exception.DataException;
import com.branerix.db.utils.graph.DataGraph;

/**
 * COUNT Model
 */
public interface CountModel<F extends Filter> {
    Integer count(DataGraph<F> dataGraph) throws DataException;
}
