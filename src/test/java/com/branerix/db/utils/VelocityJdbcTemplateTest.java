/*
 * Each test gets a fresh template over a private H2 database holding the person rows Ann, Bob and
 * Cid, with generated ids 1, 2 and 3. Each test then checks one group of template jobs by their
 * return values and by the names left in the table afterwards.
 */
package com.branerix.db.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.simpleflatmapper.jdbc.spring.JdbcTemplateMapperFactory;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;
import org.springframework.jdbc.datasource.SingleConnectionDataSource;

/**
 * Runs each job of VelocityJdbcTemplate on a private H2 database with the templates under /sql/person.
 */
class VelocityJdbcTemplateTest {

    private VelocityJdbcTemplate template;

    /**
     * Row type for the sfm extractor.
     */
    public static class Person {
        public int id;
        public String name;
    }

    @BeforeEach
    void setUp() throws Exception {
        // The unnamed in-memory database lives only as long as its connection.
        // SingleConnectionDataSource with suppressClose true keeps that one connection open across
        // calls, so the data survives within a test while each setUp starts empty.
        template = new VelocityJdbcTemplate(new NamedParameterJdbcTemplate(new SingleConnectionDataSource("jdbc:h2:mem:", true)));
        template.update("person/create.vm");
        // Ids start at 1 in insertion order, which is why later inserts expect 4, 5 and 6 and Bob
        // has id 2.
        template.batchInsert("person/insert.vm", sources("Ann", "Bob", "Cid"));
    }

    /**
     * Each name becomes a parameter source under the key "name", keeping the argument order.
     */
    private static SqlParameterSource[] sources(String... names) {
        return Arrays.stream(names).map(name -> new MapSqlParameterSource("name", name)).toArray(SqlParameterSource[]::new);
    }

    /**
     * The assertions compare this list by order, so they rely on names.vm returning rows in
     * insertion order.
     */
    private List<String> names() {
        return template.queryForList("person/names.vm", String.class);
    }

    @Test
    void mergeRendersTheFilterOnlyWithItsParameter() {
        // Without a name parameter, find.vm renders no WHERE clause; with one, it renders the
        // named-parameter filter.
        assertFalse(template.merge("person/find.vm").getSql().contains("WHERE"));
        String sql = template.merge("person/find.vm", Collections.singletonMap("name", "Ann")).getSql();
        assertTrue(sql.contains("WHERE name = :name"));
        // merge leaves the SQL it last rendered in JDBC_CONTEXT, and the test reads it back to
        // confirm they match.
        assertEquals(sql, VelocityJdbcTemplate.JDBC_CONTEXT.get().getSql());
    }

    @Test
    void executeRunsOneSourceOrEachOfMany() {
        template.execute("person/insert.vm", new MapSqlParameterSource("name", "Dan"));
        // The array overload runs the statement once per source, so Eve and Fay are added after
        // Dan.
        template.execute("person/insert.vm", sources("Eve", "Fay"));
        assertEquals(Arrays.asList("Ann", "Bob", "Cid", "Dan", "Eve", "Fay"), names());
    }

    @Test
    void insertReturnsTheGeneratedId() throws Exception {
        // The Map overload returns a boxed Integer, hence intValue. add.vm binds its value by
        // position through the setter, with Integer.class as the key type.
        assertEquals(4, template.insert("person/insert.vm", new MapSqlParameterSource("name", "Dan")));
        assertEquals(5, template.insert("person/insert.vm", Collections.singletonMap("name", "Eve")).intValue());
        assertEquals(6, template.insert("person/add.vm", "Fay", (ps, name) -> ps.setString(1, name), Integer.class));
        assertEquals(Arrays.asList("Ann", "Bob", "Cid", "Dan", "Eve", "Fay"), names());
    }

    @Test
    void batchInsertReturnsKeysInOrderAndRefusesAnEmptyBatch() throws Exception {
        // Keys come back in list order, one per element, continuing from 3.
        assertEquals(Arrays.asList(4, 5), template.batchInsert("person/add.vm", Arrays.asList("Dan", "Eve"), (ps, name) -> ps.setString(1, name)));
        assertEquals(Arrays.asList("Ann", "Bob", "Cid", "Dan", "Eve"), names());
        // An empty batch is refused rather than returning an empty list.
        assertThrows(IllegalArgumentException.class, () -> template.batchInsert("person/insert.vm", new SqlParameterSource[0]));
    }

    @Test
    void countFiltersOnlyWithItsParameter() throws Exception {
        // An empty map counts all three rows; a name narrows the count to the single match.
        assertEquals(3, template.count("person/count.vm", new HashMap<>()));
        assertEquals(1, template.count("person/count.vm", Collections.singletonMap("name", "Bob")));
    }

    @Test
    void queryMapsRowsEachWay() {
        Map<String, Object> bob = Collections.singletonMap("name", "Bob");
        assertEquals(Arrays.asList("Ann", "Bob", "Cid"), template.query("person/find.vm", (rs, i) -> rs.getString("name")));
        // The sfm extractor fills Person's public fields from matching column names, and the Bob
        // filter leaves one row with id 2.
        List<Person> people = template.query("person/find.vm", bob, JdbcTemplateMapperFactory.newInstance().newResultSetExtractor(Person.class));
        assertEquals(1, people.size());
        assertEquals(2, people.get(0).id);
        // String.class maps a single-column result straight to values.
        assertEquals(Arrays.asList("Ann", "Bob", "Cid"), template.query("person/names.vm", new HashMap<>(), String.class));
        assertEquals(Integer.valueOf(3), template.queryForObject("person/find.vm", new MapSqlParameterSource("name", "Cid"), (rs, i) -> rs.getInt("id")));
    }

    @Test
    void updateReturnsItsCountsAndChangesTheRows() throws Exception {
        Map<String, Object> first = new HashMap<>();
        first.put("id", 1);
        first.put("name", "Al");
        assertEquals(1, template.update("person/rename.vm", first));
        assertEquals(1, template.update("person/rename.vm", new MapSqlParameterSource("id", 2).addValue("name", "Bo")));
        // Counts are per source in the same order; id 9 matches no row, so its count is 0.
        assertArrayEquals(new int[]{1, 0}, template.batchUpdate("person/rename.vm", new SqlParameterSource[]{
                new MapSqlParameterSource("id", 3).addValue("name", "Cy"), new MapSqlParameterSource("id", 9).addValue("name", "No")}));
        assertEquals(Arrays.asList("Al", "Bo", "Cy"), names());
        // rename-each.vm binds the new name first and the id second, so setter order must follow
        // that.
        assertArrayEquals(new int[]{1, 1}, template.update("person/rename-each.vm", Arrays.asList(1, 3), (ps, id) -> {
            ps.setString(1, "P" + id);
            ps.setInt(2, id);
        }));
        assertEquals(Arrays.asList("P1", "Bo", "P3"), names());
    }

    @Test
    void deleteAndBatchDeleteRemoveTheRows() throws Exception {
        // The result is the total of rows removed: ids 1 and 3 exist and 9 does not, giving 2.
        assertEquals(2, template.batchDelete("person/delete-each.vm", Arrays.asList(1, 3, 9), (ps, id) -> ps.setObject(1, id)));
        assertEquals(Collections.singletonList("Bob"), names());
        // Bob, id 2, is the last row, so the table ends empty.
        assertEquals(1, template.delete("person/delete.vm", Collections.singletonMap("id", 2)));
        assertEquals(Collections.emptyList(), names());
    }
}
