/*
 * Checks that preparation builds sys_dataarchiving from its definition and that repeating it
 * changes nothing. The first test reads the table's key, comment, column extras, sys_objectcols
 * rows and column defaults, the defaults through an inserted row. The second compares counts and
 * the create statement before and after another prepare.
 */
package common.data.db.initialization;

import com.alibaba.fastjson.JSONObject;

import common.Application;
import common.TestDatabase;
import common.YosException;
import common.data.Row;
import common.data.db.DBConnect;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class ObjectInitializationTest {
    static DBConnect dbConnect;

    @BeforeAll
    static void cleanDatabase() throws YosException {
        dbConnect = TestDatabase.clean();
    }

    @Test
    void preparationCreatesTheRegisteredTable() throws YosException {
        // The key column, found through the PRI lookup, is the one named by the definition's
        // UniqueCol.
        assertEquals("dataarchivingid", dbConnect.getUniqueColumnName("sys_dataarchiving"));
        assertEquals("数据备份控制表", dbConnect.runSqlQuery("select table_comment as c from INFORMATION_SCHEMA.TABLES"
                + " where table_schema=database() and table_name='sys_dataarchiving'").get(0).getString("c"));
        // extra plus comment gives auto_increment for the key, whose comment is empty, and just
        // the comment for condition, in column order.
        assertEquals("[auto_increment, 备份条件]", dbConnect.runSqlQuery("select concat(extra, column_comment) as c from INFORMATION_SCHEMA.COLUMNS"
                + " where table_schema=database() and table_name='sys_dataarchiving' and column_name in ('dataarchivingid','condition')"
                + " order by ordinal_position").toArrayList("c").toString());
        // numeric_precision is 30 only for the varchar and 0 elsewhere. The key column is absent
        // because only table_cols are recorded.
        assertEquals("[condition longtext 0, datacount bigint 0, detection_time datetime 0, foreign_table json 0, isopen smallint 0,"
                + " issite smallint 0, table_name varchar 30]", dbConnect.runSqlQuery("select concat_ws(' ',column_name,column_type,numeric_precision)"
                + " as c from sys_objectcols where table_name='sys_dataarchiving' and numeric_scale=0 order by column_name").toArrayList("c").toString());

        // Only table_name is given, so the other columns take their defaults.
        dbConnect.runSqlUpdate("insert into sys_dataarchiving (table_name) values (?)", "t");
        Row row = dbConnect.runSqlQuery("select issite,isopen,foreign_table from sys_dataarchiving").get(0);
        // issite defaults to 1 and isopen to 0; getBoolean reads both from smallint.
        assertTrue(row.getBoolean("issite"));
        assertFalse(row.getBoolean("isopen"));
        // The json default of foreign_table is an array whose first object has an empty
        // table_name, an empty condition and datacount 0.
        JSONObject template = row.getJSONArray("foreign_table").getJSONObject(0);
        assertEquals("", template.getString("table_name"));
        assertEquals("", template.getString("condition"));
        assertEquals(0, template.getIntValue("datacount"));
    }

    @Test
    void secondPreparationChangesNothing() throws YosException {
        // Both counts come back in one row, so they compare as a single Row.
        String sql = "select (select count(*) from sys_objectcols) as cols, (select count(*) from INFORMATION_SCHEMA.TABLES"
                + " where table_schema=database()) as tables";
        Row before = dbConnect.runSqlQuery(sql).get(0);
        String create = dbConnect.runSqlQuery("show create table sys_dataarchiving").get(0).getString("Create Table");
        Application.prepare();
        // Row equality is HashMap equality, so both counts must match exactly.
        assertEquals(before, dbConnect.runSqlQuery(sql).get(0));
        // An unchanged create statement shows that the existing table was skipped, not altered.
        assertEquals(create, dbConnect.runSqlQuery("show create table sys_dataarchiving").get(0).getString("Create Table"));
    }
}
