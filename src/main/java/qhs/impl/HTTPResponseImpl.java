/*
 * Builds and sends one HTTP/2 response per stream: a caller binds a stream with startStream, may
 * set a status code and queue up to 200 headers, then sends body bytes or finishes the stream. The
 * first send call HPACK-encodes the status, the server header and the queued headers into
 * headerBlockBuffer, using the connection's dynamic table (codec) and the lookup table
 * headerTable. It then splits that block into one HEADERS frame followed by CONTINUATION frames as
 * needed. Body bytes go out as DATA frames, each capped by frameBuffer's capacity less the 9-byte
 * frame header and by the peer's maxFrameSize. The flags ended, writable and headerBlockSent gate
 * the send paths, and codeLocation records which check or write failed.
 */
package qhs.impl;

import java.nio.ByteBuffer;

import qhs.codec.BlockCodec;
import qhs.codec.BlockReader;
import qhs.codec.Codec;
import qhs.codec.FrameEncoder;
import qhs.codec.StreamCodec;
import qhs.codec.StreamDecoder;
import qhs.interfaces.HTTPResponse2;
import qhs.interfaces.ResponseDebugListener;
import qhs.interfaces.ResponseHeader;
import qhs.interfaces.Socket;
import app.connection.FrameWriter;
import app.connection.FrameWriter2;
import app.connection.PacketEncoder;
import app.connection.TaggedRecordEncoder;

/**
 * 已编码（准备发送）的http答复。<br>
 * 构造头域块，并以HEADERS、CONTINUATION与DATA帧发送给客户端。<br>
 * 代码位置范围：[1000,9999]<br>
 * 不支持并行调用。<br>
 */
public class HTTPResponseImpl implements HTTPResponse2 {
	/**headerScratchBuffer的长度。必须足够容纳属性headers中的任何一个http头域名称与值（单位字节）*/
	public static final int TEMP_HEADER_BUFFER_LENGTH=6144;
	
	/**headerBlockBuffer的长度*/
	public static final int HEADER_BLOCK_ARRAY_LENGTH=8192;
	
	/**
	 * 动态表中，每项出现的固定开销，大小依据hpack编码方案而定。<br>
	 * 各表项的实际长度等于其名称与值各自的长度之和，再加上此常量。<br>
	 */
	private final int entryOverhead=32;
	
	/**“HeaderBlock太长。”*/
	private final String headerBlockTooLong="HeaderBlock太长。";
	/**“不能发送数据给客户端。”*/
	private final String cannotSend="不能发送数据给客户端。";
	/**“已经终止了http答复的构造与发送。”*/
	private final String responseEnded="已经终止了http答复的构造与发送。";
	/**“无效头域名称。”*/
	private final String invalidHeaderName="无效头域名称。";
	/**“无效头域值。”*/
	private final String invalidHeaderValue="无效头域值。";
	/**“尝试发送DATA帧给客户端时出错。”*/
	private final String dataFrameNotSent="尝试发送DATA帧给客户端时出错。";
	/**“禁止推送http答复。”*/
	private final String pushForbidden="禁止推送http答复。";
	
	
	/**
	 * 静态表的项数，动态表项的索引由此向后计算。<br>
	 */
	private final int staticTableSize=61;
	
	/**
	 * 编码后的头域块。<br>
	 */
	private final byte[] headerBlockBuffer=new byte[HEADER_BLOCK_ARRAY_LENGTH];
	
	/**存放头域名称与值的临时缓冲区*/
	private final byte[] headerScratchBuffer=new byte[TEMP_HEADER_BUFFER_LENGTH];
	
	/**
	 * 头域块编码器。<br>
	 */
	private final BlockCodec hpackEncoder=new PacketEncoder();
	
	/**用于查找头域索引的表*/
	private final StreamCodec headerTable;
	
	/**用来组装待发送帧的缓冲区*/
	private final ByteBuffer frameBuffer;
	
	/**发送http头域时，是否采用哈夫曼编码*/
	private final boolean huffman;
	
	
	/**
	 * 头域块是否已发送
	 */
	private boolean headerBlockSent=false;
	
	/**是否已结束http答复的构造与发送*/
	private boolean ended=false;
	
	/**头域块中状态码与server头域所占的前缀长度*/
	private int prefixLength=0;
	
	/**服务器名称头域*/
	private final byte[] serverName="server".getBytes();
	/**服务器值头域*/
	private final byte[] serverValue="qhs/3.0".getBytes();
	
	/**动态表项索引的起点，等于staticTableSize+1*/
	private final int firstDynamicIndex=62;
	
