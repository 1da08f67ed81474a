/*
 * Moves rows that match configured conditions out of live tables and into separate archive
 * databases. serviceRun first calls databaseinit to make sure each archive schema, table and
 * column exists. It then calls archiveData for non-site configurations, which target one schema
 * named after the current database plus "_archive". Last it calls archiveSiteData for site
 * configurations, which target one schema per site id. Each configuration row in sys_dataarchiving
 * names a table, a WHERE condition and a JSON array of related tables. Matching parent rows and
 * their joined related rows are copied by INSERT into the archive schema and then deleted, and the
 * statements are sent to runSqlUpdate as one list per configuration.
 */
package service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import common.ServiceController;
import common.YosException;
import common.data.InsertSQL;
import common.data.Row;
import common.data.Rows;
import common.data.SQLFactory;
import common.data.db.DBConnect;

import java.util.ArrayList;

/**
 * Scheduled service that uses the dbConnect inherited from ServiceController for every query
 * against the live database.
 */
public class DataArchiving extends ServiceController {
    @Override
    public void serviceRun() throws YosException {
        // Archive tables are created or altered before any INSERT targets them, so the archive
        // steps depend on this call running first.
        databaseinit();
        archiveData();
        archiveSiteData();
    }

    /**
     * 归档
     * @throws YosException
     */
    private void archiveData() throws YosException {
        // Only enabled configurations with issite=0 are handled here; site-partitioned ones are
        // left to archiveSiteData.
        Rows rows = dbConnect.runSqlQuery("select table_name,`condition`,foreign_table from sys_dataarchiving where issite=0 and isopen=1");
        for (Row row : rows) {
            ArrayList<String> sqllist = new ArrayList<>();
            String table_name = row.getString("table_name");
            String condition = row.getString("condition");
            JSONArray foreign_tables = row.getJSONArray("foreign_table");
            // For a live database named erp, the target schema is erp_archive, the same name
            // databaseinit creates.
            String database = dbConnect.getDBName() + "_archive";
            // The condition is wrapped in parentheses so any OR inside it stays grouped. At most
            // 1000 matching rows are taken per configuration in one run, and the rest stay until a
            // later run.
            Rows dataRows = dbConnect.runSqlQuery("select * from " + table_name + " where (" + condition + ") limit 1000");
            for (Row dataRow : dataRows) {
                // The column returned by getuniquecolumnname supplies the row id used both for the
                // DELETE and for the join filter on related tables.
                String uniquecolumnname = getuniquecolumnname(table_name);
                long dataid = dataRow.getLong(uniquecolumnname);
                // The table reference is rewritten by matching the name with a space on each side.
                // For table orders, " orders " becomes " erp_archive.orders ", so the generated
                // INSERT must contain the name in that form.
                String insertsql = dataRow.getInsertSQL(table_name).getSQL()
                        .replace(" " + table_name + " ", " " + database + "." + table_name + " ");
                String deletesql = SQLFactory.createDeleteSQL(dbConnect, table_name)
                        .setUniqueid(dataid).getSQL();
                // The INSERT is added before the DELETE, so the copy comes ahead of the removal in
                // the list.
                sqllist.add(insertsql);
                sqllist.add(deletesql);
                //外键处理
                for (int i = 0; i < foreign_tables.size(); i++) {
                    JSONObject foreign_table = foreign_tables.getJSONObject(i);
                    String foreign_table_name = foreign_table.getString("table_name");
                    String foreign_condition = foreign_table.getString("condition");
                    // Selects only the related rows joined to the current parent row, by filtering
                    // on the parent's id.
                    Rows foreign_dataRows = dbConnect.runSqlQuery("select " + foreign_table_name + ".* from " + foreign_table_name
                            + " inner join " + table_name + " on "
                            + foreign_condition + " where "
                            + table_name + "." + uniquecolumnname + "=" + dataid);
                    for (Row foreign_dataRow : foreign_dataRows) {
                        String foreign_uniquecolumnname = getuniquecolumnname(foreign_table_name);
                        // Related rows are deleted by their own id, which comes from their own
                        // table's unique column.
                        long foreign_dataid = foreign_dataRow.getLong(foreign_uniquecolumnname);
                        String foreign_insertsql = foreign_dataRow.getInsertSQL(foreign_table_name).getSQL()
                                .replace(" " + foreign_table_name + " ", " " + database + "." + foreign_table_name + " ");
                        String foreign_deletesql = SQLFactory.createDeleteSQL(dbConnect, foreign_table_name)
                                .setUniqueid(foreign_dataid).getSQL();
                        sqllist.add(foreign_insertsql);
                        sqllist.add(foreign_deletesql);
                    }
                }
            }
            // One update call per configuration carries every INSERT and DELETE gathered for it.
            // Configurations with no matching rows make no call.
            if (!sqllist.isEmpty()) {
                dbConnect.runSqlUpdate(sqllist);
            }
        }
    }

