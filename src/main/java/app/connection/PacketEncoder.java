/*
 * Writes header fields into a caller's byte array: table size updates, indexed fields, and literal
 * fields carrying one or two length-prefixed data parts that can be Huffman-compressed. Each write
 * method takes a start offset and returns the offset just past what it wrote, -2 for invalid
 * arguments, or -3 when the output does not fit or an encoder fails. VarIntEncoder writes each
 * integer and HuffmanEncoder supplies compressed sizes and bytes. On failure codeLocation holds a
 * four-digit code naming the failed check, and it is reset to 0 at the start of each call.
 */
package app.connection;

import qhs.codec.BlockCodec;

/**
 * <h>网络数据包编码类</h>
 */
public class PacketEncoder implements BlockCodec
{
	/**
	 * <h>最大位长度</h>
	 */
	private final int maxBits=7;
	/**
	 * <h>VarInt长度编码器</h>
	 */
	private final VarIntEncoder lengthEncoder=new VarIntEncoder();
	/**
	 * <h>压缩器</h>
	 */
	private final HuffmanEncoder compressor=new HuffmanEncoder();
	/**
	 * <h>编解码器当前的代码位置</h>
	 * <p>该整型值标记编解码器正在处理的代码位置，代表了当前编解码器当前正在处理的具体事务。</p>
	 * <p>格式：0000</p>
	 */
	private int codeLocation;
	/**
	 * <h>构造函数</h>
	 */
	public PacketEncoder() {}
	/**
	 * <h>重置代码位置</h>
	 */
	private void resetCodeLocation() {this.codeLocation=0;}
	/**
	 * <h>获取代码位置码</h>
	 * 
	 * @return 返回代码位置码
	 */
	public int getCodeLocation() {return this.codeLocation;}
	
