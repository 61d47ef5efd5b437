/*
 * Closes a selector and then shuts down its factory when flush is called.
 */
package app.connection;

import qhs.codec.Flusher;
import qhs.codec.SelectorFactory;
import qhs.interfaces.Selector;

//关闭selector，然后关闭工厂
public class SelectorCloser implements Flusher{
    private final Selector     selector;
    private final SelectorFactory target;
    public SelectorCloser(Selector selector, SelectorFactory target) {
        this.selector = selector;
        this.target   = target;
    }

    @Override
    public void flush(){
        // If close throws, the factory shutdown on the next line is never reached.
        this.selector.close();
        this.target.shutdown();
    }
}