    /**
     * 按照区域归档
     * @throws YosException
     */
    private void archiveSiteData() throws YosException {
        // Site ids are read once and used as the suffix of each per-site archive schema.
        ArrayList<String> siteids = dbConnect.runSqlQuery("select siteid from sys_site").toArrayList("siteid");
        Rows rows = dbConnect.runSqlQuery("select table_name,`condition`,foreign_table from sys_dataarchiving where issite=1 and isopen=1");
        for (Row row : rows) {
            ArrayList<String> sqllist = new ArrayList<>();
            String table_name = row.getString("table_name");
            String condition = row.getString("condition");
            JSONArray foreign_tables = row.getJSONArray("foreign_table");
            for (String siteid : siteids) {
                // For site 7 on live database erp, rows go to erp_archive_7.
                String database = dbConnect.getDBName() + "_archive_" + siteid;
                // Filters by siteid on top of the configured condition. The 1000-row limit applies
                // separately for each site.
                Rows dataRows = dbConnect.runSqlQuery("select * from " + table_name + " where siteid='" + siteid + "' and (" + condition + ") limit 1000");
                for (Row dataRow : dataRows) {
                    String uniquecolumnname = getuniquecolumnname(table_name);
                    long dataid = dataRow.getLong(uniquecolumnname);
                    String insertsql = dataRow.getInsertSQL(table_name).getSQL()
                            .replace(" " + table_name + " ", " " + database + "." + table_name + " ");
                    String deletesql = SQLFactory.createDeleteSQL(dbConnect, table_name)
                            .setUniqueid(dataid).getSQL();
                    sqllist.add(insertsql);
                    sqllist.add(deletesql);
                    //外键处理
                    for (int i = 0; i < foreign_tables.size(); i++) {
                        JSONObject foreign_table = foreign_tables.getJSONObject(i);
                        String foreign_table_name = foreign_table.getString("table_name");
                        String foreign_condition = foreign_table.getString("condition");
                        // Related rows are archived into the same per-site schema as their parent
                        // row.
                        Rows foreign_dataRows = dbConnect.runSqlQuery("select " + foreign_table_name + ".* from " + foreign_table_name
                                + " inner join " + table_name + " on "
                                + foreign_condition + " where "
                                + table_name + "." + uniquecolumnname + "=" + dataid);
                        for (Row foreign_dataRow : foreign_dataRows) {
                            String foreign_uniquecolumnname = getuniquecolumnname(foreign_table_name);
                            long foreign_dataid = foreign_dataRow.getLong(foreign_uniquecolumnname);
                            String foreign_insertsql = foreign_dataRow.getInsertSQL(foreign_table_name).getSQL()
                                    .replace(" " + foreign_table_name + " ", " " + database + "." + foreign_table_name + " ");
                            String foreign_deletesql = SQLFactory.createDeleteSQL(dbConnect, foreign_table_name)
                                    .setUniqueid(foreign_dataid).getSQL();
                            sqllist.add(foreign_insertsql);
                            sqllist.add(foreign_deletesql);
                        }
                    }
                }
            }
            // sqllist is shared across all sites of this configuration, so a single update call
            // covers every site.
            if (!sqllist.isEmpty()) {
                dbConnect.runSqlUpdate(sqllist);
            }
        }
    }

    /**
     * 初始化数据库
     *  字段修改会执行
     *  字段删除不会执行
     */
    private void databaseinit() throws YosException {
        ArrayList<String> siteids = dbConnect.runSqlQuery("select siteid from sys_site").toArrayList("siteid");
        // Reads every enabled configuration, site or not, so each target schema is prepared before
        // either archive pass.
        Rows rows = dbConnect.runSqlQuery("select issite,table_name,foreign_table from sys_dataarchiving where isopen=1");
        for (Row row : rows) {
            String table_name = row.getString("table_name");
            JSONArray foreign_tables = row.getJSONArray("foreign_table");
            ArrayList<String> databaseList = new ArrayList<>();
            // Site configurations need one schema per site, while the others need a single shared
            // schema.
            if (row.getBoolean("issite")) {
                for (String siteid : siteids) {
                    databaseList.add(dbConnect.getDBName() + "_archive_" + siteid);
                }
            } else {
                databaseList.add(dbConnect.getDBName() + "_archive");
            }
            //初始化对象
            for (String database : databaseList) {
                // The main table and each related table are prepared in every target schema,
                // because archive inserts write to both.
                createDataBase(database, table_name);
                for (int i = 0; i < foreign_tables.size(); i++) {
                    JSONObject foreign_table = foreign_tables.getJSONObject(i);
                    createDataBase(database, foreign_table.getString("table_name"));
                }
            }
        }
    }

