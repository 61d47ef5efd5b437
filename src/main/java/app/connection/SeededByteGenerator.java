/*
 * Produces byte streams from a pool state that is repeatedly rehashed. The constructor seeds the
 * state from a counter, memory figures, the thread count, the system properties and
 * java.util.Random output. Each reseed hashes Random output, the counter, four state bytes and the
 * clock, then XORs the digest into the state. fillBytes hands out state bytes and reseeds each
 * time they run out.
 */
package app.connection;

import java.util.Random;

public class SeededByteGenerator {
	//基于熵池的字节生成器。
	public SeededByteGenerator () {
		// Field initializers run before this body, so entropyPool, the buffers and random already
		// exist here although they are declared below; the digest must be at least 16 bytes for
		// the four writeInt calls.
		Runtime rt = Runtime.getRuntime ();
		int n;
		this.entropyPool.reset ();
		n = this.counter++;
		this.writeInt(n, 0);
		n = (int) (rt.freeMemory () & 0x000fffffL);
		this.writeInt(n, 4);
		n = (int) (rt.totalMemory () & 0x000fffffL);
		this.writeInt(n, 8);

		n = Thread.activeCount ();
		this.writeInt(n, 12);

		this.entropyPool.update(this.outputBlock);

		String str = System.getProperties ().toString ();
		this.entropyPool.update(str.getBytes ());

		this.random.nextBytes(this.outputBlock);
		this.entropyPool.update(this.outputBlock);
		//计数器 + 内存 + 线程数 + 系统属性 + 随机数
		this.entropyPool.digest(this.outputBlock);

		//初始化池状态
		for (int i = 0; i < this.outputBlock.length; i++) {
			this.poolState[i] = this.outputBlock[i];
		}
	}

	private final EntropyPool entropyPool = new EntropyPool();

	private int counter = (int) (System.currentTimeMillis () & 0x000fffffL);	//计数器
	private final byte[] outputBlock = new byte[this.entropyPool.digestSize ()];	//输出块
	private final byte[] poolState = new byte[this.entropyPool.digestSize ()];	//池状态
	private final Random random = new Random ();

	//@param i	整数
	//@param offset 偏移
	private void writeInt (int i, int offset) {
		this.outputBlock[offset    ] = (byte) ((i >> 24) & 0xff);
		this.outputBlock[offset + 1] = (byte) ((i >> 16) & 0xff);
		this.outputBlock[offset + 2] = (byte) ((i >> 8) & 0xff);
		this.outputBlock[offset + 3] = (byte) (i & 0xff);
	}

	//@param input	种子
	private void reseed (byte[] input) {
		int j;
		this.entropyPool.reset ();
		if (input != null && input.length > 0) {
			this.entropyPool.update(input);
		}

		this.random.nextBytes(this.outputBlock);
		this.entropyPool.update(this.outputBlock);

		++this.counter;
		// The counter wraps within 20 bits, so 0xFFFFF plus one becomes 0.
		this.counter &= 0x000fffff;
		j = this.counter;
		this.writeInt(j, 0);
		this.outputBlock[4] = this.poolState[1];
		this.outputBlock[5] = this.poolState[5];
		this.outputBlock[6] = this.poolState[13];
		this.outputBlock[7] = this.poolState[2];

		long l = System.currentTimeMillis ();
		j = (int) (l & 0x000fffffl);
		this.writeInt(j, 8);
		this.entropyPool.update(this.outputBlock);
		this.entropyPool.digest(this.outputBlock);

		//与池状态异或
		for (int i = 0; i < this.outputBlock.length; i++) {
			this.poolState[i] = (byte) (this.poolState[i] ^ this.outputBlock[i]);
		}
	}

	//@param input	待填充的数组
	//@return		是否已填充
	public boolean fillBytes (byte[] input) {
		boolean success = false;
		if (input == null) {
			return success;
		}
		if (input.length == 0) {
			return success;
		}

		int i;
		int j;
		// A reseed comes before the first byte and after every digest-length run; with a 20-byte
		// digest, a 50-byte request reseeds three times.
		this.reseed(null);
		j = 0;
		for (i = 0; i < input.length; i++) {
			input[i] = this.poolState[j++];
			if (j >= this.poolState.length) {
				this.reseed(null);
				j = 0;
			}
		}
		success = true;

		return success;
	}

	//@input count	BYTE*>=0   随机BYTE*的长度
	public byte[] generateBytes (int count) {
		byte[] result = null;
		//参数检查。
		if (count < 0) {
			return result;
		}
		if (count == 0) {
			result = new byte[0];
			return result;
		}
		//生成返回值
		result = new byte[count];
		this.fillBytes(result);

		return result;
	}

	public void addEntropy (byte[] input) {
		this.reseed(input);
	}
}
