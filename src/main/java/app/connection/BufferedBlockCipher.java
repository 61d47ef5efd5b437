/*
 * Groups data into fixed-size blocks for a subclass-defined block cipher. Callers initialise a
 * mode and key, stream bytes through processBytes or processInto, then call a doFinal variant. The
 * streaming calls encrypt or decrypt every full block at once and keep only the remainder.
 * Finalising in encrypt mode pads and encrypts the tail; in decrypt mode it decrypts the tail and
 * strips the padding from the last block. inputBuffer, bufferOffset, outputBuffer, opMode and
 * hasPendingInput carry state across these calls, and each completed finalisation clears the
 * buffer state.
 */
package app.connection;

import qhs.codec.CipherParams;
import qhs.codec.Record;
import qhs.codec.Responder;

public abstract class BufferedBlockCipher {
	/**
	 * Count of bytes waiting in inputBuffer; the streaming loop processes any full block at once,
	 * so between calls it stays below blockSize.
	 */
	private int bufferOffset = 0;
	protected final byte[] inputBuffer;
	protected final byte[] outputBuffer;
	protected final int blockSize;
	protected final Responder cipher;
	/**
	 * May be null; encrypt finalisation then needs block-aligned data and adds no block, and
	 * decrypt finalisation keeps the whole last block.
	 */
	private final CipherKey padding;
	/**
	 * 1 encrypts and 2 decrypts, matching the constants below; it starts as encrypt until
	 * initCipher sets it.
	 */
	private int opMode = 1;
	/**
	 * Set by processInto in encrypt mode, so a later doFinal still writes a padding block when
	 * whole blocks already consumed the buffer.
	 */
	private boolean hasPendingInput = false;
	/**
	 * Numeric code written just before each IllegalArgumentException; codes are grouped by method,
	 * such as 2000s for init and 3000s for input checks.
	 */
	protected int errorLocation = 0;
	public static final int ENCRYPT_MODE = 1;
	public static final int DECRYPT_MODE = 2;

	/**
	 * Leaves cipher, padding and buffers null and blockSize zero, so the buffering methods below
	 * cannot work on an instance built this way.
	 */
	protected BufferedBlockCipher() {
		cipher = null;
		padding = null;
		inputBuffer = null;
		outputBuffer = null;
		blockSize = 0;
	}

	public BufferedBlockCipher(Responder cipher, CipherKey padding) {
		if (cipher == null) {
			throw new IllegalArgumentException("cipher == null.");
		}
		this.cipher = cipher;
		this.padding = padding;
		// Block size comes once from the cipher, and both buffers take that length.
		this.blockSize = cipher.getCode();
		inputBuffer = new byte[blockSize];
		outputBuffer = new byte[blockSize];
	}
	
	public int getBlockSize() {
		return cipher.getCode();
	}
	
	public void setErrorLocation(int loc) { this.errorLocation = loc; }
	public int getErrorLocation() { return this.errorLocation; }
	
	/**
	 * Empty hook that resetBuffers calls after every finalisation, for subclasses that hold extra
	 * per-message state.
	 */
	protected void resetState() {
	}

	private void resetBuffers() {
		resetState();
		hasPendingInput = false;
		bufferOffset = 0;
	}

	/**
	 * Rejects any mode other than 1 or 2 and any key that is not a RecordImpl. It then drops
	 * buffered bytes and hands the mode and key to the cipher.
	 */
	protected void initCipher(int opMode, Record key) {
		if (opMode != 1 && opMode != 2) {
			errorLocation = 2000;
			throw new IllegalArgumentException("opmode error.");
		}

		if (key == null) {
			errorLocation = 2001;
			throw new IllegalArgumentException("key == null.");
		} else if (!(key instanceof RecordImpl)) {
			errorLocation = 2002;
			throw new IllegalArgumentException("key == null.");
		} else {
			hasPendingInput = false;
			bufferOffset = 0;
			this.opMode = opMode;
			this.cipher.respond(opMode, key);
		}
	}

	public abstract void init(int opMode, Record key);

	public abstract void initWithRandom(int opMode, Record key, SeededByteGenerator random);

	public abstract void initWithParams(int opMode, Record key, CipherParams params);

	public abstract void initWithParamsAndRandom(int opMode, Record key, CipherParams params, SeededByteGenerator random);

