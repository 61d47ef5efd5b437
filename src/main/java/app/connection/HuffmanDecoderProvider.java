package app.connection;

import qhs.codec.BlockTransform;
import qhs.codec.HeaderBlockProvider;

/**
 * 头域块解码器的提供器：每次调用创建一个新的赫夫曼解码器，每个线程上下文各取一个。
 */
public class HuffmanDecoderProvider implements HeaderBlockProvider {
	@Override
	public BlockTransform createBlockTransform() {
		// Each call builds its own decoder and tree, so no decoder is ever shared between thread
		// contexts.
		return new HuffmanDecoder();
	}
}
