package com.branerix.db.utils.api;

/**
 * Model Filter
 */
public interface Filter {
}
