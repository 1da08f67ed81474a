/*
 * Interface that gives implementing classes one shared java.util.logging logger named yos.
 */
package common;

import java.util.logging.Logger;

public interface YosLogger {
    Logger logger = Logger.getLogger("yos");
}
