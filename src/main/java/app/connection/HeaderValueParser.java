/*
 * Holds the byte-level scanning shared by header value parsers. Subclasses implement resetState
 * and parseValue from protected helpers that skip whitespace and read tokens, quoted strings,
 * decimal numbers and comma separators. parse checks the bounds, resets the subclass, sets data,
 * pos and endPos over [begin, end), and returns parseValue's result, also kept as resultCode. A
 * helper that stops inside the range stores its stopping byte in currentByte and sets parseResult.
 * Reaching endPos gives ParsingResult_REACH_VALUE_END, and each failing check writes a distinct
 * codeLocation so the failure point can be read back.
 */
package app.connection;

import qhs.interfaces.headerParser.HeaderParser;

//解析头部数值的基本内容，把公共部分放在这里。
public abstract class HeaderValueParser implements HeaderParser {
	public static final byte HT=(byte)'\t';
	public static final byte LF=(byte)'\n';
	public static final byte CR=(byte)'\r';
	public static final byte SP=(byte)' ';

	/**
	 * Every failure code, these and the others written below, is negative.
	 */
	protected static final int ParsingResult_OK=0;
	protected static final int ParsingResult_REACH_VALUE_END=-1090;
	protected static final int ParsingResult_INVALID_HEADER_VALUE=-1030;

	private int resultCode=0;
	protected int parseResult;
	protected byte currentByte=0;

	protected byte[] data=null;
	/**
	 * The value spans data[startPos] up to, but not including, data[endPos], and pos is the next
	 * byte to read.
	 */
	protected int startPos;
	protected int endPos;
	protected int pos;
	protected int codeLocation;
	
	protected void clearCodeLocation(){
		codeLocation=0;
	}
	public final int getCodeLocation(){
		return codeLocation;
	}
	protected final int unterminatedQuotedString(){
		codeLocation=1000;
		parseResult=-1040;
		return parseResult;
	}
	public final int getResultCode(){return resultCode;}
	public final int getPos(){return pos;}
	public final byte getCurrentByte(){return currentByte;}

	/**
	 * Returns the first non-whitespace byte as 0..255 so it cannot be mistaken for the negative
	 * end code; for example, starting at the space in " \tA", it returns 65 with pos on 'A'.
	 */
	protected final int skipSpaces(byte b){
		do{
			if(b == HeaderValueParser.SP || b == HeaderValueParser.CR || b==HeaderValueParser.LF || b == HeaderValueParser.HT){
				pos++;
				if(pos>= endPos){
					codeLocation=2010;
					parseResult=HeaderValueParser.ParsingResult_REACH_VALUE_END;
					return parseResult;
				}
				b = data[pos];
			}else{
				break;
			}
		}while(true);
		currentByte = b;

		return (b & 0xff);
	}

