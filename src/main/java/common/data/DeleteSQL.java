/*
 * Builds a delete statement for one row by primary key: SQLFactory supplies the key column, and
 * setUniqueid must be called before getSQL, or the id stays 0.
 */
package common.data;

public class DeleteSQL {
    private final String table_name;
    private final String uniquecolumn;
    private long uniqueid;

    DeleteSQL(String table_name, String uniquecolumn) {
        this.table_name = table_name;
        this.uniquecolumn = uniquecolumn;
    }

    public DeleteSQL setUniqueid(long uniqueid) {
        this.uniqueid = uniqueid;
        return this;
    }

    public String getSQL() {
        return "delete from " + table_name + " where " + uniquecolumn + "=" + uniqueid;
    }
}
