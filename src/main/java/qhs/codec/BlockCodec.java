package qhs.codec;

/**
 * 头域块编码器。各方法返回写入后的位置；-2表示参数非法，-3表示缓冲区不足。
 */
public interface BlockCodec {

	int writeTableSizeUpdate(byte[] block, int position, int size);

	int writeIndexed(byte[] block, int position, int index);

	int writeLiteralWithIndexing(byte[] block, int position, int nameIndex, byte[] value, int valueStart, int valueEnd, boolean huffman);

	int writeLiteralWithIndexingNewName(byte[] block, int position, byte[] name, int nameStart, int nameEnd, boolean nameHuffman, byte[] value, int valueStart, int valueEnd, boolean valueHuffman);

	int writeLiteralWithoutIndexing(byte[] block, int position, int nameIndex, byte[] value, int valueStart, int valueEnd, boolean huffman);

	int writeLiteralWithoutIndexingNewName(byte[] block, int position, byte[] name, int nameStart, int nameEnd, boolean nameHuffman, byte[] value, int valueStart, int valueEnd, boolean valueHuffman);

	int writeLiteralNeverIndexed(byte[] block, int position, int nameIndex, byte[] value, int valueStart, int valueEnd, boolean huffman);

	int writeLiteralNeverIndexedNewName(byte[] block, int position, byte[] name, int nameStart, int nameEnd, boolean nameHuffman, byte[] value, int valueStart, int valueEnd, boolean valueHuffman);
}
