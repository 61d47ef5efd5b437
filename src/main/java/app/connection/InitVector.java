/*
 * Holds a private copy of initialization-vector bytes: each public constructor copies the caller's
 * array or a slice of it, and getIv hands back a fresh clone, so callers never share the stored
 * array.
 */
package app.connection;

import qhs.codec.InitVectorSource;

public class InitVector implements InitVectorSource
{
    private byte[] iv = null;
    
    private InitVector(){super();}
    
    public InitVector(byte[] iv)
    {
        super();
        
        if (iv==null)
        throw new NullPointerException();
        
        this.iv = (byte[])iv.clone();
    }
    
    public InitVector(byte[] iv,int offset,int len)
    {
        super();
        
        if (iv==null)
        throw new IllegalArgumentException("iv == null.");
        
        if (offset<0)
        throw new IllegalArgumentException("offset < 0.");

        // Rejects an offset equal to the length, so an empty array fails even when len is 0.
        if (offset>=iv.length)
        throw new IllegalArgumentException("offset >= iv.length.");
        
        if (len<0)
        throw new IllegalArgumentException("len < 0.");
        
        // Example: for a length of 8 and an offset of 2, six bytes remain, so len 6 passes and len
        // 7 is rejected.
        if (iv.length-offset<len)
        throw new IllegalArgumentException("iv.length - offset < len.");
        
        this.iv = new byte[len];
        
        for (int c=0,i=offset;c<len;c++)
        this.iv[c]=iv[i++];
    }
    
    public byte[] getIv()
    {
        return (byte[])iv.clone();
    }
    
}
