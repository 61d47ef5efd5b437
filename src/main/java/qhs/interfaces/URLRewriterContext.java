package qhs.interfaces;

import qhs.sys.RewriteResult;

/**
 * URL重写器。jar文件内部实现本接口的公开类（带有公开的无参构造方法）由
 * qhs.impl.URLRewriterContextImpl创建，每个http处理线程一个实例。
 */
public interface URLRewriterContext {

    RewriteResult rewrite(ThreadContext tc, URIParser parser) throws Throwable;

    String update(String code) throws Throwable;

}
