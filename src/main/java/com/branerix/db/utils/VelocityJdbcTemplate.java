/*
 * Renders SQL text from Velocity templates under /sql on the classpath and runs it through a
 * Spring NamedParameterJdbcTemplate. Each operation first calls merge. Merge copies the parameters
 * into a VelocityContext, renders the template into a PreparedToolContext, and stores that context
 * in a per-thread slot. The rendered SQL then goes either to the named-parameter template with the
 * same parameters as bound values, or to the underlying JdbcTemplate, where a statement setter
 * binds positional values row by row. Velocity's process-wide runtime is set up by init, which the
 * constructor calls.
 */
package com.branerix.db.utils;

import java.io.StringWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.collections.map.HashedMap;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.Velocity;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;
import org.simpleflatmapper.jdbc.spring.ResultSetExtractorImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.ParameterizedPreparedStatementSetter;
import org.springframework.jdbc.core.PreparedStatementCallback;
import org.springframework.jdbc.core.PreparedStatementCreator;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.util.Assert;

public class VelocityJdbcTemplate {

    private static final Logger LOG = LoggerFactory.getLogger(VelocityJdbcTemplate.class);

    /**
     * Prefix for every template lookup: a name "user/find.vm" resolves to the classpath resource
     * /sql/user/find.vm.
     */
    private static final String SUB_DIR = "/sql";

    /**
     * Runs all rendered SQL; its getJdbcTemplate gives the plain JdbcTemplate used by the batch
     * methods that bind with positional setters.
     */
    private NamedParameterJdbcTemplate templateJdbcTemplate;

    // Last merged template context of the current thread
    public static final ThreadLocal<PreparedToolContext> JDBC_CONTEXT = new ThreadLocal<>();

    /**
     * Calling init here means each new instance re-initialises the shared static Velocity runtime.
     */
    public VelocityJdbcTemplate(NamedParameterJdbcTemplate templateJdbcTemplate) {
        this.templateJdbcTemplate = templateJdbcTemplate;
        init();
    }

    /**
     * Configures the static Velocity singleton to load templates from the classpath, so the
     * setting is shared by every instance in the process.
     */
    public void init() {
        Properties p = new Properties();
        p.setProperty("resource.loader", "classpath");
        p.setProperty("classpath.resource.loader.class", ClasspathResourceLoader.class.getName());

        Velocity.init(p);

    }


    /**
     * Runs through delete, which is a plain named-parameter update, so any statement the template
     * renders is executed and its row count is dropped.
     */
    public void execute(String template, SqlParameterSource sqlParameterSource) {
        delete(template, sqlParameterSource);
    }

    /**
     * Each source is rendered and executed as its own statement in array order, not as one JDBC
     * batch.
     */
    public void execute(String template, SqlParameterSource[] sqlParameterSources) {
        for (SqlParameterSource sqlParameterSource : sqlParameterSources) {
            execute(template, sqlParameterSource);
        }
    }


    /**
     * The map both shapes the template and binds named parameters; queryForObject requires exactly
     * one row with one column convertible to Integer.
     */
    public Integer count(String template, Map<String, ?> params) throws SQLException {
        return templateJdbcTemplate.queryForObject(merge(template, params).getSql(), params, Integer.class);
    }

    /**
     * Wraps the object in a one-element list for batchInsert and returns the first generated key;
     * get(0) throws if the driver reports no keys.
     */
    public <T, O> T insert(String templateName, O t, ParameterizedPreparedStatementSetter<O> setter, Class<T> keyType) throws SQLException {
        List<T> result = batchInsert(templateName, Arrays.asList(t), setter, keyType);
        return result.get(0);
    }

    /**
     * The placeholder list holds the single Integer 1, so the batch runs once and the raw setter
     * receives 1 as its row argument.
     */
    public <T> T insert(String templateName, ParameterizedPreparedStatementSetter setter, Class<T> keyType) throws SQLException {
        List<T> result = batchInsert(templateName, Arrays.asList(1), setter, keyType);
        return result.get(0);
    }


