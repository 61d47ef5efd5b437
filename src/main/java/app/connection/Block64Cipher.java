/*
 * Encrypts or decrypts nothing outside one method: sendTrailer maps one 8-byte block to another,
 * and the other overridden methods only return constants, do nothing, or throw. The block is read
 * little-endian into two ints, hi from bytes 0 to 3 and lo from bytes 4 to 7, and then run through
 * the switch bodies inside a six-pass loop. Each body mixes the two ints with 32-bit and 64-bit
 * rotations, byte exchanges, inversion of 16-bit fields modulo 65537, affine maps on 16-bit or
 * 8-bit fields, and adding or subtracting a function of one int into the other while that other is
 * kept. Every one of these steps can be undone, so distinct input blocks always give distinct
 * output blocks. The class has no fields; all state lives in locals, so calls never depend on one
 * another.
 */
package app.connection;

import qhs.crypto.BlockCipher;
import qhs.crypto.CipherKey;

public class Block64Cipher implements BlockCipher {
    /**
     * Ignores both arguments and returns without any effect.
     */
    @Override
    public void respond(int code, CipherKey record) {
    }

    /**
     * Returns the same fixed string on every call.
     */
    @Override
    public String getReason() {
        return "asd";
    }

    /**
     * Returns the constant 8 on every call, independent of any state.
     */
    @Override
    public int getCode() {
        return 8;
    }

    /**
     * Always throws UnsupportedOperationException, so neither array is read or written.
     */
    @Override
    public void sendHeader(byte[] bytes, byte[] bytes1) {
        throw new UnsupportedOperationException("345");
    }

