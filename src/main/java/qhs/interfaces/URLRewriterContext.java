package qhs.interfaces;

import qhs.sys.RewriteResult;

/**
 * URL重写器的上下文：qhs.impl.URLRewriterContextImpl用jar文件内部实现qhs.interfaces.URLRewriter接口的
 * 公开类（带有公开的无参构造方法）创建，并把调用转发给它；每个http处理线程一个实例。
 */
public interface URLRewriterContext {

    /**
     * Forwards the current request URI to the loaded rewriter and returns its result.
     */
    RewriteResult rewrite(ThreadContext tc, URIParser parser) throws Throwable;

    String update(String code) throws Throwable;

}
