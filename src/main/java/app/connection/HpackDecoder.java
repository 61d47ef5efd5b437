/*
 * Decodes an HPACK header block into a fixed pool of reusable header records, which callers read
 * through the HeaderSet and RequestHeader views. decodeRange walks the block and picks a handler
 * from the leading bits of each representation. Each handler returns either the next read position
 * or a negative ErrorCode, and decoding stops at the first negative result. A name or value is
 * either copied into a shared raw buffer, referenced in place in the caller's block, or taken from
 * a static-table result; Huffman text is decoded only when a getter or a find method reads it.
 * setDynamicTable must be called before any decode, and each decode discards the records of the
 * previous one.
 */
package app.connection;

import qhs.codec.BlockTransform;
import qhs.codec.Codec;
import qhs.codec.Decoder;
import qhs.codec.HeaderSet;
import qhs.codec.StreamCodec;
import qhs.interfaces.RequestHeader;

/**
 * All per-block state lives in instance fields, and the find and isGet/isPost methods decode into
 * the shared nameBuffer, so calls on one instance must not overlap.
 */
public class HpackDecoder implements HeaderSet {
	/**
	 * Upper bound in bytes on a literal name, checked on the encoded length and again on the
	 * Huffman-decoded length. It also sizes nameBuffer, the scratch area the find methods decode
	 * names into.
	 */
	public static final int headerNameMaxLength = 100;
	/**
	 * Number of HeaderField records the constructor allocates. Every field representation takes
	 * one record and a size update takes none, so a block with more fields than this fails with
	 * TOO_MANY_HEADERS.
	 */
	public static final int headerMaxCount = 50;
	
	/**
	 * Optional callback invoked during parsing. Each literal produces two calls: the first carries
	 * the name index or the new name's length, and the second carries the value length, with -1 in
	 * the slots not yet known. referenceEvictedHeader fires only for literals with incremental
	 * indexing whose name comes from a dynamic entry reporting isInHeaderBuffer.
	 */
	public static interface HpackListener {
		/**
		 * Indexed Header Field，索引以7位前缀的整数编码
		 * @param index 头域索引
		 */
		void parsingIndexedHeader(int index);
		/**
		 * Literal Header Field with Incremental Indexing
		 * @param index 名称索引，未解析时为-1
		 * @param nameLength  名称长度，未解析时为-1
		 * @param valueLength 值长度，未解析时为-1
		 */
		void parsingLiteralHeaderWithIndexing(int index, int nameLength, int valueLength);
		/**
		 * Literal Header Field without Indexing / Never Indexed
		 * @param index       名称索引，未解析时为-1
		 * @param nameLength  名称长度，未解析时为-1
		 * @param valueLength 值长度，未解析时为-1
		 */
		void parsingLiteralHeaderWithoutIndexing(int index, int nameLength, int valueLength);
		/**
		 * 引用了被淘汰的动态表头域
		 * @param dynamicEntry 被引用的动态表条目
		 */
		void referenceEvictedHeader(Codec.Transform dynamicEntry);
	}
	/**
	 * Every failure code is negative, so a helper can return it in the same int that otherwise
	 * carries the next read position, and the caller only needs a sign test; OK is zero.
	 */
	public static class ErrorCode {
		public static final int OK = 0;
		
		/** 读Name出错 */
		public static final int INVALID_NAME_ENCODING = -1; 
		/** 读Value出错 */
		public static final int INVALID_VALUE_ENCODING = -2;
		
		/** BUFFER溢出 */
		public static final int BUFFER_OVERFLOW = -3;
		/** Field Block无法完整的解析 */
		public static final int HEADER_BLOCK_TOO_SMALL = -4;
		
		/** 无效的编码头域 */
		public static final int INVALID_ENCODED_HEADER = -5;
		/** 无效的头域索引 */
		public static final int INVALID_INDEX = -6;
		/** 不存在头域名称 */
		public static final int NAME_NOT_FOUND = -7;
		/** 头域名称太长 */
		public static final int NAME_TOO_LONG = -8;
		/** 头域太长 */
		public static final int HEADER_TOO_LONG = -9;
		
		/** 太多Header */
		public static final int TOO_MANY_HEADERS = -10;
		/** 动态表缓存里的头域太多 */
		public static final int DYNAMIC_TABLE_TOO_MANY_HEADERS = -11;
		/** 无效的函数调用参数 */
		public static final int INVALID_ARGUMENT = -12;
		/** 非法的(动态表尺寸调整的)更新大小 */
		public static final int INVALID_TABLE_SIZE_UPDATE = -13;
		/** 存放evicted头域的缓存区太小 */
		public static final int EVICTED_HEADER_BUFFER_TOO_SMALL = -14;
	}
	
	/**
	 * One decoded field. The name comes from nameEntry or from the range [nameStart, nameEnd) of
	 * nameSource, and the value from fieldEntry or from [valueStart, valueEnd) of valueSource. The
	 * Huffman flags mark ranges that still hold coded bytes, which are decoded again on each read
	 * rather than cached. Records are reused across decodes, so reset must run before a record is
	 * filled.
	 */
	private static class HeaderField implements RequestHeader {
		/** 静态表中的条目 */
		private StreamCodec.CodecResult nameEntry;
		/**
		 * Set only by the indexed-field path on a static-table hit, where it is the same object as
		 * nameEntry.
		 */
		private StreamCodec.CodecResult fieldEntry;
		
		/**
		 * Points either at the decoder's rawBuffer or at the caller's header block, so the bytes
		 * stay meaningful only until the next decode rewrites rawBuffer or the caller changes its
		 * block.
		 */
		private byte[] nameSource;
		private boolean nameHuffman;
		private int nameStart, nameEnd;
		
		private byte[] valueSource;
		private boolean valueHuffman;
		private int valueStart, valueEnd;
		
		/**
		 * The instance the outer decoder passes to every record; calling update with a null target
		 * is used to learn the decoded length before an array is allocated.
		 */
		private final BlockTransform huffmanDecoder;
		private HeaderField(BlockTransform huffmanDecoder) {
			this.nameHuffman = false;
			this.nameStart = this.nameEnd = 0;
			
			this.valueHuffman = false;
			this.valueStart = this.valueEnd = 0;
			
			this.nameSource = this.valueSource = null;
			this.nameEntry = this.fieldEntry = null;
			
			this.huffmanDecoder = huffmanDecoder;
		}
		
