/*
 * Builds the data graph for a given filter; implementations may throw any exception.
 */
package com.branerix.db.utils.api;

import com.branerix.db.utils.graph.DataGraph;

/**
 * Data Graph
 */
public interface Graphable<F extends Filter> {
    DataGraph<F> graph(F filter)throws Exception;
}
