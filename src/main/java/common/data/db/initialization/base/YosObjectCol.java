package common.data.db.initialization.base;

/**
 * A column of a table definition: its type in the words of sys_objectcols, its length for
 * varchar, and its default as SQL, or null for none.
 */
public abstract class YosObjectCol {
    public final String name;
    public final String comment;
    public final String column_type;
    public final int numeric_precision;
    public final String defaultvalue;

    protected YosObjectCol(String name, String comment, String column_type, int numeric_precision, String defaultvalue) {
        this.name = name;
        this.comment = comment;
        this.column_type = column_type;
        this.numeric_precision = numeric_precision;
        this.defaultvalue = defaultvalue;
    }

    public String getTypeSQL() {
        return column_type.equals("varchar") ? "varchar(" + numeric_precision + ")" : column_type;
    }
}
