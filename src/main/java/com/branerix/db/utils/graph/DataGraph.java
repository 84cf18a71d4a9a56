package com.branerix.db.utils.graph;

import com.branerix.db.utils.api.Filter;

/**
 * Data Graph built from a filter
 */
public class DataGraph<F extends Filter> {

    private F filter;

    public DataGraph(F filter) {
        this.filter = filter;
    }

    public F getFilter() {
        return filter;
    }
}
