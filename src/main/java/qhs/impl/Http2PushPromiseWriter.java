package qhs.impl;

import java.nio.ByteBuffer;

import qhs.codec.BlockCodec;
import qhs.codec.BlockReader;
import qhs.codec.Codec;
import qhs.codec.FrameDecoder;
import qhs.codec.StreamCodec;
import app.connection.FrameWriter;
import app.connection.LengthPrefixedEncoder;
import app.connection.PacketEncoder;
import app.connection.StaticTable;
import app.connection.VarIntEncoder;
import qhs.interfaces.DebugListener;
import qhs.interfaces.PushPromise;
import qhs.interfaces.Socket;

/**
 * 此类实现http2协议中用于推送请求的对象，
 * 负责构造并发送PUSH_PROMISE帧以及后续的CONTINUATION帧。
 */
public class Http2PushPromiseWriter implements PushPromise{
	//START 构造参数
	private final StreamCodec staticTable;
	private final ByteBuffer outBuffer;
	private final boolean huffman;
	//END

	//START 常量
	public static final int AUTHORITY_MAX_LENGTH = 300;
	public static final int URL_MAX_LENGTH = 4096;
	public static final int METHOD_MAX_LENGTH = 100;
	/**
	 * 计算元数据帧的请求头域的最大长度。
	 *
	 * @return 返回最大长度。
	 */
	private static final int computeHeaderBlockMaxLength(){
		final byte[] data = new byte[1024 * 8];
		VarIntEncoder varIntEncoder = new VarIntEncoder();
		StreamCodec staticTable = new StaticTable();
		PacketEncoder packetEncoder = new PacketEncoder();
		int sum = 0;
		//START 编码最大整数
		int index = varIntEncoder.transform(Integer.MAX_VALUE, data, 0, 5);
		// A step that returns 0 or less makes the result -1. The new byte[HEADER_BLOCK_MAX_LENGTH]
		// in the field initializer would then throw when the class is constructed.
		if(index <= 0)
			return -1;
		sum += index;
		//END

		//START 安装:method头域
		byte[] methodName = staticTable.init(2).getOutBuffer();
		byte[] buffer = new byte[METHOD_MAX_LENGTH];
		index = packetEncoder.writeLiteralNeverIndexedNewName(data, 0, methodName, 0, methodName.length, false, buffer, 0, buffer.length, false);
		if(index <= 0)
			return -1;
		sum += index;
		//END

		//START 安装:authority头域
		byte[] authorityName = staticTable.init(1).getOutBuffer();
		buffer = new byte[AUTHORITY_MAX_LENGTH];
		index = packetEncoder.writeLiteralNeverIndexedNewName(data, 0, authorityName, 0, authorityName.length, false, buffer, 0, buffer.length, false);
		if(index <= 0)
			return -1;
		sum += index;
		//END

		//START 安装:scheme头域
		StreamCodec.CodecResult codecResult;
		codecResult = staticTable.init(7);
		byte[] schemeName = codecResult.getOutBuffer();
		int size = codecResult.getStatus();
		// The scheme buffer length comes from the status returned by init(7), not from a constant.
		buffer = new byte[size];
		index = packetEncoder.writeLiteralNeverIndexedNewName(data, 0, schemeName, 0, schemeName.length, false, buffer, 0, buffer.length, false);
		if(index <= 0)
			return -1;
		sum += index;
		//END

		//START 安装:path头域
		byte[] pathName = staticTable.init(4).getOutBuffer();
		buffer = new byte[URL_MAX_LENGTH];
		index = packetEncoder.writeLiteralNeverIndexedNewName(data, 0, pathName, 0, pathName.length, false, buffer, 0, buffer.length, false);
		if(index <= 0)
			return -1;
		sum += index;
		//END

		return sum + 40;
	}

	public static final int HEADER_BLOCK_MAX_LENGTH = computeHeaderBlockMaxLength();
	public static final int LENGTH_OF_PROMISED_STREAM_ID = 4;
	//END

	//START State
	private final int entryOverhead = 32;
	private final byte[] authorityName = ":authority".getBytes();

