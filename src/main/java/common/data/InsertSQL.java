/*
 * Collects column values in put order and either runs them as a parameterized insert or renders
 * them as literal statement text. Both paths share sql, which keeps the names and values aligned
 * because LinkedHashMap iterates in insertion order. insert sends placeholders plus the value
 * array to DBConnect.runSqlUpdate, while getSQL turns each value into an SQL literal.
 */
package common.data;

import common.YosException;
import common.data.db.DBConnect;

import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HexFormat;
import java.util.LinkedHashMap;

public class InsertSQL {
    private final DBConnect dbConnect;
    private final String table_name;
    /**
     * Setting a column twice replaces its value but keeps its first position.
     */
    private final LinkedHashMap<String, Object> values = new LinkedHashMap<>();

    InsertSQL(DBConnect dbConnect, String table_name) {
        this.dbConnect = dbConnect;
        this.table_name = table_name;
    }

    public InsertSQL setValue(String column, Object value) {
        values.put(column, value);
        return this;
    }

    private String sql(Iterable<String> valuelist) {
        return "insert into " + table_name + " (`" + String.join("`,`", values.keySet()) + "`) values ("
                + String.join(",", valuelist) + ")";
    }

    public void insert() throws YosException {
        // nCopies gives one ? per column, so three columns yield values (?,?,?), bound in the same
        // order as the keys.
        dbConnect.runSqlUpdate(sql(Collections.nCopies(values.size(), "?")), values.values().toArray());
    }

    /**
     * The statement with its values written as literals, the table name between spaces.
     */
    public String getSQL() {
        ArrayList<String> literals = new ArrayList<>();
        for (Object value : values.values()) {
            if (value == null) {
                literals.add("null");
            } else if (value instanceof Boolean) {
                // Booleans become 1 or 0, matching smallint flag columns.
                literals.add((Boolean) value ? "1" : "0");
            } else if (value instanceof byte[]) {
                // Byte arrays become hex literals, so bytes 0A FF give x'0aff'.
                literals.add("x'" + HexFormat.of().formatHex((byte[]) value) + "'");
            } else if (value instanceof LocalDateTime) {
                // Date-times are written in Timestamp form, for example '2020-01-02 03:04:05.0'.
                literals.add(SQLFactory.quote(Timestamp.valueOf((LocalDateTime) value).toString()));
            } else {
                literals.add(SQLFactory.quote(value.toString()));
            }
        }
        return sql(literals);
    }
}
