/*
 * Parses a sequence of name, name=value or name="value" items separated by ';' or ',' from the
 * inherited data buffer, and reports each item to an optional listener as offsets into that
 * buffer. parseValue walks the bytes with the inherited pos, currentByte and token helpers. One
 * ValueNodeImpl is refilled and passed for every item, so a listener must read or copy its bytes
 * during the callback. A result of 0 means success; negative results mark a bad name, a missing
 * '=', an incomplete value or stray bytes, and codeLocation records where parsing stopped.
 */
package app.connection;

import qhs.codec.ValueNodeSource;
import qhs.utils.Tool;

/**名称/值对序列解析器类*/
public class NameValueParser extends HeaderValueParser implements ValueNodeSource
{
    
    /**
     * Receiver of parsed items; when it is null at the start of parseValue, items are still
     * checked but no node is built or reported.
     */
    private ValueNodeSource.Listener listener = null;
    
    private static void _ReadMe()
    {
        //编码为
        //name=value; name=value; name=value
        //或者
        //name=value, name=value, name=value
        
    }
    
    /**
     *实现ValueNode接口
     */
    private static class ValueNodeImpl implements ValueNodeSource.ValueNode
    {
        
        /**
         * Shared reference to the parser's input; all four offsets index into it with exclusive
         * ends, so a length is end minus start and 0 means absent.
         */
        private final byte[] data;
        private int nameStart;
        private int nameEnd;
        private int valueStart;
        private int valueEnd;
        /**
         * Set when the value was written in double quotes; the value offsets then begin after the
         * opening quote.
         */
        private boolean quoted;
        
        private ValueNodeImpl(byte[] d)
        {
            nameStart = 0;
            nameEnd = 0;
            valueStart = 0;
            valueEnd = 0;
            quoted = false;
            data = d;
        }
        
        /**
         *返回ValueNode中名称的字节长度
         *@return ValueNode中名称的字节长度
        */
        @Override
        public int getTag()
        {
            return nameEnd - nameStart;
        }
        
        /**
         *返回ValueNode中名称的字节形式
         *@return ValueNode中名称的字节形式。如果getTag()返回0，将返回长度为0的字节数组
        */
        @Override
        public byte[] getKeyBytes()
        {
            if (nameEnd > nameStart)
            {
                final byte[] vns = new byte[nameEnd - nameStart];
                
                Tool.copyBytes(data, nameStart, nameEnd, vns);
                
                return vns;
            }
            else
            {
                return new byte[0];
            }
        }
        
        /**
         *检查ValueNode中名称的字节是否与key完全相同
         *@param key 原始字节数组，不得为null或空
         *@return 相同返回true，否则返回false
        */
        @Override
        public boolean matchesKey(byte[] key)
        {
            if (key == null)
                throw new NullPointerException("name == null");
            
            if (key.length == 0)
                throw new IllegalArgumentException("name.length == 0");
        
            // Compares byte by byte with no case folding, so a name Path does not match the key
            // path; a length mismatch fails without scanning.
            final int l = nameEnd - nameStart;
            
            if (l == key.length)
            {
                for (int i = 0; i < l; i++)
                    if (data[nameStart + i] != key[i])
                        return false;
                
                return true;
            }
            else
            {
                return false;
            }
        }
        
        /**
         *返回值参数中值部分的字节长度
         *@return 值部分的字节长度
        */
        @Override
        public int getLength()
        {
            return valueEnd - valueStart;
        }
        
        /**
         *返回值部分的原始字节形式。<br>
         *返回时不进行任何编码转换
         *@return 值部分的原始字节形式。值为空时返回长度为0的字节数组
        */
        @Override
        public byte[] getValueBytes()
        {
            // Sizes the array to exactly the value length and lets indexOfValue do the copy, so
            // both use the same bounds check.
            int l = getLength();
            
            if (l > 0)
            {
                byte[] b = new byte[l];
                indexOfValue(b);
                return b;
            }
            else
            {
                return new byte[0];
            }
        }
       
        /**
         *将值部分的原始字节复制到buf中
         *@param buf 目标缓冲，长度不得小于getLength()
         *@return Tool.copyBytes()的返回值；值为空时返回0
        */
        @Override
        public int indexOfValue(byte[] buf)
        {
            if (buf == null)
                throw new NullPointerException("buffer == null");
            
            final int l = getLength();
            
            if (l > 0)
            {
                // Only a buffer shorter than the value is rejected; a larger one is accepted.
                if (l > buf.length)
                    throw new IllegalArgumentException("buffer too short");
                
                return Tool.copyBytes(data, valueStart, valueEnd, buf);
            }
            else
            {
                return 0;
            }
        }
        
        /**
         *判断值部分是否带引号
         *@return 值带引号返回true，否则返回false
        */
        @Override
        public boolean isLast()
        {
            // Reports the quoted flag, which toString uses to decide whether to print quotes.
            return quoted;
        }

