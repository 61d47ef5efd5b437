package qhs.codec;

/**
 * 为每个线程创建一个头域字符串解码器。
 */
public interface HeaderBlockProvider {

	BlockTransform createBlockTransform();
}