	/**
	 * 预先编码的server头域，值采用哈夫曼编码。<br>
	 */
	private final byte[] headerBlockPrefixHuffman;
	/**
	 * 同headerBlockPrefixHuffman，但值不采用哈夫曼编码。<br>
	 */
	private final byte[] headerBlockPrefix;
	
	/**编码HEADERS帧*/
	private final FrameEncoder headersFrameMaker=new FrameWriter2();
	
	/**编码CONTINUATION帧*/
	private final BlockReader continuationWriter=new FrameWriter();
	
	/**
	 * 编码DATA帧。<br>
	 */
	private final StreamDecoder dataWriter=new TaggedRecordEncoder();
	
	/**最多允许200个http头域*/
	private static final int MAX_HEADER_COUNT=200;
	/**要write的http头域*/
	private final ResponseHeader[] headers=new ResponseHeader[MAX_HEADER_COUNT];
	/**属性headers中，当前头域的实际数量*/
	private int headerCount=0;
	
	/**编码server头域与一般头域时使用的动态表*/
	private Codec codec=null;

	/**连接状态信息*/
	private ConnectionStatistics statistics=null;
	
	/**用于发送的套接字*/
	private Socket socket=null;
	
	/**http流编号*/
	private int streamIdentifier=0;
	
	/**对方可接受的最大帧字节量*/
	private int maxFrameSize=0;
	
	/**http状态码*/
	private int statusCode=0;
	
	/**能否继续向客户端发送数据*/
	private boolean writable=true;
	
	/**登记错误发生的位置*/
	private int codeLocation;
	
	/**
	 * 是否允许发送http答复。
	 * 默认为true
	 */
	private boolean sendAllowed=true;
	
	/**
	 * Optional observer. When it is non-null, the send paths report each header written into the
	 * block and each frame right after it is encoded and before the socket write.
	 */
	private ResponseDebugListener debugListener=null;
	
	/**
	 * 编码server头域，用作头域块中紧随状态码之后的内容。<br>
	 */
	private byte[] encodeHeaderBlockPrefix(boolean huffman) {
		// Encodes server: serverValue as a literal with incremental indexing. Its name comes from
		// static index 54, the HPACK static-table entry for server. Exactly the written bytes are
		// then copied out of the scratch buffer, giving the prefix that is reused whenever the
		// dynamic table does not yet hold that pair.
		int offset=0;
		offset=hpackEncoder.writeLiteralWithIndexing(headerScratchBuffer, offset, 54, serverValue, 0, serverValue.length,huffman);
		byte[] temp=new byte[offset];
		System.arraycopy(headerScratchBuffer, 0, temp, 0, temp.length);
		return temp;
	}
	

	/**
	 * 获取一个已编码（准备发送）的http答复。<br>
	 * @param headerTable 用于查找头域索引的表
	 * @param frameBuffer 用来组装待发送帧的缓冲区
	 * @param huffman 设置为true发送http头域时将采用哈夫曼编码，否则均采用原始字符串字节拷贝
	 */
	public HTTPResponseImpl(StreamCodec headerTable,ByteBuffer frameBuffer,boolean huffman) {
		this.headerTable=headerTable;
		this.frameBuffer=frameBuffer;
		
		// Both server prefixes are built once here, so tryToSendHeaderBlock can pick one by the
		// huffman flag without re-encoding. This relies on headerScratchBuffer and hpackEncoder,
		// which field initializers have already set before the constructor body runs.
		headerBlockPrefixHuffman=encodeHeaderBlockPrefix(true);
		headerBlockPrefix=encodeHeaderBlockPrefix(false);
		
		this.huffman=huffman;
	}
	
	@Override
	public void setDebugListener(ResponseDebugListener listener) {
		this.debugListener=listener;
	}
	
	@Override
	public ResponseDebugListener getDebugListener() {
		return debugListener;
	}
	
	/**
	 * The send paths, apart from sendData, reset the location to 0 first, so a non-zero value
	 * after an exception identifies the check or write that failed.
	 */
	private void clearCodeLocation() {
		this.codeLocation=0;
	}
	
	public int getCodeLocation() {
		return codeLocation;
	}

	/**
	 * 返回用于查找头域索引的表。
	 */
	public StreamCodec getHeaderTable() {
		return headerTable;
	}
	
	public ByteBuffer getFrameBuffer() {
		return frameBuffer;
	}
	
	public boolean usesHuffman() {
		return huffman;
	}
	
	@Override
	public void setPushEnabled(boolean enabled) {
		// When false, tryToSendHeaderBlock, the multi-buffer send and finishStream refuse to send,
		// and isStreamClosed reports the same flag inverted. startStream sets it back to true.
		sendAllowed=enabled;
	}
	
