package qhs.impl;

import qhs.interfaces.ClassContext;
import qhs.interfaces.ThreadContext;
import qhs.interfaces.URIParser;
import qhs.interfaces.URLRewriterContext;
import qhs.sys.RewriteResult;

/**
 * 用已加载的类创建URL重写器对象，并把调用转发给它。
 */
public class URLRewriterContextImpl implements URLRewriterContext {
	private final qhs.interfaces.URLRewriter rewriter;

	public URLRewriterContextImpl(ClassContext classContext) throws Throwable {
		// Needs a public no-argument constructor. Constructor exceptions arrive wrapped in
		// InvocationTargetException. The type is checked only after the constructor has run.
		Object o = classContext.getLoadedClass().getConstructor().newInstance();
		if (!(o instanceof qhs.interfaces.URLRewriter)) {
			throw new Exception(classContext.getLoadedClass().getName() + "类没有实现“" + qhs.interfaces.URLRewriter.class.getName() + "”接口。");
		}
		this.rewriter = (qhs.interfaces.URLRewriter) o;
	}

	@Override
	public RewriteResult rewrite(ThreadContext tc, URIParser parser) throws Throwable {
		// No null or result check; whatever the loaded rewriter returns or throws passes through.
		return rewriter.rewrite(tc, parser);
	}

	@Override
	public String update(String code) throws Throwable {
		return rewriter.update(code);
	}
}
