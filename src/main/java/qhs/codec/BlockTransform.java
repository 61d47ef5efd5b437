package qhs.codec;

/**
 * 头域字符串（哈夫曼编码）解码器。
 */
public interface BlockTransform {

	/**
	 * 解码in[start,end)，结果写入out的offset处。
	 *
	 * @param out 为null时只计算，不写入
	 * @return 写入后的位置（即offset加上解码后的字节数）；
	 * -1表示out空间不足，-3表示编码无效
	 */
	int update(byte[] in, int start, int end, byte[] out, int offset);
}
