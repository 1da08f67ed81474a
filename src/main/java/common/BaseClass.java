/*
 * Holds one shared formatter for timestamps written as year-month-day hours:minutes:seconds.
 */
package common;

import java.text.SimpleDateFormat;

public class BaseClass {
    public static SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
}