    /**
     * Asks the driver for the generated "id" column and returns the key from the holder as an int.
     */
    public Integer insert(String templateName, SqlParameterSource sqlParameterSource) {
        GeneratedKeyHolder keyHolder = new GeneratedKeyHolder();
        templateJdbcTemplate.update(merge(templateName, sqlParameterSource).getSql(), sqlParameterSource, keyHolder, new String[]{"id"});
        return keyHolder.getKey().intValue();
    }

    /**
     * Copies the map into a MapSqlParameterSource so one object serves for both rendering and
     * binding.
     */
    public Number insert(String templateName, Map<String, ?> param) {
        MapSqlParameterSource sqlParameterSource = new MapSqlParameterSource();
        sqlParameterSource.addValues(param);
        return insert(templateName, sqlParameterSource);
    }

    public <T> T query(String templateName, SqlParameterSource sqlParameterSource, ResultSetExtractor<T> mapper) {
        return templateJdbcTemplate.query(merge(templateName, sqlParameterSource).getSql(), sqlParameterSource, mapper);
    }

    public <T> List<T> query(String templateName, Map<String, ?> params, ResultSetExtractorImpl<T> resultSetExtractor) {
        MapSqlParameterSource mapSqlParameterSource = new MapSqlParameterSource();
        mapSqlParameterSource.addValues(params);
        return query(templateName, mapSqlParameterSource, resultSetExtractor);
    }


    /**
     * Renders and binds with an empty map, so the template gets no variables and the SQL can hold
     * no named placeholders.
     */
    public <T> List<T> query(String templateName, RowMapper<T> mapper) {
        return query(templateName, new HashMap<>(), mapper);
    }


    /**
     * queryForList with an element class maps each row's single column to T.
     */
    public <T> List<T> query(String templateName, Map<String, ?> params, Class<T> clazz) {
        return templateJdbcTemplate.queryForList(merge(templateName, params).getSql(), params, clazz);
    }

    public <T> List<T> query(String templateName, Map<String, ?> params, RowMapper<T> mapper) {
        MapSqlParameterSource mapSqlParameterSource = new MapSqlParameterSource();
        mapSqlParameterSource.addValues(params);
        return query(templateName, mapSqlParameterSource, mapper);
    }

    /**
     * merge flattens the source into a map for rendering, while the source itself binds the named
     * parameters.
     */
    public <T> List<T> query(String templateName, SqlParameterSource sqlParameterSource, RowMapper<T> mapper) {
        return templateJdbcTemplate.query(merge(templateName, sqlParameterSource).getSql(), sqlParameterSource, mapper);
    }

    /**
     * Spring throws unless the query yields exactly one row.
     */
    public <T> T queryForObject(String template, SqlParameterSource sqlParameterSource, RowMapper<T> mapper) {
        return templateJdbcTemplate.queryForObject(merge(template, sqlParameterSource).getSql(), sqlParameterSource, mapper);
    }


    /**
     * Renders the template with an empty map, so the SQL text cannot depend on variables.
     */
    public <T, R> List<R> batchInsert(String template, Collection<T> data, ParameterizedPreparedStatementSetter<T> parameterizedPreparedStatementSetter, Class<R> keyClass) throws SQLException {
        return batchInsert(template, new HashMap<>(), data, parameterizedPreparedStatementSetter, keyClass);
    }

