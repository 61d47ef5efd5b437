package qhs.impl.outer;

import qhs.interfaces.ThreadContext;
import qhs.interfaces.URIParser;
import qhs.interfaces.URLRewriterContext;
import qhs.sys.RewriteResult;

/**
 * URL重写器的外部对象：可以设置URL重写器，并把调用转发给它。
 * 没有设置时rewrite返回RESOURCE_URL（不重写），update返回null。每个线程一个对象。
 */
public class URLRewriter implements qhs.interfaces.URLRewriter {

    private URLRewriterContext context = null;

    @Override
    public RewriteResult rewrite(ThreadContext tc, URIParser parser) throws Throwable {
        URLRewriterContext c = context;
        // With no context, the parser is not consulted and the URL is left as it is.
        return c == null ? RewriteResult.RESOURCE_URL : c.rewrite(tc, parser);
    }

    @Override
    public String update(String code) throws Throwable {
        URLRewriterContext c = context;
        // The field is read once, so the null check and the call use the same context.
        return c == null ? null : c.update(code);
    }

    @Override
    public URLRewriterContext get() {
        return context;
    }

    @Override
    public void set(URLRewriterContext ctx) {
        this.context = ctx;
    }
}