        @Override
        public String toString()
        {
            StringBuilder sb = new StringBuilder();
            
            try
            {
                byte[] name = getKeyBytes();
                sb.append(Tool.bytesToString(name, name.length));
                
                byte[] value = getValueBytes();

                // A quoted value always prints with '=' and quotes, even when empty, as in a="";
                // an unquoted empty value prints only the bare name, as in a.
                if (isLast())
                {
                    sb.append('=');
                    sb.append('"');
                    if (value.length > 0)
                        sb.append(Tool.bytesToString(value, value.length));
                    sb.append('"');
                }
                else
                {
                    if (value.length > 0)
                    {
                        sb.append('=');
                        sb.append(Tool.bytesToString(value, value.length));
                    }
                }

                return sb.toString();
            }
            finally
            {
                // Runs after the string has already been produced, so the returned text is
                // unaffected.
                sb.setLength(0);
            }
        }

        /**
         * Zeroes every offset and the flag before each refill, so a name-only item reads as having
         * an empty value instead of the previous item's value.
         */
        private void reset()
        {
            quoted = false;
            nameEnd = 0;
            nameStart = 0;
            valueEnd = 0;
            valueStart = 0;
        }
    }
    
    /**
     *重置此解析器中影响未来解析的内部状态
    */
    @Override
    protected void resetState()
    {//啥都不干
    }

    @Override
    public void setListener(ValueNodeSource.Listener l)
    {
        listener = l;
    }

    @Override
    public Listener getListener()
    {
        return listener;
    }