    /**
     * Renders the template when Spring obtains a connection, and prepares the statement with
     * RETURN_GENERATED_KEYS. It adds one batch entry per element of data, in iteration order, then
     * collects each generated key from column 1 as keyClass. The list holds whatever keys the
     * driver reports after executeBatch.
     */
    public <T, R> List<R> batchInsert(String template, Map<String, ?> params, Collection<T> data, ParameterizedPreparedStatementSetter<T> parameterizedPreparedStatementSetter, Class<R> keyClass) throws SQLException {
        //Prepare and set parameters
        return templateJdbcTemplate.getJdbcTemplate()
                .execute(
                        new PreparedStatementCreator() {
                            @Override
                            public PreparedStatement createPreparedStatement(Connection connection) throws SQLException {
                                // The creator runs on the calling thread inside execute, so this
                                // merge also updates that thread's JDBC_CONTEXT.
                                return connection.prepareStatement(merge(template, params).getSql(), Statement.RETURN_GENERATED_KEYS);
                            }
                        },
                        preparedStatement -> {
                            for (T o : data) {
                                parameterizedPreparedStatementSetter.setValues(preparedStatement, o);
                                preparedStatement.addBatch();
                            }
                            preparedStatement.executeBatch();
                            ResultSet resultSet = preparedStatement.getGeneratedKeys();
                            List<R> ids = new ArrayList<>();
                            while (resultSet.next()) {
                                // getObject with a target class lets the driver convert the key,
                                // for example a BIGINT id to Long when keyClass is Long.class.
                                ids.add(resultSet.getObject(1, keyClass));
                            }
                            return ids;
                        });
    }

    /**
     * Renders without parameters, so values come only from the positional markers the setter binds
     * for each element; the result is the sum of the per-entry counts.
     */
    public <T> Integer batchDelete(String template, Collection<T> data, ParameterizedPreparedStatementSetter parameterizedPreparedStatementSetter) throws SQLException {
        //Prepare and set parameters
        return templateJdbcTemplate.getJdbcTemplate()
                .execute(
                        (PreparedStatementCreator) connection -> connection.prepareStatement(merge(template).getSql()),
                        preparedStatement -> {
                            for (T o : data) {
                                parameterizedPreparedStatementSetter.setValues(preparedStatement, o);
                                preparedStatement.addBatch();
                            }
                            // Per-entry counts of [1, 0, 2] give 3.
                            return Arrays.stream(preparedStatement.executeBatch()).sum();
                        });
    }


    /**
     * Same as the four-argument batchInsert with keys read as Integer.
     */
    public <T> List<Integer> batchInsert(String template, Collection<T> data, ParameterizedPreparedStatementSetter<T> parameterizedPreparedStatementSetter) throws SQLException {
        return batchInsert(template, data, parameterizedPreparedStatementSetter, Integer.class);
    }

    public <T> List<Integer> batchInsert(String template, Map<String, ?> params, Collection<T> data, ParameterizedPreparedStatementSetter<T> parameterizedPreparedStatementSetter) throws SQLException {
        return batchInsert(template, params, data, parameterizedPreparedStatementSetter, Integer.class);
    }


    /**
     * Renders only from params[0], so every source must need the same SQL text; Assert throws
     * IllegalArgumentException for a null or empty array.
     */
    public void batchInsert(String template, SqlParameterSource[] params) throws SQLException {
        Assert.notEmpty(params, "Params must not be empty");
        templateJdbcTemplate.batchUpdate(merge(template, params[0]).getSql(), params);
    }

    /**
     * Like the batchInsert above, but returns one update count per source in array order.
     */
    public int[] batchUpdate(String template, SqlParameterSource[] params) throws SQLException {
        Assert.notEmpty(params, "Params must not be empty");
        return templateJdbcTemplate.batchUpdate(merge(template, params[0]).getSql(), params);
    }

    public <T> List<T> queryForList(String templateName, Class<T> aClass) {
        // The empty map renders the template without variables and binds no named parameters.
        return templateJdbcTemplate.queryForList(merge(templateName).getSql(), new HashedMap(), aClass);
    }

    public int update(String templateName) {
        return templateJdbcTemplate.update(merge(templateName).getSql(), new HashMap<>());
    }

    public int update(String templateName, Map<String, ?> params) {
        MapSqlParameterSource sqlParameterSource = new MapSqlParameterSource();
        sqlParameterSource.addValues(params);
        return templateJdbcTemplate.update(merge(templateName, sqlParameterSource).getSql(), sqlParameterSource);
    }

    public int update(String templateName, SqlParameterSource sqlParameterSource) {
        return templateJdbcTemplate.update(merge(templateName, sqlParameterSource).getSql(), sqlParameterSource);
    }

