/*
 * Exercises DBConnectPool and DBConnect on a database cleaned once before all tests. It checks
 * that a handed-back connection is closed and leaves the in-use keys, that a datakey registered in
 * sys_datasource reaches its own url, that unknown or unreachable datakeys fail, and that a
 * failing statement list rolls back every statement.
 */
package common.data.db;

import common.TestDatabase;
import common.YosException;
import common.parameter.properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import static org.junit.jupiter.api.Assertions.*;

class DBConnectPoolTest {
    static DBConnect dbConnect;

    @BeforeAll
    static void cleanDatabase() throws YosException {
        dbConnect = TestDatabase.clean();
    }

    @Test
    void handedBackConnectionIsClosedWhileTheLicenceRefuses() throws Exception {
        DBConnectPool pool = new DBConnectPool();
        DBConnectPool.YosConnection connection = pool.getConnect("default");
        // While the connection is borrowed, its key is listed as in use under its datakey.
        assertTrue(DBConnectPool.useingConnectionkeyMap.get("default").contains(connection.getConkey()));
        pool.close(connection);
        // License.getMaxDBConCount returns 0, so the returned connection is expected to be closed
        // and the default pool to stay empty.
        assertTrue(connection.isClosed());
        assertFalse(DBConnectPool.useingConnectionkeyMap.get("default").contains(connection.getConkey()));
        assertTrue(DBConnectPool.POOLS_MAP.get("default").isEmpty());
    }

    /**
     * Registers a datakey with the main driver and account and the given url.
     */
    static void register(String datakey, String dbname, String url) throws YosException {
        // Reuses the driver, user and password from config.properties, so only the url and dbname
        // differ. isdataarchive is 0.
        Properties p = properties.getYosProperties();
        dbConnect.runSqlUpdate("insert into sys_datasource (datakey,dbname,isdataarchive,driver,username,password,url) values (?,?,0,?,?,?,?)",
                datakey, dbname, p.getProperty("system.db.driver"), p.getProperty("system.db.username"), p.getProperty("system.db.password"), url);
    }

    @Test
    void registeredDatakeyConnectsWithItsRow() throws YosException {
        // The url is the main one with its database path swapped, so getting backend_test_other
        // back proves that the row's url was used.
        register("other", "backend_test_other", properties.getYosProperties().getProperty("system.db.url").replace("/backend_test?", "/backend_test_other?"));
        assertEquals("backend_test_other", new DBConnect("other").getDBName());
    }

    @Test
    void unreachableDatabaseFailsWithItsCause() throws YosException {
        // Nothing is expected to listen on port 1, so connecting fails and surfaces as
        // YosException.
        register("unreachable", "backend_test", "jdbc:mysql://localhost:1/backend_test");
        assertThrows(YosException.class, () -> new DBConnect("unreachable").getDBName());
    }

    @Test
    void unregisteredDatakeyFails() {
        // Accepts any Exception type for a datakey that has no sys_datasource row.
        assertThrows(Exception.class, () -> new DBConnect("nowhere").getDBName());
    }

    @Test
    void failingStatementRollsBackTheWholeList() throws YosException {
        // The second identical insert is expected to fail on sys_site's key. Both inserts share
        // one transaction, so the first is rolled back and sys_site stays empty.
        ArrayList<String> sqllist = new ArrayList<>(List.of("insert into sys_site values ('1')", "insert into sys_site values ('1')"));
        assertThrows(YosException.class, () -> dbConnect.runSqlUpdate(sqllist));
        assertTrue(dbConnect.runSqlQuery("select siteid from sys_site").isEmpty());
    }
}
