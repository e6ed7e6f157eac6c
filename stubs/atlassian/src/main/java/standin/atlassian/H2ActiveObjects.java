package standin.atlassian;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.sal.api.transaction.TransactionCallback;

import net.java.ao.DBParam;
import net.java.ao.Query;
import net.java.ao.RawEntity;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Stand-in for ActiveObjects: each entity interface is a table on H2 (named by its @Table, or its
 * name in upper snake case), each getter/setter pair a column (getTargetNodeId: TARGET_NODE_ID),
 * plus an ID key. Entities are dynamic proxies over a row; where clauses go to H2 as written.
 */
public class H2ActiveObjects implements ActiveObjects {

    private final Connection connection;
    private final ReentrantLock lock = new ReentrantLock();
    private final Set<Class<?>> migrated = ConcurrentHashMap.newKeySet();

    public H2ActiveObjects(String jdbcUrl) throws SQLException {
        this.connection = DriverManager.getConnection(jdbcUrl, "sa", "");
    }

    @Override
    public <T extends RawEntity<K>, K> T create(Class<T> type, DBParam... params) {
        return locked(() -> {
            // The DBParam values are ignored, so the row is inserted with column defaults only;
            // ActiveObjects writes the given values in the insert.
            try (PreparedStatement statement = connection.prepareStatement("INSERT INTO " + table(type) + " DEFAULT VALUES",
                    Statement.RETURN_GENERATED_KEYS)) {
                statement.executeUpdate();
                try (ResultSet keys = statement.getGeneratedKeys()) {
                    keys.next();
                    return load(type, keys.getInt(1));
                }
            }
        });
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends RawEntity<K>, K> T get(Class<T> type, K key) {
        return locked(() -> load(type, ((Number) key).intValue()));
    }

    @Override
    public <T extends RawEntity<K>, K> T[] find(Class<T> type, Query query) {
        StringBuilder sql = new StringBuilder("SELECT * FROM ").append(table(type));
        if (query.getWhereClause() != null) {
            sql.append(" WHERE ").append(query.getWhereClause());
        }
        if (query.getLimit() >= 0) {
            sql.append(" LIMIT ").append(query.getLimit());
        }
        return select(type, sql.toString(), query.getWhereParams());
    }

    @Override
    public void delete(RawEntity<?>... entities) {
        locked(() -> {
            for (RawEntity<?> entity : entities) {
                Row row = (Row) Proxy.getInvocationHandler(entity);
                try (PreparedStatement statement = connection.prepareStatement("DELETE FROM " + table(row.type) + " WHERE ID = ?")) {
                    statement.setInt(1, row.id);
                    statement.executeUpdate();
                }
            }
            return null;
        });
    }

    @Override
    public <K> int deleteWithSQL(Class<? extends RawEntity<K>> type, String criteria, Object... parameters) {
        return locked(() -> {
            try (PreparedStatement statement = connection.prepareStatement("DELETE FROM " + table(type) + " WHERE " + criteria)) {
                bind(statement, parameters);
                return statement.executeUpdate();
            }
        });
    }

    /** Runs the callback in one database transaction, rolled back when it throws. */
    @Override
    public <T> T executeInTransaction(TransactionCallback<T> callback) {
        lock.lock();
        try {
            boolean outer = connection.getAutoCommit();
            if (outer) {
                connection.setAutoCommit(false);
            }
            try {
                T result = callback.doInTransaction();
                if (outer) {
                    connection.commit();
                }
                return result;
            } catch (RuntimeException e) {
                if (outer) {
                    connection.rollback();
                }
                throw e;
            } finally {
                if (outer) {
                    connection.setAutoCommit(true);
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        } finally {
            lock.unlock();
        }
    }

    private <T> T[] select(Class<T> type, String sql, Object[] parameters) {
        return locked(() -> {
            List<T> result = new ArrayList<>();
            try (PreparedStatement statement = connection.prepareStatement(sql)) {
                bind(statement, parameters);
                try (ResultSet rows = statement.executeQuery()) {
                    while (rows.next()) {
                        result.add(proxy(type, rows));
                    }
                }
            }
            @SuppressWarnings("unchecked")
            T[] array = (T[]) Array.newInstance(type, result.size());
            return result.toArray(array);
        });
    }

    private <T> T load(Class<T> type, int id) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement("SELECT * FROM " + table(type) + " WHERE ID = ?")) {
            statement.setInt(1, id);
            try (ResultSet rows = statement.executeQuery()) {
                return rows.next() ? proxy(type, rows) : null;
            }
        }
    }

    private <T> T proxy(Class<T> type, ResultSet rows) throws SQLException {
        Map<String, Object> values = new HashMap<>();
        for (int i = 1; i <= rows.getMetaData().getColumnCount(); i++) {
            values.put(rows.getMetaData().getColumnLabel(i), rows.getObject(i));
        }
        Row row = new Row(type, ((Number) values.get("ID")).intValue(), values);
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, row));
    }

    /** The table of the entity type, created at its first use. */
    private String table(Class<?> type) {
        Table table = type.getAnnotation(Table.class);
        // The name has no AO_ prefix and plugin hash, unlike the table names ActiveObjects makes.
        String name = quote(table != null ? table.value().toUpperCase(Locale.ROOT) : column(type.getSimpleName()));
        // An existing table is never altered, so a column added to the entity later is missing
        // here, while ActiveObjects' migration adds it.
        if (migrated.add(type)) {
            StringBuilder ddl = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(name)
                    .append(" (\"ID\" INT AUTO_INCREMENT PRIMARY KEY");
            columnTypes(type).forEach((column, sqlType) -> ddl.append(", ").append(quote(column)).append(' ').append(sqlType));
            try (Statement statement = connection.createStatement()) {
                statement.execute(ddl.append(')').toString());
            } catch (SQLException e) {
                migrated.remove(type);
                throw new IllegalStateException(e);
            }
        }
        return name;
    }

    private static Map<String, String> columnTypes(Class<?> type) {
        Map<String, String> columns = new LinkedHashMap<>();
        for (Method method : type.getMethods()) {
            String property = property(method.getName());
            if (property == null || method.getParameterCount() != 0 || "ID".equals(column(property))) {
                continue;
            }
            Class<?> returned = method.getReturnType();
            StringLength length = method.getAnnotation(StringLength.class);
            String sqlType;
            if (returned == String.class) {
                sqlType = length != null && length.value() == StringLength.UNLIMITED ? "CLOB" : "VARCHAR(" + (length != null ? length.value() : 255) + ")";
            } else if (Date.class.isAssignableFrom(returned)) {
                sqlType = "TIMESTAMP";
            } else if (returned == boolean.class || returned == Boolean.class) {
                sqlType = returned.isPrimitive() ? "BOOLEAN DEFAULT FALSE" : "BOOLEAN";
            } else if (returned == int.class || returned == Integer.class) {
                sqlType = returned.isPrimitive() ? "INT DEFAULT 0" : "INT";
            } else {
                // Other return types, such as long, double or an enum, get no column here, though
                // ActiveObjects maps them.
                continue;
            }
            columns.put(column(property), sqlType);
        }
        return columns;
    }

    /** The property of a getter or setter name: getTargetNodeId gives TargetNodeId. */
    private static String property(String methodName) {
        if ((methodName.startsWith("get") || methodName.startsWith("set")) && methodName.length() > 3) {
            return methodName.substring(3);
        }
        if (methodName.startsWith("is") && methodName.length() > 2) {
            return methodName.substring(2);
        }
        return null;
    }

    /** Upper snake case: TargetNodeId gives TARGET_NODE_ID, APIToken gives API_TOKEN. */
    static String column(String property) {
        return property.replaceAll("([a-z0-9])([A-Z])", "$1_$2").replaceAll("([A-Z])([A-Z][a-z])", "$1_$2").toUpperCase(Locale.ROOT);
    }

    private static String quote(String identifier) {
        return '"' + identifier + '"';
    }

    private static void bind(PreparedStatement statement, Object[] parameters) throws SQLException {
        for (int i = 0; i < parameters.length; i++) {
            Object value = parameters[i];
            statement.setObject(i + 1, value instanceof Date && !(value instanceof Timestamp)
                    ? new Timestamp(((Date) value).getTime()) : value);
        }
    }

    private interface SqlWork<T> {
        T run() throws SQLException;
    }

    private <T> T locked(SqlWork<T> work) {
        lock.lock();
        try {
            return work.run();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        } finally {
            lock.unlock();
        }
    }

    /** One row: getters read it, setters change it, save() writes the changes. */
    private class Row implements InvocationHandler {
        private final Class<?> type;
        private final int id;
        private final Map<String, Object> values;
        private final Map<String, Object> changed = new LinkedHashMap<>();

        Row(Class<?> type, int id, Map<String, Object> values) {
            this.type = type;
            this.id = id;
            this.values = values;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {
            String name = method.getName();
            switch (name) {
                case "getID":
                    return id;
                case "save":
                    save();
                    return null;
                case "equals":
                    return args[0] != null && Proxy.isProxyClass(args[0].getClass())
                            && Proxy.getInvocationHandler(args[0]) instanceof Row
                            && ((Row) Proxy.getInvocationHandler(args[0])).type == type
                            && ((Row) Proxy.getInvocationHandler(args[0])).id == id;
                case "hashCode":
                    return type.hashCode() * 31 + id;
                case "toString":
                    return type.getSimpleName() + "#" + id;
                default:
            }
            String column = column(property(name));
            if (name.startsWith("set")) {
                values.put(column, args[0]);
                changed.put(column, args[0]);
                return null;
            }
            return convert(values.get(column), method.getReturnType());
        }

        private void save() {
            if (changed.isEmpty()) {
                return;
            }
            locked(() -> {
                List<String> assignments = new ArrayList<>();
                changed.keySet().forEach(column -> assignments.add(quote(column) + " = ?"));
                try (PreparedStatement statement = connection.prepareStatement(
                        "UPDATE " + table(type) + " SET " + String.join(", ", assignments) + " WHERE ID = ?")) {
                    Object[] parameters = changed.values().toArray(new Object[changed.size() + 1]);
                    parameters[changed.size()] = id;
                    bind(statement, parameters);
                    statement.executeUpdate();
                }
                changed.clear();
                return null;
            });
        }
    }

    private static Object convert(Object value, Class<?> type) {
        if (value == null) {
            if (type == boolean.class) {
                return false;
            }
            return type == int.class ? 0 : null;
        }
        if (Date.class == type && value instanceof Date) {
            return new Date(((Date) value).getTime());
        }
        if (value instanceof java.sql.Clob) {
            try {
                java.sql.Clob clob = (java.sql.Clob) value;
                return clob.getSubString(1, (int) clob.length());
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
        }
        if ((type == int.class || type == Integer.class) && value instanceof Number) {
            return ((Number) value).intValue();
        }
        return value;
    }
}
