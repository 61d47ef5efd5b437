package qhs.interfaces;

/**
 * application/x-www-form-urlencoded表单数据解析器；parse返回0表示成功，负数表示失败。
 */
public interface UFormDataParser {

    int getParsingResult();

    /**
     * Text for a result code, such as one returned by parse().
     */
    String getParsingResultString(int code);

    String getParsingResultString();

    int parse(byte[] formData, int startIndex, int endIndex, UFormDataListener listener, char[] tempCharBuffer) throws Exception;

}
