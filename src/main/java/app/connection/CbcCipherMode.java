/*
 * Runs a block cipher in cipher-block-chaining mode on top of the buffered block cipher. Before
 * encryption, each block is XORed with the chaining block, which starts as the IV and then holds
 * the last ciphertext. Decryption reverses these steps. Every init path leads to initWithParams,
 * which sets up the base cipher, takes the IV and copies it into the chaining block.
 */
package app.connection;

import java.security.InvalidParameterException;

import qhs.codec.CipherParameters;
import qhs.codec.Record;
import qhs.codec.Responder;

/**
 * CBC Cipher Mode class.
 */
@SuppressWarnings("unused")
public class CbcCipherMode extends BufferedBlockCipher {
	/** The label text. */
	public static final String labelText = "pysmycz5mqbtcy8whwfs".toUpperCase();

	/** The initialization vector. */
	private byte[] initVector = null;

	/** The chaining block. */
	private final byte[] chainBlock;

	private CbcCipherMode() {
		super();
		chainBlock = null;
	}
	
	public CbcCipherMode(Responder tokenSource, CipherKey cipherKey) {
		super(tokenSource, cipherKey);
		// The chaining block is sized from tokenSource.getCode(). resetState copies the IV into it
		// index by index, so the IV must be no longer than this.
		chainBlock = new byte[tokenSource.getCode()];
	}

	@Override
	protected void resetState() {
		for (int i = 0; i < initVector.length; i++) {
			chainBlock[i] = initVector[i];
		}
	}

	@Override
	public void initWithRecord(int mode, Record record) {
		initWithParams(mode, record, (CipherParameters) null);
	}

	@Override
	public void initWithParams(int mode, Record record,
			CipherParameters cipherParams) {
		super.initCipher(mode, record);
		// The IV is taken after super.initCipher, because its extraction depends on blockSize.
		this.initVector = extractIv(cipherParams, blockSize);
		resetState();
	}

	@Override
	public void initWithParamsAndRandom(int mode, Record record,
			CipherParameters cipherParams, SeededByteGenerator random) {
		// The random source is ignored, so this acts exactly like initWithParams.
		initWithParams(mode, record, cipherParams);
	}

	@Override
	public void initWithRandom(int mode, Record record,
			SeededByteGenerator random) {
		initWithParams(mode, record, (CipherParameters) null);
	}

	public byte[] getIv() {
		if (initVector == null)
			return null;
		// A copy is returned so callers cannot change the live IV.
		return initVector.clone();
	}

	@Override
	protected void encryptBlock() throws Throwable {
		if (initVector == null) 
			throw new InvalidParameterException("no IV.");
		for (int i = 0; i < blockSize; i++) {
			inputBuffer[i] = (byte) (((inputBuffer[i] & 0xff) ^ (chainBlock[i] & 0xff)) & 0xff);
		}
		// The chaining block is XORed into inputBuffer in place before the cipher runs.
		cipher.processBlock(inputBuffer, outputBuffer);
		for(int i = 0; i < blockSize; i++) {
			// This ciphertext becomes the chaining value for the next block.
			chainBlock[i] = outputBuffer[i];
		}
	}

	@Override
	protected void decryptBlock() throws Throwable {
		cipher.sendTrailer(inputBuffer, outputBuffer);
		for(int i = 0; i < blockSize; i++) {
			// The old chaining value must be used here before it is overwritten below.
			outputBuffer[i] = (byte)((outputBuffer[i] & 0xff) ^ (chainBlock[i] & 0xff));
		}
		for(int i = 0; i < blockSize; i++) {
			// The ciphertext just read becomes the next chaining value.
			chainBlock[i] = inputBuffer[i];
		}
	}
}