	@Override
	public boolean isStreamClosed() {
		return !sendAllowed;
	}
	
	/**
	 * 绑定流的信息，并重置答复的状态。<br>
	 */
	@Override
	public void startStream(Socket socket,Codec codec,ConnectionStatistics statistics,int streamIdentifier,int maxFrameSize) {
		// The codec, statistics and socket are borrowed from the connection for this stream. The
		// same object can serve the next stream because the per-response state is reset below.
		// This must run before any send, since the send paths dereference socket and codec.
		this.codec=codec;
		this.statistics=statistics;
		this.socket=socket;
		this.streamIdentifier=streamIdentifier;
		this.maxFrameSize=maxFrameSize;
		
		//reset state
		this.headerCount=0;
		// Queued headers are dropped only by resetting headerCount; their old references stay in
		// the array until they are overwritten. The status defaults to 200, which maps to a single
		// indexed static entry.
		this.ended=false;
		this.headerBlockSent=false;
		this.writable=true;
		this.statusCode=200;
		this.prefixLength=0;
		this.sendAllowed=true;
	}
	
	public Codec getDynamicTable() {
		return codec;
	}

	public ConnectionStatistics getStatistics() {
		return statistics;
	}

	public Socket getSocket() {
		return socket;
	}

	public int getStreamIdentifier() {
		return streamIdentifier;
	}

	public int getMaxFrameSize() {
		return maxFrameSize;
	}
	
	@Override
	public void setStatusCode(int statusCode) throws Exception {
		// Only the range is checked. A code such as 418, which is not one of the seven
		// static-table codes, is later sent as a literal :status value.
		if(100>statusCode || 999<statusCode) {
			throw new Exception("状态码必须处于100至999之间。");
		}
		this.statusCode=statusCode;
	}
	
	@Override
	public int getStatusCode() {
		return this.statusCode;
	}

	@Override
	public int getHeaderCount() {
		return this.headerCount;
	}
	
	@Override
	public void addHeader( ResponseHeader header) throws Exception {
		if(header==null) {
			throw new NullPointerException("header == null");
		}
		// headers is a fixed array of MAX_HEADER_COUNT slots, so adding a 201st header throws and
		// leaves the list unchanged. Duplicate names are accepted and are sent in insertion order.
		if(this.headerCount>=MAX_HEADER_COUNT) {
			throw new Exception("头域个数已达到最大允许数量"+MAX_HEADER_COUNT+"。");
		}
		this.headers[this.headerCount]=header;
		this.headerCount++;
	}

	@Override
	public void deleteHeader( int index) {
		if(0>index || index>=headerCount) {
			throw new IllegalArgumentException("无效索引值。");
		}
		// Shifts the later entries left to keep the list compact and ordered. With 4 headers,
		// deleting index 1 moves entries 2 and 3 into slots 1 and 2, nulls slot 3, and leaves
		// headerCount at 3.
		for(int i=index+1;i<headerCount;i++) {
			headers[i-1]=headers[i];
		}
		headers[headerCount-1]=null;
		headerCount--;
	}

	@Override
	public  ResponseHeader getHeader( int index) {
		if(0>index || index>=headerCount) {
			throw new IllegalArgumentException("无效索引值。");
		}
		return this.headers[index];
	}
	
	@Override
	public void clearHeaders() {
		// Nulls only the used slots so the removed header objects are no longer referenced.
		for(int i=0;i<headerCount;i++) {
			this.headers[i]=null;
		}
		this.headerCount=0;
	}
	
	/**
	 * Number of header-block bytes taken by the optional table-size update, the :status field and
	 * the server field; it is set each time a header block is built.
	 */
	public int getPrefixLengthOnHeaderBlock() {
		return this.prefixLength;
	}

