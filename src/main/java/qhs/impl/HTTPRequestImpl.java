/*
 * Holds one decoded request (a header decoder, the request URI and a raw payload array with a
 * count of its leading body bytes) and answers HTTPRequest queries, passing method and header
 * lookups to the decoder. init must run before any accessor, since the fields it sets start null
 * or zero. Body access copies the first payloadBodyLength bytes of the payload. Both
 * parsePayloadBody overloads follow one path: check the body and content-type header, copy the
 * header value into the caller's byte buffer, run the shared ContentTypeParser on it, then hand
 * the body to a form parser, throwing at the first failed step.
 */
package qhs.impl;

import qhs.codec.HeaderSet;
import app.connection.ContentTypeParser;
import app.connection.HpackDecoder;
import qhs.interfaces.HTTPRequest;
import qhs.interfaces.MFormDataListener;
import qhs.interfaces.MFormDataParser;
import qhs.interfaces.RequestHeader;
import qhs.interfaces.RequestURI;
import qhs.interfaces.UFormDataListener;
import qhs.interfaces.UFormDataParser;
import qhs.utils.Tool;

/**
 * 实现了qhs.interfaces.HTTPRequest的Bean类。
 */
public class HTTPRequestImpl implements HTTPRequest {

    // 用于表单提交且媒体类型为"application/x-www-form-urlencoded"的内容类型名称。
    private static final String FORM_URLENCODED_CONTENT_TYPE = "application/x-www-form-urlencoded";

    private static final String MULTIPART_CONTENT_TYPE = "multipart/form-data";

    // 用于对请求头部的content-type头域的值进行分析的分析器。
    private final ContentTypeParser contentTypeParser;

    // 用于解析媒体类型为"application/x-www-form-urlencoded"的表单数据的分析器。
    private final UFormDataParser urlEncodedParser;

    // 用于解析媒体类型为"multipart/form-data"的表单数据的分析器。
    private final MFormDataParser multipartParser;

    // 客户端请求的解析器。
    private HpackDecoder parsedRequest;

    // 客户端请求的URI。
    private RequestURI requestURI;

    /**
     * Raw payload array; only its first payloadBodyLength bytes are treated as body, and any bytes
     * after them are ignored.
     */
    private byte[] payload;

    /**
     * Body length in bytes, kept within 0..payload.length by init; zero means the request has no
     * body.
     */
    private int payloadBodyLength = 0;

    /**
     * The three parsers are created once and reused by every parse call on this instance, so their
     * state is shared across those calls.
     */
    public HTTPRequestImpl(){
        contentTypeParser = new ContentTypeParser();
        urlEncodedParser = new UFormDataParserImpl();
        multipartParser = new MFormDataParserImpl();
    }
    
    public void init(HpackDecoder parsedRequest,RequestURI requestURI,byte[] payload,int payloadBodyLength){
        this.parsedRequest = parsedRequest;
        this.requestURI = requestURI;
        this.payload = payload;
        // Reset first so an out-of-range length leaves 0 instead of an earlier value; e.g. a
        // 10-byte payload with length 12 gives 0, so getPayloadBody returns an empty array and
        // both parsePayloadBody overloads throw.
        this.payloadBodyLength = 0;
        // 仅当长度位于载荷数组范围内时才采用
        if(0 <= payloadBodyLength && payloadBodyLength <= this.payload.length){
            this.payloadBodyLength = payloadBodyLength;
        }
    }
    
    /**
     * Returns the decoder itself, typed as HeaderSet.
     */
    public HeaderSet getParsedRequest(){
        return this.parsedRequest;
    }

    @Override
    public RequestURI getRequestURI(){
        return this.requestURI;
    }

    public byte[] getPayload(){
        return this.payload;
    }
    
    @Override
    public boolean isGET(){
        return this.parsedRequest.isGet();
    }

    @Override
    public boolean isPOST(){
        return this.parsedRequest.isPost();
    }

    @Override
    public int getHeaderCount(){
        return parsedRequest.getHeaderCount();
    }

    @Override
    public RequestHeader getHeader(int index){
        return parsedRequest.getHeader(index);
    }

    @Override
    public int getPayloadBodyLength(){
        return this.payloadBodyLength;
    }

    /**
     * Copies the body into buffer from index 0 and returns what Tool.copyBytes returns; returns 0
     * without copying when there is no body or buffer is empty.
     */
    @Override
    public int getPayloadBody(byte[] buffer){
        if(payloadBodyLength > 0 && buffer.length > 0){
            return Tool.copyBytes(payload, 0, payloadBodyLength, buffer);
        }
        return 0;
    }