	/**
	 * 静态表的条目数，动态表条目的索引从此值加一开始。
	 */
	private final int staticTableSize = 61;
	private final byte[] headerBlock = new byte[HEADER_BLOCK_MAX_LENGTH];
	private final BlockCodec hpackEncoder = new PacketEncoder();
	private final FrameDecoder pushPromiseFrameWriter = new LengthPrefixedEncoder();
	private final BlockReader continuationWriter = new FrameWriter();

	private byte[] methodBytes = null;
	private int methodStart = 0;
	private int methodEnd = 0;

	private byte[] authorityBytes = null;
	private int authorityStart = 0;
	private int authorityEnd = 0;

	private byte[] pathBytes = null;
	private int pathStart = 0;
	private int pathEnd = 0;

	private boolean writable = true;

	private Codec dynamicTable = null;
	private ConnectionStatistics statistics = null;
	private Socket socket = null;
	private int streamId = 0;
	private int promisedStreamId = 0;
	private int frameMaxSize = 0;

	private boolean sent = false;

	private int codeLocation;
	//END

	//START 装饰
	/**
	 * 此成员指示是否启用请求推送功能。
	 * 值为false时，请求推送功能被关闭，默认值为true。
	 */
	private boolean pushEnabled = true;
	/**
	 * 此成员标识调试程序中听者对象。
	 */
	private DebugListener debugListener = null;
	//END

	//START constructor
	public Http2PushPromiseWriter(StreamCodec staticTable, ByteBuffer outBuffer, boolean huffman){
		this.staticTable = staticTable;
		this.outBuffer = outBuffer;
		this.huffman = huffman;
	}
	//END

	//START public
	//START 调试
	/**
	 * 重置调试代码位置。
	 */
	private final void resetCodeLocation(){
		codeLocation = 0;
	}

	/**
	 * 获取调试代码位置。
	 *
	 * @return 返回调试代码位置，小于等于0表示未知，其它信息请参看源码。
	 */
	public int getCodeLocation(){
		return codeLocation;
	}

	/**
	 * 装饰调试听者类对象。
	 *
	 * @param debugListener 此参数指示听者类对象，可以为null，表示无调试代码。
	 */
	public void setDebugListener(DebugListener debugListener){
		this.debugListener = debugListener;
	}

	/**
	 * 获取调试听者类对象。
	 *
	 * @return 将返回调试听者类对象。
	 */
	public DebugListener getDebugListener(){
		return debugListener;
	}
	//END

	//START 装饰
	/**
	 * 设置是否启用承诺。
	 *
	 * @param enabled 此参数为true表示启用承诺，否则表示禁用承诺，默认为true。
	 */
	public void setPushEnabled(boolean enabled){
		pushEnabled = enabled;
	}

	/**
	 * 查询是否启用承诺。
	 *
	 * @return 如果启用请求则返回true，否则返回false。
	 */
	public boolean isPushEnabled(){
		return pushEnabled;
	}

	/**
	 * 获取静态表的引用。
	 *
	 * @return 将返回静态表的引用。
	 */
	public StreamCodec getStaticTable(){
		return staticTable;
	}

	public ByteBuffer getOutBuffer(){
		return outBuffer;
	}

	public boolean isHuffman(){
		return huffman;
	}
	//END

	//START 初始化
	/**
	 * 初始化对象，清除已设置的头域值并重置发送状态。
	 *
	 * @param socket           此参数指示发送帧所用的Socket对象。
	 * @param dynamicTable     此参数指示连接所用的Codec对象。
	 * @param statistics       此参数指示连接状态信息对象，可以为null。
	 * @param streamId         此参数指示这次请求承载于此流id。
	 * @param promisedStreamId 此参数指示此次请求承诺的流id。
	 * @param frameMaxSize     此参数指示帧载荷的最大尺寸，即MAX_FRAME_SIZE，不能小于5。
	 * @throws IllegalArgumentException 如果frameMaxSize小于5，则抛出此异常。
	 */
	public void setup(Socket socket, Codec dynamicTable, ConnectionStatistics statistics, int streamId, int promisedStreamId, int frameMaxSize){
		// Any frameMaxSize of 5 or more is accepted. setup also clears all three header values and
		// resets sent and writable, so one object can be reused for many promises.
		if(frameMaxSize < 5)
			throw new IllegalArgumentException("frameMaxSize < 5");
		this.dynamicTable = dynamicTable;
		this.statistics = statistics;
		this.socket = socket;
		this.streamId = streamId;
		this.promisedStreamId = promisedStreamId;
		this.frameMaxSize = frameMaxSize;
		this.methodBytes = null;
		this.methodEnd = 0;
		this.methodStart = 0;
		this.pathBytes = null;
		this.pathEnd = 0;
		this.pathStart = 0;
		this.authorityBytes = null;
		this.authorityEnd = 0;
		this.authorityStart = 0;

		this.sent = false;
		this.writable = true;
	}
	//END

