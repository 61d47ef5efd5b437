package qhs.codec;

/**
 * 固定（静态）头域表：按索引或按名称与值的字节查找条目。
 */
public interface StreamCodec {

	/**
	 * 表中的一个条目（头域名称与值）。
	 */
	interface CodecResult {

		/** 条目在表中的索引。 */
		int getAvailIn();

		/** 名称字节的副本。 */
		byte[] getOutBuffer();

		/** 把名称写入buffer的offset处，返回写入后的位置；放不下时返回-1200。 */
		int readInto(byte[] buffer, int offset);

		/** 名称长度。 */
		int getTotalOut();

		/** 条目是否带有非空的值。 */
		boolean isFinished();

		/** 值字节的副本。 */
		byte[] getValueBytes();

		/** 把值写入buffer的offset处，返回写入后的位置；放不下时返回-1200。 */
		int writeFrom(byte[] buffer, int offset);

		/** 值长度。 */
		int getStatus();
	}

	/** 按索引取条目，无此索引时返回null。 */
	CodecResult init(int i);

	/** 按名称in[start,end)与值dictionary[dictionaryStart,dictionaryEnd)查找；dictionary为null时只按名称查找。 */
	CodecResult process(byte[] in, int start, int end, byte[] dictionary, int dictionaryStart, int dictionaryEnd);

	/** 按整个名称与整个值查找。 */
	CodecResult setDictionary(byte[] b, byte[] dictionary);

	/** 只按名称b[off,len)查找（len为结束位置）。 */
	CodecResult update(byte[] b, int off, int len);

	/** 只按整个名称查找。 */
	CodecResult finish(byte[] in);
}
