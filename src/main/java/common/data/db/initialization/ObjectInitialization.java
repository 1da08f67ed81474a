/*
 * Prepares the database in two stages. First it runs each statement in the schema.sql resource.
 * Then, for each definition, it creates the table only if it is absent, records its columns in
 * sys_objectcols and calls the definition's DataInit. Existing tables are skipped entirely, so a
 * repeated initialize creates no table and adds no sys_objectcols rows.
 */
package common.data.db.initialization;

import common.YosException;
import common.data.InsertSQL;
import common.data.SQLFactory;
import common.data.db.DBConnect;
import common.data.db.initialization.base.YosObject;
import common.data.db.initialization.base.YosObjectCol;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * Creates the framework tables of schema.sql and the tables of the registered definitions when
 * they are missing.
 */
public class ObjectInitialization {
    private final DBConnect dbConnect = new DBConnect();

    public void initialize(YosObject... yosObjects) throws YosException {
        try (InputStream in = ObjectInitialization.class.getClassLoader().getResourceAsStream("schema.sql")) {
            // The text is split at each semicolon and each piece runs in its own transaction.
            // Blank pieces, such as the one after the final semicolon, are skipped.
            for (String sql : new String(in.readAllBytes(), StandardCharsets.UTF_8).split(";")) {
                if (!sql.isBlank()) {
                    dbConnect.runSqlUpdate(sql);
                }
            }
        } catch (IOException e) {
            throw new YosException("schema.sql: " + e.getMessage());
        }
        for (YosObject yosObject : yosObjects) {
            createTable(yosObject);
        }
    }

    private void createTable(YosObject yosObject) throws YosException {
        // The table is named after the definition's simple class name, for example
        // sys_dataarchiving.
        String table_name = yosObject.getClass().getSimpleName();
        if (!dbConnect.runSqlQuery("select table_name from INFORMATION_SCHEMA.TABLES where table_schema=database() and table_name=?",
                table_name).isEmpty()) {
            return;
        }
        // The key column always comes first as an auto-increment bigint primary key and is not
        // part of table_cols.
        StringBuilder sql = new StringBuilder("create table " + table_name + " (`" + yosObject.uniquecolumn().name
                + "` bigint not null auto_increment primary key");
        ArrayList<YosObjectCol> table_cols = yosObject.table_cols();
        for (YosObjectCol col : table_cols) {
            // Each column adds its name, a type such as varchar(30), an optional default and a
            // quoted comment.
            sql.append(", `").append(col.name).append("` ").append(col.getTypeSQL())
                    .append(col.defaultvalue == null ? "" : " default " + col.defaultvalue)
                    .append(" comment ").append(SQLFactory.quote(col.comment));
        }
        // The table comment follows the closing parenthesis, as comment='...'.
        dbConnect.runSqlUpdate(sql.append(") comment=").append(SQLFactory.quote(yosObject.table_comment())).toString());
        // One sys_objectcols row is inserted per column, each committed separately and only after
        // the create succeeded. The key column gets no row, and numeric_scale is always 0.
        for (YosObjectCol col : table_cols) {
            InsertSQL insertSQL = SQLFactory.createInsertSQL(dbConnect, "sys_objectcols");
            insertSQL.setValue("table_name", table_name);
            insertSQL.setValue("column_name", col.name);
            insertSQL.setValue("column_type", col.column_type);
            insertSQL.setValue("numeric_precision", col.numeric_precision);
            insertSQL.setValue("numeric_scale", 0);
            insertSQL.insert();
        }
        // DataInit runs only when the table was just created, so its seed rows are not repeated on
        // later starts.
        yosObject.DataInit();
    }
}