	//START 获取
	/**
	 * 获取与此对象绑定的Socket对象。
	 *
	 * @return 将返回与此对象绑定的Socket对象的引用，如果未绑定，则返回null。
	 */
	public Socket getSocket(){
		return socket;
	}

	/**
	 * 获取Codec对象。
	 *
	 * @return 此方法将返回Codec对象的引用。
	 */
	public Codec getDynamicTable(){
		return dynamicTable;
	}

	/**
	 * 获取统计对象。
	 *
	 * @return 此方法将返回统计对象的引用。
	 */
	public ConnectionStatistics getStatistics(){
		return statistics;
	}

	/**
	 * 获取绑定的流id.
	 *
	 * @return 此方法将返回绑定的流id.
	 */
	public int getStreamId(){
		return streamId;
	}

	/**
	 * 获取承诺的流id.
	 *
	 * @return 此方法将返回承诺的流id.
	 */
	public int getPromisedStreamId(){
		return promisedStreamId;
	}

	/**
	 * 获取帧载荷的最大尺寸。
	 *
	 * @return 将返回帧载荷的最大尺寸。
	 */
	public int getFrameMaxSize(){
		return frameMaxSize;
	}
	//END

	//START Headers
	@Override
	public void setMethod(byte[] method, int startIndex, int endIndex){
		if(method == null)
			throw new NullPointerException("method == null");
		if(method.length == 0)
			throw new IllegalArgumentException("method.length == 0");
		if(startIndex < 0)
			throw new IllegalArgumentException("startIndex < 0");
		if(startIndex >= method.length)
			throw new IllegalArgumentException("startIndex >= method.length");
		if(endIndex < 0)
			throw new IllegalArgumentException("endIndex < 0");
		if(endIndex > method.length)
			throw new IllegalArgumentException("endIndex > method.length");
		// Both ends must lie in the array and the range must not be empty. The array is kept by
		// reference rather than copied, so later changes to it change what write sends.
		int len = endIndex - startIndex;
		if(len <= 0)
			throw new IllegalArgumentException("startIndex >= endIndex");
		if(len > METHOD_MAX_LENGTH)
			throw new IllegalArgumentException(":method头域值的长度大于" + METHOD_MAX_LENGTH);
		methodBytes = method;
		methodStart = startIndex;
		methodEnd = endIndex;
	}

	@Override
	public void setMethod(byte[] method){
		if(method == null)
			throw new NullPointerException("method == null");
		if(method.length == 0)
			throw new IllegalArgumentException("method.length == 0");
		setMethod(method, 0, method.length);
	}

	/**
	 * 获取请求的方法头域值。
	 *
	 * @return 此方法将返回:method头域值。
	 * @see PushPromise#getMethod()
	 */
	@Override
	public byte[] getMethod(){
		// It returns null until setMethod has been called, and otherwise a new copy of the range.
		if(methodBytes == null || 0 >= methodEnd)
			return null;
		byte[] method = new byte[methodEnd - methodStart];
		for(int i = 0; i < method.length; ++i)
			method[i] = methodBytes[methodStart + i];
		return method;
	}

