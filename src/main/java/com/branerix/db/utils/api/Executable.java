package com.branerix.db.utils.api;

import java.util.function.Supplier;

/**
 * Functional executable representation
 */
public interface Executable {
    <T> T execute(Supplier<T> supplier);
}
