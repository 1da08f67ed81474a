package common.parameter;

/**
 * Stand-in for the licence: no licence is issued to this copy, so it always refuses and allows no
 * database connections to be kept; the pool closes every connection that is handed back.
 */
public class License {
    private static final License LICENSE = new License();

    public static License get() {
        return LICENSE;
    }

    public int getMaxDBConCount() {
        return 0;
    }
}