    /**
     *解析以下格式的名称/值对序列，每解析出一项就通知监听器：<br>
     *<tt>name[=value|="value"]{(;|,) name[=value|="value"]}</tt><br>
     *名称、'='、值与分隔符(; ,)之间可以有空白字符(SP、CR、LF、HT)
    */
    @Override
    protected int parseValue()
    {
        // Leading whitespace is skipped once. After that, the outer loop consumes separators and
        // the labelled inner loop parses one item, returning to the outer loop through break when
        // the item ends at a separator.
        byte b;
        int sas, ptRet;
        
        b = data[pos];
        if 
        (
            b == SP 
            ||
            b == CR
            ||
            b == LF
            ||
            b == HT
        )            
        {//有前导空白字符序列(SP、LF、CR、HT)
            // A negative skip result here is reported as an invalid value, not as an empty list.
            if ((sas = skipSpaces(b)) < 0)
            {//无用数据截止
                codeLocation = 7005;
                return ParsingResult_INVALID_HEADER_VALUE;
            }
            else
            {//继续
                b = (byte)sas;
            }
        }
        
        // One node is allocated per call and reused for every item; it stays null without a
        // listener, and each use below is guarded by a listener check.
        ValueNodeImpl vni = listener != null ? new ValueNodeImpl(data) : null;

        for(;;)
        {

            // 0x3B is ';' and 0x2C is ','. Empty items are allowed: for a;;b the second ';' is
            // consumed here without reporting anything, and a separator at the end of the data
            // ends parsing with success.
            if (b == 0x3B || b == 0x2C)
            {//允许没有键值对，直接是结束符
                
                //跳过结束符
                if (++pos >= endPos)
                {
                    clearCodeLocation();
                    return 0;
                }
                else
                {
                    b = data[pos];
                }
                
                if 
                (
                    b == SP 
                    ||
                    b == CR
                    ||
                    b == LF
                    ||
                    b == HT
                )
                {
                    // Whitespace that runs to the end of the data after a separator also ends
                    // parsing with success.
                    if ((sas = skipSpaces(b)) < 0)
                    {
                        clearCodeLocation();
                        return 0;
                    }
                    else
                    {
                        b = (byte)sas;
                    }

                    // Both branches restart the outer loop, so the byte now in b is checked again
                    // for another separator before a name is parsed.
                    continue;
                }
                else
                {
                    continue;
                }
            }
            
            //分析fld_name
            loopVar:
                for(;;)
                {

                    //name
                    final int nameStart = pos;
                    
                    // The name is a token starting at pos; when it runs to the end of the data,
                    // the name ending at pos is reported with no value and parsing succeeds.
                    if ((ptRet = parseToken(data[pos])) < 0)
                    {
                        if (ptRet == ParsingResult_REACH_VALUE_END)                                
                        {//索引到盲端 
                            if (listener != null)
                            {
                                vni.reset();
                                vni.nameStart = nameStart;
                                vni.nameEnd = pos;
                                listener.gotValueNode(vni);
                            }
                            
                            clearCodeLocation();
                            return 0;
                        }
                        else
                        {//这个名字是错误的，导致整个过程停止
                            // Any other token failure aborts the whole list, and items already
                            // reported stay reported.
                            codeLocation = 7010;
                            return -2000;//首部字段名称错误
                        }
                    }

                    final int nameEnd = pos;
                    
                    b = currentByte;
                    
                    if 
                    (
                        b == SP 
                        ||
                        b == CR
                        ||
                        b == LF
                        ||
                        b == HT
                    ) 
                    {//有尾部空白字符序列(SP、LF、CR、HT)
                        // Whitespace after a name that reaches the end of the data still yields a
                        // name-only item.
                        if ((sas = skipSpaces(b)) < 0)
                        {//索引停止
                            if (listener != null)
                            {
                                vni.reset();
                                vni.nameStart = nameStart;
                                vni.nameEnd = nameEnd;
                                listener.gotValueNode(vni);
                            }

                            clearCodeLocation();
                            return 0;
                        }
                        else
                        {//继续
                            b = (byte)sas;
                        }
                    }
                    
                    // A name followed by a separator is reported with an empty value; for example,
                    // secure; reports secure with a value length of 0.
                    if (b == 0x3B || b == 0x2C)
                    {//数据到下一个项目
                        
                        if (listener != null)
                        {
                            vni.reset();
                            vni.nameStart = nameStart;
                            vni.nameEnd = nameEnd;
                            listener.gotValueNode(vni);
                        }
                        
                        // Leaves the item loop with b still on the separator, so the outer loop
                        // consumes it.
                        break loopVar;
                    }

                    // 0x3D is '='. Any other byte after a name, as in "a b", is rejected as not
                    // being a key/value pair.
                    if (b != 0x3D)
                    {//下一个字符不是'='
                        codeLocation = 7020;
                        return -2010;//非键值对
                    }
                    
                    // An '=' as the last byte, as in a=, is treated as truncated input rather than
                    // as an empty value.
                    if (++pos >= endPos)
                    {
                        codeLocation = 7030;
                        return -2020;//包不完整
                    }

                    //值开始
                    //分析fld_value
                    b = data[pos];
                    if 
                    (
                        b == SP 
                        ||
                        b == CR
                        ||
                        b == LF
                        ||
                        b == HT
                    )
                    {//有前导空白字符序列(SP、LF、CR、HT)

                        // Likewise, a= followed only by blanks is treated as truncated.
                        if ((sas = skipSpaces(b)) < 0)
                        {//索引到盲端
                            codeLocation = 7040;
                            return -2020;
                        }
                        else
                        {//继续
                            b = (byte)sas;
                        }
                        
                    }

                    int nxtSt;
                    int valEnd;
                    boolean quoted;
                    
                    if (b == 0x22)//引号开始
                    {
                        // 0x22 is the double quote. The value skips the opening quote and ends one
                        // byte before the final pos: for a="xy" with the quote at index 2, the
                        // value starts at 3 and, if pos ends at 6, covers indices 3 to 5.
                        nxtSt = pos + 1;
                        ptRet = parseQuotedString(b);
                        valEnd = pos - 1;//去掉结束引号
                        quoted = true;
                    }
                    else
                    {
                        // An unquoted value is a token whose offsets are pos before and after it.
                        nxtSt = pos;
                        ptRet = parseToken(b);
                        valEnd = pos;
                        quoted = false;
                    }

                    if (ptRet < 0)
                    {
                        // A value that runs to the end of the data is still reported with the
                        // offsets reached, and the call counts as a success.
                        if (ptRet == ParsingResult_REACH_VALUE_END)                            
                        {//索引到盲端
                            if (listener != null)
                            {
                                vni.reset();
                                vni.nameStart = nameStart;
                                vni.nameEnd = nameEnd;
                                vni.valueStart = nxtSt;
                                vni.valueEnd = valEnd;
                                vni.quoted = quoted;
                                listener.gotValueNode(vni);
                            }

                            clearCodeLocation();
                            return 0;
                        }
                        else
                        {//值是错误的，导致整个过程停止
                            // This shares the incomplete-input code -2020 with the truncation
                            // cases above; codeLocation 7050 tells it apart.
                            codeLocation = 7050;
                            return -2020;//包不完整                                
                        }
                    }

                    // A complete value is reported before the parser checks what follows it, so an
                    // item followed by stray bytes is still delivered even though the call then
                    // fails.
                    if (listener != null)
                    {
                        vni.reset();
                        vni.nameStart = nameStart;
                        vni.nameEnd = nameEnd;
                        vni.valueStart = nxtSt;
                        vni.valueEnd = valEnd;
                        vni.quoted = quoted;
                        listener.gotValueNode(vni);
                    }
                    
                    b = currentByte;
                    
                    if 
                    (
                        b == SP 
                        ||
                        b == CR
                        ||
                        b == LF
                        ||
                        b == HT
                    ) 
                    {//有尾部空白字符序列(SP、LF、CR、HT)
                        // Trailing blanks that reach the end of the data finish the list
                        // successfully.
                        if ((sas = skipSpaces(b)) < 0)
                        {//索引停止
                            clearCodeLocation();
                            return 0;
                        }
                        else
                        {//继续
                            b = (byte)sas;
                        }
                    }
                    
                    //已经到域尾部
                    if (b == 0x3B || b == 0x2C)
                    break;
                    
                    // Anything other than a separator after a value, as in a=b c, is an invalid
                    // value; the item a=b has already been reported by then.
                    codeLocation = 7060;
                    return ParsingResult_INVALID_HEADER_VALUE;
                }
        }
    }

}