    @Override
    public byte[] getPayloadBody(){
        // Each call returns a newly allocated array, and with no body an empty array rather than
        // null.
        if(payloadBodyLength > 0){
            byte[] body = new byte[payloadBodyLength];
            Tool.copyBytes(payload, 0, payloadBodyLength, body);
            return body;
        }
        return new byte[0];
    }

    /**
     * byteBuffer receives the content-type value and must be at least as long as it; charBuffer is
     * passed through to the urlencoded parser.
     */
    @Override
    public void parsePayloadBody(UFormDataListener listener,byte[] byteBuffer,char[] charBuffer) throws Exception{

        if(listener == null)throw new NullPointerException("listener == null");

        if(this.payloadBodyLength <= 0){
            throw new Exception("http请求的内部不存在载荷体（payload-body）。");
        }

        RequestHeader contentTypeHeader = this.parsedRequest.findContentTypeHeader();
        if(contentTypeHeader == null){
            throw new Exception("http请求的内部不存在content-type头域。");
        }
        if(!contentTypeHeader.hasValue()){
            throw new Exception("content-type头域值的长度为0。");
        }
        
        // getValue copies the header value into byteBuffer from index 0; a negative result is
        // taken to mean byteBuffer is too short.
        int len = contentTypeHeader.getValue(byteBuffer,0);
        if(len < 0){
            throw new Exception("tempByteBuffer数组的长度小于"+contentTypeHeader.getValueLength()+"，不能拷贝content-type头域值。");
        }

        int parseResult = this.contentTypeParser.parse(byteBuffer, 0, len);
        if(0 != parseResult){
            throw new Exception("content-type头域值错误。");
        }
        // Only the isOpen state of the content-type parser is accepted as urlencoded form data;
        // any other state throws.
        if(this.contentTypeParser.isOpen()){
            if(0 != this.urlEncodedParser.parse(payload, 0, payloadBodyLength, listener,charBuffer)){
                throw new Exception("尝试分析属于application/x-www-form-urlencoded媒体类型的表单数据时出错："+this.urlEncodedParser.getParsingResultString());
            }
        }else{
            throw new Exception("http请求内部的载荷体不属于application/x-www-form-urlencoded媒体类型数据。");
        }

    }
    /**
     * byteBuffer first receives the content-type value, then is overwritten with the boundary.
     */
    @Override
    public void parsePayloadBody(MFormDataListener listener,byte[] byteBuffer) throws Exception{
        if(listener == null)throw new NullPointerException("listener == null");

        if(this.payloadBodyLength <= 0){
            throw new Exception("http请求的内部不存在载荷体（payload-body）。");
        }

        RequestHeader contentTypeHeader = this.parsedRequest.findContentTypeHeader();
        if(contentTypeHeader == null){
            throw new Exception("http请求的内部不存在content-type头域。");
        }
        if(!contentTypeHeader.hasValue()){
            throw new Exception("content-type头域值的长度为0。");
        }
        
        int len = contentTypeHeader.getValue(byteBuffer,0);
        if(len < 0){
            throw new Exception("tempByteBuffer数组的长度小于"+contentTypeHeader.getValueLength()+"，不能拷贝content-type头域值。");
        }

        int parseResult = this.contentTypeParser.parse(byteBuffer, 0, len);
        if(0 != parseResult){
            throw new Exception("content-type头域值错误。");
        }

        // The isEnd state is required here; getPosition then gives the boundary length, allowed
        // from 5 to 70 inclusive, so a 4-byte boundary throws and a 70-byte one passes.
        if(this.contentTypeParser.isEnd()){
            // boundary参数值的长度
            final int position = this.contentTypeParser.getPosition();
            if(position < 5){
                throw new Exception("content-type头域值不存在boundary参数或者boundary参数的值的长度小于5。");
            }
            if(position > 70){
                throw new Exception("content-type头域值的boundary参数值的长度大于70。");
            }
            // 将boundary参数值拷贝到byteBuffer中
            this.contentTypeParser.read(byteBuffer);

            // byteBuffer now holds the boundary in its first position bytes and is passed both as
            // the boundary and as the parser's buffer argument.
            if(0 != this.multipartParser.parse(payload, 0, payloadBodyLength, byteBuffer,position, listener, byteBuffer)){
                throw new Exception("尝试分析属于multipart/form-data媒体类型的表单数据时出错："+multipartParser.getParsingResultString());
            }
        }else{
            throw new Exception("http请求内部的载荷体不属于multipart/form-data媒体类型数据。");
        }

    }

}
