package com.branerix.db.utils.api;

/**
 * UPDATE Model API
 */
public interface UpdateModel<MODEL> extends UpdateModelDao<MODEL> {
}
