/*
 * Holds one response as three nullable arrays (body bytes, headers and byte chunks) plus two
 * boolean flags that both start true. Each of the three parts has a presence test, a getter that
 * returns a clone, a method that copies into a caller's array, a setter, a method that shares
 * another instance's array, and a clear. reset returns every field to its starting state, and
 * isChunked reports true for exactly that state.
 */
package app.connection;

import qhs.codec.HeaderCodec;
import qhs.interfaces.ResponseHeader;

//响应内容的容器：body字节数组、头部、分块数据以及两个标志
public class ResponseMessage implements HeaderCodec{
//实体内容部分，字节数组
    protected byte[] body = null;

//读取body选项部分相关的方法
    public boolean hasBody(){
        return body!= null && 0< body.length;
    }
    //返回body的副本，body不存在时返回null
    @Override
    public byte[] getHeaderBytes(){
        if(body == null) return null;
        // The clone is a new array, so writes by the caller do not reach the stored body.
        byte []bodyCopy = body.clone();
        return bodyCopy;
    }
//设置body区域的相关方法
    public void setBody(String content){
        if(content ==null) body= null;
        //而String的getBytes方法会生成一个新的数组，不用考虑指针引用问题
        else body= content.getBytes();
    }

    //与另一个实例共享同一个body数组（不复制）
    public void copyBody(ResponseMessage src){
        body=src.body;
    }
//写入body信息

    //此方法不要求填满数组，返回下次插入的起始位置；空间不足时返回-1
    @Override
    public int writeBodyTo(byte[]dst,int start){
        if(start < 0){
            throw new IllegalArgumentException("无效startIndex参数值");
        }
        // A null body writes nothing and returns start unchanged, so several writes can be chained
        // on the returned position.
        if(body==null) return start;
        int  size = body.length;
        // For example, with a 10-byte dst, start 6 and a 5-byte body, 6+5=11 > 10, so the method
        // returns -1 and leaves dst untouched.
        if( start+size > dst.length ) return -1;

        // Each copied byte advances start, so it ends just past the data: start 2 with 3 bytes
        // returns 5.
        for(int i=0;i<size;) dst[start++] = body[i++];

        return start;
    }
//清除body信息
    //清除的话应该把指针也清除
    public void clearBody(){
        body=null;
    }

//头部相关
    protected ResponseHeader[] headers = null;

    public boolean hasHeaders(){
        return headers!= null && 0< headers.length;
    }

    @Override
    public int getHeaderCount(){
        if(headers==null || headers.length == 0) return 0;
        return headers.length;
    }
    @Override
    public ResponseHeader[] getHeaders(){
        if(headers==null) return null;
        // The clone is shallow: the array is new, but it holds the same header objects.
        ResponseHeader []headerCopy = headers.clone();
        return headerCopy;
    }

    //把头部复制到给定数组中，返回复制的个数
    @Override
    public int setHeaders(ResponseHeader[] headers){
        if(this.headers == null || this.headers.length == 0 ) return 0;
        // Copies the smaller of the two lengths into the caller's array: a 2-slot array against 5
        // stored headers receives the first 2 and returns 2.
        int length = headers.length > this.headers.length ? this.headers.length:headers.length;
        for(int i=0;i<length;++i) headers[i] = this.headers[i];
        return length;
    }

    //保存给定头部数组的副本
    public void setHeaders2(ResponseHeader[]someHeaders){
        if(someHeaders==null) headers = null;
        else headers = someHeaders.clone();
    }

    //与另一个实例共享同一个头部数组（不复制）
    public void copyHeaders(ResponseMessage src){
        // Both instances then refer to one array, so element changes through either are visible to
        // both, while a later set or clear only rebinds this field.
        headers=src.headers;
    }
    public void clearHeaders(){headers=null;}

//分块数据
    protected byte[][] chunks = null;

    public boolean hasChunks(){
        return chunks!= null && 0< chunks.length;
    }

    @Override
    public int getBodyLength(){
        if(chunks==null || chunks.length == 0) return 0;
        // This counts chunks, not bytes.
        return chunks.length;
    }
    @Override
    public byte[][] getBodyChunks(){
        if(chunks==null) return null;
        // The outer array is new, but each inner byte array is still shared with this instance.
        byte [][]ret = chunks.clone();
        return ret;
    }

    @Override
    public int setBodyChunks(byte[][]dst){
        if(chunks==null || chunks.length == 0) return 0;
        // Uses the same smaller-length rule as setHeaders, copying chunk references rather than
        // bytes.
        int length = dst.length > chunks.length ? chunks.length:dst.length;
        for(int i=0;i<length;++i) dst[i] = chunks[i];
        return length;
    }

    public void setChunks(byte[][]bytess ){
        if(bytess==null) chunks = null;
        else chunks = bytess.clone();
    }

    //与另一个实例共享同一个分块数组（不复制）
    public void copyChunks(ResponseMessage src){
        chunks=src.chunks;
    }

    public void clearChunks(){chunks=null;}

    private boolean ready =true;
    @Override
    public boolean isKeepAlive(){
        return this.ready;
    }
    public void setReady(boolean isKeepAlive){
        ready = isKeepAlive;
    }
    //标志完成可读
    private boolean committed = true;
    @Override
    public boolean isComplete(){
        return this.committed;
    }
    public void setCommitted(boolean isCompleted){
        committed = isCompleted;
    }

    //清除头部和响应标志信息
    public void reset(){
        body=null;
        headers=null;
        chunks=null;
        // Restores both flags to their field-initializer defaults.
        ready = true;
        committed = true;
    }

    //没有任何内容且两个标志都为默认值时返回true
    @Override
    public boolean isChunked(){
        // True only when all three arrays are null or empty and both flags are still true.
        return (body  ==null || body.length ==0)
                && (headers ==null || headers.length ==0)
                && (chunks ==null || chunks.length ==0) && ready
                && committed;
    }

}
