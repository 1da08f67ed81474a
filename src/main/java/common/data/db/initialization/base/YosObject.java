/*
 * Describes a table for ObjectInitialization: its comment, primary-key column, ordinary columns
 * and a hook that seeds rows after creation. The nested column classes fix the type word, a
 * varchar length and an SQL default. ObjectInitialization writes these into both the create
 * statement and sys_objectcols.
 */
package common.data.db.initialization.base;

import common.YosException;
import common.data.SQLFactory;

import java.util.ArrayList;

/**
 * A table definition; the table's name is the class's name.
 */
public interface YosObject {
    String table_comment();

    UniqueCol uniquecolumn();

    void DataInit() throws YosException;

    ArrayList<YosObjectCol> table_cols();

    class UniqueCol extends YosObjectCol {
        public UniqueCol(String name) {
            // Type bigint with an empty comment. ObjectInitialization reads only its name.
            super(name, "", "bigint", 0, null);
        }
    }

    class SmallIntCol extends YosObjectCol {
        public SmallIntCol(String name, String comment, int defaultvalue) {
            // The int default is written as is, so 1 gives default 1.
            super(name, comment, "smallint", 0, String.valueOf(defaultvalue));
        }
    }

    class VarcharCol extends YosObjectCol {
        public VarcharCol(String name, String comment, int length) {
            // The length is kept as numeric_precision, so 30 produces varchar(30) and 30 in
            // sys_objectcols.
            super(name, comment, "varchar", length, null);
        }
    }

    class DateTimeCol extends YosObjectCol {
        public DateTimeCol(String name, String comment) {
            super(name, comment, "datetime", 0, null);
        }
    }

    class BigIntCol extends YosObjectCol {
        public BigIntCol(String name, String comment) {
            super(name, comment, "bigint", 0, null);
        }
    }

    class LongTextCol extends YosObjectCol {
        /**
         * Only the name and comment are kept; the other arguments do not affect the column.
         */
        public LongTextCol(String name, String comment, String title, boolean option1, boolean option2, String text, int size) {
            super(name, comment, "longtext", 0, null);
        }
    }

    class JsonCol extends YosObjectCol {
        public JsonCol(String name, String comment, String defaultvalue) {
            // The default becomes a parenthesized expression, so [] turns into ('[]'), the form
            // MySQL accepts for json defaults.
            super(name, comment, "json", 0, "(" + SQLFactory.quote(defaultvalue) + ")");
        }
    }
}