	/**
	 * Returns the IV from an IvParams whose array has exactly length bytes, or fresh random bytes
	 * when params is null; non-positive lengths are rejected.
	 */
	protected static byte[] resolveIv(CipherParams params, int length) {
		if (length <= 0) {
			throw new IllegalArgumentException("length error.");
		} else {
			if (params != null) {
				if (!(params instanceof IvParams)) {
					throw new IllegalArgumentException("params agument type error.");
				}

				byte[] iv = ((IvParams) params).getIv();
				if (iv.length != length) {
					throw new IllegalArgumentException("IV length is not " + length + ".");
				}

				return iv;
			} else {
				SeededByteGenerator rand = new SeededByteGenerator();
				return rand.generateBytes(length);
			}
		}
	}

	/**
	 * The base class fills inputBuffer to blockSize before calling and then copies outputBuffer,
	 * so implementations read the former and write the latter.
	 */
	protected abstract void encryptBlock() throws Throwable;

	protected abstract void decryptBlock() throws Throwable;

	/**
	 * No bounds check; callers only use it when bufferOffset plus inLen stays below blockSize.
	 */
	private void bufferInput(byte[] input, int inOff, int inLen) {
		for (int i = 0; i < inLen; ++i) {
			inputBuffer[bufferOffset++] = input[inOff++];
		}
	}

	/**
	 * An offset at or past the array end is rejected even when inLen is zero, so an empty array
	 * never passes this check.
	 */
	private void checkInput(byte[] input, int inOff, int inLen) {
		if (input == null) {
			errorLocation = 3000;
			throw new IllegalArgumentException("input == null");
		} else if (inOff < 0) {
			errorLocation = 3001;
			throw new IllegalArgumentException("inputOffset < 0");
		} else if (inOff >= input.length) {
			errorLocation = 3002;
			throw new IllegalArgumentException("inputOffset >= input.length");
		} else if (inLen < 0) {
			errorLocation = 3003;
			throw new IllegalArgumentException("inputLen < 0");
		} else if (inLen != 0 && input.length - inOff < inLen) {
			errorLocation = 3004;
			throw new IllegalArgumentException("input.length - inputOffset < inputLen");
		}
	}

	private void validateArgs(byte[] input, int inOff, int inLen, byte[] output, int outOff) {
		checkInput(input, inOff, inLen);
		if (output == null) {
			errorLocation = 4000;
			throw new IllegalArgumentException("output == null");
		} else if (outOff < 0) {
			errorLocation = 4001;
			throw new IllegalArgumentException("outputOffset < 0");
		} else if (outOff >= output.length) {
			errorLocation = 4002;
			throw new IllegalArgumentException("outputOffset >= output.length");
		}
	}

	public byte[] processBytes(byte[] input) throws Throwable {
		byte[] output;
		if (input == null) {
			errorLocation = 5000;
			throw new IllegalArgumentException("input == null");
		} else if (input.length == 0) {
			output = new byte[0];
		} else {
			// Output covers whole blocks only: with blockSize 16, 5 buffered bytes and 30 new
			// ones, len is 35 and the array holds 32, leaving 3 bytes buffered.
			int len = bufferOffset + input.length;
			if (len < blockSize) {
				bufferInput(input, 0, input.length);
				output = new byte[0];
			} else {
				output = new byte[len / blockSize * blockSize];
				processInto(input, 0, input.length, output, 0);
			}
		}
		return output;
	}

	public byte[] processBytes(byte[] input, int inOff, int inLen) throws Throwable {
		checkInput(input, inOff, inLen);
        byte[] output;
		if (inLen == 0) {
			output = new byte[0];
		} else {
			int len = bufferOffset + inLen;
			if (len < blockSize) {
				bufferInput(input, inOff, inLen);
				output = new byte[0];
			} else {
				output = new byte[len / blockSize * blockSize];
				processInto(input, inOff, inLen, output, 0);
			}
		}
		
		return output;
	}

	/**
	 * Writes at offset zero and returns the number of bytes produced.
	 */
	public int updateInto(byte[] input, int inOff, int inLen, byte[] output) throws Throwable {
		return processInto(input, inOff, inLen, output, 0);
	}

