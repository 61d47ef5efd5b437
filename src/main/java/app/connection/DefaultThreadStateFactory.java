package app.connection;

import qhs.codec.ThreadStateProvider;
import qhs.interfaces.ThreadState;
import qhs.sys.ThreadStateImpl;

/** The default thread state factory. */
public class DefaultThreadStateFactory
        implements
            ThreadStateProvider {
    /**
     * Initializes a new instance of the default thread state factory.
     */
    public DefaultThreadStateFactory() {
    }

    @Override
    public ThreadState[] getThreadStates(int size) {
        // Each slot gets its own new instance. A size of zero returns an empty array, and a
        // negative size throws NegativeArraySizeException.
        ThreadState[] thread = new ThreadState[size];
        for (int i = 0; i < size; i++) {
            thread[i] = new ThreadStateImpl();
        }
        return thread;
    }
}