	@Override
	public void setPath(byte[] url, int startIndex, int endIndex){
		if(url == null)
			throw new NullPointerException("url == null");
		if(url.length == 0)
			throw new IllegalArgumentException("url.length == 0");
		if(startIndex < 0)
			throw new IllegalArgumentException("startIndex < 0");
		if(startIndex >= url.length)
			throw new IllegalArgumentException("startIndex >= url.length");
		if(endIndex < 0)
			throw new IllegalArgumentException("endIndex < 0");
		if(endIndex > url.length)
			throw new IllegalArgumentException("endIndex > url.length");
		int len = endIndex - startIndex;
		if(len <= 0)
			throw new IllegalArgumentException("startIndex >= endIndex");
		if(len > URL_MAX_LENGTH)
			throw new IllegalArgumentException(":path头域值的长度大于" + URL_MAX_LENGTH);
		pathBytes = url;
		pathStart = startIndex;
		pathEnd = endIndex;
	}

	@Override
	public void setPath(byte[] url){
		if(url == null)
			throw new NullPointerException("url == null");
		if(url.length == 0)
			throw new IllegalArgumentException("url.length == 0");
		setPath(url, 0, url.length);
	}

	/**
	 * 获取请求的url。
	 *
	 * @return 此方法将返回:path头域值。
	 * @see PushPromise#getPath()
	 */
	@Override
	public byte[] getPath(){
		if(pathBytes == null || 0 >= pathEnd)
			return null;
		byte[] url = new byte[pathEnd - pathStart];
		for(int i = 0; i < url.length; ++i)
			url[i] = pathBytes[pathStart + i];
		return url;
	}

	/**
	 * 将:path头域值复制到缓冲区。
	 *
	 * @param buffer 此参数指示承载url的缓冲区，不能为null。
	 * @param index  此参数指示缓冲区的起始位置。
	 * @return 如果缓冲区剩余空间不足，返回-1，否则返回下一个空闲位置。
	 * @throws NullPointerException     如果未设置:path头域或buffer参数为null，则抛出此异常。
	 * @throws IllegalArgumentException 如果buffer.length == 0或index < 0
	 *                                  或index >= buffer.length，则抛出此异常。
	 */
	public int getURL(byte[] buffer, int index){
		if(pathBytes == null)
			throw new NullPointerException("未设置:path头域值");
		if(buffer == null)
			throw new NullPointerException("buffer == null");
		if(buffer.length == 0)
			throw new IllegalArgumentException("buffer.length == 0");
		if(index < 0)
			throw new IllegalArgumentException("startIndex < 0");
		if(index >= buffer.length)
			throw new IllegalArgumentException("startIndex >= buffer.length");
		// Nothing is copied when the remaining space is too small. For example, a 10-byte path at
		// index 95 of a 100-byte buffer returns -1.
		int len = pathEnd - pathStart;
		if(buffer.length - index < len)
			return -1;
		for(int i = 0; i < len; ++i)
			buffer[index++] = pathBytes[pathStart + i];
		return index;
	}

	/**
	 * The rules match setMethod, with a limit of AUTHORITY_MAX_LENGTH, which is 300.
	 */
	public void setAuthority(byte[] authority, int startIndex, int endIndex){
		if(authority == null)
			throw new NullPointerException("authority == null");
		if(authority.length == 0)
			throw new IllegalArgumentException("authority.length == 0");
		if(startIndex < 0)
			throw new IllegalArgumentException("startIndex < 0");
		if(startIndex >= authority.length)
			throw new IllegalArgumentException("startIndex >= authority.length");
		if(endIndex < 0)
			throw new IllegalArgumentException("endIndex < 0");
		if(endIndex > authority.length)
			throw new IllegalArgumentException("endIndex > authority.length");
		int len = endIndex - startIndex;
		if(len <= 0)
			throw new IllegalArgumentException("startIndex >= endIndex");
		if(len > AUTHORITY_MAX_LENGTH)
			throw new IllegalArgumentException(":authority头域值的长度大于" + AUTHORITY_MAX_LENGTH);
		authorityBytes = authority;
		authorityStart = startIndex;
		authorityEnd = endIndex;
	}

	/**
	 * 获取请求的主机名。
	 *
	 * @return 此方法将返回:authority头域值，
	 * 如果未设置，则返回null。
	 */
	public byte[] getAuthority(){
		if(authorityBytes == null || 0 >= authorityEnd)
			return null;
		byte[] authority = new byte[authorityEnd - authorityStart];
		for(int i = 0; i < authority.length; ++i)
			authority[i] = authorityBytes[authorityStart + i];
		return authority;
	}
	//END

