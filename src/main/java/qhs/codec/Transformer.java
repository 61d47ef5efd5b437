package qhs.codec;

/**
 * 整数前缀编码：返回写入后的位置，空间不足时返回-1；output为null时只计数。
 */
public interface Transformer {

	int transform(int input, byte[] output, int outOff, int outBits);
}
