package com.branerix.db.utils.api;

/**
 * DELETE Model API
 */
public interface DeleteModel<ID> extends DeleteModelDao<ID>{

}