	/**
	 * 编码方法头域。
	 *
	 * @param index 此参数指示缓冲区的位置。
	 * @return 此方法将返回新的缓冲区位置。
	 */
	private int encodeMethod(int index){
		// The range from methodStart to methodEnd is compared against the three bytes 0x47 0x45
		// 0x54. A match is written with writeIndexed and index 2; anything else goes through writeLiteralNeverIndexed
		// with the set range.
		if(methodBytes != null && (methodEnd - methodStart != 3 || methodBytes[methodStart] != 0x47 || methodBytes[methodStart + 1] != 0x45 || methodBytes[methodStart + 2] != 0x54)){
			try{
				index = hpackEncoder.writeLiteralNeverIndexed(headerBlock, index, 2, methodBytes, methodStart,
						methodEnd, huffman);
			} catch(Exception ignored){
			}
		} else
			index = hpackEncoder.writeIndexed(headerBlock, index, 2);
		return index;
	}

	/**
	 * 编码path头域。
	 *
	 * @param index 此参数指示更新位置。
	 * @return 此方法将返回新的位置。
	 */
	private int encodePath(int index){
		try{
			index = hpackEncoder.writeLiteralNeverIndexed(headerBlock, index, 4, pathBytes, pathStart, pathEnd,
					huffman);
		} catch(Exception ignored){
		}
		return index;
	}

	/**
	 * 编码:authority头域。
	 *
	 * @param index 此参数指示更新位置。
	 * @return 此方法将返回新的位置。
	 */
	private int encodeAuthority(int index) throws Exception{
		Codec.Transform result = dynamicTable.find(authorityName, 0, authorityName.length, authorityBytes, authorityStart,
				authorityEnd);
		if(result != null){
			// The index passed on is 1 plus staticTableSize, the 61 static table entries, plus
			// the index of the dynamic table entry. For example, an index of 0 gives index 62.
			int tableIndex = 1 + staticTableSize + result.getIndex();
			index = hpackEncoder.writeIndexed(headerBlock, index, tableIndex);
		} else {
			// The entry is written through writeLiteralWithIndexing only when the name length plus the value
			// length fits in the capacity minus the size minus the 32 in entryOverhead. For
			// example, capacity 4096 and size 0 leave 4064 bytes for name plus value.
			int maxLen = dynamicTable.getCapacity() - dynamicTable.getSize();
			int maxCompressLen = maxLen - entryOverhead;
			if(authorityName.length + (authorityEnd - authorityStart) <= maxCompressLen){
				index = hpackEncoder.writeLiteralWithIndexing(headerBlock, index, 1, authorityBytes, authorityStart, authorityEnd, huffman);
				result = dynamicTable.insert(authorityName, 0, authorityName.length, authorityBytes, authorityStart, authorityEnd);
				// When the second insert call returns null, codeLocation becomes 1120 and an
				// exception carrying the dynamic table's error message is thrown.
				if(result == null){
					codeLocation = 1120;
					throw new Exception(dynamicTable.getErrorMessage());
				}
			} else
				index = hpackEncoder.writeLiteralNeverIndexedNewName(headerBlock, index, authorityName, 0, authorityName.length, huffman, authorityBytes,
						authorityStart, authorityEnd, huffman);
		}
		return index;
	}

	/**
	 * 编码:scheme头域。
	 *
	 * @param index 此参数指示更新位置。
	 * @return 此方法将返回新的位置。
	 */
	private int encodeScheme(int index){
		// Index 7 is used on an SSL socket and 6 otherwise. This matches the https and http values
		// sent to the debug listener.
		return hpackEncoder.writeIndexed(headerBlock, index, socket.isSSLSocket() ? 7
				: 6);
	}

