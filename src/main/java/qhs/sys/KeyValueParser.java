/*
 * Parses a string of key=value entries separated by semicolons into KeyValue objects, where each
 * value is either a double-quoted string or a bracketed, comma-separated list of quoted strings.
 * parse resets all state, scans the input one character at a time using scratch buffers, and only
 * on success copies the collected pairs into the array that get and getKeys read. On failure it
 * returns false and records a result code plus a numeric code location naming the check that
 * stopped it. A repeated key replaces its earlier entry and moves to the end.
 */
package qhs.sys;

import java.util.ArrayList;

public class KeyValueParser
{
	/**
	 * Result codes stored by parse: zero for success, negative values for the three kinds of
	 * failure.
	 */
	public static final class ParsingResults
	{
		public static final int OK = 0;
		public static final int INVALID_KEY = -10;
		public static final int INVALID_FORMAT = -20;
		public static final int CHARS_NOT_ENOUGH = -30;
	}
	
	/**
	 * Pairs from the last successful parse; after a failed parse it is empty, because parse clears
	 * it before scanning.
	 */
	private KeyValue[] keyValues = new KeyValue[0];
	/**
	 * Holds the key or value being read; it is reused for each one and emptied in parse's finally
	 * block.
	 */
	private StringBuilder buffer = new StringBuilder();
	private ArrayList<KeyValue> keyValueList = new ArrayList<KeyValue>();
	private ArrayList<String> elemList = new ArrayList<String>();
	/**
	 * Marker of the check that stopped the last parse, or 0 after a success.
	 */
	private int codeLocation;
	private int parsingResult = ParsingResults.OK;
	
	private void clearCodeLocation()
	{
		codeLocation = 0;
	}
	
	public synchronized int getCodeLocation()
	{
		return codeLocation;
	}
	
	/**
	 * Keeps keys unique: a matching entry is removed before the new one is appended, so `a="1";
	 * a="2"` leaves only a = 2. The length comparison is only a shortcut, and equals decides.
	 */
	private void appendKeyValue(KeyValue keyValue)
	{
		String key = keyValue.getKey();
		
		for (int i = 0; i < keyValueList.size(); i++)
		{
			KeyValue kvi = keyValueList.get(i);
			String ki = kvi.getKey();
			
			if (key.length() == ki.length() && key.equals(ki))
			{
				keyValueList.remove(i);
				break;
			}
		}
		
		keyValueList.add(keyValue);
	}
	
	private void clearKeyValues()
	{
		for (int i = 0; i < keyValues.length; i++)
		{
			keyValues[i] = null;
		}
		
		keyValues = new KeyValue[0];
	}
	
	public KeyValueParser()
	{
		clearCodeLocation();
	}
	
	public synchronized int getParsingResult()
	{
		return parsingResult;
	}
	
	/**
	 * Always returns false, so a failure branch can record its code and return in one statement.
	 */
	private boolean setParsingResult(int parsingResult)
	{
		this.parsingResult = parsingResult;
		
		return false;
	}
	