		/**
		 * Returns the static entry's out buffer as given; otherwise it returns a new array. For a
		 * Huffman name the array is sized by a measuring pass and then filled by a second pass,
		 * and the method returns null when the measuring pass gives a negative result.
		 */
		@Override public byte[] getName() {
			if(this.nameEntry != null) return nameEntry.getOutBuffer();
			
			if(this.nameHuffman) {
				int length = this.huffmanDecoder.update(this.nameSource, this.nameStart, this.nameEnd, null, 0);
				if(length < 0) return null;
				byte[] buffer = new byte[length];
				this.huffmanDecoder.update(this.nameSource, this.nameStart, this.nameEnd, buffer, 0);
				return buffer;
			}
			else {
				int length = this.nameEnd - this.nameStart;
				byte[] buffer = new byte[length];
				for(int i = 0; i < length; i++) {
					buffer[i] = this.nameSource[this.nameStart + i];
				}
				return buffer;
			}
		}
		/**
		 * Writes the name into buffer starting at offset and returns the position after the last
		 * byte written, not the byte count: a plain 6-byte name written at offset 4 returns 10. A
		 * null buffer or an offset outside the buffer is rejected before anything is written.
		 */
		@Override public int getName(byte[] buffer, int offset) {
			if(buffer == null) return ErrorCode.INVALID_ARGUMENT;
			if(offset < 0) return ErrorCode.INVALID_ARGUMENT;
			if(buffer.length <= offset) return ErrorCode.INVALID_ARGUMENT;
			
			if(nameEntry != null) {
				int length = nameEntry.readInto(buffer, offset);
				// A result of -1200 from readInto is reported as BUFFER_OVERFLOW; any other
				// result, negative ones included, is passed through unchanged.
				if(length == -1200) return ErrorCode.BUFFER_OVERFLOW;
				else return length;
			}

			int length = -1;
			if(this.nameHuffman) {
				length = this.huffmanDecoder.update(this.nameSource, this.nameStart, this.nameEnd, buffer, offset);
				// A positive result is the end position. A result of -1 drops to the
				// BUFFER_OVERFLOW return at the end, and zero or any other negative is reported as
				// a bad name encoding.
				if(0 < length) return length;
				else if(length != -1) return ErrorCode.INVALID_NAME_ENCODING;
			}
			else {
				length = this.nameEnd - this.nameStart;
				// Nothing is written when the name would run past the buffer: a 10-byte buffer
				// with offset 4 and a 7-byte name fails here.
				if(offset < 0 || buffer.length < (offset + length)) return ErrorCode.BUFFER_OVERFLOW;
				
				int index = offset;
				for(int i = 0; i < length; i++) {
					buffer[index++] = this.nameSource[this.nameStart + i];
				}
				return index;
			}
			
			return ErrorCode.BUFFER_OVERFLOW;
		}
		/**
		 * A Huffman name's length comes from a decoding pass with no target, and a failed pass
		 * yields -1.
		 */
		@Override public int getNameLength() {
			if(this.nameEntry != null) return this.nameEntry.getTotalOut();
			
			if(this.nameHuffman) {
				int length = this.huffmanDecoder.update(this.nameSource, this.nameStart, this.nameEnd, null, 0);
				if(length < 0) return -1;
				else return length;
			}
			else return this.nameEnd - this.nameStart;
		}
		
		/**
		 * A static indexed field answers with the entry's isFinished. Any other field has a value
		 * only when its range is non-empty, so a literal with an empty value reports false.
		 */
		@Override public boolean hasValue() {
			if(this.fieldEntry != null) return this.fieldEntry.isFinished();
			else return  0 < (this.valueEnd - this.valueStart);
		}
		/**
		 * Takes the value from the same kinds of source as getName. An empty Huffman range returns
		 * an empty array without calling the decoder.
		 */
		@Override public byte[] getValue()  {
			if(this.fieldEntry != null) return this.fieldEntry.getValueBytes();
			
			if(this.valueHuffman) {
				if((this.valueEnd - this.valueStart) == 0) return new byte[0];
				
				int length = this.huffmanDecoder.update(this.valueSource, this.valueStart, this.valueEnd, null, 0);
				if(length < 0) return null;
				byte[] buffer = new byte[length];
				this.huffmanDecoder.update(this.valueSource, this.valueStart, this.valueEnd, buffer, 0);
				return buffer;
			}
			else {
				int size = this.valueEnd - this.valueStart;
				byte[] value = new byte[size];
				for(int i = 0; i < size; i++) {
					value[i] = this.valueSource[this.valueStart + i];
				}
				return value;
			}
		}
		
		/**
		 * Works like getName(byte[], int) and returns the end position. An empty Huffman value
		 * returns offset unchanged, meaning nothing was written.
		 */
		@Override public int getValue(byte[] buffer, int offset) {
			if(buffer == null) return ErrorCode.INVALID_ARGUMENT;
			if(offset < 0) return ErrorCode.INVALID_ARGUMENT;
			if(buffer.length <= offset) return ErrorCode.INVALID_ARGUMENT;
			
			if(this.fieldEntry != null) {
				int length = this.fieldEntry.writeFrom(buffer, offset);
				if(length == -1200) return ErrorCode.BUFFER_OVERFLOW;
				else return length;
			}

			int length = -1;
			if(this.valueHuffman) {
				if((this.valueEnd - this.valueStart) == 0) return offset;
				
				length = this.huffmanDecoder.update(this.valueSource, this.valueStart, this.valueEnd, buffer, offset);
				// -1 falls through to BUFFER_OVERFLOW, while zero or any other negative means the
				// value bytes failed to decode.
				if(0 < length) return length;
				else if(length != -1) return ErrorCode.INVALID_VALUE_ENCODING;
			}
			else {
				length = this.valueEnd - this.valueStart;
				if(offset < 0 || buffer.length < (offset + length)) return ErrorCode.BUFFER_OVERFLOW;
				
				int index = offset;
				for(int i = 0; i < length; i++) {
					buffer[index++] = this.valueSource[this.valueStart + i];
				}
				return index;
			}
			
			return ErrorCode.BUFFER_OVERFLOW;
		}
		/**
		 * A static indexed field reports the entry's getStatus. A Huffman value that fails to
		 * decode yields INVALID_VALUE_ENCODING, whereas getNameLength gives -1 in the same case.
		 */
		@Override public int getValueLength() {
			if(this.fieldEntry != null) return this.fieldEntry.getStatus();
			
			if(this.valueHuffman) {
				if((this.valueEnd - this.valueStart) == 0) return 0;
				
				int length = this.huffmanDecoder.update(this.valueSource, this.valueStart, this.valueEnd, null, 0);
				if(length < 0) return ErrorCode.INVALID_VALUE_ENCODING;
				else return length;
			}
			else return this.valueEnd - this.valueStart;
		}
		
		/**
		 * Clears both sources and both entries, so a reused record cannot keep pointing at bytes
		 * or table results from an earlier field.
		 */
		private void reset() {
			this.valueSource = this.nameSource = null;
			this.nameHuffman  = this.valueHuffman = false;
			this.valueEnd = this.valueStart = this.nameEnd = this.nameStart = 0;
			this.fieldEntry = this.nameEntry = null;
		}
	}
	/**
	 * Output slot of lookupIndex; a single lookup sets only one of the two fields. decodeRange
	 * clears both before each representation, so a dynamic entry from the previous field cannot
	 * trigger the evicted-header listener call for the next one.
	 */
	private static class LookupResult {
		private StreamCodec.CodecResult staticEntry = null;
		private Codec.Transform dynamicEntry = null;
	}
	
	/**
	 * Turns a signed Java byte into 0..255 before shifting: 0x82 is read as -126, masks to 130,
	 * and 130 >>> 7 gives 1.
	 */
	private final int byteMask = 0xFF;
	
	private final BlockTransform huffmanDecoder;
	/**
	 * init(index) returns a result object for a static entry, or null, which the indexed-field
	 * path reports as INVALID_INDEX.
	 */
	private final StreamCodec staticTable = new StaticTable();
	
	/**
	 * decode(block, start, end, prefixBits) returns the position just past a prefixed integer, or
	 * a negative value on failure, and getRemaining then returns the decoded value. Each decode
	 * overwrites that value, so it must be read before the next decode.
	 */
	private final Decoder integerDecoder = new VarintDecoder();
	/**
	 * Only the first headerCount records hold fields of the current block.
	 */
	private final HeaderField[] headerFields;
	
	private final HpackListener listener;
	
