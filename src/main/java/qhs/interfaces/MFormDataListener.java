package qhs.interfaces;

/**
 * 接收multipart/form-data各分块的监听器；返回false则中断分析过程。
 */
public interface MFormDataListener {

    /**
     * 一个分块的HeaderArea解析完毕。
     */
    boolean parsedHeaders(MFormDataParser.Header[] headers, int headerCount);

    /**
     * 收到当前分块BodyArea的一段字节：buffer[0, length)。
     */
    boolean readingBodyArea(byte[] buffer, int length);

    /**
     * 当前分块的BodyArea结束。
     */
    boolean readBodyArea();

}
