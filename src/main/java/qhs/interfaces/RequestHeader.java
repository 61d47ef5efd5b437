package qhs.interfaces;

/**
 * 请求头域；与{@link MFormDataParser.Header}同一组方法。
 */
public interface RequestHeader extends MFormDataParser.Header {
}