	/**
	 * <h>编码动态表大小更新</h>
	 */
	@Override
	public int writeTableSizeUpdate(byte[] b,int p,int n)
	{
		// Clearing first means a successful call leaves codeLocation at 0.
		resetCodeLocation();
		//-2。输入数据非法
		if(p<0){this.codeLocation=1010;return -2;}
		if(p>=b.length){this.codeLocation=1020;return -2;}
		if(n<0){this.codeLocation=1030;return -2;}
		// The integer is written starting at b[p] with 5 as the bit-count argument, and the next
		// free offset comes back, or -1 on failure; 0x20 is ORed in afterwards so that the
		// integer's first byte carries the flag.
		int nq=this.lengthEncoder.transform(n,b,p,5);
		if(nq==-1) {this.codeLocation=1040;return -3;}
		b[p]=(byte)(b[p] | 0x20);
		return nq;
	}
	/**
	 * <h>编码索引头域</h>
	 */
	@Override
	public int writeIndexed(byte[] b,int p,int n)
	{
		resetCodeLocation();
		//-2。输入数据非法
		if(p<0){this.codeLocation=2010;return -2;}
		if(p>=b.length){this.codeLocation=2020;return -2;}
		if(n<0){this.codeLocation=2030;return -2;}
		// This works like writeTableSizeUpdate, but skips 7 bits and marks the first byte with 0x80.
		int nq=this.lengthEncoder.transform(n,b,p,7);
		if(nq==-1) {this.codeLocation=2040;return -3;}
		b[p]=(byte)(b[p] | 0x80);
		return nq;
	}
	@SuppressWarnings("unused")
	private int codeBlock(int mode,byte[] b,int p,int n,byte[] data,int dx,int dy,boolean compress)
	{
		resetCodeLocation();
		//-2。输入数据非法
		if(p<0){this.codeLocation=3010;return -2;}
		if(p>=b.length){this.codeLocation=3020;return -2;}
		if(n<0){this.codeLocation=3030;return -2;}
		if(dx<0){this.codeLocation=3040;return -2;}
		// The start index is checked against data.length only for a non-empty range, so an empty
		// range at the very end (dx == dy == data.length) is accepted.
		int dn=dy-dx;
		if(dn>0) {if(dx>=data.length) {this.codeLocation=3050;return -2;}} 
		if(dy<0){this.codeLocation=3060;return -2;}
		if(dy>data.length){this.codeLocation=3070;return -2;}
		if(dy<dx){this.codeLocation=3080;return -2;}
		int mark=0;

		int skipNum=0;
		switch(mode)
		{
		//带索引
		case 0:skipNum=6;break;
		//不带索引
		case 1:skipNum=4;break;
		//从不索引
		default:
		case 2:skipNum=4;break;
		}
		// The skip count depends on mode: 6 with indexing, 4 without indexing or never indexed.
		// Modes 0 and 2 then OR a flag (64 or 16) into b[p].
		int np = this.lengthEncoder.transform(n,b,p,skipNum);
		if(np==-1) {this.codeLocation=3090;return -3;}
		switch(mode)
		{
		//带索引
		case 0:b[p]=(byte)(b[p] | 64);break;
		//不带索引
		case 1:;break;
		//从不索引
		case 2:b[p] = (byte)(b[p] | 16);break;
		}
		
		// With compression, the encoder is first called with a null destination to get the
		// compressed size, and that size replaces dn as the length that is written.
		if(compress&&0<dn) {dn=this.compressor.encode(data,dx,dy,null,0);}
		int np2=this.lengthEncoder.transform(dn,b,np,this.maxBits);
		if(np2==-1) {this.codeLocation=3100;return -3;}
		
		//对长度高位部分的压缩标识
		if(compress) {b[np]=(byte)(b[np] | 128);}

		int np3=np2;
		// An empty range writes only its length, so the result is np2.
		if(0<dn)
		{
			//压缩
			if(compress)
			{
				if(np3>=b.length) {this.codeLocation=3120;return -3;}
				np3=this.compressor.encode(data,dx,dy,b,np3);
				if(np3==-1) {this.codeLocation=3110;return -3;}
			}
			else
			{
				// Room check before copying: with b.length 100, np3 95 and 6 bytes to copy, 6 > 5
				// fails with code 3130.
				if(dn>b.length-np3){this.codeLocation=3130;return -3;}
				for(int i=dx;i<dy;i++) {b[np3++]=data[i];}
			}
		}
		return np3;
	}
	/**
	 * <h>编码块</h>
	 */
	@Override
	public int writeLiteralWithIndexing(byte[] b,int p,int n,byte[] data,int dx,int dy,boolean compress) {return this.codeBlock(0,b,p,n,data,dx,dy,compress);}
	private int codeRange(int mode,byte[] dest,int p,byte[] dt0,int dx0,int dy0,boolean compress,byte[] dt1,int dx1,int dy1,boolean compress2)
	{
		resetCodeLocation();
		//-2。输入数据非法
		if(p<0){this.codeLocation=4010;return -2;}
		if(p>=dest.length){this.codeLocation=4020;return -2;}
		if(dx0<0){this.codeLocation=4030;return -2;}
		if(dx0>=dt0.length){this.codeLocation=4040;return -2;}
		if(dy0<0){this.codeLocation=4050;return -2;}
		if(dy0>dt0.length){this.codeLocation=4060;return -2;}
		// Part 0 must hold at least one byte, while part 1 below may be empty.
		if(dy0<=dx0){this.codeLocation=4070;return -2;}
		int dn0=dy0-dx0;
		if(dx1<0){this.codeLocation=4080;return -2;}
		int dn1=dy1-dx1;
		if(dn1>0) {if(dx1>=dt1.length) {this.codeLocation=4090;return -2;}} 
		if(dy1<0){this.codeLocation=4100;return -2;}
		if(dy1>dt1.length){this.codeLocation=4110;return -2;}
		if(dy1<dx1){this.codeLocation=4120;return -2;}
		
		int mark=0x00;
		// Unlike codeBlock, the mode flag is stored as the whole byte at dest[p] rather than ORed
		// in, and p then advances, so the first length starts in its own byte after the flag.
		switch(mode)
		{
			//带索引
			case 0:dest[p]=64;break;
			//不带索引
			case 1:dest[p]=0;break;
			//从不索引
			default:
			case 2:dest[p]=16;break;
		}
		p++;
		int dn;
		//1.vint（part0长度）
		//1.1.复制part0
		//2.vint（part1大小）
		//2.1.复制part1
		
		//part0
		
		//vint（part0长度）
		dn=dn0;
		int p1=p;
		// The sizing pass needs no emptiness guard here because part 0 was already required to be
		// non-empty.
		if(compress) {dn=this.compressor.encode(dt0,dx0,dy0,null,0);}
		p=this.lengthEncoder.transform(dn,dest,p,7);
		if(p==-1) {this.codeLocation=4130;return -3;}
		//对长度高位部分的压缩标识
		if(compress) {dest[p1]=(byte)(dest[p1]|0x80);}
		
		//Part0
		if(compress)
		{
			if(p>=dest.length) {this.codeLocation=4150;return -3;}
			p=this.compressor.encode(dt0,dx0,dy0,dest,p);
			if(p==-1) {this.codeLocation=4140;return -3;}
		}
		else
		{
			if(dn>dest.length-p) {this.codeLocation=4160;return -3;}
			int dx=dx0;
			while(dx<dy0) {dest[p++]=dt0[dx++];}
		}
		
		//Part1
		
		//vint（part1大小）
		dn=dn1;
		int p2=p;
		// Part 1 is sized only when it is non-empty, but its 0x80 flag below is still set whenever
		// compress2 is true.
		if(compress2&&0<dn) {dn=this.compressor.encode(dt1,dx1,dy1,null,0);}
		p=this.lengthEncoder.transform(dn,dest,p,7);
		if(p==-1) {this.codeLocation=4170;return -3;}
		//对长度高位部分的压缩标识
		if(compress2) {dest[p2]=(byte)(dest[p2]|0x80);}
		
		//Part1
		if(0<dn)
		{
			if(compress2)
			{
				if(p>=dest.length) {this.codeLocation=4190;return -3;}
				p=this.compressor.encode(dt1,dx1,dy1,dest,p);
				if(p==-1) {this.codeLocation=4180;return -3;}
			}
			else
			{
				if(dn>dest.length-p){this.codeLocation=4200;return -3;}
				int dx=dx1;
				while(dx<dy1) {dest[p++]=dt1[dx++];}
			}
		}
		// The result is the offset after part 1, or after its length alone when part 1 is empty.
		return p;
	}
	/**
	 * <h>编码范围</h>
	 */
	@Override
	public int writeLiteralWithIndexingNewName(byte[] dest,int p,byte[] dt0,int dx0,int dy0,boolean compress,byte[] dt1,int dx1,int dy1,boolean compress2) {return this.codeRange(0,dest,p,dt0,dx0,dy0,compress,dt1,dx1,dy1,compress2);}
	
