package com.branerix.db.utils.update;

/**
 * Update condition
 */
public interface DefineCondition<T> {
}