    /**
     * Reads exactly bytes 0 to 7 of input and writes exactly bytes 0 to 7 of output; both arrays
     * need at least eight elements or an ArrayIndexOutOfBoundsException is thrown, and a null
     * array gives a NullPointerException. Because output is written only after all reading and
     * mixing, passing the same array as both arguments transforms it in place. Elements past index
     * 7 are ignored and left untouched.
     */
    @Override
    public void sendTrailer(byte[] input, byte[] output) {
        // input[0] becomes the lowest byte of hi. input[3] is not masked, but shifting it left by
        // 24 discards its sign-extended bits, so a byte of -1 still yields 0xFF in the top byte
        // and nothing else.
        int hi = input[0] & 0xFF | (input[1] & 0xFF) << 8 | (input[2] & 0xFF) << 16 | input[3] << 24;
        // Same assembly for lo from bytes 4 to 7, so hi is the low 32 bits of the little-endian
        // 64-bit block.
        int lo = input[4] & 0xFF | (input[5] & 0xFF) << 8 | (input[6] & 0xFF) << 16 | input[7] << 24;

        // Six rounds; cases 0, 1, 3 and 4 fall through into the next case.
        for (int round = 0; round < 6; round++) {
            // With the fall-through, round 0 runs cases 0, 1 and 2 before the break in case 2;
            // round 1 runs 1 and 2; round 2 runs 2; round 3 runs 3, 4 and 5; round 4 runs 4 and 5;
            // round 5 runs 5. That is twelve case bodies in all: cases 0 and 3 once, 1 and 4
            // twice, 2 and 5 three times.
            switch (round) {
                case 0:
                    {
                        // Replace each 16-bit word by its inverse modulo 65537.
                        for (int half = 0; half < 2; half++) {
                            // The two fields are the top half of hi (hi >>> 16) and bits 8 to 23
                            // of lo (lo << 8 >>> 16); every inversion loop in this method uses
                            // these two positions of whichever pair of ints it works on.
                            int word;
                            if (half == 0) {
                                word = hi >>> 16;
                            } else {
                                word = lo << 8 >>> 16;
                            }
                            // Values 0 and 1 stay as they are, since 1 is its own inverse and 0
                            // has none. For 2 to 65535 the inverse exists because 65537 is prime,
                            // and it also lies in 2 to 65535, so it fits back into 16 bits and
                            // inverting twice restores the original.
                            if (word > 1) {
                                int modulus = 65537;
                                int rem = modulus;
                                int coef = 1;
                                int prevCoef = 0;
                                int nextRem;
                                // Extended Euclid: prevCoef times the original word is congruent
                                // to rem and coef times it to word, modulo 65537, on every pass;
                                // when word hits 0, rem is 1 and prevCoef is the inverse. For word
                                // 2: first pass quotient 32768, nextRem 1, coef -32768; second
                                // pass quotient 2, nextRem 0, so prevCoef ends at -32768.
                                for (; word > 0; word = nextRem) {
                                    int quotient = rem / word;
                                    nextRem = rem % word;
                                    int newCoef = prevCoef - quotient * coef;
                                    prevCoef = coef;
                                    coef = newCoef;
                                    rem = word;
                                }
                                // Coefficients can come out negative; in the example -32768 +
                                // 65537 = 32769, and 2 * 32769 = 65538, which is 1 modulo 65537.
                                if (prevCoef < 0) {
                                    prevCoef += modulus;
                                }
                                word = prevCoef;
                            }
                            if (half == 0) {
                                // Keeps the low 16 bits of hi and puts the new value in the top
                                // half.
                                hi = hi << 16 >>> 16 | word << 16;
                            } else {
                                // Keeps byte 3 and byte 0 of lo and puts the new value in bits 8
                                // to 23; since it is below 65536, word << 8 cannot spill into byte
                                // 3.
                                lo = lo >>> 24 << 24 | lo << 24 >>> 24 | word << 8;
                            }
                        }
                        // t3 rotates hi right by 2 and t4 rotates lo right by 20, each as a
                        // separate 32-bit rotation.
                        int t3 = hi >>> 2 | hi << 30;
                        int t4 = lo >>> 20 | lo << 12;
                        // t5, t6 and the first operand of t7 rotate the 64-bit value with t3 low
                        // and t4 high right by 18: new low t6 = t3 >>> 18 | t4 << 14, new high t4
                        // >>> 18 | t3 << 14.
                        int t5 = t3 << 14;
                        int t6 = t3 >>> 18 | t4 << 14;
                        // Subtracts from the high word an amount computed only from t6, which is
                        // carried forward unchanged, so adding the same amount back undoes it. (t6
                        // >>> 13) + (t6 << 12) is a sum of two shifts, not a rotation.
                        int t7 = (t4 >>> 18 | t5) - ((t6 >>> 13) + (t6 << 12) - 1384603337);
                        // t8 to t10 exchange byte 0 of t6 with byte 2 of t7: t8 is the old byte 0
                        // of t6 moved to byte 2, t9 is t6 with byte 0 replaced by byte 2 of t7,
                        // and t10 is t7 with byte 2 replaced by t8.
                        int t8 = t6 << 24 >>> 24 << 16;
                        int t9 = t6 >>> 8 << 8 | 0 | t7 << 8 >>> 24 << 0;
                        int t10 = t7 >>> 24 << 24 | t7 << 16 >>> 16 | t8;
                        // t11 to t13 rotate the 64-bit value with t9 low and t10 high left by 7,
                        // leaving t12 low and t13 high.
                        int t11 = t9 >>> 25;
                        int t12 = t9 << 7 | t10 >>> 25;
                        int t13 = t10 << 7 | t11;
                        // Second inversion of the case, on t12 and t13.
                        for (int half = 0; half < 2; half++) {
                            int word;
                            if (half == 0) {
                                word = t12 >>> 16;
                            } else {
                                word = t13 << 8 >>> 16;
                            }
                            if (word > 1) {
                                int modulus = 65537;
                                int rem = modulus;
                                int coef = 1;
                                int prevCoef = 0;
                                int nextRem;
                                for (; word > 0; word = nextRem) {
                                    int quotient = rem / word;
                                    nextRem = rem % word;
                                    int newCoef = prevCoef - quotient * coef;
                                    prevCoef = coef;
                                    coef = newCoef;
                                    rem = word;
                                }
                                if (prevCoef < 0) {
                                    prevCoef += modulus;
                                }
                                word = prevCoef;
                            }
                            if (half == 0) {
                                t12 = t12 << 16 >>> 16 | word << 16;
                            } else {
                                t13 = t13 >>> 24 << 24 | t13 << 24 >>> 24 | word << 8;
                            }
                        }
                        // t14 is t12 with bytes 1 and 3 swapped. For bytes [b3 b2 b1 b0], the
                        // inner OR gives [b3 b2 b3 b0], << 8 >>> 8 clears the top to [0 b2 b3 b0],
                        // and the last term puts b1 into byte 3, giving [b1 b2 b3 b0].
                        int t14 = 0 | (t12 >>> 16 << 16 | t12 << 24 >>> 24 | t12 << 0 >>> 24 << 8) << 8 >>> 8
                                | t12 << 16 >>> 24 << 24;
                        // t15 to t17 swap bytes 1 and 2 of t13: t16 = [b3 b2 b2 b0] copies byte 2
                        // into byte 1, then t17 writes the old byte 1, held in t15, into byte 2.
                        int t15 = t13 << 16 >>> 24 << 16;
                        int t16 = t13 >>> 16 << 16 | t13 << 24 >>> 24 | t13 << 8 >>> 24 << 8;
                        int t17 = t16 >>> 24 << 24 | t16 << 16 >>> 16 | t15;
                        // Adds into t14 an amount derived only from t17, which is kept, so the
                        // step is undone by subtracting it.
                        int t18 = t14 + ((t17 >>> 21 ^ t17 << 20) - 1768196497);
                        // t19 rotates t18 right by 11; t20 rotates t17 left by 13.
                        int t19 = t18 >>> 11 | t18 << 21;
                        int t20 = t17 << 13 | t17 >>> 19;
                        // Multiply the low 16 bits by the inverse of a constant modulo 65536.
                        for (int half = 0; half < 2; half++) {
                            // The Euclid loop below runs on this constant against 65536, so it
                            // yields the inverse of 65521 modulo 65536, recomputed on each pass:
                            // quotients 1, 4368 and 15 leave factor 4369, and 65521 * 4369 =
                            // 286261249 = 4368 * 65536 + 1.
                            int factor = 65521;
                            if (factor > 1) {
                                int modulus = 65536;
                                int rem = modulus;
                                int coef = 1;
                                int prevCoef = 0;
                                int nextRem;
                                for (; factor > 0; factor = nextRem) {
                                    int quotient = rem / factor;
                                    nextRem = rem % factor;
                                    int newCoef = prevCoef - quotient * coef;
                                    prevCoef = coef;
                                    coef = newCoef;
                                    rem = factor;
                                }
                                if (prevCoef < 0) {
                                    prevCoef += modulus;
                                }
                                factor = prevCoef;
                            }
                            int word;
                            if (half == 0) {
                                word = t19;
                            } else {
                                word = t20;
                            }
                            // With x the low 16 bits, low is 4369 * (x + 1960116857) modulo 65536,
                            // so 65521 * low - 1960116857 is congruent to x. The product may
                            // overflow int, but wrapping is modulo 2^32, a multiple of 65536, so
                            // the remainder is still congruent; Java's % keeps the dividend's
                            // sign, hence the fix-up into 0 to 65535.
                            int low = factor * ((word << 16 >>> 16) - -1960116857) % 65536;
                            if (low < 0) {
                                low += 65536;
                            }
                            // Only the low 16 bits change; the top half passes through.
                            int mixed = word >>> 16 << 16 | low;
                            if (half == 0) {
                                t19 = mixed;
                            } else {
                                t20 = mixed;
                            }
                        }
                        // t21 to t23 rotate the 64-bit value with t19 low and t20 high right by
                        // 29, leaving t22 low and t23 high.
                        int t21 = t19 << 3;
                        int t22 = t19 >>> 29 | t20 << 3;
                        int t23 = t20 >>> 29 | t21;
                        // t24 to t26 rotate the 64-bit value with t22 low and t23 high left by 20,
                        // leaving t25 low and t26 high.
                        int t24 = t22 >>> 12;
                        int t25 = t22 << 20 | t23 >>> 12;
                        int t26 = t23 << 20 | t24;
                        // t27 is t25 with bytes 0 and 2 swapped: [b3 b2 b1 b0] becomes [b3 b0 b1
                        // b0], byte 0 is cleared, then b2 goes into byte 0, giving [b3 b0 b1 b2].
                        // t28 is t26 with bytes 1 and 3 swapped, by the same pattern as t14.
                        int t27 = (t25 >>> 24 << 24 | t25 << 16 >>> 16 | t25 << 24 >>> 24 << 16) >>> 8 << 8 | 0
                                | t25 << 8 >>> 24 << 0;
                        int t28 = 0 | (t26 >>> 16 << 16 | t26 << 24 >>> 24 | t26 << 0 >>> 24 << 8) << 8 >>> 8
                                | t26 << 16 >>> 24 << 24;
                        // t29 and the new hi and lo exchange byte 1 of t27 with byte 3 of t28: hi
                        // takes byte 3 of t28 into byte 1, and lo takes the old byte 1 of t27,
                        // held in t29, into byte 3.
                        int t29 = t27 << 16 >>> 24 << 24;
                        hi = t27 >>> 16 << 16 | t27 << 24 >>> 24 | t28 << 0 >>> 24 << 8;
                        lo = 0 | t28 << 8 >>> 8 | t29;
                        // Third inversion ends case 0; in round 0 control then falls into case 1.
                        for (int half = 0; half < 2; half++) {
                            int word;
                            if (half == 0) {
                                word = hi >>> 16;
                            } else {
                                word = lo << 8 >>> 16;
                            }
                            if (word > 1) {
                                int modulus = 65537;
                                int rem = modulus;
                                int coef = 1;
                                int prevCoef = 0;
                                int nextRem;
                                for (; word > 0; word = nextRem) {
                                    int quotient = rem / word;
                                    nextRem = rem % word;
                                    int newCoef = prevCoef - quotient * coef;
                                    prevCoef = coef;
                                    coef = newCoef;
                                    rem = word;
                                }
                                if (prevCoef < 0) {
                                    prevCoef += modulus;
                                }
                                word = prevCoef;
                            }
                            if (half == 0) {
                                hi = hi << 16 >>> 16 | word << 16;
                            } else {
                                lo = lo >>> 24 << 24 | lo << 24 >>> 24 | word << 8;
                            }
                        }
                    }
                case 1:
                    {
                        // t3 to t5 rotate the 64-bit value with hi low and lo high right by 17,
                        // leaving t4 low and t5 high.
                        int t3 = hi << 15;
                        int t4 = hi >>> 17 | lo << 15;
                        int t5 = lo >>> 17 | t3;
                        // Inversion on t4 and t5 at the usual field positions.
                        for (int half = 0; half < 2; half++) {
                            int word;
                            if (half == 0) {
                                word = t4 >>> 16;
                            } else {
                                word = t5 << 8 >>> 16;
                            }
                            if (word > 1) {
                                int modulus = 65537;
                                int rem = modulus;
                                int coef = 1;
                                int prevCoef = 0;
                                int nextRem;
                                for (; word > 0; word = nextRem) {
                                    int quotient = rem / word;
                                    nextRem = rem % word;
                                    int newCoef = prevCoef - quotient * coef;
                                    prevCoef = coef;
                                    coef = newCoef;
                                    rem = word;
                                }
                                if (prevCoef < 0) {
                                    prevCoef += modulus;
                                }
                                word = prevCoef;
                            }
                            if (half == 0) {
                                t4 = t4 << 16 >>> 16 | word << 16;
                            } else {
                                t5 = t5 >>> 24 << 24 | t5 << 24 >>> 24 | word << 8;
                            }
                        }
                        // t6 to t8 exchange byte 0 between t4 and t5.
                        int t6 = t4 << 24 >>> 24 << 0;
                        int t7 = t4 >>> 8 << 8 | 0 | t5 << 24 >>> 24 << 0;
                        int t8 = t5 >>> 8 << 8 | 0 | t6;
                        // Multiply the second byte by the inverse of a constant modulo 256.
                        for (int half = 0; half < 2; half++) {
                            // This constant exceeds the modulus 256, so the first pass below has
                            // quotient 0 and only swaps the operands; after that it is plain
                            // Euclid on 13399 and 256, and since 13399 is odd the coefficient left
                            // is its inverse modulo 256.
                            int factor = 13399;
                            if (factor > 1) {
                                int modulus = 256;
                                int rem = modulus;
                                int coef = 1;
                                int prevCoef = 0;
                                int nextRem;
                                for (; factor > 0; factor = nextRem) {
                                    int quotient = rem / factor;
                                    nextRem = rem % factor;
                                    int newCoef = prevCoef - quotient * coef;
                                    prevCoef = coef;
                                    coef = newCoef;
                                    rem = factor;
                                }
                                if (prevCoef < 0) {
                                    prevCoef += modulus;
                                }
                                factor = prevCoef;
                            }
                            int word;
                            if (half == 0) {
                                word = t7;
                            } else {
                                word = t8;
                            }
                            // word << 16 >>> 24 picks byte 1. mid satisfies 13399 * mid -
                            // 607706134 congruent to that byte modulo 256; overflow and sign are
                            // handled as in the 16-bit maps, since 2^32 is also a multiple of 256.
                            int mid = factor * ((word << 16 >>> 24) - -607706134) % 256;
                            if (mid < 0) {
                                mid += 256;
                            }
                            // Keeps bytes 3, 2 and 0 and replaces only byte 1.
                            int mixed = word >>> 16 << 16 | word << 24 >>> 24 | mid << 8;
                            if (half == 0) {
                                t7 = mixed;
                            } else {
                                t8 = mixed;
                            }
                        }
                        // t9 rotates t7 left by 23; t10 rotates t8 right by 21.
                        int t9 = t7 << 23 | t7 >>> 9;
                        int t10 = t8 >>> 21 | t8 << 11;
                        // t11 to t13 swap bytes 2 and 3 of t9: t12 = [b2 b2 b1 b0], then t13 puts
                        // the old byte 3 into byte 2. t14 swaps bytes 0 and 1 of t10 by the same
                        // clear-and-insert pattern as t27 in case 0.
                        int t11 = t9 << 0 >>> 24 << 16;
                        int t12 = 0 | t9 << 8 >>> 8 | t9 << 8 >>> 24 << 24;
                        int t13 = t12 >>> 24 << 24 | t12 << 16 >>> 16 | t11;
                        int t14 = (t10 >>> 16 << 16 | t10 << 24 >>> 24 | t10 << 24 >>> 24 << 8) >>> 8 << 8 | 0
                                | t10 << 16 >>> 24 << 0;
                        // t15, t16 and the first operand of t17 rotate the 64-bit value with t13
                        // low and t14 high left by 27; t16 is the new low, and the new high gets
                        // an amount derived only from t16 added to it.
                        int t15 = t13 >>> 5;
                        int t16 = t13 << 27 | t14 >>> 5;
                        int t17 = (t14 << 27 | t15) + ((t16 >>> 20 ^ 0x688f2e83) + (t16 << 19 ^ 0xeb727f5c));
                        // t18 to t20 swap bytes 0 and 2 of t16; t21 to t23 swap bytes 2 and 3 of
                        // t17.
                        int t18 = t16 << 24 >>> 24 << 16;
                        int t19 = t16 >>> 8 << 8 | 0 | t16 << 8 >>> 24 << 0;
                        int t20 = t19 >>> 24 << 24 | t19 << 16 >>> 16 | t18;
                        int t21 = t17 << 0 >>> 24 << 16;
                        int t22 = 0 | t17 << 8 >>> 8 | t17 << 8 >>> 24 << 24;
                        int t23 = t22 >>> 24 << 24 | t22 << 16 >>> 16 | t21;
                        // t24 to t26 rotate the 64-bit value with t20 low and t23 high right by
                        // 13, leaving t25 low and t26 high.
                        int t24 = t20 << 19;
                        int t25 = t20 >>> 13 | t23 << 19;
                        int t26 = t23 >>> 13 | t24;
                        for (int half = 0; half < 2; half++) {
                            int word;
                            if (half == 0) {
                                word = t25 >>> 16;
                            } else {
                                word = t26 << 8 >>> 16;
                            }
                            if (word > 1) {
                                int modulus = 65537;
                                int rem = modulus;
                                int coef = 1;
                                int prevCoef = 0;
                                int nextRem;
                                for (; word > 0; word = nextRem) {
                                    int quotient = rem / word;
                                    nextRem = rem % word;
                                    int newCoef = prevCoef - quotient * coef;
                                    prevCoef = coef;
                                    coef = newCoef;
                                    rem = word;
                                }
                                if (prevCoef < 0) {
                                    prevCoef += modulus;
                                }
                                word = prevCoef;
                            }
                            if (half == 0) {
                                t25 = t25 << 16 >>> 16 | word << 16;
                            } else {
                                t26 = t26 >>> 24 << 24 | t26 << 24 >>> 24 | word << 8;
                            }
                        }
                        // Subtracts from t25 an amount derived only from t26, which is kept.
                        int t27 = t25 - (t26 >>> 17 ^ 0x219d3d6e ^ (t26 << 16 ^ 0xc2c17524));
                        // t28 to t30 exchange byte 2 of t27 with byte 3 of t26.
                        int t28 = t27 << 8 >>> 24 << 24;
                        int t29 = t27 >>> 24 << 24 | t27 << 16 >>> 16 | t26 << 0 >>> 24 << 16;
                        int t30 = 0 | t26 << 8 >>> 8 | t28;
                        // t31 rotates t29 right by 26; t32 rotates t30 right by 21.
                        int t31 = t29 >>> 26 | t29 << 6;
                        int t32 = t30 >>> 21 | t30 << 11;
                        // These three lines rotate the 64-bit value with t31 low and t32 high
                        // right by 24 into hi (low) and lo (high); control then falls into case 2.
                        int t33 = t31 << 8;
                        hi = t31 >>> 24 | t32 << 8;
                        lo = t32 >>> 24 | t33;
                    }
                case 2:
                    {
                        // t3 is hi with bytes 2 and 3 swapped; t4 to t6 give lo with bytes 0 and 1
                        // swapped.
                        int t3 = 0 | (hi >>> 24 << 24 | hi << 16 >>> 16 | hi << 0 >>> 24 << 16) << 8 >>> 8
                                | hi << 8 >>> 24 << 24;
                        int t4 = lo << 24 >>> 24 << 8;
                        int t5 = lo >>> 8 << 8 | 0 | lo << 16 >>> 24 << 0;
                        int t6 = t5 >>> 16 << 16 | t5 << 24 >>> 24 | t4;
                        // Inversion on t3 and t6.
                        for (int half = 0; half < 2; half++) {
                            int word;
                            if (half == 0) {
                                word = t3 >>> 16;
                            } else {
                                word = t6 << 8 >>> 16;
                            }
                            if (word > 1) {
                                int modulus = 65537;
                                int rem = modulus;
                                int coef = 1;
                                int prevCoef = 0;
                                int nextRem;
                                for (; word > 0; word = nextRem) {
                                    int quotient = rem / word;
                                    nextRem = rem % word;
                                    int newCoef = prevCoef - quotient * coef;
                                    prevCoef = coef;
                                    coef = newCoef;
                                    rem = word;
                                }
                                if (prevCoef < 0) {
                                    prevCoef += modulus;
                                }
                                word = prevCoef;
                            }
                            if (half == 0) {
                                t3 = t3 << 16 >>> 16 | word << 16;
                            } else {
                                t6 = t6 >>> 24 << 24 | t6 << 24 >>> 24 | word << 8;
                            }
                        }
                        // t7, t8 and the first operand of t9 rotate the 64-bit value with t3 low
                        // and t6 high left by 28; t8 is the new low and the new high gets an
                        // amount derived only from t8 added to it.
                        int t7 = t3 >>> 4;
                        int t8 = t3 << 28 | t6 >>> 4;
                        int t9 = (t6 << 28 | t7)
                                + (((t8 << 18) - 701789533 ^ t8) + (0x6d2cb828 ^ t8 >>> 19) ^ 0xe9586e45);
                        // t10 is t8 with bytes 2 and 3 swapped; t11 to t13 swap bytes 0 and 2 of
                        // t9.
                        int t10 = 0 | (t8 >>> 24 << 24 | t8 << 16 >>> 16 | t8 << 0 >>> 24 << 16) << 8 >>> 8
                                | t8 << 8 >>> 24 << 24;
                        int t11 = t9 << 24 >>> 24 << 16;
                        int t12 = t9 >>> 8 << 8 | 0 | t9 << 8 >>> 24 << 0;
                        int t13 = t12 >>> 24 << 24 | t12 << 16 >>> 16 | t11;
                        // t14 to t16 exchange byte 2 of t10 with byte 3 of t13.
                        int t14 = t10 << 8 >>> 24 << 24;
                        int t15 = t10 >>> 24 << 24 | t10 << 16 >>> 16 | t13 << 0 >>> 24 << 16;
                        int t16 = 0 | t13 << 8 >>> 8 | t14;
                        for (int half = 0; half < 2; half++) {
                            int factor = 65521;
                            if (factor > 1) {
                                int modulus = 65536;
                                int rem = modulus;
                                int coef = 1;
                                int prevCoef = 0;
                                int nextRem;
                                for (; factor > 0; factor = nextRem) {
                                    int quotient = rem / factor;
                                    nextRem = rem % factor;
                                    int newCoef = prevCoef - quotient * coef;
                                    prevCoef = coef;
                                    coef = newCoef;
                                    rem = factor;
                                }
                                if (prevCoef < 0) {
                                    prevCoef += modulus;
                                }
                                factor = prevCoef;
                            }
                            int word;
                            if (half == 0) {
                                word = t15;
                            } else {
                                word = t16;
                            }
                            // Here the constant is subtracted directly, so 65521 * low +
                            // 1681081844 is congruent to the low 16 bits modulo 65536.
                            int low = factor * ((word << 16 >>> 16) - 1681081844) % 65536;
                            if (low < 0) {
                                low += 65536;
                            }
                            int mixed = word >>> 16 << 16 | low;
                            if (half == 0) {
                                t15 = mixed;
                            } else {
                                t16 = mixed;
                            }
                        }
                        // Adds into t15 an amount derived only from t16, which is kept.
                        int t17 = t15 + (((t16 << 8) - 207688685 ^ t16) + (0x5ec728b8 ^ t16 >>> 9) ^ 0xcd85d325);
                        // This inversion pairs the top half of t17 with the middle field of t16.
                        for (int half = 0; half < 2; half++) {
                            int word;
                            if (half == 0) {
                                word = t17 >>> 16;
                            } else {
                                word = t16 << 8 >>> 16;
                            }
                            if (word > 1) {
                                int modulus = 65537;
                                int rem = modulus;
                                int coef = 1;
                                int prevCoef = 0;
                                int nextRem;
                                for (; word > 0; word = nextRem) {
                                    int quotient = rem / word;
                                    nextRem = rem % word;
                                    int newCoef = prevCoef - quotient * coef;
                                    prevCoef = coef;
                                    coef = newCoef;
                                    rem = word;
                                }
                                if (prevCoef < 0) {
                                    prevCoef += modulus;
                                }
                                word = prevCoef;
                            }
                            if (half == 0) {
                                t17 = t17 << 16 >>> 16 | word << 16;
                            } else {
                                t16 = t16 >>> 24 << 24 | t16 << 24 >>> 24 | word << 8;
                            }
                        }
                        // t18 rotates t17 left by 9 and t19 rotates t16 left by 20; t20 to t22
                        // then rotate the 64-bit value with t18 low and t19 high left by 2.
                        int t18 = t17 << 9 | t17 >>> 23;
                        int t19 = t16 << 20 | t16 >>> 12;
                        int t20 = t18 >>> 30;
                        int t21 = t18 << 2 | t19 >>> 30;
                        int t22 = t19 << 2 | t20;
                        // t23 to t25 exchange byte 3 between t21 and t22.
                        int t23 = t21 << 0 >>> 24 << 24;
                        int t24 = 0 | t21 << 8 >>> 8 | t22 << 0 >>> 24 << 24;
                        int t25 = 0 | t22 << 8 >>> 8 | t23;
                        for (int half = 0; half < 2; half++) {
                            // 54907 is odd, so the loop below finds its inverse modulo 65536 and
                            // the map stays reversible.
                            int factor = 54907;
                            if (factor > 1) {
                                int modulus = 65536;
                                int rem = modulus;
                                int coef = 1;
                                int prevCoef = 0;
                                int nextRem;
                                for (; factor > 0; factor = nextRem) {
                                    int quotient = rem / factor;
                                    nextRem = rem % factor;
                                    int newCoef = prevCoef - quotient * coef;
                                    prevCoef = coef;
                                    coef = newCoef;
                                    rem = factor;
                                }
                                if (prevCoef < 0) {
                                    prevCoef += modulus;
                                }
                                factor = prevCoef;
                            }
                            int word;
                            if (half == 0) {
                                word = t24;
                            } else {
                                word = t25;
                            }
                            // 54907 * low + 859741173 is congruent to the low 16 bits modulo
                            // 65536.
                            int low = factor * ((word << 16 >>> 16) - 859741173) % 65536;
                            if (low < 0) {
                                low += 65536;
                            }
                            int mixed = word >>> 16 << 16 | low;
                            if (half == 0) {
                                t24 = mixed;
                            } else {
                                t25 = mixed;
                            }
                        }
                        // t26 swaps bytes 0 and 3 of t24: [b3 b2 b1 b0] goes to [b3 b2 b1 b3],
                        // then [0 b2 b1 b3], then [b0 b2 b1 b3]. t27 swaps bytes 0 and 2 of t25.
                        int t26 = 0 | (t24 >>> 8 << 8 | 0 | t24 << 0 >>> 24 << 0) << 8 >>> 8 | t24 << 24 >>> 24 << 24;
                        int t27 = (t25 >>> 24 << 24 | t25 << 16 >>> 16 | t25 << 24 >>> 24 << 16) >>> 8 << 8 | 0
                                | t25 << 8 >>> 24 << 0;
                        // Rotates the 64-bit value with t26 low and t27 high right by 10 into hi
                        // and lo.
                        int t28 = t26 << 22;
                        hi = t26 >>> 10 | t27 << 22;
                        lo = t27 >>> 10 | t28;
                        // Ends the chain started at rounds 0, 1 or 2; the loop then moves to the
                        // next round.
                        break;
                    }
                case 3:
                    {
                        // Round 3 enters the second chain here, beginning with an inversion on hi
                        // and lo.
                        for (int half = 0; half < 2; half++) {
                            int word;
                            if (half == 0) {
                                word = hi >>> 16;
                            } else {
                                word = lo << 8 >>> 16;
                            }
                            if (word > 1) {
                                int modulus = 65537;
                                int rem = modulus;
                                int coef = 1;
                                int prevCoef = 0;
                                int nextRem;
                                for (; word > 0; word = nextRem) {
                                    int quotient = rem / word;
                                    nextRem = rem % word;
                                    int newCoef = prevCoef - quotient * coef;
                                    prevCoef = coef;
                                    coef = newCoef;
                                    rem = word;
                                }
                                if (prevCoef < 0) {
                                    prevCoef += modulus;
                                }
                                word = prevCoef;
                            }
                            if (half == 0) {
                                hi = hi << 16 >>> 16 | word << 16;
                            } else {
                                lo = lo >>> 24 << 24 | lo << 24 >>> 24 | word << 8;
                            }
                        }
                        // t3 rotates hi left by 13 and t4 rotates lo right by 17; t5 to t7 swap
                        // bytes 0 and 2 of t3.
                        int t3 = hi << 13 | hi >>> 19;
                        int t4 = lo >>> 17 | lo << 15;
                        int t5 = t3 << 24 >>> 24 << 16;
                        int t6 = t3 >>> 8 << 8 | 0 | t3 << 8 >>> 24 << 0;
                        int t7 = t6 >>> 24 << 24 | t6 << 16 >>> 16 | t5;
                        // t8, t9 and the first operand of t10 swap bytes 2 and 3 of t4, then an
                        // amount derived only from t7 is added.
                        int t8 = t4 << 0 >>> 24 << 16;
                        int t9 = 0 | t4 << 8 >>> 8 | t4 << 8 >>> 24 << 24;
                        int t10 = (t9 >>> 24 << 24 | t9 << 16 >>> 16 | t8)
                                + ((t7 >>> 21 ^ t7 << 17) + (t7 >>> 18 ^ t7 << 20) - 2052469001);
                        for (int half = 0; half < 2; half++) {
                            int factor = 65521;
                            if (factor > 1) {
                                int modulus = 65536;
                                int rem = modulus;
                                int coef = 1;
                                int prevCoef = 0;
                                int nextRem;
                                for (; factor > 0; factor = nextRem) {
                                    int quotient = rem / factor;
                                    nextRem = rem % factor;
                                    int newCoef = prevCoef - quotient * coef;
                                    prevCoef = coef;
                                    coef = newCoef;
                                    rem = factor;
                                }
                                if (prevCoef < 0) {
                                    prevCoef += modulus;
                                }
                                factor = prevCoef;
                            }
                            int word;
                            if (half == 0) {
                                word = t7;
                            } else {
                                word = t10;
                            }
                            // 65521 * low - 919808895 is congruent to the low 16 bits modulo
                            // 65536.
                            int low = factor * ((word << 16 >>> 16) - -919808895) % 65536;
                            if (low < 0) {
                                low += 65536;
                            }
                            int mixed = word >>> 16 << 16 | low;
                            if (half == 0) {
                                t7 = mixed;
                            } else {
                                t10 = mixed;
                            }
                        }
                        // t11 to t13 rotate the 64-bit value with t7 low and t10 high left by 17,
                        // leaving t12 low and t13 high.
                        int t11 = t7 >>> 15;
                        int t12 = t7 << 17 | t10 >>> 15;
                        int t13 = t10 << 17 | t11;
                        // Inversion on t12 and t13.
                        for (int half = 0; half < 2; half++) {
                            int word;
                            if (half == 0) {
                                word = t12 >>> 16;
                            } else {
                                word = t13 << 8 >>> 16;
                            }
                            if (word > 1) {
                                int modulus = 65537;
                                int rem = modulus;
                                int coef = 1;
                                int prevCoef = 0;
                                int nextRem;
                                for (; word > 0; word = nextRem) {
                                    int quotient = rem / word;
                                    nextRem = rem % word;
                                    int newCoef = prevCoef - quotient * coef;
                                    prevCoef = coef;
                                    coef = newCoef;
                                    rem = word;
                                }
                                if (prevCoef < 0) {
                                    prevCoef += modulus;
                                }
                                word = prevCoef;
                            }
                            if (half == 0) {
                                t12 = t12 << 16 >>> 16 | word << 16;
                            } else {
                                t13 = t13 >>> 24 << 24 | t13 << 24 >>> 24 | word << 8;
                            }
                        }
                        // t14 rotates t12 left by 15 and t15 rotates t13 right by 6; t16 adds into
                        // t14 an amount derived only from t15.
                        int t14 = t12 << 15 | t12 >>> 17;
                        int t15 = t13 >>> 6 | t13 << 26;
                        int t16 = t14 + ((t15 >>> 11 ^ t15 << 20) + (t15 >>> 21 ^ t15 << 10) - 827775790);
                        // t17 to t19 rotate the 64-bit value with t16 low and t15 high right by
                        // 27, leaving t18 low and t19 high.
                        int t17 = t16 << 5;
                        int t18 = t16 >>> 27 | t15 << 5;
                        int t19 = t15 >>> 27 | t17;
                        // t20 and the new hi and lo exchange byte 1 of t18 with byte 2 of t19.
                        int t20 = t18 << 16 >>> 24 << 16;
                        hi = t18 >>> 16 << 16 | t18 << 24 >>> 24 | t19 << 8 >>> 24 << 8;
                        lo = t19 >>> 24 << 24 | t19 << 16 >>> 16 | t20;
                        for (int half = 0; half < 2; half++) {
                            // Same pattern as the 13399 case: 51893 exceeds 256, the first pass
                            // only swaps, and since 51893 is odd the result is its inverse modulo
                            // 256.
                            int factor = 51893;
                            if (factor > 1) {
                                int modulus = 256;
                                int rem = modulus;
                                int coef = 1;
                                int prevCoef = 0;
                                int nextRem;
                                for (; factor > 0; factor = nextRem) {
                                    int quotient = rem / factor;
                                    nextRem = rem % factor;
                                    int newCoef = prevCoef - quotient * coef;
                                    prevCoef = coef;
                                    coef = newCoef;
                                    rem = factor;
                                }
                                if (prevCoef < 0) {
                                    prevCoef += modulus;
                                }
                                factor = prevCoef;
                            }
                            int word;
                            if (half == 0) {
                                word = hi;
                            } else {
                                word = lo;
                            }
                            // 51893 * mid + 1311403374 is congruent to byte 1 modulo 256.
                            int mid = factor * ((word << 16 >>> 24) - 1311403374) % 256;
                            if (mid < 0) {
                                mid += 256;
                            }
                            int mixed = word >>> 16 << 16 | word << 24 >>> 24 | mid << 8;
                            if (half == 0) {
                                hi = mixed;
                            } else {
                                lo = mixed;
                            }
                        }
                    }
                case 4:
                    {
                        // Rounds 3 and 4 reach here; the case opens with an affine map on the low
                        // 16 bits of hi and lo.
                        for (int half = 0; half < 2; half++) {
                            int factor = 54907;
                            if (factor > 1) {
                                int modulus = 65536;
                                int rem = modulus;
                                int coef = 1;
                                int prevCoef = 0;
                                int nextRem;
                                for (; factor > 0; factor = nextRem) {
                                    int quotient = rem / factor;
                                    nextRem = rem % factor;
                                    int newCoef = prevCoef - quotient * coef;
                                    prevCoef = coef;
                                    coef = newCoef;
                                    rem = factor;
                                }
                                if (prevCoef < 0) {
                                    prevCoef += modulus;
                                }
                                factor = prevCoef;
                            }
                            int word;
                            if (half == 0) {
                                word = hi;
                            } else {
                                word = lo;
                            }
                            // 54907 * low - 1380367494 is congruent to the low 16 bits modulo
                            // 65536.
                            int low = factor * ((word << 16 >>> 16) - -1380367494) % 65536;
                            if (low < 0) {
                                low += 65536;
                            }
                            int mixed = word >>> 16 << 16 | low;
                            if (half == 0) {
                                hi = mixed;
                            } else {
                                lo = mixed;
                            }
                        }
                        // t3 rotates hi right by 8 and t4 rotates lo right by 15; t5 to t7 rotate
                        // the 64-bit value with t3 low and t4 high right by 6, and t7 subtracts
                        // from the new high an amount derived only from t6.
                        int t3 = hi >>> 8 | hi << 24;
                        int t4 = lo >>> 15 | lo << 17;
                        int t5 = t3 << 26;
                        int t6 = t3 >>> 6 | t4 << 26;
                        int t7 = (t4 >>> 6 | t5) - ((t6 << 17 ^ t6 >>> 18) + t6 ^ 0x9e35bf82);
                        // t8 to t10 exchange byte 0 of t6 with byte 1 of t7.
                        int t8 = t6 << 24 >>> 24 << 8;
                        int t9 = t6 >>> 8 << 8 | 0 | t7 << 16 >>> 24 << 0;
                        int t10 = t7 >>> 16 << 16 | t7 << 24 >>> 24 | t8;
                        // t11 swaps bytes 0 and 3 of t9; t12 to t14 swap bytes 2 and 3 of t10.
                        int t11 = 0 | (t9 >>> 8 << 8 | 0 | t9 << 0 >>> 24 << 0) << 8 >>> 8 | t9 << 24 >>> 24 << 24;
                        int t12 = t10 << 0 >>> 24 << 16;
                        int t13 = 0 | t10 << 8 >>> 8 | t10 << 8 >>> 24 << 24;
                        int t14 = t13 >>> 24 << 24 | t13 << 16 >>> 16 | t12;
                        // t15 rotates t11 left by 20 and t16 rotates t14 left by 2; t17 subtracts
                        // from t15 an amount derived only from t16.
                        int t15 = t11 << 20 | t11 >>> 12;
                        int t16 = t14 >>> 30 | t14 << 2;
                        int t17 = t15 - ((t16 << 21 ^ t16 >>> 22) + t16 ^ 0x34227d61);
                        // t18 to t20 rotate the 64-bit value with t17 low and t16 high right by
                        // 25, leaving t19 low and t20 high.
                        int t18 = t17 << 7;
                        int t19 = t17 >>> 25 | t16 << 7;
                        int t20 = t16 >>> 25 | t18;
                        // Inversion on t19 and t20.
                        for (int half = 0; half < 2; half++) {
                            int word;
                            if (half == 0) {
                                word = t19 >>> 16;
                            } else {
                                word = t20 << 8 >>> 16;
                            }
                            if (word > 1) {
                                int modulus = 65537;
                                int rem = modulus;
                                int coef = 1;
                                int prevCoef = 0;
                                int nextRem;
                                for (; word > 0; word = nextRem) {
                                    int quotient = rem / word;
                                    nextRem = rem % word;
                                    int newCoef = prevCoef - quotient * coef;
                                    prevCoef = coef;
                                    coef = newCoef;
                                    rem = word;
                                }
                                if (prevCoef < 0) {
                                    prevCoef += modulus;
                                }
                                word = prevCoef;
                            }
                            if (half == 0) {
                                t19 = t19 << 16 >>> 16 | word << 16;
                            } else {
                                t20 = t20 >>> 24 << 24 | t20 << 24 >>> 24 | word << 8;
                            }
                        }
                        // t21 and the new hi and lo exchange byte 1 of t19 with byte 0 of t20.
                        int t21 = t19 << 16 >>> 24 << 0;
                        hi = t19 >>> 16 << 16 | t19 << 24 >>> 24 | t20 << 24 >>> 24 << 8;
                        lo = t20 >>> 8 << 8 | 0 | t21;
                    }
                case 5:
                    {
                        // t3 to t5 exchange byte 0 of hi with byte 3 of lo.
                        int t3 = hi << 24 >>> 24 << 24;
                        int t4 = hi >>> 8 << 8 | 0 | lo << 0 >>> 24 << 0;
                        int t5 = 0 | lo << 8 >>> 8 | t3;
                        // t6 to t8 rotate the 64-bit value with t4 low and t5 high left by 4,
                        // leaving t7 low and t8 high.
                        int t6 = t4 >>> 28;
                        int t7 = t4 << 4 | t5 >>> 28;
                        int t8 = t5 << 4 | t6;
                        // t9 to t11 swap bytes 1 and 3 of t7: t10 = [b1 b2 b1 b0], then t11 puts
                        // the old byte 3 into byte 1.
                        int t9 = t7 << 0 >>> 24 << 8;
                        int t10 = 0 | t7 << 8 >>> 8 | t7 << 16 >>> 24 << 24;
                        int t11 = t10 >>> 16 << 16 | t10 << 24 >>> 24 | t9;
                        // The first operand is t8 with bytes 0 and 3 swapped, as for t26 in case
                        // 2; an amount derived only from t11 is added to it.
                        int t12 = (0 | (t8 >>> 8 << 8 | 0 | t8 << 0 >>> 24 << 0) << 8 >>> 8 | t8 << 24 >>> 24 << 24)
                                + ((t11 >>> 26 ^ t11 << 23) + (t11 >>> 24 ^ t11 << 25) ^ (0x9dfc51e1 ^ t11 ^ 0x37237bf6));
                        for (int half = 0; half < 2; half++) {
                            int factor = 54907;
                            if (factor > 1) {
                                int modulus = 65536;
                                int rem = modulus;
                                int coef = 1;
                                int prevCoef = 0;
                                int nextRem;
                                for (; factor > 0; factor = nextRem) {
                                    int quotient = rem / factor;
                                    nextRem = rem % factor;
                                    int newCoef = prevCoef - quotient * coef;
                                    prevCoef = coef;
                                    coef = newCoef;
                                    rem = factor;
                                }
                                if (prevCoef < 0) {
                                    prevCoef += modulus;
                                }
                                factor = prevCoef;
                            }
                            int word;
                            if (half == 0) {
                                word = t11;
                            } else {
                                word = t12;
                            }
                            // 54907 * low - 1095128169 is congruent to the low 16 bits modulo
                            // 65536.
                            int low = factor * ((word << 16 >>> 16) - -1095128169) % 65536;
                            if (low < 0) {
                                low += 65536;
                            }
                            int mixed = word >>> 16 << 16 | low;
                            if (half == 0) {
                                t11 = mixed;
                            } else {
                                t12 = mixed;
                            }
                        }
                        // Inversion on the same two words the affine map just changed.
                        for (int half = 0; half < 2; half++) {
                            int word;
                            if (half == 0) {
                                word = t11 >>> 16;
                            } else {
                                word = t12 << 8 >>> 16;
                            }
                            if (word > 1) {
                                int modulus = 65537;
                                int rem = modulus;
                                int coef = 1;
                                int prevCoef = 0;
                                int nextRem;
                                for (; word > 0; word = nextRem) {
                                    int quotient = rem / word;
                                    nextRem = rem % word;
                                    int newCoef = prevCoef - quotient * coef;
                                    prevCoef = coef;
                                    coef = newCoef;
                                    rem = word;
                                }
                                if (prevCoef < 0) {
                                    prevCoef += modulus;
                                }
                                word = prevCoef;
                            }
                            if (half == 0) {
                                t11 = t11 << 16 >>> 16 | word << 16;
                            } else {
                                t12 = t12 >>> 24 << 24 | t12 << 24 >>> 24 | word << 8;
                            }
                        }
                        // t13 to t15 swap bytes 0 and 1 of t11; t16 to t18 swap bytes 0 and 2 of
                        // t12.
                        int t13 = t11 << 24 >>> 24 << 8;
                        int t14 = t11 >>> 8 << 8 | 0 | t11 << 16 >>> 24 << 0;
                        int t15 = t14 >>> 16 << 16 | t14 << 24 >>> 24 | t13;
                        int t16 = t12 << 24 >>> 24 << 16;
                        int t17 = t12 >>> 8 << 8 | 0 | t12 << 8 >>> 24 << 0;
                        int t18 = t17 >>> 24 << 24 | t17 << 16 >>> 16 | t16;
                        // Adds into t15 an amount derived only from t18, which is kept.
                        int t19 = t15 + ((t18 >>> 20 ^ t18 << 14) + (t18 >>> 15 ^ t18 << 19)
                                ^ (0x332e7e36 ^ t18 ^ 0x7ccd3b6b));
                        // t20 to t22 rotate the 64-bit value with t19 low and t18 high left by 20,
                        // leaving t21 low and t22 high.
                        int t20 = t19 >>> 12;
                        int t21 = t19 << 20 | t18 >>> 12;
                        int t22 = t18 << 20 | t20;
                        // Inversion on t21 and t22.
                        for (int half = 0; half < 2; half++) {
                            int word;
                            if (half == 0) {
                                word = t21 >>> 16;
                            } else {
                                word = t22 << 8 >>> 16;
                            }
                            if (word > 1) {
                                int modulus = 65537;
                                int rem = modulus;
                                int coef = 1;
                                int prevCoef = 0;
                                int nextRem;
                                for (; word > 0; word = nextRem) {
                                    int quotient = rem / word;
                                    nextRem = rem % word;
                                    int newCoef = prevCoef - quotient * coef;
                                    prevCoef = coef;
                                    coef = newCoef;
                                    rem = word;
                                }
                                if (prevCoef < 0) {
                                    prevCoef += modulus;
                                }
                                word = prevCoef;
                            }
                            if (half == 0) {
                                t21 = t21 << 16 >>> 16 | word << 16;
                            } else {
                                t22 = t22 >>> 24 << 24 | t22 << 24 >>> 24 | word << 8;
                            }
                        }
                        for (int half = 0; half < 2; half++) {
                            int factor = 13399;
                            if (factor > 1) {
                                int modulus = 256;
                                int rem = modulus;
                                int coef = 1;
                                int prevCoef = 0;
                                int nextRem;
                                for (; factor > 0; factor = nextRem) {
                                    int quotient = rem / factor;
                                    nextRem = rem % factor;
                                    int newCoef = prevCoef - quotient * coef;
                                    prevCoef = coef;
                                    coef = newCoef;
                                    rem = factor;
                                }
                                if (prevCoef < 0) {
                                    prevCoef += modulus;
                                }
                                factor = prevCoef;
                            }
                            int word;
                            if (half == 0) {
                                word = t21;
                            } else {
                                word = t22;
                            }
                            // 13399 * mid - 3504657 is congruent to byte 1 modulo 256.
                            int mid = factor * ((word << 16 >>> 24) - -3504657) % 256;
                            if (mid < 0) {
                                mid += 256;
                            }
                            int mixed = word >>> 16 << 16 | word << 24 >>> 24 | mid << 8;
                            if (half == 0) {
                                t21 = mixed;
                            } else {
                                t22 = mixed;
                            }
                        }
                        // t23 and the new hi and lo exchange byte 1 between t21 and t22.
                        int t23 = t21 << 16 >>> 24 << 8;
                        hi = t21 >>> 16 << 16 | t21 << 24 >>> 24 | t22 << 16 >>> 24 << 8;
                        lo = t22 >>> 16 << 16 | t22 << 24 >>> 24 | t23;
                        // Ends the chain started at rounds 3, 4 or 5.
                        break;
                    }
                default:
                    break;
            }
        }

        // Writes hi and lo back little-endian, mirroring how they were read, so output[0] gets the
        // lowest byte of hi.
        output[0] = (byte) hi;
        output[1] = (byte) (hi >>> 8);
        output[2] = (byte) (hi >>> 16);
        output[3] = (byte) (hi >>> 24);
        output[4] = (byte) lo;
        output[5] = (byte) (lo >>> 8);
        output[6] = (byte) (lo >>> 16);
        output[7] = (byte) (lo >>> 24);
    }
}
