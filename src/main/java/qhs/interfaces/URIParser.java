package qhs.interfaces;

/**
 * 请求URI解析器：解析请求的:scheme、:authority与:path头域值，并回答RequestURI的各项查询。
 */
public interface URIParser extends RequestURI {

    /**
     * 解析新的请求URI，替换上一次的结果。
     *
     * @param scheme :scheme头域值，可以为null
     * @param authority :authority头域值，可以为null
     * @param path :path头域值
     * @return true表示URI有效且各部件长度处于配置的限制之内
     */
    boolean parse(byte[] scheme, byte[] authority, byte[] path);

}
