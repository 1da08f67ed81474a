/*
 * Keeps per-datakey pools of JDBC connections in static maps, each read and write made under the
 * DBConnectPool class lock: getConnect takes an idle connection or builds a new one, and close
 * either returns it to its pool or closes it. Settings come from the application properties for
 * "default" or from a sys_datasource row for any other key, and are cached in propertiesMap after
 * the first lookup. Each handed-out connection's conkey stays in useingConnectionkeyMap until
 * close, so idle plus in-use counts can be checked against the licensed maximum. On Windows, a
 * communication failure while building a "default" connection triggers an attempt to start the
 * database service.
 */
package common.data.db;

import common.BaseClass;
import common.YosException;
import common.YosLogger;
import common.data.Rows;
import common.parameter.License;
import common.parameter.properties;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Properties;

public class DBConnectPool implements YosLogger {

    public static HashMap<String, Properties> propertiesMap = new HashMap<>();

    /**
     * Idle connections per datakey; getConnect takes from the head and close appends to the tail,
     * so the oldest idle connection is reused first.
     */
    public static final HashMap<String, LinkedList<YosConnection>> POOLS_MAP = new HashMap<>();
    /**
     * Conkeys of connections handed out and not yet closed, per datakey; getConnect creates this
     * list along with the POOLS_MAP entry, so close finds a list for any key it has handed out.
     */
    public static HashMap<String, LinkedList<String>> useingConnectionkeyMap = new HashMap<>();