	/**
	 * Returns true only if the whole input is consumed without error; input that is empty or only
	 * whitespace succeeds with no pairs. Characters with code 32 or less count as whitespace. For
	 * example, `k = "v\"x" ; l=["a","b"]` gives k as v"x and l as [a, b].
	 */
	public synchronized boolean parse(String s)
	{
		clearCodeLocation();
		parsingResult = ParsingResults.OK;
		// Cleared first, so pairs from an earlier call are never visible after a failure.
		clearKeyValues();
		
		try
		{
			char c;
			// after a key/value pair only a ';' may follow
			boolean semicolonExpected = false;
			
			for (
					int i = 0, length = s.length();
					i < length;
				)
			{
				for (; i < length; i++)
					if ((int) (c = s.charAt(i)) > 32)
						break;
				
				if (length <= i)
					break;
				
				c = s.charAt(i++);
				
				// After a value, the next non-space character must be ';', so `a="1" b="2"` fails
				// with location 1000.
				if (semicolonExpected)
				{
					if (c != ';')
					{
						codeLocation = 1000;
						return setParsingResult(ParsingResults.INVALID_KEY);
					}
					
					semicolonExpected = false;
				}
				
				// A leading semicolon, or several in a row, is accepted as an empty separator.
				if (c == ';')
				{
					for (; i < length; i++)
					{
						if ((int) (c = s.charAt(i)) > 32)
							break;
					}
					
					continue;
				}
				
				if (c == '=')
				{
					codeLocation = 1010;
					return setParsingResult(ParsingResults.INVALID_KEY);
				}
				
				if (c == '"')
				{
					codeLocation = 1020;
					return setParsingResult(ParsingResults.INVALID_KEY);
				}
				
				if (c == '[')
				{
					codeLocation = 1030;
					return setParsingResult(ParsingResults.INVALID_KEY);
				}
				
				// A key runs until whitespace or '='; a ';' inside it is an error, and any other
				// character, quotes included, is kept.
				buffer.setLength(0);
				buffer.append(c);
				
				for (; i < length; i++)
				{
					if ((int) (c = s.charAt(i)) <= 32 || c == '=')
						break;
					
					if (c == ';')
					{
						codeLocation = 1040;
						return setParsingResult(ParsingResults.INVALID_KEY);
					}
					
					buffer.append(c);
				}
				
				// If the input ends inside the key, no '=' was found.
				if (length <= i)
				{
					codeLocation = 1050;
					return setParsingResult(ParsingResults.CHARS_NOT_ENOUGH);
				}
				
				for (; i < length; i++)
					if ((int) (c = s.charAt(i)) > 32)
						break;
				
				if (length <= i)
				{
					codeLocation = 1060;
					return setParsingResult(ParsingResults.CHARS_NOT_ENOUGH);
				}
				
				c = s.charAt(i++);
				
				if (c != '=')
				{
					codeLocation = 1070;
					return setParsingResult(ParsingResults.INVALID_FORMAT);
				}
				
				for (; i < length; i++)
					if ((int) (c = s.charAt(i)) > 32)
						break;
				
				if (length <= i)
				{
					codeLocation = 1080;
					return setParsingResult(ParsingResults.CHARS_NOT_ENOUGH);
				}
				
				c = s.charAt(i++);
				
				// The key is taken out before the buffer is reused for the value.
				String key = buffer.toString();
				
				// Inside quotes a backslash makes the next character literal, so \" gives " and \\
				// gives \; no other escapes are translated.
				if (c == '"')
				{
					buffer.setLength(0);
					
					for (;;)
					{
						if (i < length)
						{
							c = s.charAt(i++);
							
							if (c == '"')
							{
								appendKeyValue(new KeyValue(key, buffer.toString()));
								buffer.setLength(0);
								break;
							}
							else if (c == '\\')
							{
								if (i >= length)
								{
									codeLocation = 1090;
									return setParsingResult(ParsingResults.CHARS_NOT_ENOUGH);
								}
								
								c = s.charAt(i++);
							}
							
							buffer.append(c);
						}
						else
						{
							codeLocation = 1100;
							return setParsingResult(ParsingResults.CHARS_NOT_ENOUGH);
						}
					}
				}
				else if (c == '[')
				{
					// canBeComma is set after each element, so a comma is required between
					// elements, while extra commas are skipped: `[,"a",,]` yields [a], and `["a"
					// "b"]` fails with location 1115.
					for (boolean canBeComma = false;;)
					{
						if (i >= length)
						{
							codeLocation = 1150;
							return setParsingResult(ParsingResults.CHARS_NOT_ENOUGH);
						}
						
						for (; i < length; i++)
							if ((int) (c = s.charAt(i)) > 32)
								break;
						
						if (length <= i)
						{
							codeLocation = 1110;
							return setParsingResult(ParsingResults.CHARS_NOT_ENOUGH);
						}
						
						c = s.charAt(i++);
						
						// A ']' is accepted at any point, so `[]` yields an empty array.
						if (c == ']')
						{
							String[] strings = new String[elemList.size()];
							elemList.toArray(strings);
							elemList.clear();
							appendKeyValue(new KeyValue(key, strings));
							break;
						}
						
						if (canBeComma)
						{
							if (c != ',')
							{
								codeLocation = 1115;
								return setParsingResult(ParsingResults.INVALID_FORMAT);
							}
							
							canBeComma = false;
						}
						
						if (c == ',')
							continue;
						
						if (c != '"')
						{
							codeLocation = 1120;
							return setParsingResult(ParsingResults.INVALID_FORMAT);
						}
						
						buffer.setLength(0);
						
						for (;;)
						{
							if (i < length)
							{
								c = s.charAt(i++);
								
								if (c == '"')
								{
									elemList.add(buffer.toString());
									buffer.setLength(0);
									canBeComma = true;
									break;
								}
								else if (c == '\\')
								{
									if (i >= length)
									{
										codeLocation = 1130;
										return setParsingResult(ParsingResults.CHARS_NOT_ENOUGH);
									}
									
									c = s.charAt(i++);
								}
								
								buffer.append(c);
							}
							else
							{
								codeLocation = 1140;
								return setParsingResult(ParsingResults.CHARS_NOT_ENOUGH);
							}
						}
					}
				}
				else
				{
					codeLocation = 1160;
					return setParsingResult(ParsingResults.INVALID_FORMAT);
				}
				
				// Any completed value must be followed by a separator or by the end of the input.
				semicolonExpected = true;
			}
			
			keyValues = new KeyValue[keyValueList.size()];
			keyValueList.toArray(keyValues);
			return true;
		}
		finally
		{
			// Runs on every return, so the working lists and buffer never carry data into the next
			// call.
			buffer.setLength(0);
			keyValueList.clear();
			elemList.clear();
		}
	}
	
	/**
	 * Linear search over the last parse's pairs; returns null when the key is absent or the last
	 * parse failed.
	 */
	public synchronized KeyValue get(String key)
	{
		for (KeyValue keyValue: keyValues)
		{
			String ki = keyValue.getKey();
			
			if (key.length() == ki.length() && key.equals(ki))
				return keyValue;
		}
		
		return null;
	}
	
	/**
	 * Keys come in array order, where a key that was assigned again sits at the position of its
	 * last assignment.
	 */
	public synchronized String[] getKeys()
	{
		String[] keys = new String[keyValues.length];
		int i = 0;
		
		for (KeyValue keyValue: keyValues)
			keys[i++] = keyValue.getKey();
		
		return keys;
	}
	
	/**
	 * Maps a result code to a fixed message, "ok" for OK and null for any unknown code.
	 */
	public static synchronized String getParsingResultString(int parsingResult)
	{
		if (parsingResult == ParsingResults.CHARS_NOT_ENOUGH)
			return "字符不足";
		
		if (parsingResult == ParsingResults.INVALID_FORMAT)
			return "无效格式";
		
		if (parsingResult == ParsingResults.INVALID_KEY)
			return "无效键";
		
		if (parsingResult == ParsingResults.OK)
			return "ok";
		
		return null;
	}
	
	public synchronized String getParsingResultString()
	{
		return getParsingResultString(parsingResult);
	}
}