	/**
	 * 构造头域块，并以HEADERS帧及必要的CONTINUATION帧发送。<br>
	 * isEmpty为true时同时结束流。<br>
	 */
	@Override
	public void tryToSendHeaderBlock( boolean isEmpty) throws Exception {
		// Refuses in this order: push forbidden, already ended, socket unusable. Each refusal sets
		// its own codeLocation before throwing.
		this.clearCodeLocation();
		if(!this.sendAllowed){
			this.codeLocation=1000;
			throw new Exception("禁止推送http答复。");
		}
		if(this.ended) {
			this.codeLocation=1010;
			throw new Exception("已经终止了http答复的构造与发送。");
		}
		if(!this.writable) {
			this.codeLocation=1020;
			throw new Exception("不能发送数据给客户端。");
		}
		
		// 先检查全部头域，再改变动态表：拒绝头域时动态表不变，其后的答复（如500页面）仍与对方同步。
		for(int i=0;i<this.headerCount;i++) {
			ResponseHeader header=this.headers[i];
			// getName writes the name at offset 0 and returns its length; getValue appends the
			// value right after it and returns the end index, so the value occupies [length,
			// stop). A name length of zero or less, a value end before its start, or any end past
			// the 6144-byte scratch buffer rejects the whole response.
			int length=header.getName(this.headerScratchBuffer, 0);
			if(0>=length) {
				this.codeLocation=1030;
				throw new Exception(invalidHeaderName);
			}
			if(length>this.headerScratchBuffer.length) {
				this.codeLocation=1040;
				throw new Exception(invalidHeaderName);
			}
			int stop=header.getValue(this.headerScratchBuffer, length);
			if(stop<length) {
				this.codeLocation=1050;
				throw new Exception(invalidHeaderValue);
			}
			if(stop>this.headerScratchBuffer.length) {
				this.codeLocation=1060;
				throw new Exception(invalidHeaderValue);
			}
		}
		
		// 上一个头域块编码时被淘汰的动态表条目至此不再被引用，释放它们（与对方解码器每个头域块的做法一致）。
		this.codec.resetState();
		
		int offset=0;
		// A pending dynamic-table size change is emitted at the very start of the block, ahead of
		// every field. A negative pending length means nothing is pending, and clearPending keeps
		// the same update from being sent twice.
		if(statistics!=null) {
			int pendingLength=this.statistics.getPendingLength();
			if(0<=pendingLength) {
				offset=this.hpackEncoder.writeTableSizeUpdate(this.headerBlockBuffer, offset, pendingLength);
				this.statistics.clearPending();
			}
		}
		
		// Index 8 is the static entry :status 200. The default branch reuses it as the name index
		// for a literal :status whose value is the decimal text of the code; for example, 418
		// becomes the three characters 4, 1, 8, written never-indexed.
		int index=8;
		// Codes 200, 204, 206, 304, 400, 404 and 500 have full static-table entries at indices 8
		// to 14, so each is written as one indexed field.
		switch(this.statusCode) {
		case 200:
			offset=this.hpackEncoder.writeIndexed(this.headerBlockBuffer, offset, 8);
			break;
		case 204:
			offset=this.hpackEncoder.writeIndexed(this.headerBlockBuffer, offset, 9);
			break;
		case 206:
			offset=this.hpackEncoder.writeIndexed(this.headerBlockBuffer, offset, 10);
			break;
		case 304:
			offset=this.hpackEncoder.writeIndexed(this.headerBlockBuffer, offset, 11);
			break;
		case 400:
			offset=this.hpackEncoder.writeIndexed(this.headerBlockBuffer, offset, 12);
			break;
		case 404:
			offset=this.hpackEncoder.writeIndexed(this.headerBlockBuffer, offset, 13);
			break;
		case 500:
			offset=this.hpackEncoder.writeIndexed(this.headerBlockBuffer, offset, 14);
			break;
		default:
			byte[] statusCodeString=Integer.toString(statusCode).getBytes();
			offset=this.hpackEncoder.writeLiteralNeverIndexed(this.headerBlockBuffer, offset,index, statusCodeString, 0, statusCodeString.length, this.huffman);
			break;
		}
		if(debugListener!=null) {
			debugListener.wroteHeaderOnHeaderBlock(":status",""+statusCode);
		}
		// If the dynamic table already holds server with this value, one indexed reference
		// replaces the literal. Dynamic indices follow the 61 static entries, so table position 0
		// becomes index 62.
		Codec.Transform transform=codec.find(this.serverName, 0, this.serverName.length, this.serverValue, 0, this.serverValue.length);
		if(transform!=null) {
			offset=hpackEncoder.writeIndexed(this.headerBlockBuffer, offset, this.firstDynamicIndex+transform.getIndex());
		}else {
			//拷贝缓存字节到响应头域缓冲区
			byte[] buffer=this.huffman?this.headerBlockPrefixHuffman:this.headerBlockPrefix;
			// Otherwise the precomputed literal-with-indexing bytes are copied. The same pair is
			// then inserted into the local table so it matches the entry the peer's decoder adds
			// when it reads these bytes.
			for(int i=0;i<buffer.length;) {
				this.headerBlockBuffer[offset++]=buffer[i++];
			}
			
			//写入缓存字节于动态表
			this.codec.insert(this.serverName, 0, this.serverName.length, this.serverValue, 0, this.serverValue.length);
		}
		if(debugListener!=null) {
			debugListener.wroteHeaderOnHeaderBlock(new String(serverName),new String(serverValue));
		}
		
		this.prefixLength=offset;
		
		for(int i=0;i<this.headerCount;i++) {
			ResponseHeader header=this.headers[i];
			// Reads the name and value into the scratch buffer again; the first loop has already
			// checked that they fit.
			int length=header.getName(this.headerScratchBuffer, 0);
			int stop=header.getValue(this.headerScratchBuffer, length);
			if(debugListener!=null) {
				debugListener.wroteHeaderOnHeaderBlock(new String(headerScratchBuffer,0,length),new String(headerScratchBuffer,length,stop-length));
			}
			
			boolean writeType=header.getWriteType();
			int setting=-1;
			StreamCodec.CodecResult codecResult;
			
			// Chooses a form in this order: an exact dynamic match, an exact match in headerTable,
			// a literal with indexing when the header allows it and the table has room, a
			// name-only reference from the dynamic table, a name-only reference from headerTable,
			// and finally a literal with a literal name.
			transform=codec.find(this.headerScratchBuffer, 0, length, this.headerScratchBuffer, length, stop);
			if(transform!=null) {
				index=this.staticTableSize+1+transform.getIndex();
				offset=hpackEncoder.writeIndexed( this.headerBlockBuffer, offset, index);
				if(0>offset) {
					this.codeLocation=1070;
					throw new Exception(headerBlockTooLong);
				}
			}else if(null!=(codecResult=headerTable.process(this.headerScratchBuffer, 0, length, this.headerScratchBuffer, length, stop))){
				// The index written is the value getAvailIn returns for the matched entry.
				int status=codecResult.getAvailIn();
				
				offset=hpackEncoder.writeIndexed( this.headerBlockBuffer, offset, status);
				if(0>offset) {
					this.codeLocation=1080;
					throw new Exception(headerBlockTooLong);
				}
			}else if( writeType && stop+entryOverhead<=codec.getCapacity()-codec.getSize()) {
				offset=hpackEncoder.writeLiteralWithIndexingNewName( this.headerBlockBuffer, offset, 
						this.headerScratchBuffer, 0, length, this.huffman, 
						this.headerScratchBuffer, length, stop, this.huffman);
				// A negative offset from the encoder is treated as the 8192-byte headerBlockBuffer
				// overflowing; each branch checks it under its own codeLocation.
				if(0>offset) {
					this.codeLocation=1090;
					throw new Exception(headerBlockTooLong);
				}
				// The entry is inserted after it is encoded, in step with the peer, which adds it
				// while decoding. A null result aborts with the codec's own message.
				if(codec.insert(this.headerScratchBuffer, 0, length, this.headerScratchBuffer, length, stop)==null) {
					this.codeLocation=1100;
					throw new Exception(codec.getErrorMessage());
				}
			}else if((transform=codec.findName(this.headerScratchBuffer, 0, length))!=null){
				//头域名称使用动态表中的索引，值按字面写入
				index=this.staticTableSize+1+transform.getIndex();
				// Never-indexed literals leave the dynamic table unchanged, so no insert follows.
				offset=hpackEncoder.writeLiteralNeverIndexed(this.headerBlockBuffer, offset, index, this.headerScratchBuffer, length, stop, this.huffman);
				if(0>offset) {
					this.codeLocation=1110;
					throw new Exception(headerBlockTooLong);
				}
			}else if((codecResult=this.headerTable.update(this.headerScratchBuffer, 0, length))!=null) {
				index=codecResult.getAvailIn();
				offset=hpackEncoder.writeLiteralNeverIndexed(this.headerBlockBuffer, offset, index, this.headerScratchBuffer, length, stop, this.huffman);
				if(0>offset) {
					this.codeLocation=1120;
					throw new Exception(headerBlockTooLong);
				}
			}else {
				offset=hpackEncoder.writeLiteralNeverIndexedNewName( this.headerBlockBuffer, offset, 
					this.headerScratchBuffer, 0, length, this.huffman, 
					this.headerScratchBuffer, length, stop, this.huffman);
				if(0>offset) {
					this.codeLocation=1130;
					throw new Exception(headerBlockTooLong);
				}
			}
		}
		
		int sent=0;
		int blockLength=offset;
		int codeLength;
		// Each HEADERS or CONTINUATION payload is capped by the frame buffer less its 9-byte
		// header and by maxFrameSize. For example, a 20000-byte block with maxFrameSize 16384 and
		// a larger buffer goes out as a 16384-byte HEADERS frame and a 3616-byte CONTINUATION
		// frame.
		int capacity=frameBuffer.capacity()-9;
		int part=0;
		int end=0;
		
		boolean END_HEADERS=false;
		boolean END_STREAM;
			
		while(sent<blockLength) {
			codeLength=blockLength-sent;
			if(codeLength>capacity) {
				codeLength=capacity;
			}
			if(codeLength>this.maxFrameSize) {
				codeLength=this.maxFrameSize;
			}
			end=sent+codeLength;
			// Only the final fragment carries END_HEADERS. END_STREAM is set only on that fragment
			// and only when isEmpty, so a response without a body closes its stream together with
			// its headers.
			END_HEADERS=end>=blockLength;
			END_STREAM=END_HEADERS?isEmpty:false;
			frameBuffer.clear();
			if(0==part) {
				this.headersFrameMaker.encodeBasicFrame(frameBuffer, END_HEADERS, END_STREAM, this.streamIdentifier,  headerBlockBuffer, sent, end);
				if(debugListener!=null) {
					debugListener.sendingHEADERFrame(streamIdentifier, END_HEADERS, END_STREAM, codeLength);
				}
			}else {
				this.continuationWriter.writeFrame(frameBuffer, END_HEADERS, END_STREAM, this.streamIdentifier, headerBlockBuffer, sent, end);
				if(debugListener!=null) {
					debugListener.sendingCONTINUATIONFrame(streamIdentifier, END_HEADERS, END_STREAM, codeLength);
				}
			}
			// end is reused to hold the encoded frame length. A short write marks the response
			// unwritable, so later calls fail at the writable check.
			end=frameBuffer.position();
			frameBuffer.flip();
			if(end==socket.write(frameBuffer)) {
				sent+=codeLength;
				part++;
				continue;
			}
			this.codeLocation=1140;
			this.writable=false;
			throw new Exception("尝试发送"+(part==0?"HEADERS":"CONTINUATION")+"帧给客户端时出错。");
		}
		// Set only after every fragment has been written, which is why the body paths call this
		// method first while the flag is still false.
		this.headerBlockSent=true;
		if(isEmpty) {
			this.ended=true;
		}
	}
	
