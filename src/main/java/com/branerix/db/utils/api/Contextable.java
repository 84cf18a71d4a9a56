/*
 * A filter that can also expose its values as a name-to-object map.
 */
package com.branerix.db.utils.api;

import java.util.Map;

/**
 * Expose filter API
 */
public interface Contextable extends Filter {
    Map<String, Object> toParamContext();
}
