/*
 * Error-response hook: invoke it with a thread context and a reason, update it from a code string,
 * and get or set its context.
 */
package qhs.interfaces;

public interface ErrorResponseCreater {

    boolean invoke(ThreadContext tc, ErrorReason reason) throws Throwable;

    String update(String code) throws Throwable;

    ErrorResponseCreaterContext get();

    void set(ErrorResponseCreaterContext ctx);

}