    public int delete(String templateName) {
        return delete(templateName, new HashMap<>());
    }

    /**
     * Runs a named-parameter update, so despite the name the template may render any statement.
     */
    public int delete(String templateName, Map<String, ?> params) {
        MapSqlParameterSource sqlParameterSource = new MapSqlParameterSource();
        sqlParameterSource.addValues(params);
        return delete(templateName, sqlParameterSource);
    }

    public int delete(String templateName, SqlParameterSource sqlParameterSource) {
        return templateJdbcTemplate.update(merge(templateName, sqlParameterSource).getSql(), sqlParameterSource);
    }


    /**
     * Renders once without parameters and runs every element as a batch entry on one prepared
     * statement; it returns one count per element in data order and reads no generated keys.
     */
    public <T> int[] update(String template, Collection<T> data, ParameterizedPreparedStatementSetter<T> statementSetter) {
        return templateJdbcTemplate.getJdbcTemplate().execute(merge(template).getSql(), new PreparedStatementCallback<int[]>() {
            @Override
            public int[] doInPreparedStatement(PreparedStatement preparedStatement) throws SQLException, DataAccessException {
                for (T o : data) {
                    statementSetter.setValues(preparedStatement, o);
                    preparedStatement.addBatch();
                }
                return preparedStatement.executeBatch();
            }
        });
    }


    /**
     * Passes an empty map, so the template gets no variables.
     */
    public PreparedToolContext merge(String templateName) {
        return merge(templateName, new HashedMap());
    }


    public PreparedToolContext merge(String templateName, SqlParameterSource sqlParameterSource) {
        // Copies each named value into a HashMap, e.g. a source with id=5 and name="a" becomes
        // {id=5, name=a}; HashMap accepts null values.
        Map<String, Object> params = Arrays.stream(sqlParameterSource.getParameterNames()).collect(HashMap::new, (m, v) -> m.put(v, sqlParameterSource.getValue(v)), HashMap::putAll);
        return merge(templateName, params);
    }


    /**
     * Logs each parameter and the rendered SQL at debug level, then stores the result in
     * JDBC_CONTEXT. Code later on the same thread can read the last SQL and parameters there; each
     * call overwrites the slot and nothing here clears it.
     */
    public PreparedToolContext merge(String templateName, Map<?, ?> params) {
        if (LOG.isDebugEnabled()) {
            if (MapUtils.isNotEmpty(params)) {
                for (Object key : params.keySet()) {
                    LOG.debug(String.format("key: %s value: %s \n", key, params.get(key)));
                }
            }
        }
        // Rendering happens inside the constructor, so Velocity errors such as a missing template
        // surface from this call.
        PreparedToolContext preparedToolContext = new PreparedToolContext(templateName, params);
        LOG.debug(preparedToolContext.getSql());
        JDBC_CONTEXT.set(preparedToolContext);
        return preparedToolContext;
    }

    /**
     * Non-static inner class, so each instance keeps a reference to its enclosing
     * VelocityJdbcTemplate; it holds the rendered SQL together with the map that produced it.
     */
    public class PreparedToolContext {
        private String sql;

        private Map<?, ?> params;

        public PreparedToolContext(String templateName, Map<?, ?> params) {
            VelocityContext context = new VelocityContext();
            if (params != null) {
                // Every key is cast to String, so a map with a non-String key fails with
                // ClassCastException; a null map leaves the context empty.
                params.keySet().stream().forEach(k -> context.put((String) k, params.get(k)));
            }
            StringWriter writer = new StringWriter();
            // Reads the template as UTF-8 from the path under SUB_DIR.
            Velocity.mergeTemplate(SUB_DIR + "/" + templateName, "UTF-8",
                    context, writer);
            writer.flush();
            this.sql = writer.toString();
            // Keeps the caller's map reference as given.
            this.params = params;
        }

        public String getSql() {
            return sql;
        }

        public Map<?, ?> getParams() {
            return params;
        }
    }

}
