package qhs.interfaces;

/**
 * 互斥：在锁内执行一段代码。
 */
public interface Mutex {

    /**
     * Runs code while holding the lock; anything code throws reaches the caller.
     */
    void exec(SyncCode code) throws Throwable;

    /**
     * 在锁内执行的代码。
     */
    interface SyncCode {

        void exec() throws Throwable;

    }

}
