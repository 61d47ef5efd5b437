package app.connection;

import qhs.codec.Record;
import qhs.codec.Responder;

public class ModularBlockCipher implements Responder{
    @Override
    public void respond(int i, Record rcd) {}
    @Override
    public String getReason() {
        return "abc";
    }
    @Override
    public int getCode() {
        return 8;
    }
    @Override
      public void verifyTrailer(byte[] header, byte[] trailer)
      {
        throw new UnsupportedOperationException("def.");
      }
      @Override
      public void sendTrailer(byte[] header, byte[] trailer)
      {
    int l = header[0] & 0xFF | (header[1] & 0xFF) << 8 | (header[2] & 0xFF) << 16 | header[3] << 24;
    int r = header[4] & 0xFF | (header[5] & 0xFF) << 8 | (header[6] & 0xFF) << 16 | header[7] << 24;
    for(int n = 0; n < 6; n++){
      switch(n){
        case 0:
          {
            // replace the high 16 bits of l and bits 8-23 of r by their inverses mod 65537
            for(int i = 0; i < 2; i++){
              int v = i == 0 ? l >>> 16 : (r << 8) >>> 16;
              if(v > 1){
                int m = 65537;
                int a = m;
                int b = 1;
                int c = 0;
                while(v > 0){
                  int q = m / v;
                  int t = m % v;
                  m = v;
                  v = t;
                  t = c - q * b;
                  c = b;
                  b = t;
                }
                if(c < 0)
                  c += a;
                v = c;
              }
              if(i == 0)
                l = (l << 16) >>> 16 | v << 16;
              else
                r = r >>> 24 << 24 | (r << 24) >>> 24 | v << 8 ;
            }
            int lr1 = l >>> 2 | l << 30;
            int rr1 = r >>> 20 | r << 12;
            int c1 = lr1 << 14;
            int lr2 = lr1 >>> 18 | rr1 << 14;
            int rr2 = (rr1 >>> 18 | c1) - ((lr2 >>> 13) + (lr2 << 12) - 1384603337);
            int c2 = lr2 << 24 >>> 24 << 16;
            int lr3 = lr2 >>> 8 << 8 | 0 | rr2 << 8 >>> 24 << 0;
            int rr3 = rr2 >>> 24 << 24 | rr2 << 16 >>> 16 | c2;
            int c3 = lr3 >>> 25;
            int lr4 = lr3 << 7 | rr3 >>> 25;
            int rr4 = rr3 << 7 | c3;
            for(int i = 0; i < 2; i++){
              int v = i == 0 ? lr4 >>> 16 : (rr4 << 8) >>> 16;
              if(v > 1){
                int m = 65537;
                int a = m;
                int b = 1;
                int c = 0;
                while(v > 0){
                  int q = m / v;
                  int t = m % v;
                  m = v;
                  v = t;
                  t = c - q * b;
                  c = b;
                  b = t;
                }
                if(c < 0)
                  c += a;
                v = c;
              }
              if(i == 0)
                lr4 = (lr4 << 16) >>> 16 | v << 16;
              else
                rr4 = rr4 >>> 24 << 24 | (rr4 << 24) >>> 24 | v << 8 ;
            }
            int lr5 = 0 | (lr4 >>> 16 << 16 | lr4 << 24 >>> 24 | lr4 << 0 >>> 24 << 8) << 8 >>> 8
            | lr4 << 16 >>> 24 << 24;
            int c4 = rr4 << 16 >>> 24 << 16;
            int c5 = rr4 >>> 16 << 16 | rr4 << 24 >>> 24 | rr4 << 8 >>> 24 << 8;
            int rr5 = c5 >>> 24 << 24 | c5 << 16 >>> 16 | c4;
            int lr6 = lr5 + ((rr5 >>> 21 ^ rr5 << 20) - 1768196497);
            int lr7 = lr6 >>> 11 | lr6 << 21;
            int rr7 = rr5 << 13 | rr5 >>> 19;
            // affine map on the low 16 bits of each half, mod 65536
            for(int i = 0; i < 2; i++){
              int k = 65521;
              if(k > 1){
                int m = 65536;
                int a = m;
                int b = 1;
                int c = 0;
                while(k > 0){
                  int q = m / k;
                  int t = m % k;
                  m = k;
                  k = t;
                  t = c - q * b;
                  c = b;
                  b = t;
                }
                if(c < 0)
                  c += a;
                k = c;
              }
              int v = i == 0 ? lr7 : rr7;
              int p = k * (((v << 16) >>> 16) + 1960116857) % 65536;
              if(p < 0)
                p += 65536;
              v = v >>> 16 << 16 | p;
              if(i == 0)
                lr7 = v;
              else
                rr7 = v;
            }
            int c6 = lr7 << 3;
            int lr8 = lr7 >>> 29 | rr7 << 3;
            int rr8 = rr7 >>> 29 | c6;
            int c7 = lr8 >>> 12;
            int lr9 = lr8 << 20 | rr8 >>> 12;
            int rr9 = rr8 << 20 | c7;
            int lr10 = (lr9 >>> 24 << 24 | lr9 << 16 >>> 16 | lr9 << 24 >>> 24 << 16) >>> 8 << 8 | 0
            | lr9 << 8 >>> 24 << 0;
            int rr10 = 0 | (rr9 >>> 16 << 16 | rr9 << 24 >>> 24 | rr9 << 0 >>> 24 << 8) << 8 >>> 8
            | rr9 << 16 >>> 24 << 24;
            int c8 = lr10 << 16 >>> 24 << 24;
            l = lr10 >>> 16 << 16 | lr10 << 24 >>> 24 | rr10 << 0 >>> 24 << 8;
            r = 0 | rr10 << 8 >>> 8 | c8;
            for(int i = 0; i < 2; i++){
              int v = i == 0 ? l >>> 16 : (r << 8) >>> 16;
              if(v > 1){
                int m = 65537;
                int a = m;
                int b = 1;
                int c = 0;
                while(v > 0){
                  int q = m / v;
                  int t = m % v;
                  m = v;
                  v = t;
                  t = c - q * b;
                  c = b;
                  b = t;
                }
                if(c < 0)
                  c += a;
                v = c;
              }
              if(i == 0)
                l = (l << 16) >>> 16 | v << 16;
              else
                r = r >>> 24 << 24 | (r << 24) >>> 24 | v << 8 ;
            }
          }
          // falls through
        case 1:
          {
            int c1 = l << 15;
            int lr1 = l >>> 17 | r << 15;
            int rr1 = r >>> 17 | c1;
            for(int i = 0; i < 2; i++){
              int v = i == 0 ? lr1 >>> 16 : (rr1 << 8) >>> 16;
              if(v > 1){
                int m = 65537;
                int a = m;
                int b = 1;
                int c = 0;
                while(v > 0){
                  int q = m / v;
                  int t = m % v;
                  m = v;
                  v = t;
                  t = c - q * b;
                  c = b;
                  b = t;
                }
                if(c < 0)
                  c += a;
                v = c;
              }
              if(i == 0)
                lr1 = (lr1 << 16) >>> 16 | v << 16;
              else
                rr1 = rr1 >>> 24 << 24 | (rr1 << 24) >>> 24 | v << 8 ;
            }
            int c2 = lr1 << 24 >>> 24 << 0;
            int lr2 = lr1 >>> 8 << 8 | 0 | rr1 << 24 >>> 24 << 0;
            int rr2 = rr1 >>> 8 << 8 | 0 | c2;
            // affine map on bits 8-15 of each half, mod 256
            for(int i = 0; i < 2; i++){
              int k = 13399;
              if(k > 1){
                int m = 256;
                int a = m;
                int b = 1;
                int c = 0;
                while(k > 0){
                  int q = m / k;
                  int t = m % k;
                  m = k;
                  k = t;
                  t = c - q * b;
                  c = b;
                  b = t;
                }
                if(c < 0)
                  c += a;
                k = c;
              }
              int v = i == 0 ? lr2 : rr2;
              int p = k * (((v << 16) >>> 24) + 607706134) % 256;
              if(p < 0)
                p += 256;
              v = v >>> 16 << 16 | v << 24 >>> 24 | p << 8;
              if(i == 0)
                lr2 = v;
              else
                rr2 = v;
            }
            int lr3 = lr2 << 23 | lr2 >>> 9;
            int rr3 = rr2 >>> 21 | rr2 << 11;
            int c3 = lr3 << 0 >>> 24 << 16;
            int c4 = 0 | lr3 << 8 >>> 8 | lr3 << 8 >>> 24 << 24;
            int lr4 = c4 >>> 24 << 24 | c4 << 16 >>> 16 | c3;
            int rr4 = (rr3 >>> 16 << 16 | rr3 << 24 >>> 24 | rr3 << 24 >>> 24 << 8) >>> 8 << 8 | 0
            | rr3 << 16 >>> 24 << 0;
            int c5 = lr4 >>> 5;
            int lr5 = lr4 << 27 | rr4 >>> 5;
            int rr5 = (rr4 << 27 | c5) + ((lr5 >>> 20 ^ 0x688f2e83) + (lr5 << 19 ^ 0xeb727f5c));
            int c6 = lr5 << 24 >>> 24 << 16;
            int c7 = lr5 >>> 8 << 8 | 0 | lr5 << 8 >>> 24 << 0;
            int lr6 = c7 >>> 24 << 24 | c7 << 16 >>> 16 | c6;
            int c8 = rr5 << 0 >>> 24 << 16;
            int c9 = 0 | rr5 << 8 >>> 8 | rr5 << 8 >>> 24 << 24;
            int rr6 = c9 >>> 24 << 24 | c9 << 16 >>> 16 | c8;
            int c10 = lr6 << 19;
            int lr7 = lr6 >>> 13 | rr6 << 19;
            int rr7 = rr6 >>> 13 | c10;
            for(int i = 0; i < 2; i++){
              int v = i == 0 ? lr7 >>> 16 : (rr7 << 8) >>> 16;
              if(v > 1){
                int m = 65537;
                int a = m;
                int b = 1;
                int c = 0;
                while(v > 0){
                  int q = m / v;
                  int t = m % v;
                  m = v;
                  v = t;
                  t = c - q * b;
                  c = b;
                  b = t;
                }
                if(c < 0)
                  c += a;
                v = c;
              }
              if(i == 0)
                lr7 = (lr7 << 16) >>> 16 | v << 16;
              else
                rr7 = rr7 >>> 24 << 24 | (rr7 << 24) >>> 24 | v << 8 ;
            }
            int lr8 = lr7 - (rr7 >>> 17 ^ 0x219d3d6e ^ (rr7 << 16 ^ 0xc2c17524));
            int c11 = lr8 << 8 >>> 24 << 24;
            int lr9 = lr8 >>> 24 << 24 | lr8 << 16 >>> 16 | rr7 << 0 >>> 24 << 16;
            int rr9 = 0 | rr7 << 8 >>> 8 | c11;
            int lr10 = lr9 >>> 26 | lr9 << 6;
            int rr10 = rr9 >>> 21 | rr9 << 11;
            int c12 = lr10 << 8;
            l = lr10 >>> 24 | rr10 << 8;
            r = rr10 >>> 24 | c12;
          }
          // falls through
        case 2:
          {
            int lr1 = 0 | (l >>> 24 << 24 | l << 16 >>> 16 | l << 0 >>> 24 << 16) << 8 >>> 8
            | l << 8 >>> 24 << 24;
            int c1 = r << 24 >>> 24 << 8;
            int c2 = r >>> 8 << 8 | 0 | r << 16 >>> 24 << 0;
            int rr1 = c2 >>> 16 << 16 | c2 << 24 >>> 24 | c1;
            for(int i = 0; i < 2; i++){
              int v = i == 0 ? lr1 >>> 16 : (rr1 << 8) >>> 16;
              if(v > 1){
                int m = 65537;
                int a = m;
                int b = 1;
                int c = 0;
                while(v > 0){
                  int q = m / v;
                  int t = m % v;
                  m = v;
                  v = t;
                  t = c - q * b;
                  c = b;
                  b = t;
                }
                if(c < 0)
                  c += a;
                v = c;
              }
              if(i == 0)
                lr1 = (lr1 << 16) >>> 16 | v << 16;
              else
                rr1 = rr1 >>> 24 << 24 | (rr1 << 24) >>> 24 | v << 8 ;
            }
            int c3 = lr1 >>> 4;
            int lr2 = lr1 << 28 | rr1 >>> 4;
            int rr2 = (rr1 << 28 | c3)
            + (((lr2 << 18) - 701789533 ^ lr2) + (0x6d2cb828 ^ lr2 >>> 19) ^ 0xe9586e45);
            int lr3 = 0 | (lr2 >>> 24 << 24 | lr2 << 16 >>> 16 | lr2 << 0 >>> 24 << 16) << 8 >>> 8
            | lr2 << 8 >>> 24 << 24;
            int c4 = rr2 << 24 >>> 24 << 16;
            int c5 = rr2 >>> 8 << 8 | 0 | rr2 << 8 >>> 24 << 0;
            int rr3 = c5 >>> 24 << 24 | c5 << 16 >>> 16 | c4;
            int c6 = lr3 << 8 >>> 24 << 24;
            int lr4 = lr3 >>> 24 << 24 | lr3 << 16 >>> 16 | rr3 << 0 >>> 24 << 16;
            int rr4 = 0 | rr3 << 8 >>> 8 | c6;
            for(int i = 0; i < 2; i++){
              int k = 65521;
              if(k > 1){
                int m = 65536;
                int a = m;
                int b = 1;
                int c = 0;
                while(k > 0){
                  int q = m / k;
                  int t = m % k;
                  m = k;
                  k = t;
                  t = c - q * b;
                  c = b;
                  b = t;
                }
                if(c < 0)
                  c += a;
                k = c;
              }
              int v = i == 0 ? lr4 : rr4;
              int p = k * (((v << 16) >>> 16) - 1681081844) % 65536;
              if(p < 0)
                p += 65536;
              v = v >>> 16 << 16 | p;
              if(i == 0)
                lr4 = v;
              else
                rr4 = v;
            }
            int lr5 = lr4 + (((rr4 << 8) - 207688685 ^ rr4) + (0x5ec728b8 ^ rr4 >>> 9) ^ 0xcd85d325);
            for(int i = 0; i < 2; i++){
              int v = i == 0 ? lr5 >>> 16 : (rr4 << 8) >>> 16;
              if(v > 1){
                int m = 65537;
                int a = m;
                int b = 1;
                int c = 0;
                while(v > 0){
                  int q = m / v;
                  int t = m % v;
                  m = v;
                  v = t;
                  t = c - q * b;
                  c = b;
                  b = t;
                }
                if(c < 0)
                  c += a;
                v = c;
              }
              if(i == 0)
                lr5 = (lr5 << 16) >>> 16 | v << 16;
              else
                rr4 = rr4 >>> 24 << 24 | (rr4 << 24) >>> 24 | v << 8 ;
            }
            int lr6 = lr5 << 9 | lr5 >>> 23;
            int rr6 = rr4 << 20 | rr4 >>> 12;
            int c7 = lr6 >>> 30;
            int lr7 = lr6 << 2 | rr6 >>> 30;
            int rr7 = rr6 << 2 | c7;
            int c8 = lr7 << 0 >>> 24 << 24;
            int lr8 = 0 | lr7 << 8 >>> 8 | rr7 << 0 >>> 24 << 24;
            int rr8 = 0 | rr7 << 8 >>> 8 | c8;
            for(int i = 0; i < 2; i++){
              int k = 54907;
              if(k > 1){
                int m = 65536;
                int a = m;
                int b = 1;
                int c = 0;
                while(k > 0){
                  int q = m / k;
                  int t = m % k;
                  m = k;
                  k = t;
                  t = c - q * b;
                  c = b;
                  b = t;
                }
                if(c < 0)
                  c += a;
                k = c;
              }
              int v = i == 0 ? lr8 : rr8;
              int p = k * (((v << 16) >>> 16) - 859741173) % 65536;
              if(p < 0)
                p += 65536;
              v = v >>> 16 << 16 | p;
              if(i == 0)
                lr8 = v;
              else
                rr8 = v;
            }
            int lr9 = 0 | (lr8 >>> 8 << 8 | 0 | lr8 << 0 >>> 24 << 0) << 8 >>> 8 | lr8 << 24 >>> 24 << 24;
            int rr9 = (rr8 >>> 24 << 24 | rr8 << 16 >>> 16 | rr8 << 24 >>> 24 << 16) >>> 8 << 8 | 0
            | rr8 << 8 >>> 24 << 0;
            int c9 = lr9 << 22;
            l = lr9 >>> 10 | rr9 << 22;
            r = rr9 >>> 10 | c9;
            break;
          }
        case 3:
          {
            for(int i = 0; i < 2; i++){
              int v = i == 0 ? l >>> 16 : (r << 8) >>> 16;
              if(v > 1){
                int m = 65537;
                int a = m;
                int b = 1;
                int c = 0;
                while(v > 0){
                  int q = m / v;
                  int t = m % v;
                  m = v;
                  v = t;
                  t = c - q * b;
                  c = b;
                  b = t;
                }
                if(c < 0)
                  c += a;
                v = c;
              }
              if(i == 0)
                l = (l << 16) >>> 16 | v << 16;
              else
                r = r >>> 24 << 24 | (r << 24) >>> 24 | v << 8 ;
            }
            int lr1 = l << 13 | l >>> 19;
            int rr1 = r >>> 17 | r << 15;
            int c1 = lr1 << 24 >>> 24 << 16;
            int c2 = lr1 >>> 8 << 8 | 0 | lr1 << 8 >>> 24 << 0;
            int lr2 = c2 >>> 24 << 24 | c2 << 16 >>> 16 | c1;
            int c3 = rr1 << 0 >>> 24 << 16;
            int c4 = 0 | rr1 << 8 >>> 8 | rr1 << 8 >>> 24 << 24;
            int rr2 = (c4 >>> 24 << 24 | c4 << 16 >>> 16 | c3)
            + ((lr2 >>> 21 ^ lr2 << 17) + (lr2 >>> 18 ^ lr2 << 20) - 2052469001);
            for(int i = 0; i < 2; i++){
              int k = 65521;
              if(k > 1){
                int m = 65536;
                int a = m;
                int b = 1;
                int c = 0;
                while(k > 0){
                  int q = m / k;
                  int t = m % k;
                  m = k;
                  k = t;
                  t = c - q * b;
                  c = b;
                  b = t;
                }
                if(c < 0)
                  c += a;
                k = c;
              }
              int v = i == 0 ? lr2 : rr2;
              int p = k * (((v << 16) >>> 16) + 919808895) % 65536;
              if(p < 0)
                p += 65536;
              v = v >>> 16 << 16 | p;
              if(i == 0)
                lr2 = v;
              else
                rr2 = v;
            }
            int c5 = lr2 >>> 15;
            int lr3 = lr2 << 17 | rr2 >>> 15;
            int rr3 = rr2 << 17 | c5;
            for(int i = 0; i < 2; i++){
              int v = i == 0 ? lr3 >>> 16 : (rr3 << 8) >>> 16;
              if(v > 1){
                int m = 65537;
                int a = m;
                int b = 1;
                int c = 0;
                while(v > 0){
                  int q = m / v;
                  int t = m % v;
                  m = v;
                  v = t;
                  t = c - q * b;
                  c = b;
                  b = t;
                }
                if(c < 0)
                  c += a;
                v = c;
              }
              if(i == 0)
                lr3 = (lr3 << 16) >>> 16 | v << 16;
              else
                rr3 = rr3 >>> 24 << 24 | (rr3 << 24) >>> 24 | v << 8 ;
            }
            int lr4 = lr3 << 15 | lr3 >>> 17;
            int rr4 = rr3 >>> 6 | rr3 << 26;
            int lr5 = lr4 + ((rr4 >>> 11 ^ rr4 << 20) + (rr4 >>> 21 ^ rr4 << 10) - 827775790);
            int c6 = lr5 << 5;
            int lr6 = lr5 >>> 27 | rr4 << 5;
            int rr6 = rr4 >>> 27 | c6;
            int c7 = lr6 << 16 >>> 24 << 16;
            l = lr6 >>> 16 << 16 | lr6 << 24 >>> 24 | rr6 << 8 >>> 24 << 8;
            r = rr6 >>> 24 << 24 | rr6 << 16 >>> 16 | c7;
            for(int i = 0; i < 2; i++){
              int k = 51893;
              if(k > 1){
                int m = 256;
                int a = m;
                int b = 1;
                int c = 0;
                while(k > 0){
                  int q = m / k;
                  int t = m % k;
                  m = k;
                  k = t;
                  t = c - q * b;
                  c = b;
                  b = t;
                }
                if(c < 0)
                  c += a;
                k = c;
              }
              int v = i == 0 ? l : r;
              int p = k * (((v << 16) >>> 24) - 1311403374) % 256;
              if(p < 0)
                p += 256;
              v = v >>> 16 << 16 | v << 24 >>> 24 | p << 8;
              if(i == 0)
                l = v;
              else
                r = v;
            }
          }
          // falls through
        case 4:
          {
            for(int i = 0; i < 2; i++){
              int k = 54907;
              if(k > 1){
                int m = 65536;
                int a = m;
                int b = 1;
                int c = 0;
                while(k > 0){
                  int q = m / k;
                  int t = m % k;
                  m = k;
                  k = t;
                  t = c - q * b;
                  c = b;
                  b = t;
                }
                if(c < 0)
                  c += a;
                k = c;
              }
              int v = i == 0 ? l : r;
              int p = k * (((v << 16) >>> 16) + 1380367494) % 65536;
              if(p < 0)
                p += 65536;
              v = v >>> 16 << 16 | p;
              if(i == 0)
                l = v;
              else
                r = v;
            }
            int lr1 = l >>> 8 | l << 24;
            int rr1 = r >>> 15 | r << 17;
            int c1 = lr1 << 26;
            int lr2 = lr1 >>> 6 | rr1 << 26;
            int rr2 = (rr1 >>> 6 | c1) - ((lr2 << 17 ^ lr2 >>> 18) + lr2 ^ 0x9e35bf82);
            int c2 = lr2 << 24 >>> 24 << 8;
            int lr3 = lr2 >>> 8 << 8 | 0 | rr2 << 16 >>> 24 << 0;
            int rr3 = rr2 >>> 16 << 16 | rr2 << 24 >>> 24 | c2;
            int lr4 = 0 | (lr3 >>> 8 << 8 | 0 | lr3 << 0 >>> 24 << 0) << 8 >>> 8 | lr3 << 24 >>> 24 << 24;
            int c3 = rr3 << 0 >>> 24 << 16;
            int c4 = 0 | rr3 << 8 >>> 8 | rr3 << 8 >>> 24 << 24;
            int rr4 = c4 >>> 24 << 24 | c4 << 16 >>> 16 | c3;
            int lr5 = lr4 << 20 | lr4 >>> 12;
            int rr5 = rr4 >>> 30 | rr4 << 2;
            int lr6 = lr5 - ((rr5 << 21 ^ rr5 >>> 22) + rr5 ^ 0x34227d61);
            int c5 = lr6 << 7;
            int lr7 = lr6 >>> 25 | rr5 << 7;
            int rr7 = rr5 >>> 25 | c5;
            for(int i = 0; i < 2; i++){
              int v = i == 0 ? lr7 >>> 16 : (rr7 << 8) >>> 16;
              if(v > 1){
                int m = 65537;
                int a = m;
                int b = 1;
                int c = 0;
                while(v > 0){
                  int q = m / v;
                  int t = m % v;
                  m = v;
                  v = t;
                  t = c - q * b;
                  c = b;
                  b = t;
                }
                if(c < 0)
                  c += a;
                v = c;
              }
              if(i == 0)
                lr7 = (lr7 << 16) >>> 16 | v << 16;
              else
                rr7 = rr7 >>> 24 << 24 | (rr7 << 24) >>> 24 | v << 8 ;
            }
            int c6 = lr7 << 16 >>> 24 << 0;
            l = lr7 >>> 16 << 16 | lr7 << 24 >>> 24 | rr7 << 24 >>> 24 << 8;
            r = rr7 >>> 8 << 8 | 0 | c6;
          }
          // falls through
        case 5:
          {
            int c1 = l << 24 >>> 24 << 24;
            int lr1 = l >>> 8 << 8 | 0 | r << 0 >>> 24 << 0;
            int rr1 = 0 | r << 8 >>> 8 | c1;
            int c2 = lr1 >>> 28;
            int lr2 = lr1 << 4 | rr1 >>> 28;
            int rr2 = rr1 << 4 | c2;
            int c3 = lr2 << 0 >>> 24 << 8;
            int c4 = 0 | lr2 << 8 >>> 8 | lr2 << 16 >>> 24 << 24;
            int lr3 = c4 >>> 16 << 16 | c4 << 24 >>> 24 | c3;
            int rr3 = (0 | (rr2 >>> 8 << 8 | 0 | rr2 << 0 >>> 24 << 0) << 8 >>> 8 | rr2 << 24 >>> 24 << 24)
            + ((lr3 >>> 26 ^ lr3 << 23) + (lr3 >>> 24 ^ lr3 << 25) ^ (0x9dfc51e1 ^ lr3 ^ 0x37237bf6));
            for(int i = 0; i < 2; i++){
              int k = 54907;
              if(k > 1){
                int m = 65536;
                int a = m;
                int b = 1;
                int c = 0;
                while(k > 0){
                  int q = m / k;
                  int t = m % k;
                  m = k;
                  k = t;
                  t = c - q * b;
                  c = b;
                  b = t;
                }
                if(c < 0)
                  c += a;
                k = c;
              }
              int v = i == 0 ? lr3 : rr3;
              int p = k * (((v << 16) >>> 16) + 1095128169) % 65536;
              if(p < 0)
                p += 65536;
              v = v >>> 16 << 16 | p;
              if(i == 0)
                lr3 = v;
              else
                rr3 = v;
            }
            for(int i = 0; i < 2; i++){
              int v = i == 0 ? lr3 >>> 16 : (rr3 << 8) >>> 16;
              if(v > 1){
                int m = 65537;
                int a = m;
                int b = 1;
                int c = 0;
                while(v > 0){
                  int q = m / v;
                  int t = m % v;
                  m = v;
                  v = t;
                  t = c - q * b;
                  c = b;
                  b = t;
                }
                if(c < 0)
                  c += a;
                v = c;
              }
              if(i == 0)
                lr3 = (lr3 << 16) >>> 16 | v << 16;
              else
                rr3 = rr3 >>> 24 << 24 | (rr3 << 24) >>> 24 | v << 8 ;
            }
            int c5 = lr3 << 24 >>> 24 << 8;
            int c6 = lr3 >>> 8 << 8 | 0 | lr3 << 16 >>> 24 << 0;
            int lr4 = c6 >>> 16 << 16 | c6 << 24 >>> 24 | c5;
            int c7 = rr3 << 24 >>> 24 << 16;
            int c8 = rr3 >>> 8 << 8 | 0 | rr3 << 8 >>> 24 << 0;
            int rr4 = c8 >>> 24 << 24 | c8 << 16 >>> 16 | c7;
            int lr5 = lr4 + ((rr4 >>> 20 ^ rr4 << 14) + (rr4 >>> 15 ^ rr4 << 19)
            ^ (0x332e7e36 ^ rr4 ^ 0x7ccd3b6b));
            int c9 = lr5 >>> 12;
            int lr6 = lr5 << 20 | rr4 >>> 12;
            int rr6 = rr4 << 20 | c9;
            for(int i = 0; i < 2; i++){
              int v = i == 0 ? lr6 >>> 16 : (rr6 << 8) >>> 16;
              if(v > 1){
                int m = 65537;
                int a = m;
                int b = 1;
                int c = 0;
                while(v > 0){
                  int q = m / v;
                  int t = m % v;
                  m = v;
                  v = t;
                  t = c - q * b;
                  c = b;
                  b = t;
                }
                if(c < 0)
                  c += a;
                v = c;
              }
              if(i == 0)
                lr6 = (lr6 << 16) >>> 16 | v << 16;
              else
                rr6 = rr6 >>> 24 << 24 | (rr6 << 24) >>> 24 | v << 8 ;
            }
            for(int i = 0; i < 2; i++){
              int k = 13399;
              if(k > 1){
                int m = 256;
                int a = m;
                int b = 1;
                int c = 0;
                while(k > 0){
                  int q = m / k;
                  int t = m % k;
                  m = k;
                  k = t;
                  t = c - q * b;
                  c = b;
                  b = t;
                }
                if(c < 0)
                  c += a;
                k = c;
              }
              int v = i == 0 ? lr6 : rr6;
              int p = k * (((v << 16) >>> 24) + 3504657) % 256;
              if(p < 0)
                p += 256;
              v = v >>> 16 << 16 | v << 24 >>> 24 | p << 8;
              if(i == 0)
                lr6 = v;
              else
                rr6 = v;
            }
            int c10 = lr6 << 16 >>> 24 << 8;
            l = lr6 >>> 16 << 16 | lr6 << 24 >>> 24 | rr6 << 16 >>> 24 << 8;
            r = rr6 >>> 16 << 16 | rr6 << 24 >>> 24 | c10;
            break;
          }
        default:
          break;
      }
    }
    trailer[0] = (byte) ( l & 0xFF);
    trailer[1] = (byte) (( l >>> 8 ));
    trailer[2] = (byte) (( l >>> 16 ));
    trailer[3] = (byte) (( l >>> 24 ));
    trailer[4] = (byte) ( r & 0xFF);
    trailer[5] = (byte) (( r >>> 8 ));
    trailer[6] = (byte) (( r >>> 16 ));
    trailer[7] = (byte) (( r >>> 24 ));
      }
  }