	/**
	 * Indexes up to 61 are looked up in the static table; larger ones map to dynamic entry index
	 * minus 62, so 62 is dynamic entry 0 and 65 is entry 3.
	 */
	private final int staticTableSize = 61;
	private final byte[] nameBuffer = new byte[this.headerNameMaxLength];
	/**
	 * Append-only scratch space for one block: names and values copied out of the block or the
	 * dynamic table are laid end to end from bufferPosition, which resetState sets back to zero.
	 * Its size, fixed at construction, caps the total bytes that can be copied per block.
	 */
	private final byte[] rawBuffer;
	private int bufferPosition = 0;
	
	private final LookupResult lookupResult = new LookupResult();
	private int headerCount = 0;
	/**
	 * Holds the failure code of the last decodeRange, or OK after one that succeeded.
	 */
	private int errorCode = ErrorCode.OK;
	
	private Codec dynamicTable = null;
	/**
	 * A numeric tag set at each failure return to identify which check failed. resetState sets it
	 * to zero, and it is read through getCodeLocation.
	 */
	private int codeLocation;
	
	/**
	 * Allocates every HeaderField up front so decoding creates no records. A null listener is
	 * allowed, and every listener call is then skipped.
	 */
	public HpackDecoder(BlockTransform huffmanDecoder, int rawBufferSize, HpackListener listener) {
		this.headerFields = new HeaderField[this.headerMaxCount];
		this.huffmanDecoder = huffmanDecoder;
		for(int i = 0; i < this.headerMaxCount; i++) {
			this.headerFields[i] = new HeaderField(this.huffmanDecoder);
		}
		this.rawBuffer = new byte[rawBufferSize];
		this.listener = listener;
	}
	public HpackDecoder(BlockTransform huffmanDecoder, int rawBufferSize) {
		this(huffmanDecoder, rawBufferSize, null);
	}
	
	public int getNameBufferLength() {
		return this.nameBuffer.length;
	}
	
	/**
	 * Capacity of rawBuffer, the room shared by all copied names and values of one block.
	 */
	public int getBufferLength() {
		return this.rawBuffer.length;
	}
	
	public BlockTransform getHuffmanDecoder() {
		return this.huffmanDecoder;
	}
	
	public HpackListener getListener() {
		return this.listener;
	}
	
	@Override public int getHeaderCount() {
		return this.headerCount;
	}
	/**
	 * Returns null for any index outside 0..headerCount-1, so records left from a longer earlier
	 * block are never exposed.
	 */
	@Override public RequestHeader getHeader(int index) {
		if(index < 0 || this.headerCount <= index) {
			return null;
		}
		else {
			return this.headerFields[index];
		}
	}
	
