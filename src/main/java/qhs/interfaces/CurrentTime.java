package qhs.interfaces;

/**
 * 当前时间（毫秒）。
 */
public interface CurrentTime {

    /**
     * Returns milliseconds, so values 1000 apart are one second apart.
     */
    long time();

}
