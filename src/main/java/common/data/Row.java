/*
 * A result row keyed by column label, whose typed getters cast what the driver returned. A null
 * value makes getLong, getInteger and getBoolean throw, while getString returns null.
 */
package common.data;

import com.alibaba.fastjson.JSONArray;

import common.data.db.DBConnect;

import java.util.HashMap;
import java.util.Map;

/**
 * One result row: column label to value.
 */
public class Row extends HashMap<String, Object> {
    public String getString(String column) {
        Object value = get(column);
        return value == null ? null : value.toString();
    }

    public long getLong(String column) {
        return ((Number) get(column)).longValue();
    }

    public int getInteger(String column) {
        return ((Number) get(column)).intValue();
    }

    /**
     * smallint 1/0, or tinyint as the driver hands it on.
     */
    public boolean getBoolean(String column) {
        Object value = get(column);
        // A Boolean passes through. Any other value is cast to Number and is true only when its
        // int value is 1, so 2 gives false.
        return value instanceof Boolean ? (Boolean) value : ((Number) value).intValue() == 1;
    }

    public JSONArray getJSONArray(String column) {
        return JSONArray.parseArray(getString(column));
    }

    public InsertSQL getInsertSQL(String table_name) {
        // Each call opens a new DBConnect on the default datakey, whatever database the row came
        // from.
        InsertSQL insertSQL = SQLFactory.createInsertSQL(new DBConnect(), table_name);
        for (Map.Entry<String, Object> entry : entrySet()) {
            insertSQL.setValue(entry.getKey(), entry.getValue());
        }
        return insertSQL;
    }
}
