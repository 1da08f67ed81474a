/*
 * Creates the insert and delete builders and quotes literals. The delete builder queries the
 * table's primary key when it is created.
 */
package common.data;

import common.YosException;
import common.data.db.DBConnect;

public class SQLFactory {
    public static InsertSQL createInsertSQL(DBConnect dbConnect, String table_name) {
        return new InsertSQL(dbConnect, table_name);
    }

    public static DeleteSQL createDeleteSQL(DBConnect dbConnect, String table_name) throws YosException {
        return new DeleteSQL(table_name, dbConnect.getUniqueColumnName(table_name));
    }

    /**
     * A string literal, its quotes and backslashes escaped.
     */
    public static String quote(String value) {
        // Backslashes are doubled before quotes, so the added quote escapes are not doubled again:
        // it's becomes 'it''s'.
        return "'" + value.replace("\\", "\\\\").replace("'", "''") + "'";
    }
}
