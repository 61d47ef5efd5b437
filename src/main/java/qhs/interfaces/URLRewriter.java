/*
 * Rewrites a URL from a thread context and a URIParser into a RewriteResult, and can be updated
 * from a code string.
 */
package qhs.interfaces;

import qhs.sys.RewriteResult;

public interface URLRewriter {

    RewriteResult rewrite(ThreadContext tc, URIParser parser) throws Throwable;

    String update(String code) throws Throwable;

    URLRewriterContext get();

    void set(URLRewriterContext ctx);

}
