package app.connection;

import qhs.codec.TagReader;

/** The entity tag matcher class. */
@SuppressWarnings("unused")
public class EntityTagMatcher extends HeaderValueParser implements TagReader {
	/** The entity tag buffer. */
	private byte[] tagBuffer = null;
	
	/** The entity tag offset. */
	private int tagOffset = 0;
	
	/** The entity tag length. */
	private int tagLength = 0;
	
	/** The tag found flag. */
	private boolean tagFound = false;
	
	/** Resets the match state. */
	@Override
	protected void resetState() {
		this.tagFound  = false;
	}
	
	/** Initializes a new instance of the entity tag matcher class. */
	public EntityTagMatcher() {
		super();		
	}
	
	@Override
	public boolean readTag(byte[] buffer, int offset, int length) {
		// A null buffer clears the tag to look for; no match will then be attempted.
		if (buffer == null) {
			tagBuffer = null;
			return true;
		}
		if (offset < 0)
			return false;
		if (offset >= buffer.length)
			return false;
		if (length < 0)
			return false;
		// For offset 2, length 3 and a buffer of 5 bytes, the end is 5, which is allowed.
		if ((offset + length) > buffer.length)
			return false;
		this.tagBuffer = buffer;
		this.tagOffset = offset;
		this.tagLength = length;
		return true;		
	}
	
	@Override
	public byte[] getTagBuffer() {
		return tagBuffer;
	}
	
	@Override
	public boolean foundEntityTag() {
		return this.tagFound;
	}

	/**
	 * Parses an entity tag sequence and returns the status.
	 * 
	 * @return The status (zero if success, negative otherwise).
	 */
	private int parseTagValue() {
		// Expects a list of quoted tags separated by commas, with optional linear whitespace
		// around each item.
		byte thisByte = data[pos];
		if ((thisByte == SP) || (thisByte == CR) || (thisByte == LF)
				|| (thisByte == HT)) {
			int existCh = skipSpaces(thisByte);
			// Input that is only whitespace is treated as an error here, while running out after a
			// tag is treated as success further down.
			if (existCh < 0) {
				this.codeLocation = 7005;
				return ParsingResult_INVALID_HEADER_VALUE;
			}
			thisByte = (byte)existCh;
		}
		while (true) {			
			int nextStart = 0;
			int nextEnd = 0;
			int statusCh = 0;
			switch(thisByte) {
			case ',':
				// A separator goes straight to the list separator check
				break;
			case 0x22:
				nextStart = pos + 1;
				statusCh = parseQuotedString(thisByte);
				// The tag bytes lie strictly between the quotes, so the end is pos - 1 after the
				// closing quote has been consumed.
				nextEnd = pos - 1;				
				// -1090 appears to signal the end of the input after a complete string; it is
				// handled below as success.
				if ((statusCh < 0) && (statusCh != ParsingResult_REACH_VALUE_END)) {
					codeLocation = 7020;
					return -2000;
				}
				// Only the first match counts; later tags are still parsed so the whole list gets
				// validated.
				if ((tagBuffer != null) && (tagFound == false)) {
					if (tagLength == (nextEnd - nextStart)) {
						boolean matched = true;
						for (int i = 0; i < tagLength; i++) {
							if (tagBuffer[tagOffset + i] != data[nextStart + i]) {
								matched = false;
								break;
							}
						}
						if (matched) {
							this.tagFound = true;
						}
					}
				}
				if (statusCh == ParsingResult_REACH_VALUE_END) {
					clearCodeLocation();
					return 0;
				}
				thisByte = currentByte;
				break;
			default:
				codeLocation = 7010;
				return -2000;
			}
			if ((thisByte == SP) || (thisByte == CR) || (thisByte == LF)
					|| (thisByte == HT)) {
				int existCh = skipSpaces(thisByte);
				if (existCh < 0) {
					clearCodeLocation();
					return 0;
				}
				thisByte = (byte)existCh;
			}
			statusCh = parseListSeparator(thisByte);
			if (statusCh < 0) {
				if (statusCh == ParsingResult_REACH_VALUE_END) {
					clearCodeLocation();
					return 0;
				}
				codeLocation = 7030;
				return ParsingResult_INVALID_HEADER_VALUE;
			}
			thisByte = this.currentByte;
		}
	}

	@Override
	protected int parseValue() {
		try {
			return this.parseTagValue();
		} finally {
			// The search tag applies to a single parse; it is cleared even if parsing throws.
			tagBuffer = null;
		}
	}
}