	/** 查找:method头域 */
	private HeaderField findMethodHeader() {
		// Returns the first match in block order. A static name entry is matched by comparing its
		// getAvailIn with fixed values, without decoding anything. Any other record needs a
		// non-empty name range, so static-name records, whose ranges stay at 0..0, never reach the
		// text compare.
		for(int index = 0; index < this.headerCount; index++) {
			HeaderField header = this.headerFields[index];
			
			if((header.nameEntry != null) && 
			(header.nameEntry.getAvailIn() == 2 || 
			header.nameEntry.getAvailIn() == 3)) {
				return header;
			}
			else if(0 <= header.nameStart && header.nameStart < header.nameEnd) {
				if(header.nameHuffman) {
					// Decoding starts at offset 0, so the returned end position equals the decoded
					// length, and the length test guards the byte compare. A decoding failure
					// returns a negative number and just counts as no match.
					if(this.huffmanDecoder.update(
					header.nameSource, 
					header.nameStart, 
					header.nameEnd, 
					this.nameBuffer, 
					0) == 7) {
						if(
						this.nameBuffer[0] == ':' && 
						this.nameBuffer[1] == 'm' && 
						this.nameBuffer[2] == 'e' && 
						this.nameBuffer[3] == 't' && 
						this.nameBuffer[4] == 'h' && 
						this.nameBuffer[5] == 'o' && 
						this.nameBuffer[6] == 'd')
							return header;
					}
				}
				else {
					if((header.nameEnd - header.nameStart) == 7) {
						if(
						header.nameSource[header.nameStart] == ':' && 
						header.nameSource[header.nameStart + 1] == 'm' && 
						header.nameSource[header.nameStart + 2] == 'e' && 
						header.nameSource[header.nameStart + 3] == 't' && 
						header.nameSource[header.nameStart + 4] == 'h' && 
						header.nameSource[header.nameStart + 5] == 'o' && 
						header.nameSource[header.nameStart + 6] == 'd')
							return header;
					}	
				}
			}
		}
		
		return null;
	}
	/**
	 * Finds the method record, then accepts either a static field entry whose getAvailIn equals a
	 * fixed value, or a value range whose text is GET. Huffman values are decoded into nameBuffer
	 * for the compare.
	 */
	@Override public boolean isGet() {
		HeaderField header = findMethodHeader();
		if(header != null) {
			if(header.fieldEntry != null && header.fieldEntry.getAvailIn() == 2) 
				return true;
			if(0 < header.valueStart && header.valueStart < header.valueEnd) {
				if(header.valueHuffman) {
					if(this.huffmanDecoder.update(header.valueSource, header.valueStart, header.valueEnd, this.nameBuffer, 0) == 3) {
						if(this.nameBuffer[0] == 'G' && this.nameBuffer[1] == 'E' && this.nameBuffer[2] == 'T')
							return true;
					}
				}
				else {
					if((header.valueEnd - header.valueStart) == 3) {
						if(header.valueSource[header.valueStart] == 'G' && header.valueSource[header.valueStart + 1] == 'E' && header.valueSource[header.valueStart + 2] == 'T')
							return true;
					}
				}
			}
		}
		
		return false;
	}
	/**
	 * Same steps as isGet with a different fixed value and the text POST, so both use the same
	 * method record and the same scratch buffer.
	 */
	@Override public boolean isPost() {
		final HeaderField header = findMethodHeader();
		if(header != null) {
			if(header.fieldEntry != null && header.fieldEntry.getAvailIn() == 3) 
				return true;
			if(0 < header.valueStart && header.valueStart < header.valueEnd ) {
				if(header.valueHuffman) {
					if(this.huffmanDecoder.update(header.valueSource, header.valueStart, header.valueEnd, this.nameBuffer, 0) == 4) {
						if(this.nameBuffer[0] == 'P' && this.nameBuffer[1] == 'O' && this.nameBuffer[2] == 'S' && this.nameBuffer[3] == 'T')
							return true;
					}
				}
				else {
					if((header.valueEnd - header.valueStart) == 4) {
						if(header.valueSource[header.valueStart] == 'P' && header.valueSource[header.valueStart + 1] == 'O' && header.valueSource[header.valueStart + 2] == 'S' && header.valueSource[header.valueStart + 3] == 'T')
							return true;
					}
				}
			}
		}
		
		return false;
	}
	/**
	 * Scans for ':authority' the same way findMethodHeader scans for ':method'. Here the static
	 * check is a separate test, so a static entry that does not match falls through to the range
	 * test, which its empty range fails.
	 */
	public RequestHeader findAuthorityHeader() {
		for(int index = 0; index < this.headerCount; index++) {
			HeaderField header = this.headerFields[index];
			if(header.nameEntry != null && 
			header.nameEntry.getAvailIn() == 1) return this.headerFields[index];
			
			if(0 <= header.nameStart && header.nameStart < header.nameEnd) {
				if(header.nameHuffman) {
					if(this.huffmanDecoder.update(
					header.nameSource, 
					header.nameStart, 
					header.nameEnd, 
					this.nameBuffer,
					0) == 10) {
						if(
						this.nameBuffer[0] == ':' && 
						this.nameBuffer[1] == 'a' && 
						this.nameBuffer[2] == 'u' && 
						this.nameBuffer[3] == 't' && 
						this.nameBuffer[4] == 'h' && 
						this.nameBuffer[5] == 'o' && 
						this.nameBuffer[6] == 'r' && 
						this.nameBuffer[7] == 'i' && 
						this.nameBuffer[8] == 't' && 
						this.nameBuffer[9] == 'y')
							return this.headerFields[index];
					}
				}
				else {
					if((header.nameEnd - header.nameStart) == 10) {
						if(
						header.nameSource[header.nameStart] == ':' && 
						header.nameSource[header.nameStart + 1] == 'a' && 
						header.nameSource[header.nameStart + 2] == 'u' && 
						header.nameSource[header.nameStart + 3] == 't' && 
						header.nameSource[header.nameStart + 4] == 'h' && 
						header.nameSource[header.nameStart + 5] == 'o' && 
						header.nameSource[header.nameStart + 6] == 'r' && 
						header.nameSource[header.nameStart + 7] == 'i' && 
						header.nameSource[header.nameStart + 8] == 't' && 
						header.nameSource[header.nameStart + 9] == 'y')
							return this.headerFields[index];
					}	
				}
			}
		}
		return null;
	}
	/**
	 * Looks for ':path'. Two fixed getAvailIn values are accepted on the static path, and a 5-byte
	 * name is compared on the text path.
	 */
	public RequestHeader findPathHeader() {
		for(int index = 0; index < this.headerCount; index++) {
			HeaderField header = this.headerFields[index];
			if(header.nameEntry != null && (header.nameEntry.getAvailIn() == 4 || 
			header.nameEntry.getAvailIn() == 5)) {
				return this.headerFields[index];
			}
			
			if(0 <= header.nameStart && header.nameStart < header.nameEnd) {
				if(header.nameHuffman) {
					if(this.huffmanDecoder.update(header.nameSource, header.nameStart, header.nameEnd, this.nameBuffer, 0) == 5) {
						if(
						this.nameBuffer[0] == ':' && 
						this.nameBuffer[1] == 'p' && 
						this.nameBuffer[2] == 'a' && 
						this.nameBuffer[3] == 't' && 
						this.nameBuffer[4] == 'h'
						)
							return this.headerFields[index];
					}
				}
				else {
					if((header.nameEnd - header.nameStart) == 5) {
						if(
						header.nameSource[header.nameStart] == ':' && 
						header.nameSource[header.nameStart + 1] == 'p' && 
						header.nameSource[header.nameStart + 2] == 'a' && 
						header.nameSource[header.nameStart + 3] == 't' && 
						header.nameSource[header.nameStart + 4] == 'h'
						)
							return this.headerFields[index];
					}	
				}
			}
		}
		return null;
	}
	/**
	 * Looks for 'content-length'. On the text path, a name whose length is not exactly 14 bytes is
	 * rejected before any byte is read.
	 */
	public RequestHeader findContentLengthHeader() {
		for(int index = 0; index < this.headerCount; index++) {
			final HeaderField header = this.headerFields[index];
			if(header.nameEntry != null && header.nameEntry.getAvailIn() == 28) 
				return this.headerFields[index];
			
			if(0 <= header.nameStart && header.nameStart < header.nameEnd) {
				if(header.nameHuffman) {
					if(this.huffmanDecoder.update(header.nameSource, header.nameStart, header.nameEnd, this.nameBuffer, 0) == 14) {
						if(
						this.nameBuffer[0] == 'c' && 
						this.nameBuffer[1] == 'o' && 
						this.nameBuffer[2] == 'n' && 
						this.nameBuffer[3] == 't' && 
						this.nameBuffer[4] == 'e' && 
						this.nameBuffer[5] == 'n' && 
						this.nameBuffer[6] == 't' && 
						this.nameBuffer[7] == '-' && 
						this.nameBuffer[8] == 'l' && 
						this.nameBuffer[9] == 'e' && 
						this.nameBuffer[10] == 'n' && 
						this.nameBuffer[11] == 'g' && 
						this.nameBuffer[12] == 't' && 
						this.nameBuffer[13] == 'h')
							return this.headerFields[index];
					}
				}
				else {
					if((header.nameEnd - header.nameStart) == 14) {
						if(
						header.nameSource[header.nameStart] == 'c' && 
						header.nameSource[header.nameStart + 1] == 'o' && 
						header.nameSource[header.nameStart + 2] == 'n' && 
						header.nameSource[header.nameStart + 3] == 't' && 
						header.nameSource[header.nameStart + 4] == 'e' && 
						header.nameSource[header.nameStart + 5] == 'n' && 
						header.nameSource[header.nameStart + 6] == 't' && 
						header.nameSource[header.nameStart + 7] == '-' && 
						header.nameSource[header.nameStart + 8] == 'l' && 
						header.nameSource[header.nameStart + 9] == 'e' && 
						header.nameSource[header.nameStart + 10] == 'n' && 
						header.nameSource[header.nameStart + 11] == 'g' && 
						header.nameSource[header.nameStart + 12] == 't' && 
						header.nameSource[header.nameStart + 13] == 'h')
							return this.headerFields[index];
					}	
				}
			}
		}
		return null;
	}
	/**
	 * Looks for 'range'. Like the other finders, it returns the first matching record, so a
	 * repeated header yields only its first occurrence.
	 */
	public RequestHeader findRangeHeader() {
		for(int index = 0; index < this.headerCount; index++) {
			final HeaderField header = this.headerFields[index];
			if(header.nameEntry != null && header.nameEntry.getAvailIn() == 50) 
				return this.headerFields[index];
			
			if(0 <= header.nameStart && header.nameStart < header.nameEnd) {
				if(header.nameHuffman) {
					if(this.huffmanDecoder.update(header.nameSource, header.nameStart, header.nameEnd, this.nameBuffer, 0) == 5) {
						if(
						this.nameBuffer[0] == 'r' &&
						this.nameBuffer[1] == 'a' &&
						this.nameBuffer[2] == 'n' &&
						this.nameBuffer[3] == 'g' &&
						this.nameBuffer[4] == 'e')
							return this.headerFields[index];
					}
				}
				else {
					if((header.nameEnd - header.nameStart) == 5) {
						if(
						header.nameSource[header.nameStart] == 'r' && 
						header.nameSource[header.nameStart + 1] == 'a' && 
						header.nameSource[header.nameStart + 2] == 'n' && 
						header.nameSource[header.nameStart + 3] == 'g' && 
						header.nameSource[header.nameStart + 4] == 'e')
							return this.headerFields[index];
					}
				}
			}
		}
		return null;
	}
	/**
	 * Looks for 'if-none-match', a 13-byte name. Huffman names are decoded into nameBuffer, which
	 * each finder overwrites.
	 */
	public RequestHeader findIfNoneMatchHeader() {
		for(int index = 0; index < this.headerCount; index++) {
			final HeaderField header = this.headerFields[index];
			if(header.nameEntry != null && header.nameEntry.getAvailIn() == 41) 
				return this.headerFields[index];
			
			if(0 <= header.nameStart && header.nameStart < header.nameEnd) {
				if(header.nameHuffman) {
					if(this.huffmanDecoder.update(header.nameSource, header.nameStart, header.nameEnd, this.nameBuffer, 0) == 13) {
						if(
						this.nameBuffer[0] == 'i' && 
						this.nameBuffer[1] == 'f' && 
						this.nameBuffer[2] == '-' && 
						this.nameBuffer[3] == 'n' && 
						this.nameBuffer[4] == 'o' && 
						this.nameBuffer[5] == 'n' && 
						this.nameBuffer[6] == 'e' && 
						this.nameBuffer[7] == '-' && 
						this.nameBuffer[8] == 'm' && 
						this.nameBuffer[9] == 'a' && 
						this.nameBuffer[10] == 't' && 
						this.nameBuffer[11] == 'c' && 
						this.nameBuffer[12] == 'h')
							return this.headerFields[index];
					}
				}
				else {
					if((header.nameEnd - header.nameStart) == 13) {
						if(
						header.nameSource[header.nameStart] == 'i' && 
						header.nameSource[header.nameStart + 1] == 'f' && 
						header.nameSource[header.nameStart + 2] == '-' && 
						header.nameSource[header.nameStart + 3] == 'n' && 
						header.nameSource[header.nameStart + 4] == 'o' && 
						header.nameSource[header.nameStart + 5] == 'n' && 
						header.nameSource[header.nameStart + 6] == 'e' && 
						header.nameSource[header.nameStart + 7] == '-' && 
						header.nameSource[header.nameStart + 8] == 'm' && 
						header.nameSource[header.nameStart + 9] == 'a' && 
						header.nameSource[header.nameStart + 10] == 't' && 
						header.nameSource[header.nameStart + 11] == 'c' && 
						header.nameSource[header.nameStart + 12] == 'h')
							return this.headerFields[index];
					}
				}
			}
		}
		return null;
	}
	/**
	 * Looks for 'user-agent' using the same two-path scan as the other finders.
	 */
	public RequestHeader findUserAgentHeader() {
		for(int index = 0; index < this.headerCount; index++) {
			final HeaderField header = this.headerFields[index];
			if(header.nameEntry != null && header.nameEntry.getAvailIn() == 58) 
				return this.headerFields[index];
			
			if(0 <= header.nameStart && header.nameStart < header.nameEnd) {
				if(header.nameHuffman) {
					if(this.huffmanDecoder.update(header.nameSource, header.nameStart, header.nameEnd, this.nameBuffer, 0) == 10) {
						if(
						this.nameBuffer[0] == 'u' && this.nameBuffer[1] == 's' && 
						this.nameBuffer[2] == 'e' && this.nameBuffer[3] == 'r' && 
						this.nameBuffer[4] == '-' && this.nameBuffer[5] == 'a' &&
						this.nameBuffer[6] == 'g' && this.nameBuffer[7] == 'e' &&
						this.nameBuffer[8] == 'n' && this.nameBuffer[9] == 't')
							return this.headerFields[index];
					}
				}
				else {
					if((header.nameEnd - header.nameStart) == 10) {
						if(
						header.nameSource[header.nameStart] == 'u' && 
						header.nameSource[header.nameStart + 1] == 's' && 
						header.nameSource[header.nameStart + 2] == 'e' && 
						header.nameSource[header.nameStart + 3] == 'r' && 
						header.nameSource[header.nameStart + 4] == '-' && 
						header.nameSource[header.nameStart + 5] == 'a' &&
						header.nameSource[header.nameStart + 6] == 'g' && 
						header.nameSource[header.nameStart + 7] == 'e' &&
						header.nameSource[header.nameStart + 8] == 'n' && 
						header.nameSource[header.nameStart + 9] == 't')
							return this.headerFields[index];
					}
				}
			}
		}
		return null;
	}
	/**
	 * Looks for 'content-type', a 12-byte name, through a fixed static value or a text compare.
	 */
	public RequestHeader findContentTypeHeader() {
		for(int index = 0; index < this.headerCount; index++) {
			final HeaderField header = this.headerFields[index];
			if(header.nameEntry != null && header.nameEntry.getAvailIn() == 31) 
				return this.headerFields[index];
			
			if(0 <= header.nameStart && header.nameStart < header.nameEnd) {
				if(header.nameHuffman) {
					if(this.huffmanDecoder.update(header.nameSource, header.nameStart, header.nameEnd, this.nameBuffer, 0) == 12) {
						if(
						this.nameBuffer[0] == 'c' && 
						this.nameBuffer[1] == 'o' && 
						this.nameBuffer[2] == 'n' && 
						this.nameBuffer[3] == 't' && 
						this.nameBuffer[4] == 'e' && 
						this.nameBuffer[5] == 'n' && 
						this.nameBuffer[6] == 't' && 
						this.nameBuffer[7] == '-' && 
						this.nameBuffer[8] == 't' && 
						this.nameBuffer[9] == 'y' && 
						this.nameBuffer[10] == 'p' && 
						this.nameBuffer[11] == 'e')
							return this.headerFields[index];
					}
				}
				else {
					if((header.nameEnd - header.nameStart) == 12) {
						if(
						header.nameSource[header.nameStart] == 'c' && 
						header.nameSource[header.nameStart + 1] == 'o' && 
						header.nameSource[header.nameStart + 2] == 'n' && 
						header.nameSource[header.nameStart + 3] == 't' && 
						header.nameSource[header.nameStart + 4] == 'e' && 
						header.nameSource[header.nameStart + 5] == 'n' && 
						header.nameSource[header.nameStart + 6] == 't' && 
						header.nameSource[header.nameStart + 7] == '-' && 
						header.nameSource[header.nameStart + 8] == 't' && 
						header.nameSource[header.nameStart + 9] == 'y' && 
						header.nameSource[header.nameStart + 10] == 'p' && 
						header.nameSource[header.nameStart + 11] == 'e')
							return this.headerFields[index];
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * Must be called before decode: decodeRange calls the table's resetState at its start, and
	 * every literal with incremental indexing inserts into it.
	 */
	public void setDynamicTable(Codec dynamicTable) {
		this.dynamicTable = dynamicTable;
	}
	public Codec getDynamicTable() {
		return dynamicTable;
	}
	
	/**
	 * Starts a new block: no records are live, rawBuffer is rewound so the next copies overwrite
	 * it, and the error code and location are cleared.
	 */
	private void resetState() {
		this.headerCount = 0;
		this.bufferPosition = 0;
		this.errorCode = ErrorCode.OK;
		
		codeLocation = 0;
	}
	/**
	 * Fills lookupResult for a combined index and returns false when a dynamic index reaches past
	 * the table's entry count. For example, 70 with 5 dynamic entries gives dynamic index 8, which
	 * fails.
	 */
	private boolean lookupIndex(int index) {
		if(index <= this.staticTableSize) {
			this.lookupResult.staticEntry = this.staticTable.init(index);
			return true;
		}
		else {
			index -= this.staticTableSize + 1;
			if(index < this.dynamicTable.getEntryCount()) {	
				this.lookupResult.dynamicEntry = this.dynamicTable.getEntry(index);
				return true;
			}
		}
		return false;
	}
	
	/** 把索引所指的头域名称写入target，返回写入后的位置 */
	private int resolveName(int index, byte[] target, int offset) {
		if(!lookupIndex(index)) {codeLocation = 1000; return ErrorCode.INVALID_INDEX;}
		
		int length = 0;
		if(this.lookupResult.staticEntry != null) {
			// A result of zero or below means the static name could not be written at offset and
			// is reported as NAME_TOO_LONG.
			if((length = this.lookupResult.staticEntry.readInto(target, offset)) <= 0) {
				codeLocation = 1010; return ErrorCode.NAME_TOO_LONG;
			}
			
			return length;
		}
		
		if((length = this.lookupResult.dynamicEntry.copyName(target, offset)) <= 0) {
			codeLocation = 1020; return ErrorCode.NAME_TOO_LONG;
		}
		
		return length;
	}
	
	/**
	 * Reads the 7-bit index that follows the leading 1 bit. A static hit stores the table result
	 * as both name and value. A dynamic hit copies name and value into rawBuffer back to back:
	 * from position 20, a 4-byte name and a 3-byte value occupy 20..24 and 24..27 and leave
	 * bufferPosition at 27.
	 */
	private int decodeIndexedHeader(byte[] headerBlock, int start, int end) {
		int position = this.integerDecoder.decode(headerBlock, start, end, 7);
		if(position < 0) {codeLocation = 2000; return ErrorCode.INVALID_INDEX;}
		
		int index = this.integerDecoder.getRemaining();
		if(this.listener != null) this.listener.parsingIndexedHeader(index);
		
		
		if(index <= this.staticTableSize) {
			StreamCodec.CodecResult staticResult = this.staticTable.init(index);
			if(staticResult == null) {codeLocation = 2010; return ErrorCode.INVALID_INDEX;}
			
			else if(this.headerCount < this.headerFields.length) {
				HeaderField header = this.headerFields[this.headerCount++];
				header.reset();
				header.nameEntry = header.fieldEntry = staticResult;
			}
			else {codeLocation = 2020; return ErrorCode.TOO_MANY_HEADERS;}
		}
		else {
			index -= this.staticTableSize + 1;
			if(this.dynamicTable.getEntryCount() <= index) {codeLocation = 2060; return ErrorCode.INVALID_INDEX;}
			
			Codec.Transform dynamicResult = this.dynamicTable.getEntry(index);
			if(this.headerCount < this.headerFields.length) {
				final HeaderField header = this.headerFields[this.headerCount++];
				header.reset();
				
				header.nameSource = this.rawBuffer;
				header.nameStart = this.bufferPosition;
				header.nameEnd = dynamicResult.copyName(this.rawBuffer, header.nameStart);
				// A negative end position means the entry did not fit in rawBuffer at
				// bufferPosition.
				if(header.nameEnd < 0) {codeLocation = 2030; return ErrorCode.BUFFER_OVERFLOW;}
				
				header.valueSource = this.rawBuffer;
				header.valueStart = header.nameEnd;
				header.valueEnd = dynamicResult.copyValue(this.rawBuffer, header.valueStart);
				if(header.valueEnd < 0) {codeLocation = 2040; return ErrorCode.BUFFER_OVERFLOW;}
				this.bufferPosition = header.valueEnd;
			}
			else {codeLocation = 2050; return ErrorCode.TOO_MANY_HEADERS;}
		}
		
		return position;
	}
	/**
	 * Handles the 01 pattern. The name comes from a table index with a 6-bit prefix or arrives as
	 * a length-prefixed literal, and in both cases it is copied into rawBuffer, followed by the
	 * value. The pair is then inserted into the dynamic table and recorded, so the record no
	 * longer depends on headerBlock. Returns the position just past the encoded value.
	 */
	private int decodeLiteralIndexed(byte[] headerBlock, int start, int end, boolean indexedName) {
		int index;
		int nameStart, nameEnd;
		boolean valueHuffman;
		
		if(indexedName) {
			start = this.integerDecoder.decode(headerBlock, start, end, 6);
			if(start < 0) {codeLocation = 3000; return ErrorCode.INVALID_INDEX;}
			
			else if(end <= start) {codeLocation = 3010; return ErrorCode.HEADER_BLOCK_TOO_SMALL;}
			// The byte after the index starts the value length, and its top bit is the value's
			// Huffman flag.
			valueHuffman = 0 < ((headerBlock[start] & this.byteMask) >> 7); 
			
			index = this.integerDecoder.getRemaining();
			
			if(this.listener != null) this.listener.parsingLiteralHeaderWithIndexing(index, -1, -1);
			//从索引表中取名称
			nameStart = this.bufferPosition;
			// resolveName returns the name's end position in rawBuffer, or a negative code that is
			// passed straight up.
			if((nameEnd = resolveName(index, this.rawBuffer, nameStart)) < 0) return nameEnd;
			//引用了被淘汰的动态表头域
			if(this.listener != null && this.lookupResult.dynamicEntry != null && 
			this.lookupResult.dynamicEntry.isInHeaderBuffer()) {
				this.listener.referenceEvictedHeader(lookupResult.dynamicEntry);
			}
		}
		else {
			//头域 name
			start++;
			// In the new-name form the type byte carries no index, so reading moves to the
			// name-length byte; a block that ends right after the type byte fails here.
			if(end <= start) {codeLocation = 3030; return ErrorCode.HEADER_BLOCK_TOO_SMALL;}
			boolean nameHuffman = 0 < ((headerBlock[start] & this.byteMask) >> 7); 
			start = this.integerDecoder.decode(headerBlock, start, end, 7);
			if(start < 0) {codeLocation = 3040; return ErrorCode.INVALID_ENCODED_HEADER;}
		
			index = this.integerDecoder.getRemaining();
			if(this.listener != null) this.listener.parsingLiteralHeaderWithIndexing(-1, index, -1);
			// A zero length fails at once, and a length above 100 is rejected before any byte is
			// copied.
			if(index == 0) {codeLocation = 3050; return ErrorCode.NAME_NOT_FOUND;}
			else if(headerNameMaxLength < index) {codeLocation = 3060; return ErrorCode.NAME_TOO_LONG;}
			
			//从报文中解析name
			int nameBlockEnd = start + index;
			// The whole encoded name must lie inside the block: with start at 10 and a length of
			// 8, end must be at least 18.
			if(end < nameBlockEnd) {codeLocation = 3065; return ErrorCode.HEADER_BLOCK_TOO_SMALL;}
			
			nameStart = this.bufferPosition;
			if(nameHuffman) {
				if(this.rawBuffer.length <= nameStart) {codeLocation = 3080; return ErrorCode.NAME_TOO_LONG;}
				
				nameEnd = this.huffmanDecoder.update(headerBlock, start, nameBlockEnd, this.rawBuffer, nameStart);
				if(nameEnd <= 0) {
					// -3 from the Huffman decoder is treated as invalid coding, and every other
					// non-positive result as a lack of room in rawBuffer.
					if(nameEnd == -3) {codeLocation = 3070; return ErrorCode.INVALID_NAME_ENCODING;}
					codeLocation = 3080; return ErrorCode.NAME_TOO_LONG;
				}
				// Huffman text can decode to more bytes than it occupies, so the 100-byte limit is
				// checked again on the decoded size.
				if(headerNameMaxLength < (nameEnd - nameStart)) {codeLocation = 3090; return ErrorCode.NAME_TOO_LONG;}
			}
			else {
				//头域名称的长度不能超过rawBuffer的空闲空间
				if((this.rawBuffer.length - nameStart) < index) {codeLocation = 3100; return ErrorCode.NAME_TOO_LONG;}
				
				nameEnd = nameStart;
				for(int i = start; i < nameBlockEnd; i++) {
					this.rawBuffer[nameEnd++] = headerBlock[i];
				}
			}
			start = nameBlockEnd;
			
			// At least one byte must follow the name for the value length, and its top bit is the
			// value's Huffman flag.
			if(start < end) valueHuffman = 0 < ((headerBlock[start] & this.byteMask) >> 7); 
			else {codeLocation = 3110; return ErrorCode.HEADER_BLOCK_TOO_SMALL;}
		}
		// Commits the name's bytes before the value is appended right after them.
		this.bufferPosition = nameEnd;
		
		//正式解析值
		int valueBlockStart = integerDecoder.decode(headerBlock, start, end, 7);
		if(valueBlockStart < 0) {codeLocation = 3120; return ErrorCode.INVALID_ENCODED_HEADER;}
		
		index = integerDecoder.getRemaining();
		if(this.listener != null) this.listener.parsingLiteralHeaderWithIndexing(-1, -1, index);
		
		int valueBlockEnd = valueBlockStart + index;
		int valueStart = this.bufferPosition;
		int valueEnd;
		// A zero-length value skips the bounds check and the copy and leaves an empty range at
		// bufferPosition.
		if(0 == index) valueEnd = valueStart;
		else {
			if(end < valueBlockEnd) {codeLocation = 3130; return ErrorCode.HEADER_BLOCK_TOO_SMALL;}
			if(valueHuffman) {
				if(this.rawBuffer.length <= valueStart) {codeLocation = 3150; return ErrorCode.HEADER_TOO_LONG;}
				
				valueEnd = this.huffmanDecoder.update(headerBlock, valueBlockStart, valueBlockEnd, this.rawBuffer, valueStart);
				if(valueEnd <= 0) {
					// As with names, -3 means invalid coding and any other non-positive result is
					// reported as HEADER_TOO_LONG.
					if(valueEnd == -3) {codeLocation = 3140; return ErrorCode.INVALID_VALUE_ENCODING;}
					codeLocation = 3150; return ErrorCode.HEADER_TOO_LONG;
				}
			}
			else {
				// A plain value must fit in the rawBuffer space that is still free: with 50 bytes
				// left, a 60-byte value fails.
				if((this.rawBuffer.length - valueStart) < index) {codeLocation = 3160; return ErrorCode.HEADER_TOO_LONG;}
				valueEnd = valueStart;
				for(int i = valueBlockStart; i < valueBlockEnd; i++) {
					this.rawBuffer[valueEnd++] = headerBlock[i];
				}
			}
		}
		this.bufferPosition = valueEnd;
		
		//加入动态表
		if(this.dynamicTable.insert(
		this.rawBuffer, 
		nameStart, 
		nameEnd, 
		this.rawBuffer, 
		valueStart, 
		valueEnd) == null) {
			//未能加入动态表
			index = this.dynamicTable.getErrorCode();
			// If the insert fails with table code -2, the header is still recorded; -7 and every
			// other code end the block.
			if(index != -2) {
				if(index == -7) {codeLocation = 3180; return ErrorCode.EVICTED_HEADER_BUFFER_TOO_SMALL;}
				codeLocation = 3190; return ErrorCode.DYNAMIC_TABLE_TOO_MANY_HEADERS;
			}
			// This branch records the header exactly as the success branch below does, pointing at
			// the rawBuffer copies.
			if(this.headerCount < this.headerFields.length) {
				final HeaderField header = this.headerFields[this.headerCount++];
				header.reset();
				header.nameSource = this.rawBuffer;
				header.nameStart = nameStart;
				header.nameEnd = nameEnd;
				header.valueSource = this.rawBuffer;
				header.valueStart = valueStart;
				header.valueEnd = valueEnd;
			}
			else {codeLocation = 3170; return ErrorCode.TOO_MANY_HEADERS;}
		}
		else {
			if(headerCount < this.headerFields.length) {
				final HeaderField header = this.headerFields[this.headerCount++];
				header.reset();
				header.nameSource = this.rawBuffer;
				header.nameStart = nameStart;
				header.nameEnd = nameEnd;
				header.valueSource = this.rawBuffer;
				header.valueStart = valueStart;
				header.valueEnd = valueEnd;
			}
			else {codeLocation = 3200; return ErrorCode.TOO_MANY_HEADERS;}
		}
		
		// The next read position is the end of the encoded value, whatever length the Huffman
		// value decoded to.
		return valueBlockEnd;
	}
	/**
	 * decodeRange sends the 0000 and 0001 patterns here without distinguishing them. Nothing goes
	 * into the dynamic table. A new name and every value stay in headerBlock as ranges together
	 * with their Huffman flags, so they are decoded on each read, and the caller's block must stay
	 * unchanged while the records are used.
	 */
	private int decodeLiteralNoIndex(byte[] headerBlock, int start, int end, boolean indexedName) {	
		int index;
		int nameStart, nameEnd;
		byte[] nameSource = null;
		boolean nameHuffman;
		boolean valueHuffman;
		
		if(indexedName) {
			// The name index here uses a 4-bit prefix.
			start = this.integerDecoder.decode(headerBlock, start, end, 4);
			if(start < 0) {codeLocation = 4000; return ErrorCode.INVALID_INDEX;}
			
			else if(end <= start) {codeLocation = 4010; return ErrorCode.HEADER_BLOCK_TOO_SMALL;}
			nameHuffman = false;
			valueHuffman = 0 < ((headerBlock[start] & this.byteMask) >> 7); 
			
			index = this.integerDecoder.getRemaining();
			
			if(this.listener != null) this.listener.parsingLiteralHeaderWithoutIndexing(index, -1, -1);
			if(!lookupIndex(index)) {codeLocation = 4020; return ErrorCode.INVALID_INDEX;}
			
			else if(this.lookupResult.staticEntry != null) {
				// A static name is served later by the table result, so the range is marked -1 and
				// is never used.
				nameStart = nameEnd = -1;
			}
			else {
				//头域名称
				index = this.lookupResult.dynamicEntry.getNameLength();

				// The dynamic name's length is compared with the room left in rawBuffer before
				// anything is copied.
				if(index > (this.rawBuffer.length - this.bufferPosition)) {codeLocation = 4030; return ErrorCode.NAME_TOO_LONG;}
				else {
					//把动态表中的头域名称复制到rawBuffer
					index = this.lookupResult.dynamicEntry.copyName(this.rawBuffer, this.bufferPosition);
					// copyName returns the end position, which becomes both the name's end and the
					// new bufferPosition.
					nameStart = this.bufferPosition; this.bufferPosition = nameEnd = index;
					nameSource = this.rawBuffer;
				}
			}
		}
		else {
			//头域 name
			start++;
			if(end <= start) {codeLocation = 4040; return ErrorCode.HEADER_BLOCK_TOO_SMALL;}
			nameHuffman = 0 < ((headerBlock[start] & this.byteMask) >> 7); 
			// Here nameStart is the position right after the length integer in headerBlock, not an
			// offset in rawBuffer.
			nameStart = this.integerDecoder.decode(headerBlock, start, end, 7);
			if(nameStart < 0) {codeLocation = 4050; return ErrorCode.INVALID_ENCODED_HEADER;}
			
			index = this.integerDecoder.getRemaining();
			if(this.listener != null) this.listener.parsingLiteralHeaderWithoutIndexing(-1, index, -1);
			if(index == 0) {codeLocation = 4060; return ErrorCode.NAME_NOT_FOUND;}
			
			// If the length integer ends at 12 and the length is 5, the name occupies bytes 12..17
			// of the block and the value length is read at 17.
			nameEnd = nameStart + index;
			start = nameEnd;
			
			if(start < end) {
				nameSource = headerBlock;
				valueHuffman = 0 < ((headerBlock[start] & this.byteMask) >> 7); 
			}
			else {codeLocation = 4070; return ErrorCode.HEADER_BLOCK_TOO_SMALL;}
		}
		
		//正式解析值
		index = integerDecoder.decode(headerBlock, start, end, 7);
		if(index < 0) {codeLocation = 4080; return ErrorCode.INVALID_ENCODED_HEADER;}
		int valueStart = index;
		index = integerDecoder.getRemaining();
		
		if(this.listener != null) this.listener.parsingLiteralHeaderWithoutIndexing(-1, -1, index);
		int valueEnd = valueStart + index;
		// A zero-length value skips this test; otherwise the encoded value must end within the
		// block.
		if(0 < index) if(end < valueEnd) {codeLocation = 4090; return ErrorCode.HEADER_BLOCK_TOO_SMALL;}
		
		if(headerCount < this.headerFields.length) {
			final HeaderField header = this.headerFields[this.headerCount++];
			header.reset();
			
			if(indexedName) {
				//名称来自静态表或动态表
				if(this.lookupResult.staticEntry != null) {
					header.nameEntry = this.lookupResult.staticEntry;
				}
				else {
					header.nameSource = nameSource;
					header.nameStart = nameStart;
					header.nameEnd = nameEnd;
				}
			}
			else {
				header.nameSource = nameSource;
				header.nameHuffman = nameHuffman;
				header.nameStart = nameStart;
				header.nameEnd = nameEnd;
			}
			
			// The value stays encoded in headerBlock, and HeaderField decodes it on each read when
			// valueHuffman is set.
			header.valueSource = headerBlock;
			header.valueHuffman = valueHuffman;
			header.valueStart = valueStart;
			
			header.valueEnd = valueEnd;
		}
		else {codeLocation = 4100; return ErrorCode.TOO_MANY_HEADERS;}
		
		return valueEnd;
	}
	/** 解码headerBlock中[start, end)范围内的头域 */
	public boolean decodeRange(byte[] headerBlock, int start, int end) {
		// Each call starts from an empty header set and rewinds rawBuffer, so records returned for
		// the previous block stop being valid.
		this.resetState();
		this.dynamicTable.resetState();
		
		final int firstStart = start;
		for(; start < end;) {
			// Cleared each round because decodeLiteralIndexed tests dynamicEntry for null to
			// decide whether to report an evicted reference.
			this.lookupResult.dynamicEntry = null;
			this.lookupResult.staticEntry = null;
			// The first byte's high bits choose the representation. 1xxxxxxx is an indexed field.
			// 01xxxxxx is a literal with indexing, where 0x40 means a new name and, for example,
			// 0x44 means name index 4. 0000xxxx and 0001xxxx are literals without indexing, with a
			// new name when the low four bits are zero. The remaining pattern, 001xxxxx, is a
			// table size update.
			if(((headerBlock[start] & this.byteMask) >>> 7) == 1) {
				//Indexed Header Field.
				start = decodeIndexedHeader(headerBlock, start, end);
				if(start < 0) {
					this.errorCode = start; 
					return false;
				}
			}
			else if(((headerBlock[start] & this.byteMask) >>> 6) == 1) {
				//Literal Header Field with Incremental Indexing - Indexed Name.
				//Literal Header Field with Incremental Indexing - New Name.
				start = decodeLiteralIndexed(
				headerBlock, start, end, 
				0 < ((headerBlock[start] & this.byteMask) - 0x40));
				if(start < 0) {
					this.errorCode = start; 
					return false;
				}
			}
			else if(((headerBlock[start] & this.byteMask) >>> 4) == 0) {
				//Literal Header Field without Indexing - Indexed Name.
				//Literal Header Field without Indexing - New Name.
				start = decodeLiteralNoIndex(
				headerBlock, 
				start, 
				end, 
				0 < (headerBlock[start] & 0x0F));
				if(start < 0) {
					this.errorCode = start; 
					return false;
				}
			}
			else if(((headerBlock[start] & this.byteMask) >>> 4) == 1) {
				//Literal Header Field Never Indexed - Indexed Name.
				//Literal Header Field Never Indexed - New Name.
				start = decodeLiteralNoIndex(
				headerBlock, 
				start, 
				end, 
				0 < (headerBlock[start] & 0x0F));
				if(start < 0) {
					this.errorCode = start; 
					return false;
				}
			}
			else if(start != firstStart) {
				// A size update is accepted only as the first byte of the range, so an update
				// after any field fails, and so does a second update in a row.
				codeLocation = 5000; 
				this.errorCode = ErrorCode.INVALID_TABLE_SIZE_UPDATE; 
				return false;
			}
			else {
				//Dynamic Table Size Update.
				start = this.integerDecoder.decode(headerBlock, start, end, 5);
				if(start < 0) {
					codeLocation = 5010; 
					this.errorCode = ErrorCode.INVALID_TABLE_SIZE_UPDATE; 
					return false;
				}
				// The value with a 5-bit prefix is the new capacity, and setCapacity returning
				// false rejects it. No header record is added.
				int tableSize = this.integerDecoder.getRemaining();
				if(!this.dynamicTable.setCapacity(tableSize)) {
					codeLocation = 5020; 
					this.errorCode = ErrorCode.INVALID_TABLE_SIZE_UPDATE; 
					return false;
				}
			}
		}
			
		// On success errorCode stays OK and headerCount gives the number of decoded fields.
		return true;
	}
	
	public boolean decode(byte[] headers) {
		// Treats the whole array as one header block.
		return this.decodeRange(headers, 0, headers.length);
	}
	
	/**
	 * Tag of the check that failed in the last decode, or zero after one that succeeded.
	 */
	public int getCodeLocation() {
		return this.codeLocation;
	}
	
	public int getErrorCode() {
		return this.errorCode;
	}
	/**
	 * Maps each code to a fixed text. INVALID_ARGUMENT, BUFFER_OVERFLOW and any code not listed
	 * get the fallback text.
	 */
	public String getErrorString(int code) {
		if(code == ErrorCode.EVICTED_HEADER_BUFFER_TOO_SMALL) return "存放evicted头域的缓存区太小";
		if(code == ErrorCode.HEADER_BLOCK_TOO_SMALL) return "HeaderBlock太小";
		if(code == ErrorCode.HEADER_TOO_LONG) return "头域太长";
		if(code == ErrorCode.NAME_TOO_LONG) return "头域名称太长";
		if(code == ErrorCode.INVALID_TABLE_SIZE_UPDATE) return "无效的“Dynamic Table Size Update”提示";
		if(code == ErrorCode.INVALID_ENCODED_HEADER) return "无效的已编码头域";
		if(code == ErrorCode.INVALID_INDEX) return "无效的头域索引";
		if(code == ErrorCode.INVALID_NAME_ENCODING) return "无效的头域名称编码";
		if(code == ErrorCode.INVALID_VALUE_ENCODING) return "无效的头域值编码";
		if(code == ErrorCode.NAME_NOT_FOUND) return "不存在头域名称";
		if(code == ErrorCode.OK) return "ok";
		if(code == ErrorCode.DYNAMIC_TABLE_TOO_MANY_HEADERS) return "动态表缓存有太多头域";
		if(code == ErrorCode.TOO_MANY_HEADERS) return "太多头域组成HeaderBlock";
		return "未知错误";
	}
	
	/**
	 * Returns the text for the current errorCode, which is "ok" after a successful decode.
	 */
	@Override public String getMethod() {
		return getErrorString(this.errorCode);
	}
}