    /**
     * Callers must pass the result back to close; otherwise its conkey stays in the in-use list
     * and keeps counting toward the licensed maximum.
     */
    public YosConnection getConnect(String datakey) throws YosException {
        synchronized (DBConnectPool.class) {
            YosConnection yosconnection = null;
            // An existing but empty list falls through with null, so a new connection is built
            // below.
            if (DBConnectPool.POOLS_MAP.containsKey(datakey) && DBConnectPool.POOLS_MAP.get(datakey).size() > 0) {//有可利用的连接
                yosconnection = DBConnectPool.POOLS_MAP.get(datakey).remove(0);//取出可用的连接
            } else if (!DBConnectPool.POOLS_MAP.containsKey(datakey)) {//initializeConnections
                // The first request for a datakey only creates empty lists; no connections are
                // opened ahead of time.
                DBConnectPool.POOLS_MAP.put(datakey, new LinkedList<YosConnection>());
                DBConnectPool.useingConnectionkeyMap.put(datakey, new LinkedList<>());
            }
            try {
                // A pooled connection that was closed meanwhile is dropped, not put back, and a
                // fresh one replaces it.
                if (yosconnection == null || yosconnection.getConnection() == null || yosconnection.getConnection().isClosed()) {
                    yosconnection = buildConnect(datakey);
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Any failure, including a YosException from buildConnect, is rewrapped keeping
                // only its message.
                throw new YosException(e.getMessage());
            }
            useingConnectionkeyMap.get(datakey).add(yosconnection.getConkey());
            return yosconnection;
        }
    }

    private YosConnection buildConnect(String datakey) throws YosException {
        synchronized (DBConnectPool.class) {
            // Only a non-empty lookup result is cached, so an unknown datakey is queried again on
            // every call.
            if (!DBConnectPool.propertiesMap.containsKey(datakey)) {
                Properties prop = getDataSource(datakey);
                if (prop != null && !prop.isEmpty()) {
                    DBConnectPool.propertiesMap.put(datakey, prop);
                }
            }
            Properties p = DBConnectPool.propertiesMap.get(datakey);
            if (p == null) {
                throw new YosException("创建"+datakey+"数据库连接失败！找不到数据源");
            }
            try {
                Class.forName(p.getProperty("system.db.driver"));
                Connection conn = DriverManager
                        .getConnection(p.getProperty("system.db.url"), p.getProperty("system.db.username"), p.getProperty("system.db.password"));
                // Connections are handed out with autocommit off, so callers must commit or roll
                // back their own work.
                conn.setAutoCommit(false);
                conn.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
                // An archive source works in the schema named by its datakey.
                if ("1".equals(p.getProperty("system.db.isdataarchive"))) conn.setCatalog(datakey);
                return new YosConnection(datakey, conn);
            } catch (SQLException e) {
                e.printStackTrace();
               // The service start attempt runs on the failing thread before the exception is
               // thrown; the caller still gets the failure.
               restartMySqlService(datakey,e);
                throw new YosException("创建"+datakey+"数据库连接失败！");
            } catch (ClassNotFoundException e){
                throw new YosException("创建"+datakey+"数据库连接失败！找不到驱动"+p.getProperty("system.db.driver"));
            }
        }
    }


    /**
     * Marks that a service start attempt is in progress.
     */
    public static Boolean isstarting=false;
    public static void restartMySqlService(String datakey,SQLException e) {
        synchronized (DBConnectPool.class) {
            // Acts only for the "default" source and SQLState 08S01, the standard
            // communication-link-failure state; every other error is left to the caller.
            if(!isstarting&&datakey.equals("default")&&"08S01".equals(e.getSQLState())){
            isstarting=true;
            try {

                    OperatingSystemMXBean system = ManagementFactory
                            .getOperatingSystemMXBean();
                    if (system.getName().contains("Windows")) { // 判断操作系统是否为Windows
                        ProcessBuilder processBuilder = new ProcessBuilder("net", "start",
                                properties.getYosProperties().getProperty("system.db.servicename","mysql80"));
                        processBuilder.redirectErrorStream(true);
                        Process process = processBuilder.start();
                        // Waits for the command to exit and then two more seconds while holding
                        // the class lock, so every other pool call blocks during the attempt.
                        process.waitFor();
                        logger.info("MySQL service restarted.");
                        Thread.sleep(2000);
                    }
                } catch (IOException | InterruptedException e2) {
                    e2.printStackTrace();
                }
            isstarting=false;
        }
        }
    }

    public void close(YosConnection yosConnection) {
        synchronized (DBConnectPool.class) {
            try {
                // A connection that is too old, over the limit or invalid is closed; any other
                // open connection goes back to its idle list.
                if (yosConnection.isneedclose()) {
                    yosConnection.close();
                } else if (!yosConnection.isClosed()) {
                    POOLS_MAP.get(yosConnection.datakey).add(yosConnection);
                }
            } catch (SQLException e) {
                e.printStackTrace();
                System.err.println(yosConnection.datakey + "连接关闭失败" + getDateTime_Str() + e.getMessage());
            } finally {
                // Runs even when closing fails, so the conkey always leaves the in-use list.
                useingConnectionkeyMap.get(yosConnection.datakey).remove(yosConnection.getConkey());
            }
        }
    }

    /**
     * Server-side connection ids of live wrappers, added in the YosConnection constructor and
     * removed in its close.
     */
    public static ArrayList<Long> connectionIDList = new ArrayList<>();

    public class YosConnection {
        private Connection connection;
        private Long createtime = Calendar.getInstance().getTimeInMillis();
        private String datakey;
        private String conkey;
        private Long conid;

        private YosConnection(String datakey, Connection connection) {
            this.datakey = datakey;
            this.connection = connection;
            // Joins datakey, creation millis and the result of utility.tools.Math.random(5) with
            // hyphens; this is the key tracked in useingConnectionkeyMap.
            conkey = datakey + "-" + createtime + "-" + utility.tools.Math.random(5);
            try {
                // If this query fails, the error is printed and conid stays null.
                PreparedStatement statement = this.connection.prepareStatement("SELECT CONNECTION_ID() as conid;");
                ResultSet resultSet = statement.executeQuery();
                while (resultSet.next()) {
                    conid = resultSet.getLong("conid");
                    connectionIDList.add(conid);
                }
                resultSet.close();
                statement.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public Connection getConnection() {
            return connection;
        }

        public String getDatakey() {
            return datakey;
        }

        public String getConkey() {
            return conkey;
        }

        public boolean isneedclose() {
            // Age limit is 3,600,000 ms. Example for the count check: with a licensed maximum of
            // 20, 15 idle plus 6 in use is 21 > 20, so the connection is closed. The connection
            // being returned is still in the in-use list here, because close removes its conkey
            // only in its finally block.
            if (Calendar.getInstance().getTimeInMillis() - createtime > 60 * 60 * 1000//连接已使用了1个小时就关闭连接
                    || ((DBConnectPool.POOLS_MAP.get(datakey).size() + DBConnectPool.useingConnectionkeyMap.get(datakey).size()) > License.get().getMaxDBConCount())) {//连接池超过最大允许连接数就关闭Connection
                return true;
            } else {
                try {
                    // isValid takes its timeout in seconds; any exception from the check counts as
                    // invalid.
                    if (this.getConnection().isValid(1000)) {//如果在timeout秒内能取得任何一个与数据库的连接则返回true
                        return false;
                    } else {
                        return true;
                    }
                } catch (Exception e) {
                    return true;
                }
            }
        }

        private void close() throws SQLException {
            if (!isClosed()) {
                connection.close();
            }
            // conid is a Long, so this calls remove(Object) and drops that id value, not an index.
            connectionIDList.remove(conid);
        }

        public boolean isClosed() throws SQLException {
            return connection.isClosed();
        }
    }

    /**
     * Returns the application properties for "default". Other keys are read from sys_datasource,
     * and null is returned when no row matches.
     */
    private Properties getDataSource(String datakey) throws YosException {
        Properties prop = new Properties();
        switch (datakey) {
            case "default":
                return properties.getYosProperties();
            default:
                DBConnect dbConnect = new DBConnect();
                // 转义引号和反斜杠，防止SQL注入
                String escapedDatakey = datakey.replace("\\", "\\\\").replace("'", "''");
                String sql = "select driver,username,password,url,isdataarchive from sys_datasource where datakey='" + escapedDatakey + "'";
                Rows rows = dbConnect.runSqlQuery(sql);
                if (!rows.isEmpty()) {
                    // Archive sources reuse the default database's driver, credentials and URL;
                    // isdataarchive "1" makes buildConnect switch the catalog to the datakey.
                    if (rows.get(0).getBoolean("isdataarchive")) {
                        Properties sysp = properties.getYosProperties();
                        prop.setProperty("system.db.driver", sysp.getProperty("system.db.driver"));
                        prop.setProperty("system.db.username", sysp.getProperty("system.db.username"));
                        prop.setProperty("system.db.password", sysp.getProperty("system.db.password"));
                        prop.setProperty("system.db.url", sysp.getProperty("system.db.url"));
                        prop.setProperty("system.db.isdataarchive", "1");
                    } else {
                        prop.setProperty("system.db.driver", rows.get(0).getString("driver"));
                        prop.setProperty("system.db.username", rows.get(0).getString("username"));
                        prop.setProperty("system.db.password", rows.get(0).getString("password"));
                        prop.setProperty("system.db.url", rows.get(0).getString("url"));
                        prop.setProperty("system.db.isdataarchive", "0");
                    }
                    return prop;
                }
                return null;
        }
    }

    public String getDateTime_Str() {
        // Formats the current time with BaseClass.dateTimeFormat; close uses it in its failure
        // message.
        return BaseClass.dateTimeFormat.format(Calendar.getInstance().getTime());
    }
}
