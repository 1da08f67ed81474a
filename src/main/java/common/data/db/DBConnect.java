/*
 * Runs queries and updates on the database named by a datakey, which defaults to "default". Every
 * public method goes through run. run takes a pooled connection, hands it to a Work lambda,
 * commits on success, rolls back on SQLException and always gives the connection back to the pool.
 * Query results are copied into Rows before the connection is returned, so they can be used after
 * it.
 */
package common.data.db;

import common.YosException;
import common.data.Row;
import common.data.Rows;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

/**
 * Runs SQL on the database of a datakey. Each call takes a connection from the pool, commits or
 * rolls back, and hands the connection back.
 */
public class DBConnect {
    /**
     * Static, so all DBConnect instances borrow from one pool.
     */
    private static final DBConnectPool pool = new DBConnectPool();
    private final String datakey;

    public DBConnect() {
        this("default");
    }

    public DBConnect(String datakey) {
        this.datakey = datakey;
    }

    /**
     * One unit of work on the borrowed connection. Any SQLException it throws leads to a rollback.
     */
    private interface Work<T> {
        T run(Connection connection) throws SQLException;
    }

    private <T> T run(Work<T> work) throws YosException {
        DBConnectPool.YosConnection yosConnection = pool.getConnect(datakey);
        Connection connection = yosConnection.getConnection();
        try {
            T result = work.run(connection);
            connection.commit();
            return result;
        } catch (SQLException e) {
            try {
                connection.rollback();
            } catch (SQLException e2) {
                e.addSuppressed(e2);
            }
            // The message is prefixed with the datakey, as in other: followed by the driver's
            // text.
            throw new YosException(datakey + ": " + e.getMessage());
        } finally {
            // In finally, so the connection goes back to the pool whether the work committed or
            // failed.
            pool.close(yosConnection);
        }
    }

    private static PreparedStatement prepare(Connection connection, String sql, Object[] params) throws SQLException {
        PreparedStatement statement = connection.prepareStatement(sql);
        // JDBC parameters are 1-based, so params[0] binds to the first ?.
        for (int i = 0; i < params.length; i++) {
            statement.setObject(i + 1, params[i]);
        }
        return statement;
    }

    public Rows runSqlQuery(String sql, Object... params) throws YosException {
        return run(connection -> {
            try (PreparedStatement statement = prepare(connection, sql, params);
                 ResultSet resultSet = statement.executeQuery()) {
                ResultSetMetaData meta = resultSet.getMetaData();
                Rows rows = new Rows();
                while (resultSet.next()) {
                    Row row = new Row();
                    for (int i = 1; i <= meta.getColumnCount(); i++) {
                        // Keys are column labels, so select x as v is read back as v. Two columns
                        // with the same label keep only the last value.
                        row.put(meta.getColumnLabel(i), resultSet.getObject(i));
                    }
                    rows.add(row);
                }
                return rows;
            }
        });
    }

    public void runSqlUpdate(String sql, Object... params) throws YosException {
        run(connection -> {
            try (PreparedStatement statement = prepare(connection, sql, params)) {
                // The update count is returned only to satisfy Work; runSqlUpdate discards it.
                return statement.executeUpdate();
            }
        });
    }

    /**
     * Runs the list in one transaction: committed, or rolled back whole when one fails.
     */
    public void runSqlUpdate(ArrayList<String> sqllist) throws YosException {
        run(connection -> {
            try (Statement statement = connection.createStatement()) {
                for (String sql : sqllist) {
                    // Statements run in list order. The commit in run follows only after every one
                    // succeeds.
                    statement.executeUpdate(sql);
                }
                return null;
            }
        });
    }

    public String getDBName() throws YosException {
        // The catalog of the borrowed connection, that is, the database this datakey actually
        // reaches.
        return run(Connection::getCatalog);
    }

    /**
     * The primary-key column of a table of this connection's database.
     */
    public String getUniqueColumnName(String table_name) throws YosException {
        // database() limits the lookup to this datakey's schema. With a composite key, only the
        // first row returned is used.
        Rows rows = runSqlQuery("select column_name as uniquecolumn from INFORMATION_SCHEMA.COLUMNS"
                + " where table_schema=database() and table_name=? and column_key='PRI'", table_name);
        if (rows.isEmpty()) {
            throw new YosException(table_name + " has no primary key");
        }
        return rows.get(0).getString("uniquecolumn");
    }
}
