/*
 * Hands out ids 10000, 10002, 10004 and so on; reset starts again at 10000.
 */
package app.connection;

import qhs.codec.Counter;

/**
 * 流标识ID计数器
 *
 */
public class IdCounter implements Counter {

    private int nextId = 10000;

    @Override
    public int getCount() {
        // finally runs after the return value is taken, so the caller gets the old nextId.
        try {
            return nextId;
        } finally {
            nextId += 2;
        }
    }

    @Override
    public void reset() {
        nextId = 10000;
    }
}