	/**
	 * 将buffer中[startIndex,endIndex)的数据分成DATA帧发送。<br>
	 */
	@Override
	public void tryToSendPartOfPayloadBody(byte[] buffer,int startIndex,int endIndex,boolean endStream) throws Exception {
		// The range [startIndex, endIndex) is checked strictly: an empty range, or a start equal
		// to buffer.length, is rejected, so at least one byte is always sent.
		this.clearCodeLocation();
		if(buffer==null) {
			throw new NullPointerException("buffer == null");
		}
		if(0>startIndex) {
			throw new Exception("startIndex < 0");
		}
		if(startIndex>=buffer.length) {
			throw new Exception("startIndex >= buffer.length");
		}
		if(0>endIndex) {
			throw new Exception("endIndex < 0");
		}
		if(endIndex>buffer.length) {
			throw new Exception("endIndex > buffer.length");
		}
		if(startIndex>=endIndex) {
			throw new Exception("startIndex >= endIndex");
		}
		if(this.ended) {
			this.codeLocation=2000;
			throw new Exception("已经终止了http答复的构造与发送。");
		}
		if(!this.writable) {
			this.codeLocation=2010;
			throw new Exception("不能发送数据给客户端。");
		}
		// Headers must precede any DATA frame, so the first body call sends them without
		// END_STREAM.
		if(!this.headerBlockSent) {
			tryToSendHeaderBlock( false);
		}
		
		int codeLength;
		int capacity=frameBuffer.capacity()-9;
		int frameLength=0;
		boolean lastFrame=false;
		int sent=startIndex;
		
		// Uses the same per-frame cap as the header block. For example, 40000 bytes with
		// maxFrameSize 16384 and a larger buffer become frames of 16384, 16384 and 7232 bytes, and
		// only the last one can carry END_STREAM.
		while(sent<endIndex) {
			codeLength=endIndex-sent;
			if(codeLength>capacity) {
				codeLength=capacity;
			}
			if(codeLength>maxFrameSize) {
				codeLength=maxFrameSize;
			}
			lastFrame=sent+codeLength>=endIndex;
			boolean END_STREAM=lastFrame?endStream:false;
			
			frameBuffer.clear();
			this.dataWriter.writeFrame(frameBuffer, END_STREAM, streamIdentifier, buffer, sent, sent+codeLength);
			if(debugListener!=null) {
				debugListener.sendingDATAFrame(streamIdentifier, END_STREAM, codeLength);
			}
			
			frameLength=frameBuffer.position();
			frameBuffer.flip();
			if(frameLength==socket.write(frameBuffer)) {
				sent+=codeLength;
				continue;
			}
			this.codeLocation=2030;
			this.writable=false;
			throw new Exception(dataFrameNotSent);
		}
		
		// ended is set only after every frame succeeds; a failed write leaves ended false and
		// writable false.
		if(endStream) {
			this.ended=true;
		}
	}
	
