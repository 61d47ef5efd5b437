package qhs.impl.outer;

import qhs.interfaces.ErrorReason;
import qhs.interfaces.ErrorResponseCreaterContext;
import qhs.interfaces.ThreadContext;

/**
 * 错误答复创建器的外部对象：可以设置错误答复创建器，并把调用转发给它。
 * 没有设置时invoke返回false，update返回null。每个线程一个对象。
 */
public class ErrorResponseCreater implements qhs.interfaces.ErrorResponseCreater {

    private ErrorResponseCreaterContext context = null;

    @Override
    public boolean invoke(ThreadContext tc, ErrorReason reason) throws Throwable {
        // The field is read once, so the null check and the call use the same context even if set
        // runs in between.
        ErrorResponseCreaterContext c = context;
        // Returns false without calling anything when no context is set.
        return c != null && c.invoke(tc, reason);
    }

    @Override
    public String update(String code) throws Throwable {
        ErrorResponseCreaterContext c = context;
        return c == null ? null : c.update(code);
    }

    @Override
    public ErrorResponseCreaterContext get() {
        return context;
    }

    @Override
    public void set(ErrorResponseCreaterContext ctx) {
        this.context = ctx;
    }
}
