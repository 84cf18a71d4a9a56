package com.branerix.db.utils.update;

import java.util.Map;

/**
 *
 * Interface that enables objects that implement it to produce a raw Map request structure
 *
 */
public interface MapSerialisable {

    /**
     * The method responsible for creating the Map request structure.
     *
     * @return
     *
     * map Parameters.
     */
    Map<String, Object> getRawMapRequest();

}
