package common;

import common.data.db.DBConnect;

/**
 * Drops the test database and its archive schemas, then prepares it as the start does.
 */
public class TestDatabase {
    public static DBConnect clean() throws YosException {
        DBConnect dbConnect = new DBConnect();
        for (String schema : dbConnect.runSqlQuery("select schema_name as s from INFORMATION_SCHEMA.SCHEMATA where schema_name like ?",
                "backend\\_test%").toArrayList("s")) {
            dbConnect.runSqlUpdate("drop database `" + schema + "`");
        }
        Application.prepare();
        return dbConnect;
    }
}
