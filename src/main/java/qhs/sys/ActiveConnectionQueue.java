/*
 * Builds a ConnectionQueue over the given contexts with its boolean flag fixed to true.
 */
package qhs.sys;

public class ActiveConnectionQueue extends ConnectionQueue {

    public ActiveConnectionQueue(
            ConnectionContext[] connectionContexts
    )
    {
        super(
                connectionContexts,
                true
        );
    }
}
