/*
 * Pairs a model of type T with a DefineCondition, each exposed through a getter.
 */
package com.branerix.db.utils.update;

@SuppressWarnings("rawtypes")
public interface NullableUpdater<T> {
	
	T getModel();
	DefineCondition getDefineCondition();

}