	public int processInto(byte[] input, int inOff, int inLen, byte[] output, int outOff) throws Throwable {
		validateArgs(input, inOff, inLen, output, outOff);
		if (inLen == 0) {
			return 0;
		} else {
			// Below one block, the bytes are only appended to the buffer and nothing is written.
			int len = bufferOffset + inLen;
			if (len < blockSize) {
				for (int i = 0; i < inLen; ++i) {
					inputBuffer[bufferOffset++] = input[inOff + i];
				}

				return 0;
			} else {
				int block = len / blockSize;
				// Room for every full block is checked up front, so the loop below never writes
				// past output.
				if (blockSize * block > output.length - outOff) {
					errorLocation = 6000;
					throw new IllegalArgumentException("output error.");
				}

				int inputOffset = 0;
				int i = outOff;

				// Fill the buffer byte by byte; every full block is processed, and once the
				// input is used up the number of bytes written is returned.
				while (true) {
					// Each pass drains one full buffer into output and resets bufferOffset. The
					// method returns when the buffer is short of a block and input is used up,
					// e.g. 5 buffered plus 30 input at size 16 yields 32 bytes and 3 left.
					for (; bufferOffset >= blockSize || inputOffset >= inLen; bufferOffset = 0) {
						if (bufferOffset != blockSize) {
							if (opMode == 1) {
								hasPendingInput = true;
							}

							return i - outOff;
						}

						if (opMode == 1) {
							encryptBlock();
						} else {
							decryptBlock();
						}

						for (int j = 0; j < blockSize; ++j) {
							output[i++] = outputBuffer[j];
						}
					}

					inputBuffer[bufferOffset++] = input[inOff + inputOffset++];
				}
			}
		}
	}

	public byte[] doFinal() throws Throwable {
		byte[] output = null;
		int len;
		if (opMode == 1) {
			if (bufferOffset == 0 && !hasPendingInput) {
				return new byte[0];
			}

			// Leaves room for the buffered bytes plus one padding block, e.g. 5 buffered bytes at
			// size 16 give 16.
			output = new byte[(bufferOffset / blockSize + 1) * blockSize];
			len = doFinalPadded(null, 0, 0, output, 0);
		} else {
			if (bufferOffset == 0) {
				return new byte[0];
			}

			output = new byte[(bufferOffset / blockSize + 1) * blockSize];
			len = doFinalNoPadding(null, 0, 0, output, 0);
		}
		
		// Trims the oversized work array to the bytes actually produced.
		byte[] ret = new byte[len];
		for(int i = 0; i < len; i++) {
			ret[i] = output[i];
		}
		return ret;
	}

	public byte[] doFinal(byte[] input) throws Throwable {
		byte[] output = null;
		int len = 0;
		if (input == null) {
			errorLocation = 7000;
			throw new IllegalArgumentException("input == null");
		} else {
			int availableSpace = input.length + bufferOffset;
			// Sized from buffered plus new bytes, rounded up to include a padding block: 20 new
			// and 5 buffered at size 16 give 32.
			output = new byte[(availableSpace / blockSize + 1) * blockSize];
			if (opMode == 1) {
				if (availableSpace == 0 && !hasPendingInput) {
					return new byte[0];
				}

				len = doFinalPadded(input, 0, input.length, output, 0);
			} else {
				if (availableSpace == 0) {
					return new byte[0];
				}

				len = doFinalNoPadding(input, 0, input.length, output, 0);
			}
		}
		
		byte[] ret = new byte[len];
		for(int i = 0; i < len; i++) {
			ret[i] = output[i];
		}
		return ret;
	}

	public int doFinalInto(byte[] output, int outOff) throws Throwable {
		if (output == null) {
			errorLocation = 8000;
			throw new IllegalArgumentException("output == null");
		} else if (outOff < 0) {
			errorLocation = 8001;
			throw new IllegalArgumentException("outputOffset < 0");
		} else if (outOff >= output.length) {
			errorLocation = 8002;
			throw new IllegalArgumentException("outputOffset >= output.length");
		} else if (opMode == 1) {
			// Returns 0 without writing when nothing is buffered and no streaming call preceded
			// it.
			return bufferOffset == 0 && !hasPendingInput ? 0 : this.doFinalPadded(null, 0, 0, output, outOff);
		} else {
			return bufferOffset == 0 ? 0 : this.doFinalNoPadding(null, 0, 0, output, outOff);
		}
	}

	public byte[] doFinal(byte[] input, int inOff, int inLen) throws Throwable {
		checkInput(input, inOff, inLen);
		int availableSpace = inLen + bufferOffset;
		byte[] output = new byte[(availableSpace / blockSize + 1) * blockSize];
		int len = 0;
		if (opMode == 1) {
			if (availableSpace == 0 && !hasPendingInput) {
				return new byte[0];
			}

			len = this.doFinalPadded(input, inOff, inLen, output, 0);
		} else {
			if (availableSpace == 0) {
				return new byte[0];
			}

			len = this.doFinalNoPadding(input, inOff, inLen, output, 0);
		}
		
		
		byte[] ret = new byte[len];
		for(int i = 0; i < len; i++) {
			ret[i] = output[i];
		}
		return ret;
	}

