package common;

import common.data.db.initialization.ObjectInitialization;
import objectregister.sys_dataarchiving;
import service.DataArchiving;

/**
 * The start: prepares the schema, registers the table definitions, then runs the services once.
 */
public class Application {
    public static void prepare() throws YosException {
        new ObjectInitialization().initialize(new sys_dataarchiving());
    }

    public static void main(String[] args) throws YosException {
        prepare();
        new DataArchiving().serviceRun();
    }
}
