package qhs.codec;

/**
 * 头域块编码器。各方法返回写入后的位置；-2表示参数非法，-3表示缓冲区不足。
 */
public interface BlockCodec {

	int update(byte[] b, int p, int n);

	int flush(byte[] b, int p, int n);

	int encodeBlock(byte[] b, int p, int n, byte[] data, int dx, int dy, boolean compress);

	int encodeRange(byte[] dest, int p, byte[] dt0, int dx0, int dy0, boolean compress, byte[] dt1, int dx1, int dy1, boolean compress2);

	int decodeBlockData(byte[] b, int p, int n, byte[] data, int dx, int dy, boolean compress);

	int decodeRange(byte[] p0, int d0, byte[] midData, int m0, int m1, boolean hasCompress, byte[] data, int dx, int dy, boolean hasCompress2);

	int decodeStep(byte[] b, int p, int n, byte[] data, int dx, int dy, boolean compress);

	int decodeAll(byte[] p0, int d0, byte[] data, int dx0, int dy0, boolean hasCompress, byte[] midData, int m0, int m1, boolean hasCompress2);
}
