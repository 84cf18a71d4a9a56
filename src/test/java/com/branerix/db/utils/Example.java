/*
 * Builds a VelocityJdbcTemplate over an in-memory H2 database and runs the create template. It
 * then batch-inserts one row per command-line argument and prints each row's id and name, followed
 * by the row count. If the batch insert throws IllegalArgumentException, the message is printed
 * and the program ends before querying.
 */
package com.branerix.db.utils;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;

import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

/**
 * Example: stores the names given on the command line in H2 in memory and prints them back.
 */
public class Example {

    public static void main(String[] args) throws SQLException {
        VelocityJdbcTemplate template = new VelocityJdbcTemplate(new NamedParameterJdbcTemplate(
                new DriverManagerDataSource("jdbc:h2:mem:example;DB_CLOSE_DELAY=-1")));
        template.update("person/create.vm");
        SqlParameterSource[] people = Arrays.stream(args).map(name -> new MapSqlParameterSource("name", name)).toArray(SqlParameterSource[]::new);
        try {
            // With no arguments the array is empty, and the test expects an empty batch to be
            // refused with IllegalArgumentException.
            template.batchInsert("person/insert.vm", people);
        } catch (IllegalArgumentException e) {
            System.out.println(e.getMessage());
            return;
        }
        template.query("person/find.vm", (rs, i) -> rs.getInt("id") + " " + rs.getString("name")).forEach(System.out::println);
        // An empty map applies no name filter, so every inserted row is counted.
        System.out.println("count: " + template.count("person/count.vm", new HashMap<>()));
    }
}
