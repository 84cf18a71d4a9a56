package com.branerix.db.utils.api;

/**
 * INSERT Model API
 */
public interface InsertModel<MODEL, ID> extends InsertModelDao<MODEL, ID> {
}
