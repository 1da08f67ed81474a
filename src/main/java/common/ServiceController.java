/*
 * Base for services: each subclass implements serviceRun and shares one DBConnect on the default
 * datakey, which also serves primary-key lookups.
 */
package common;

import common.data.db.DBConnect;

/**
 * The base of services.
 */
public abstract class ServiceController {
    protected DBConnect dbConnect = new DBConnect();

    public abstract void serviceRun() throws YosException;

    public String getuniquecolumnname(String table_name) throws YosException {
        return dbConnect.getUniqueColumnName(table_name);
    }
}