	@Override
	public void tryToSendPartOfPayloadBody(byte[] buffer,int startIndex,int endIndex) throws Exception{
		tryToSendPartOfPayloadBody(buffer,startIndex,endIndex,false);
	}
	
	@Override
	public void tryToSendPartOfPayloadBody( byte[] buffer,boolean END_STREAM ) throws Exception {
		this.clearCodeLocation();
		if(buffer==null) {
			throw new NullPointerException("buffer == null");
		}
		// An empty array is rejected here, in line with the range overload, which cannot send zero
		// bytes.
		if(buffer.length==0) {
			throw new NullPointerException("buffer.length == 0");
		}
		tryToSendPartOfPayloadBody(buffer,0,buffer.length,END_STREAM);
	}
	
	@Override
	public void tryToSendPartOfPayloadBody(byte[] buffer) throws Exception {
		tryToSendPartOfPayloadBody(buffer,false);
	}
	
	@Override
	public void tryToSendPartOfPayloadBody(byte[][] buffers,boolean END_STREAM) throws Exception{
		this.clearCodeLocation();
		if(buffers==null) {
			throw new NullPointerException("buffers == null");
		}
		if(!sendAllowed) {
			this.codeLocation=5005;
			throw new Exception("禁止推送http答复。");
		}
		if(this.ended) {
			this.codeLocation=5000;
			throw new Exception("已经终止了http答复的构造与发送。");
		}
		if(!this.writable) {
			this.codeLocation=5010;
			throw new Exception("不能发送数据给客户端。");
		}
		// Copies the non-null, non-empty buffers into payloadBuffer in their original order;
		// bufferCount counts them.
		byte[][] payloadBuffer=new byte[buffers.length][];
		int bufferCount=0;
		int chunkLength=0;
		int i;
		int room;
		for( i=0;i<payloadBuffer.length;i++) {
			if(buffers[i]==null) {
				continue;
			}
			if(0>=buffers[i].length) {
				continue;
			}
			chunkLength=buffers[i].length;
			payloadBuffer[bufferCount]=buffers[i];
			bufferCount++;
		}
		// chunkLength ends up holding only the length of the last non-empty buffer. Any
		// positive value means at least one buffer had data; if all buffers are null or empty, the
		// call throws.
		if(0>=chunkLength) {
			this.codeLocation=5020;
			throw new Exception("没有数据可发送。");
		}
		if(!this.headerBlockSent) {
			this.tryToSendHeaderBlock( false);
		}
		try {
			//bufferCount为非空缓冲区个数，index为当前缓冲区下标，i为当前缓冲区内已读取的位置
			int index=0;
			i=0;
			room=0;
			this.frameBuffer.clear();
			//前9字节留给帧头
			this.frameBuffer.position(9);
			// Packs bytes from consecutive buffers into the same DATA frame. Each chunk is limited
			// by what is left of the current buffer, the room under maxFrameSize, and the frame
			// buffer's remaining space.
			while(index<bufferCount){
				byte[] temp=payloadBuffer[index];
				chunkLength=temp.length-i;
				if(chunkLength>maxFrameSize) {
					chunkLength=maxFrameSize;
				}
				room=maxFrameSize-(this.frameBuffer.position()-9);
				if(chunkLength>room) {
					chunkLength=room;
				}
				if(chunkLength>this.frameBuffer.remaining()) {
					chunkLength=this.frameBuffer.remaining();
				}
				i+=chunkLength;
				this.frameBuffer.put(temp, i-chunkLength, chunkLength);
				// A frame is flushed when the frame buffer is full or its payload reaches
				// maxFrameSize. For example, with maxFrameSize 16384 and two 10000-byte buffers,
				// the first frame holds 10000 plus 6384 bytes and 3616 bytes remain for the final
				// frame.
				if(!this.frameBuffer.hasRemaining() || (this.frameBuffer.position()-9)>=maxFrameSize) {
					int position=this.frameBuffer.position();
					this.frameBuffer.position(0);
					// A flushed frame gets END_STREAM only if it also holds the last byte of the
					// last buffer. If the data ends exactly on a full frame, that frame is the one
					// that closes the stream.
					boolean lastFrame=index==bufferCount-1 && i>=temp.length?END_STREAM:false;
					this.dataWriter.writeFrameHeader(this.frameBuffer, lastFrame, this.streamIdentifier, position-9);
					if(debugListener!=null) {
						debugListener.sendingDATAFrame(this.streamIdentifier, lastFrame, position-9);
					}
					// writeFrameHeader moves the position, so the position is reset to 0 and the
					// limit is set to the frame end before the write.
					this.frameBuffer.position(0);
					this.frameBuffer.limit(position);
					if(position==this.socket.write(this.frameBuffer)) {
						this.frameBuffer.clear();
						this.frameBuffer.position(9);
					}else {
						this.codeLocation=5030;
						this.writable=false;
						throw new Exception(dataFrameNotSent);
					}
				}
				// i is the read position in the current buffer. The loop stays on that buffer
				// until it has been fully copied, then moves to the next one with i reset to 0.
				if(i<temp.length) {
					continue;
				}
				if(++index>=bufferCount) {
					break;
				}
				i=0;
			}
			i=this.frameBuffer.position();
			// A position of exactly 9 means the last flush consumed everything, and END_STREAM was
			// already decided there, so no trailing frame is written.
			if(i>9) {
				//写出多于9字节，剩余的字节发送掉
				this.frameBuffer.position(0);
				this.dataWriter.writeFrameHeader(this.frameBuffer, END_STREAM, this.streamIdentifier, i-9);
				if(debugListener!=null) {
					debugListener.sendingDATAFrame(this.streamIdentifier, END_STREAM, i-9);
				}
				this.frameBuffer.position(0);
				this.frameBuffer.limit(i);
				if(i!=this.socket.write(this.frameBuffer)) {
					this.codeLocation=5040;
					this.writable=false;
					throw new Exception(dataFrameNotSent);
				}
			}
		}finally {
			// Marks the response ended whenever END_STREAM was requested, even if a write failed
			// or an exception was thrown.
			if(END_STREAM) {
				this.ended=true;
			}
		}
	}
	