	/**
	 * 向客户端发送PUSH_PROMISE帧。
	 *
	 * @see PushPromise#write()
	 */
	@Override
	public void write() throws Exception{
		//START 重置调试代码位置，用于记录出错的位置。
		resetCodeLocation();
		//END

		//START 检查
		if(!pushEnabled){
			codeLocation = 1060; throw new Exception("禁止推送请求。");
		}

		// The check order sets codeLocation: 1060 push disabled, 1000 already sent, 1010 not
		// writable, then 1020, 1030 and 1040 for a missing method, authority or path.
		if(sent){
			codeLocation = 1000; throw new Exception("已经终止了承诺请求的构造与发送。");
		}

		if(!writable){
			codeLocation = 1010; throw new Exception("不能发送数据给客户端。");
		}

		if(methodBytes == null){
			codeLocation = 1020; throw new Exception("未设置:method头域值。");
		}

		if(authorityBytes == null){
			codeLocation = 1030; throw new Exception("未设置:authority头域值。");
		}

		if(pathBytes == null){
			codeLocation = 1040; throw new Exception("未设置:path头域值。");
		}
		//END

		//START 编码
		// 上一个头域块编码时被淘汰的动态表条目至此不再被引用，释放它们。
		dynamicTable.resetState();
		int index = 0;
		// A pending length below 0 means nothing is written. Zero or more is written at the front
		// of the header block, and clearPending is called so it is written only once.
		if(statistics != null){
			int pendingLength = statistics.getPendingLength();
			if(0 <= pendingLength){
				index = hpackEncoder.writeTableSizeUpdate(headerBlock, index, pendingLength);
				statistics.clearPending();
			}
		}
		// The step order is method, authority, scheme, path. headerBlock is refilled from index 0
		// on each call.
		index = encodeMethod(index);
		index = encodeAuthority(index);
		index = encodeScheme(index);
		index = encodePath(index);
		// The listener is told about the headers only after every encode step has returned, so a
		// throwing step reports nothing.
		if(debugListener != null)
			debugListener.addHeader(":method", new String(methodBytes, methodStart, methodEnd - methodStart));
		if(debugListener != null)
			debugListener.addHeader(":authority", new String(authorityBytes, authorityStart, authorityEnd - authorityStart));
		if(debugListener != null)
			debugListener.addHeader(":scheme", socket.isSSLSocket() ? "https" : "http");
		if(debugListener != null)
			debugListener.addHeader(":path", new String(pathBytes, pathStart, pathEnd - pathStart));
		//END

		//START 生成帧
		int sourceSize = index;
		index = 0;
		int n;
		// Every frame starts with a 9-byte header, so only capacity minus 9 is left for payload.
		final int length = 9/*帧头部的长度*/;
		final int maxPayloadLength = outBuffer.capacity() - length/*帧头部的长度*/;
		boolean first = true, last;
		while(index < sourceSize){
			//载荷的长度:n
			// The first frame's payload also holds the 4-byte promised stream id, so it carries
			// as many header block bytes as fit beside it; the rest go into CONTINUATION frames.
			n = sourceSize - index + (first ? LENGTH_OF_PROMISED_STREAM_ID : 0);
			if(n > maxPayloadLength)
				n = maxPayloadLength;
			if(n > frameMaxSize)
				n = frameMaxSize;
			if(first)
				// 载荷中除去承诺流id所占的长度
				n -= LENGTH_OF_PROMISED_STREAM_ID;
			last = index + n >= sourceSize;
			outBuffer.clear();
			if(first){
				pushPromiseFrameWriter.writeFrame(outBuffer, last, streamId, promisedStreamId, headerBlock, index, index + n);
				if(debugListener != null)
					debugListener.logPushPromiseFrame(streamId, promisedStreamId, last, n);
			} else {
				continuationWriter.writeFrame(outBuffer, last, false, streamId, headerBlock, index, index + n);
				if(debugListener != null)
					debugListener.logContinuationFrame(streamId, last, false, n);
			}
			index += n;
			n = outBuffer.position();
			outBuffer.flip();
			// n now holds the bytes written into outBuffer minus the bytes the socket took; any
			// value other than 0 is a short write.
			n -= socket.write(outBuffer);
			if(n != 0){
				codeLocation = 1050; // 发送数据帧失败。
				// 标记此对象为不可写
				writable = false;
				throw new Exception("尝试发送" + (first ? "PUSH_PROMISE" : "CONTINUATION") + "帧给客户端时出错。");
			}
			first = false;
		}
		//END

		//START 设置发送标记。
		sent = true;
		//END
	}

	@Override
	public boolean isSent(){
		return sent;
	}
	//END

	public boolean isWritable(){
		return writable;
	}
}
