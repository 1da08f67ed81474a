/*
 * A list of result rows. toArrayList reads one column from every row as strings and keeps nulls as
 * null.
 */
package common.data;

import java.util.ArrayList;

public class Rows extends ArrayList<Row> {
    public ArrayList<String> toArrayList(String column) {
        ArrayList<String> list = new ArrayList<>();
        for (Row row : this) {
            list.add(row.getString(column));
        }
        return list;
    }
}