    /**
     * 创建数据库
     * @param database
     * @param table_name
     * @throws YosException
     */
    private void createDataBase(String database, String table_name) throws YosException {
        //创建数据库
        String sql = "SELECT SCHEMA_NAME FROM INFORMATION_SCHEMA.SCHEMATA WHERE SCHEMA_NAME = '" + database + "'";
        // A missing schema is created and also registered in sys_datasource with isdataarchive set
        // to 1. Its driver, username, password and url are left as empty strings.
        if (dbConnect.runSqlQuery(sql).isEmpty()) {
            //不存在就创建
            dbConnect.runSqlUpdate("CREATE DATABASE `" + database + "` /*!40100 DEFAULT CHARACTER SET utf8mb4 COLLATE utf8mb4_0900_ai_ci */ /*!80016 DEFAULT ENCRYPTION='N' */");
            InsertSQL insertSQL = SQLFactory.createInsertSQL(dbConnect, "sys_datasource");
            insertSQL.setValue("datakey", database);
            insertSQL.setValue("dbname", database);
            insertSQL.setValue("isdataarchive", 1);
            insertSQL.setValue("driver", "");
            insertSQL.setValue("username", "");
            insertSQL.setValue("password", "");
            insertSQL.setValue("url", "");
            insertSQL.insert();
        }
        // Statements gathered here run against the archive schema, not the live one.
        ArrayList<String> sqllist = new ArrayList<>();
        //创建表格
        sql = "SELECT * FROM INFORMATION_SCHEMA.TABLES WHERE table_schema = '" + database + "' AND table_name = '" + table_name + "'";
        // A new archive table copies the live table's own CREATE TABLE text, so its columns and
        // keys match the source when it is created.
        if (dbConnect.runSqlQuery(sql).isEmpty()) {
            //不存在就创建
            sqllist.add(dbConnect.runSqlQuery("SHOW CREATE table " + table_name).get(0).getString("Create Table"));
        } else {
            //判断列
            Rows tablecolrows = dbConnect.runSqlQuery("select * from sys_objectcols where table_name='" + table_name + "'");
            for (Row tablecolrow : tablecolrows) {
                String column_name = tablecolrow.getString("column_name");
                String column_type = tablecolrow.getString("column_type");
                int numeric_precision = tablecolrow.getInteger("numeric_precision");
                int numeric_scale = tablecolrow.getInteger("numeric_scale");
                // For example, a varchar entry with precision 50 becomes varchar(50), which is
                // then compared with the archive COLUMN_TYPE.
                String type = getColumn_type(column_type, numeric_precision, numeric_scale);
                Rows cr = dbConnect.runSqlQuery("SELECT COLUMN_TYPE FROM INFORMATION_SCHEMA.`COLUMNS` WHERE TABLE_SCHEMA = '" + database + "' and TABLE_NAME='" + table_name + "' and COLUMN_NAME='" + column_name + "'");
                if (cr.isEmpty()) {
                    sqllist.add("alter table " + table_name + " add " + column_name + " " + type + " null;");
                } else {
                    // The comparison ignores case, so a type reported as INT and the expected int
                    // count as equal and give no ALTER.
                    if (!cr.get(0).getString("COLUMN_TYPE").equalsIgnoreCase(type)) {
                        sqllist.add("alter table " + table_name + " modify " + column_name + " " + type + " null;");
                    }
                }
            }
        }
        if (!sqllist.isEmpty()) {
            // A connection opened on the archive schema makes the unqualified table names in the
            // CREATE and ALTER statements resolve there.
            new DBConnect(database).runSqlUpdate(sqllist);
        }
    }

    /**
     * Builds the column type string in the form INFORMATION_SCHEMA reports it. For example,
     * decimal with precision 10 and scale 2 gives decimal(10,2), integer gives int, and any other
     * type such as datetime is returned unchanged.
     */
    private String getColumn_type(String column_type, int numeric_precision, int numeric_scale) {
        if (column_type.equals("varchar"))
            return "varchar(" + numeric_precision + ")";
        else if (column_type.equals("decimal"))
            return "decimal(" + numeric_precision + "," + numeric_scale + ")";
        else if (column_type.equals("integer")) return "int";
        else return column_type;
    }
}