	@Override
	public void tryToSendPartOfPayloadBody(byte[][] buffers) throws Exception{
		tryToSendPartOfPayloadBody(buffers,false);
	}

	@Override
	public void sendData(ByteBuffer src,boolean END_STREAM) throws Exception{
		// Does not clear codeLocation and does not check sendAllowed directly; that flag is
		// checked only through the header block call when headers are still pending.
		if(this.ended) {
			this.codeLocation=3000;
			throw new Exception("已经终止了http答复的构造与发送。");
		}
		if(!this.writable) {
			this.codeLocation=3010;
			throw new Exception("不能发送数据给客户端。");
		}
		if(!this.headerBlockSent) {
			this.tryToSendHeaderBlock( false);
		}
		// src's bytes in [0, position) are written as they are, with no frame header added. The
		// current position is taken as the expected byte count before the buffer is flipped.
		int offset=src.position();
		src.flip();
		if(offset==socket.write(src)) {
			if(END_STREAM) {
				this.ended=true;
			}
			return;
		}
		this.codeLocation=3020;
		this.writable=false;
		throw new Exception(dataFrameNotSent);
	}
	
	@Override
	public boolean isEnded() {
		return this.ended;
	}

	@Override
	public boolean isHeaderBlockSent() {
		return this.headerBlockSent;
	}

	@Override
	public void finishStream() throws Exception {
		this.clearCodeLocation();
		if(!this.sendAllowed) {
			this.codeLocation=4000;
			throw new Exception("禁止推送http答复。");
		}
		if(this.ended) {
			this.codeLocation=4010;
			throw new Exception("已经终止了http答复的构造与发送。");
		}
		if(!this.writable) {
			this.codeLocation=4020;
			throw new Exception("不能发送数据给客户端。");
		}
		if(!this.headerBlockSent) {
			this.tryToSendHeaderBlock( true);
			return;
		}
		this.frameBuffer.clear();
		this.dataWriter.writeEndStream(this.frameBuffer, streamIdentifier);
		if(debugListener!=null) {
			debugListener.sendingDATAFrame(streamIdentifier, true, 0);
		}
		int offset=this.frameBuffer.position();
		this.frameBuffer.flip();
		if(offset==socket.write(frameBuffer)) {
			this.ended=true;
			return;
		}
		this.codeLocation=4030;
		this.writable=false;
		throw new Exception(dataFrameNotSent);
	}

}