	/**
	 * The accepted bytes are the HTTP token characters: '^'..'z' covers ^ _ ` a-z, and '#'..'\''
	 * covers # $ % & '.
	 */
	protected final int parseToken(byte b){
		int n = 0;
		do{
			if(('^'<=b && b<='z')||('0'<=b&&b<='9')|| ('A'<=b&&b<='Z')||
				('#'<=b && b<='\'') || (b=='-')||(b=='.')||(b=='+')||(b=='*')||
				(b=='!')||(b=='|')||(b=='~'))
			{
				n++;
				pos++;
				// A token that runs to endPos reports REACH_VALUE_END instead of OK, even though
				// the token was read.
				if(pos >= endPos){
					codeLocation=3010;
					parseResult=HeaderValueParser.ParsingResult_REACH_VALUE_END;
					return parseResult;
				}
				b=data[pos];
			}else{
				break;
			}
		}while(true);
		currentByte = b;
		// When no token byte is at pos, the result is -1070 and pos does not move.
		if(n<=0){
			codeLocation=3020;
			parseResult=-1070;
			return parseResult;
		}
		parseResult=HeaderValueParser.ParsingResult_OK;
		return parseResult;
	}
	/**
	 * Skips to the next '"' and stops one byte past it; for example, for "ab"; starting at the
	 * first quote, pos and currentByte end on ';'.
	 */
	protected final int parseQuotedString(byte b){
		if(b!='"'){
			codeLocation=4010;
			parseResult=HeaderValueParser.ParsingResult_INVALID_HEADER_VALUE;
			return parseResult;
		}

		L_skipAnyChar:
		do{
			pos++;
			if(pos>=endPos){
				return unterminatedQuotedString();
			}
			if(data[pos]=='"'){
				break L_skipAnyChar;
			}
		}while(true);

		pos++;
		// A closing quote that is the last byte of the value still reports REACH_VALUE_END.
		if(pos<endPos){
			currentByte=data[pos];
		}else {
			codeLocation=4020;
			parseResult=HeaderValueParser.ParsingResult_REACH_VALUE_END;
			return parseResult;
		}
		parseResult=HeaderValueParser.ParsingResult_OK;
		return parseResult;
	}
	/**
	 * Allows at most 16 digits, so the value stays below Long.MAX_VALUE; for example, "42,"
	 * returns 42 with pos on ','. On failure it returns -1 with the reason in parseResult; when
	 * digits run to endPos it returns the value and sets REACH_VALUE_END.
	 */
	protected final long parseLong(byte b){
		parseResult=HeaderValueParser.ParsingResult_OK;
		long result=0;
		int n=0;
		do{
			if(b<'0' || '9'<b){
				break;
			}else{
				n++;
				if(n>16){
					codeLocation=5010;
					parseResult=-1050;
					return -1;
				}
				result=result*10+(b-'0');
			}
			pos++;
			if(pos >= endPos){
				codeLocation=5020;
				parseResult=HeaderValueParser.ParsingResult_REACH_VALUE_END;
				return result;
			}
			b = data[pos];
		}while(true);
		currentByte=b;
		if(n<=0){
			codeLocation=5030;
			parseResult=-1060;
			return -1;
		}
		return result;
	}
	/**
	 * Accepts optional whitespace, then one or more commas, each with optional whitespace after
	 * it, and stops on the next item's first byte; for example, " , ,x" ends with currentByte 'x'.
	 */
	protected final int parseListSeparator(byte b){
		if(b!=',' 
			&& (b == HeaderValueParser.SP || b == HeaderValueParser.CR
				|| b==HeaderValueParser.LF || b == HeaderValueParser.HT))
		{
			int n;
			// Whitespace that runs to endPos is reported here as INVALID_HEADER_VALUE, not
			// REACH_VALUE_END.
			if((n=skipSpaces(b))<0){
				codeLocation=5035;
				parseResult=HeaderValueParser.ParsingResult_INVALID_HEADER_VALUE;
				return parseResult;
			}else{
				currentByte=0;
				b = (byte)n;
			}
		}
		if(b!=','){
			codeLocation=5040;
			parseResult=HeaderValueParser.ParsingResult_INVALID_HEADER_VALUE;
			return parseResult;
		}

		// A value that ends right after a comma, or in whitespace after one, reports
		// REACH_VALUE_END.
		while(b==','){
			pos++;
			if(pos<endPos){
				b=data[pos];
			}else{
				codeLocation=5050;
				parseResult=HeaderValueParser.ParsingResult_REACH_VALUE_END;
				return parseResult;
			}
			if(b == HeaderValueParser.SP || b == HeaderValueParser.CR
					|| b==HeaderValueParser.LF || b == HeaderValueParser.HT)
			{
				int n;
				if((n=skipSpaces(b))<0){
					currentByte=0;
					return parseResult;
				}
				currentByte=0;
				b = (byte)n;
			}
		}
		currentByte=b;
		parseResult=HeaderValueParser.ParsingResult_OK;
		return parseResult;
	}

	protected abstract void resetState();
	protected abstract int parseValue();
	
	/**
	 * Bounds checks run before resetState, so a rejected call changes only codeLocation and
	 * resultCode; an empty range gets its own code, -1080.
	 */
	@Override
	public final int parse(byte[] array, int begin, int end) {
		clearCodeLocation();
		if(array==null){
			codeLocation=6010;
			resultCode = -1010;
			return resultCode;
		}
		if(begin<0){
			codeLocation=6020;
			resultCode = -1020;
			return resultCode;
		}
		if(begin>=array.length){
			codeLocation=6030;
			resultCode = -1020;
			return resultCode;
		}
		if(end<0){
			codeLocation=6040;
			resultCode = -1020;
			return resultCode;
		}
		if(end>array.length){
			codeLocation=6050;
			resultCode = -1020;
			return resultCode;
		}
		if(begin>end){
			codeLocation=6060;
			resultCode = -1020;
			return resultCode;
		}
		if(begin==end){
			codeLocation=6070;
			resultCode = -1080;
			return resultCode;
		}
		// Subclass state is cleared before each value so one parser instance can be reused.
		this.resetState();

		parseResult=0;
		data=array;
		pos=begin;
		startPos=begin;
		endPos = end;
		currentByte=0;
		resultCode = parseValue();
		return resultCode;
	}
}