	public int doFinalInto(byte[] input, int inOff, int inLen, byte[] output) throws Throwable {
		return this.doFinalIntoAt(input, inOff, inLen, output, 0);
	}

	private int doFinalPadded(byte[] input, int inOff, int inLen, byte[] output, int outOff) throws Throwable {
		// Without padding the total must be whole blocks; 20 bytes at size 16 fail with code 9000.
		if (padding == null && (bufferOffset + inLen) % blockSize != 0) {
			errorLocation = 9000;
			throw new IllegalArgumentException(((input != null) ? "inputLen" : "Input bytes length") + " error.");
		} else {
			// One extra block is reserved for padding: 5 buffered plus 27 new at size 16 gives
			// 32/16 + 1 = 3 blocks.
			int block = (bufferOffset + inLen) / blockSize + (padding != null ? 1 : 0);
			if (block * blockSize > output.length - outOff) {
				errorLocation = 9001;
				throw new IllegalArgumentException("Output buffer is too small.");
			} else {
				int i = outOff;
				if (input != null) {
					int len = 0;

					while (len < inLen) {
						for (; bufferOffset < blockSize && len < inLen; len++) {
							inputBuffer[bufferOffset++] = input[inOff + len];
						}

						if (bufferOffset != blockSize) {
							break;
						}

						encryptBlock();

						for (int j = 0; j < blockSize; ++j) {
							output[i++] = outputBuffer[j];
						}
						bufferOffset = 0;
					}
				}

				// The padding block is written even when the buffer is empty, so 32 aligned bytes
				// encrypt to 48.
				if (padding != null) {
					padding.addPadding(inputBuffer, bufferOffset);
					encryptBlock();
					for (int j = 0; j < blockSize; ++j) {
						output[i++] = outputBuffer[j];
					}
				}
				
				resetBuffers();
				return i - outOff;
			}
		}
	}

	private int doFinalNoPadding(byte[] input, int inOff, int inLen, byte[] output, int outOff) throws Throwable {
		// Only block-aligned totals decrypt; with no new input, any buffered remainder fails this
		// check.
		if ((bufferOffset + inLen) % blockSize != 0) {
			errorLocation = 10001;
			throw new IllegalArgumentException("inputLen error.");
		} else {
			int i = outOff;
			if (input != null) {
				int j = 0;

				// The last decrypted block stays in outputBuffer so its padding can be removed below.
				while (true) {
					// Tops up the buffer from input; the alignment check above ensures input never
					// runs out mid-block.
					while (bufferOffset < blockSize) {
						inputBuffer[bufferOffset++] = input[inOff + j++];
					}

					decryptBlock();
					bufferOffset = 0;
					// The final block is not copied here, so its padding can be removed first.
					if (j >= inLen) {
						break;
					}

					for (int k = 0; k < blockSize; ++k) {
						if (i >= output.length) {
							errorLocation = 10002;
							throw new IllegalArgumentException("Output buffer is too small.");
						}

						output[i++] = outputBuffer[k];
					}
				}
			}

			// index is how many bytes of the last block survive; without padding the whole block
			// is kept.
			int index = 0;
			if (padding != null) {
				index = padding.removePadding(outputBuffer);
			} else {
				index = outputBuffer.length;
			}

			for (int l = 0; l < index; ++l) {
				if (i >= output.length) {
					errorLocation = 10003;
					throw new IllegalArgumentException("Output buffer is too small.");
				} else {
					output[i++] = outputBuffer[l];
				}
			}

			resetBuffers();
			return i - outOff;
		}
	}

	/**
	 * Validates both arrays, then returns 0 for an empty finish or delegates to the mode-specific
	 * finaliser writing from outOff.
	 */
	public int doFinalIntoAt(byte[] input, int inOff, int inLen, byte[] output, int outOff) throws Throwable {
		validateArgs(input, inOff, inLen, output, outOff);
		if (opMode == 1) {
			return inLen == 0 && bufferOffset == 0 && !hasPendingInput ? 0 : this.doFinalPadded(input, inOff, inLen, output, outOff);
		} else {
			return inLen == 0 && bufferOffset == 0 ? 0 : this.doFinalNoPadding(input, inOff, inLen, output, outOff);
		}
	}
}
