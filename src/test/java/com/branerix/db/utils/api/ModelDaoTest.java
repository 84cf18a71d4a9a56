/*
 * NameDao implements only the batch methods of CommonModelDao over an in-memory name list. The
 * tests call the single-item defaults get, insert, update and delete, plus GetModel and
 * GetGraphModelDao built as lambdas over batchGet. They expect get to return the single match,
 * null on none and a DataException when several match. They expect insert to return the first id
 * or null, and update and delete to pass a one-element list to their batch.
 */
package com.branerix.db.utils.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.branerix.db.utils.exception.DataException;
import com.branerix.db.utils.graph.DataGraph;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * Runs the single-item defaults of api/ through a caller's implementations over a list of names.
 */
class ModelDaoTest {

    /**
     * Matches the names that start with a prefix.
     */
    private static class Prefix implements Filter {
        /**
         * Read directly by the GetModel lambda through graph.getFilter().
         */
        private final String prefix;

        Prefix(String prefix) {
            this.prefix = prefix;
        }
    }

    /**
     * Ids are list indexes; a name already in the list is not inserted again.
     */
    private static class NameDao extends CommonModelDao<String, String, Integer> {
        /**
         * "A" matches one name, "B" matches two (Bob and Ben) and "Z" matches none, which covers
         * each case of get.
         */
        private final List<String> names = new ArrayList<>(Arrays.asList("Ann", "Bob", "Ben"));
        /**
         * Holds the collection last handed to batchUpdate or batchDelete, so tests can see what
         * the single-item defaults passed on.
         */
        private Collection<?> lastBatch;

        @Override
        public Collection<String> batchGet(String prefix, int offset, int limit) {
            // Offset and limit are ignored; every name with the prefix is returned.
            return names.stream().filter(name -> name.startsWith(prefix)).collect(Collectors.toList());
        }

        @Override
        public List<Integer> batchInsert(List<String> models) {
            List<Integer> ids = new ArrayList<>();
            for (String model : models) {
                // Names already present are skipped, so the id list can be shorter than models or
                // empty. Each id is the new element's index; for example, Cid is appended after
                // three names and gets 3.
                if (!names.contains(model)) {
                    names.add(model);
                    ids.add(names.size() - 1);
                }
            }
            return ids;
        }

        @Override
        public int batchUpdate(Collection<String> models) {
            lastBatch = models;
            return models.size();
        }

        @Override
        public int batchDelete(List<Integer> ids) {
            lastBatch = ids;
            return ids.size();
        }
    }

    @Test
    void getReturnsTheOneMatchNullOnNoneAndRefusesMore() throws Exception {
        NameDao dao = new NameDao();
        // The limit of Integer.MAX_VALUE asks for all matches, which the default get needs in
        // order to detect more than one.
        GetModel<String, Prefix> model = graph -> dao.batchGet(graph.getFilter().prefix, 0, Integer.MAX_VALUE);
        // The graph argument is ignored; only the prefix reaches batchGet.
        GetGraphModelDao<String, String> graphDao = (graph, prefix, offset, limit) -> dao.batchGet(prefix, offset, limit);
        DataGraph<Prefix> graph = new DataGraph<>(new Prefix("A"));

        assertEquals("Ann", dao.get("A"));
        assertNull(dao.get("Z"));
        // "B" returns Bob and Ben, so get refuses to pick one.
        assertThrows(DataException.class, () -> dao.get("B"));
        assertEquals("Ann", model.get(graph));
        assertNull(model.get(new DataGraph<>(new Prefix("Z"))));
        assertThrows(DataException.class, () -> model.get(new DataGraph<>(new Prefix("B"))));
        assertEquals("Ann", graphDao.get(graph, "A"));
        assertNull(graphDao.get(graph, "Z"));
        assertThrows(DataException.class, () -> graphDao.get(graph, "B"));
    }

    @Test
    void insertReturnsTheFirstIdOrNullWhenTheBatchReturnsNone() throws Exception {
        NameDao dao = new NameDao();
        assertEquals(3, dao.insert("Cid"));
        // Ann is already in the list, so batchInsert returns an empty list and insert yields null.
        assertNull(dao.insert("Ann"));
    }

    @Test
    void updateAndDeleteHandOneElementToTheirBatch() throws Exception {
        NameDao dao = new NameDao();
        assertEquals(1, dao.update("Bob"));
        assertEquals(Collections.singletonList("Bob"), dao.lastBatch);
        // The 1 is the size of the one-element id list that batchDelete returns, not a count of
        // removed names.
        assertEquals(1, dao.delete(2));
        assertEquals(Collections.singletonList(2), dao.lastBatch);
    }
}