	/**
	 * <h>编码块（不带索引）</h>
	 */
	@Override
	public int writeLiteralWithoutIndexing(byte[] b,int p,int n,byte[] data,int dx,int dy,boolean compress) {return this.codeBlock(1,b,p,n,data,dx,dy,compress);}
	/**
	 * <h>编码范围（不带索引）</h>
	 */
	@Override
	public int writeLiteralWithoutIndexingNewName(byte[] dest,int p,byte[] dt0,int dx0,int dy0,boolean compress,byte[] dt1,int dx1,int dy1,boolean compress2) {return this.codeRange(1,dest,p,dt0,dx0,dy0,compress,dt1,dx1,dy1,compress2);}
	
	/**
	 * <h>编码块（从不索引）</h>
	 */
	@Override
	public int writeLiteralNeverIndexed(byte[] b,int p,int n,byte[] data,int dx,int dy,boolean compress) {return this.codeBlock(2,b,p,n,data,dx,dy,compress);}
	/**
	 * <h>编码范围（从不索引）</h>
	 */
	@Override
	public int writeLiteralNeverIndexedNewName(byte[] dest,int p,byte[] dt0,int dx0,int dy0,boolean compress,byte[] dt1,int dx1,int dy1,boolean compress2) {return this.codeRange(2,dest,p,dt0,dx0,dy0,compress,dt1,dx1,dy1,compress2);}
}
