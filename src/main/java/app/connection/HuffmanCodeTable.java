/*
 * Holds a fixed table of 257 bit codes, one HuffmanEntry per symbol 0 through 256, and hands out
 * copies of it through getCodeTable. Entries are listed in symbol order, so a symbol can be found
 * by index instead of by search. Each entry pairs a code value with its bit length, from 5 to 30
 * bits. The private array is never reassigned or handed out directly, so its contents stay as
 * initialised for the life of the instance.
 */
package app.connection;

/**
 * Huffman符号表
 *
 */
public class HuffmanCodeTable {
    /**
     * Huffman码表条目
     *
     */
    public static class HuffmanEntry {
        /**
         * Symbol this code stands for, 0 to 256 in this table; every entry's symbol equals its own
         * index in codeTable.
         */
        public final int symbol;
        /**
         * Bit pattern right-aligned in the low length bits, with leading zeros implied up to that
         * length: 0x3f8 with length 10 is 1111111000, and 0x3 with length 5 (symbol 97) is 00011,
         * so input bits that start 00011 match symbol 97. The widest value, 0x3fffffff for symbol
         * 256, needs thirty bits, so every code stays positive in an int and the (int) casts in
         * the table leave the values unchanged.
         */
        public final int code;
        /**
         * Number of significant bits in code, between 5 and 30 here. At both ends of the table,
         * codes of one length run consecutively and the first code of a length is one past the
         * last shorter code, shifted left by the difference: the ten 5-bit codes are 0x0 to 0x9,
         * (0x9 + 1) << 1 = 0x14 opens the 6-bit codes ending at 0x2d, and (0x2d + 1) << 1 = 0x5c
         * opens the 7-bit ones. With no 29-bit codes, the last 28-bit code 0xffffffe gives
         * (0xffffffe + 1) << 2 = 0x3ffffffc, first of the four 30-bit codes that end in all ones.
         */
        public final int length;

        /**
         * Stores the three values as given without checking them, so the table's consistency,
         * symbol equal to index and code fitting in length bits, rests on the literal values in
         * codeTable.
         */
        public HuffmanEntry(int symbol, int code, int length) {
            // The fields are final and set only here, so an entry cannot change after construction
            // and can be shared between copies of the table.
            this.symbol = symbol;
            this.code = code;
            this.length = length;
        }
    };

    /**
     * Set to 5, which is also the shortest length of any entry (the ten codes for symbols 48, 49,
     * 50, 97, 99, 101, 105, 111, 115 and 116), so no code in the table is shorter than ROOT_BITS
     * bits. It is public and static, so it can be read without an instance.
     */
    public static final int ROOT_BITS = 5;

    /**
     * 符号码表
     *
     */
    private HuffmanEntry codeTable[] = {new HuffmanEntry(0, (int) 0x1ff8, 13),
            new HuffmanEntry(1, (int) 0x7fffd8, 23), new HuffmanEntry(2, (int) 0xfffffe2, 28),
            new HuffmanEntry(3, (int) 0xfffffe3, 28), new HuffmanEntry(4, (int) 0xfffffe4, 28),
            new HuffmanEntry(5, (int) 0xfffffe5, 28), new HuffmanEntry(6, (int) 0xfffffe6, 28),
            new HuffmanEntry(7, (int) 0xfffffe7, 28), new HuffmanEntry(8, (int) 0xfffffe8, 28),
            new HuffmanEntry(9, (int) 0xffffea, 24), new HuffmanEntry(10, (int) 0x3ffffffc, 30),
            new HuffmanEntry(11, (int) 0xfffffe9, 28), new HuffmanEntry(12, (int) 0xfffffea, 28),
            new HuffmanEntry(13, (int) 0x3ffffffd, 30), new HuffmanEntry(14, (int) 0xfffffeb, 28),
            new HuffmanEntry(15, (int) 0xfffffec, 28), new HuffmanEntry(16, (int) 0xfffffed, 28),
            new HuffmanEntry(17, (int) 0xfffffee, 28), new HuffmanEntry(18, (int) 0xfffffef, 28),
            new HuffmanEntry(19, (int) 0xffffff0, 28), new HuffmanEntry(20, (int) 0xffffff1, 28),
            new HuffmanEntry(21, (int) 0xffffff2, 28), new HuffmanEntry(22, (int) 0x3ffffffe, 30),
            new HuffmanEntry(23, (int) 0xffffff3, 28), new HuffmanEntry(24, (int) 0xffffff4, 28),
            new HuffmanEntry(25, (int) 0xffffff5, 28), new HuffmanEntry(26, (int) 0xffffff6, 28),
            new HuffmanEntry(27, (int) 0xffffff7, 28), new HuffmanEntry(28, (int) 0xffffff8, 28),
            new HuffmanEntry(29, (int) 0xffffff9, 28), new HuffmanEntry(30, (int) 0xffffffa, 28),
            new HuffmanEntry(31, (int) 0xffffffb, 28), new HuffmanEntry(32, (int) 0x14, 6),
            new HuffmanEntry(33, (int) 0x3f8, 10), new HuffmanEntry(34, (int) 0x3f9, 10),
            new HuffmanEntry(35, (int) 0xffa, 12), new HuffmanEntry(36, (int) 0x1ff9, 13),
            new HuffmanEntry(37, (int) 0x15, 6), new HuffmanEntry(38, (int) 0xf8, 8),
            new HuffmanEntry(39, (int) 0x7fa, 11), new HuffmanEntry(40, (int) 0x3fa, 10),
            new HuffmanEntry(41, (int) 0x3fb, 10), new HuffmanEntry(42, (int) 0xf9, 8),
            new HuffmanEntry(43, (int) 0x7fb, 11), new HuffmanEntry(44, (int) 0xfa, 8),
            new HuffmanEntry(45, (int) 0x16, 6), new HuffmanEntry(46, (int) 0x17, 6),
            new HuffmanEntry(47, (int) 0x18, 6), new HuffmanEntry(48, (int) 0x0, 5),
            new HuffmanEntry(49, (int) 0x1, 5), new HuffmanEntry(50, (int) 0x2, 5),
            new HuffmanEntry(51, (int) 0x19, 6), new HuffmanEntry(52, (int) 0x1a, 6),
            new HuffmanEntry(53, (int) 0x1b, 6), new HuffmanEntry(54, (int) 0x1c, 6),
            new HuffmanEntry(55, (int) 0x1d, 6), new HuffmanEntry(56, (int) 0x1e, 6),
            new HuffmanEntry(57, (int) 0x1f, 6), new HuffmanEntry(58, (int) 0x5c, 7),
            new HuffmanEntry(59, (int) 0xfb, 8), new HuffmanEntry(60, (int) 0x7ffc, 15),
            new HuffmanEntry(61, (int) 0x20, 6), new HuffmanEntry(62, (int) 0xffb, 12),
            new HuffmanEntry(63, (int) 0x3fc, 10), new HuffmanEntry(64, (int) 0x1ffa, 13),
            new HuffmanEntry(65, (int) 0x21, 6), new HuffmanEntry(66, (int) 0x5d, 7),
            new HuffmanEntry(67, (int) 0x5e, 7), new HuffmanEntry(68, (int) 0x5f, 7),
            new HuffmanEntry(69, (int) 0x60, 7), new HuffmanEntry(70, (int) 0x61, 7),
            new HuffmanEntry(71, (int) 0x62, 7), new HuffmanEntry(72, (int) 0x63, 7),
            new HuffmanEntry(73, (int) 0x64, 7), new HuffmanEntry(74, (int) 0x65, 7),
            new HuffmanEntry(75, (int) 0x66, 7), new HuffmanEntry(76, (int) 0x67, 7),
            new HuffmanEntry(77, (int) 0x68, 7), new HuffmanEntry(78, (int) 0x69, 7),
            new HuffmanEntry(79, (int) 0x6a, 7), new HuffmanEntry(80, (int) 0x6b, 7),
            new HuffmanEntry(81, (int) 0x6c, 7), new HuffmanEntry(82, (int) 0x6d, 7),
            new HuffmanEntry(83, (int) 0x6e, 7), new HuffmanEntry(84, (int) 0x6f, 7),
            new HuffmanEntry(85, (int) 0x70, 7), new HuffmanEntry(86, (int) 0x71, 7),
            new HuffmanEntry(87, (int) 0x72, 7), new HuffmanEntry(88, (int) 0xfc, 8),
            new HuffmanEntry(89, (int) 0x73, 7), new HuffmanEntry(90, (int) 0xfd, 8),
            new HuffmanEntry(91, (int) 0x1ffb, 13), new HuffmanEntry(92, (int) 0x7fff0, 19),
            new HuffmanEntry(93, (int) 0x1ffc, 13), new HuffmanEntry(94, (int) 0x3ffc, 14),
            new HuffmanEntry(95, (int) 0x22, 6), new HuffmanEntry(96, (int) 0x7ffd, 15),
            new HuffmanEntry(97, (int) 0x3, 5), new HuffmanEntry(98, (int) 0x23, 6),
            new HuffmanEntry(99, (int) 0x4, 5), new HuffmanEntry(100, (int) 0x24, 6),
            new HuffmanEntry(101, (int) 0x5, 5), new HuffmanEntry(102, (int) 0x25, 6),
            new HuffmanEntry(103, (int) 0x26, 6), new HuffmanEntry(104, (int) 0x27, 6),
            new HuffmanEntry(105, (int) 0x6, 5), new HuffmanEntry(106, (int) 0x74, 7),
            new HuffmanEntry(107, (int) 0x75, 7), new HuffmanEntry(108, (int) 0x28, 6),
            new HuffmanEntry(109, (int) 0x29, 6), new HuffmanEntry(110, (int) 0x2a, 6),
            new HuffmanEntry(111, (int) 0x7, 5), new HuffmanEntry(112, (int) 0x2b, 6),
            new HuffmanEntry(113, (int) 0x76, 7), new HuffmanEntry(114, (int) 0x2c, 6),
            new HuffmanEntry(115, (int) 0x8, 5), new HuffmanEntry(116, (int) 0x9, 5),
            new HuffmanEntry(117, (int) 0x2d, 6), new HuffmanEntry(118, (int) 0x77, 7),
            new HuffmanEntry(119, (int) 0x78, 7), new HuffmanEntry(120, (int) 0x79, 7),
            new HuffmanEntry(121, (int) 0x7a, 7), new HuffmanEntry(122, (int) 0x7b, 7),
            new HuffmanEntry(123, (int) 0x7ffe, 15), new HuffmanEntry(124, (int) 0x7fc, 11),
            new HuffmanEntry(125, (int) 0x3ffd, 14), new HuffmanEntry(126, (int) 0x1ffd, 13),
            new HuffmanEntry(127, (int) 0xffffffc, 28), new HuffmanEntry(128, (int) 0xfffe6, 20),
            new HuffmanEntry(129, (int) 0x3fffd2, 22), new HuffmanEntry(130, (int) 0xfffe7, 20),
            new HuffmanEntry(131, (int) 0xfffe8, 20), new HuffmanEntry(132, (int) 0x3fffd3, 22),
            new HuffmanEntry(133, (int) 0x3fffd4, 22), new HuffmanEntry(134, (int) 0x3fffd5, 22),
            new HuffmanEntry(135, (int) 0x7fffd9, 23), new HuffmanEntry(136, (int) 0x3fffd6, 22),
            new HuffmanEntry(137, (int) 0x7fffda, 23), new HuffmanEntry(138, (int) 0x7fffdb, 23),
            new HuffmanEntry(139, (int) 0x7fffdc, 23), new HuffmanEntry(140, (int) 0x7fffdd, 23),
            new HuffmanEntry(141, (int) 0x7fffde, 23), new HuffmanEntry(142, (int) 0xffffeb, 24),
            new HuffmanEntry(143, (int) 0x7fffdf, 23), new HuffmanEntry(144, (int) 0xffffec, 24),
            new HuffmanEntry(145, (int) 0xffffed, 24), new HuffmanEntry(146, (int) 0x3fffd7, 22),
            new HuffmanEntry(147, (int) 0x7fffe0, 23), new HuffmanEntry(148, (int) 0xffffee, 24),
            new HuffmanEntry(149, (int) 0x7fffe1, 23), new HuffmanEntry(150, (int) 0x7fffe2, 23),
            new HuffmanEntry(151, (int) 0x7fffe3, 23), new HuffmanEntry(152, (int) 0x7fffe4, 23),
            new HuffmanEntry(153, (int) 0x1fffdc, 21), new HuffmanEntry(154, (int) 0x3fffd8, 22),
            new HuffmanEntry(155, (int) 0x7fffe5, 23), new HuffmanEntry(156, (int) 0x3fffd9, 22),
            new HuffmanEntry(157, (int) 0x7fffe6, 23), new HuffmanEntry(158, (int) 0x7fffe7, 23),
            new HuffmanEntry(159, (int) 0xffffef, 24), new HuffmanEntry(160, (int) 0x3fffda, 22),
            new HuffmanEntry(161, (int) 0x1fffdd, 21), new HuffmanEntry(162, (int) 0xfffe9, 20),
            new HuffmanEntry(163, (int) 0x3fffdb, 22), new HuffmanEntry(164, (int) 0x3fffdc, 22),
            new HuffmanEntry(165, (int) 0x7fffe8, 23), new HuffmanEntry(166, (int) 0x7fffe9, 23),
            new HuffmanEntry(167, (int) 0x1fffde, 21), new HuffmanEntry(168, (int) 0x7fffea, 23),
            new HuffmanEntry(169, (int) 0x3fffdd, 22), new HuffmanEntry(170, (int) 0x3fffde, 22),
            new HuffmanEntry(171, (int) 0xfffff0, 24), new HuffmanEntry(172, (int) 0x1fffdf, 21),
            new HuffmanEntry(173, (int) 0x3fffdf, 22), new HuffmanEntry(174, (int) 0x7fffeb, 23),
            new HuffmanEntry(175, (int) 0x7fffec, 23), new HuffmanEntry(176, (int) 0x1fffe0, 21),
            new HuffmanEntry(177, (int) 0x1fffe1, 21), new HuffmanEntry(178, (int) 0x3fffe0, 22),
            new HuffmanEntry(179, (int) 0x1fffe2, 21), new HuffmanEntry(180, (int) 0x7fffed, 23),
            new HuffmanEntry(181, (int) 0x3fffe1, 22), new HuffmanEntry(182, (int) 0x7fffee, 23),
            new HuffmanEntry(183, (int) 0x7fffef, 23), new HuffmanEntry(184, (int) 0xfffea, 20),
            new HuffmanEntry(185, (int) 0x3fffe2, 22), new HuffmanEntry(186, (int) 0x3fffe3, 22),
            new HuffmanEntry(187, (int) 0x3fffe4, 22), new HuffmanEntry(188, (int) 0x7ffff0, 23),
            new HuffmanEntry(189, (int) 0x3fffe5, 22), new HuffmanEntry(190, (int) 0x3fffe6, 22),
            new HuffmanEntry(191, (int) 0x7ffff1, 23), new HuffmanEntry(192, (int) 0x3ffffe0, 26),
            new HuffmanEntry(193, (int) 0x3ffffe1, 26), new HuffmanEntry(194, (int) 0xfffeb, 20),
            new HuffmanEntry(195, (int) 0x7fff1, 19), new HuffmanEntry(196, (int) 0x3fffe7, 22),
            new HuffmanEntry(197, (int) 0x7ffff2, 23), new HuffmanEntry(198, (int) 0x3fffe8, 22),
            new HuffmanEntry(199, (int) 0x1ffffec, 25), new HuffmanEntry(200, (int) 0x3ffffe2, 26),
            new HuffmanEntry(201, (int) 0x3ffffe3, 26), new HuffmanEntry(202, (int) 0x3ffffe4, 26),
            new HuffmanEntry(203, (int) 0x7ffffde, 27), new HuffmanEntry(204, (int) 0x7ffffdf, 27),
            new HuffmanEntry(205, (int) 0x3ffffe5, 26), new HuffmanEntry(206, (int) 0xfffff1, 24),
            new HuffmanEntry(207, (int) 0x1ffffed, 25), new HuffmanEntry(208, (int) 0x7fff2, 19),
            new HuffmanEntry(209, (int) 0x1fffe3, 21), new HuffmanEntry(210, (int) 0x3ffffe6, 26),
            new HuffmanEntry(211, (int) 0x7ffffe0, 27), new HuffmanEntry(212, (int) 0x7ffffe1, 27),
            new HuffmanEntry(213, (int) 0x3ffffe7, 26), new HuffmanEntry(214, (int) 0x7ffffe2, 27),
            new HuffmanEntry(215, (int) 0xfffff2, 24), new HuffmanEntry(216, (int) 0x1fffe4, 21),
            new HuffmanEntry(217, (int) 0x1fffe5, 21), new HuffmanEntry(218, (int) 0x3ffffe8, 26),
            new HuffmanEntry(219, (int) 0x3ffffe9, 26), new HuffmanEntry(220, (int) 0xffffffd, 28),
            new HuffmanEntry(221, (int) 0x7ffffe3, 27), new HuffmanEntry(222, (int) 0x7ffffe4, 27),
            new HuffmanEntry(223, (int) 0x7ffffe5, 27), new HuffmanEntry(224, (int) 0xfffec, 20),
            new HuffmanEntry(225, (int) 0xfffff3, 24), new HuffmanEntry(226, (int) 0xfffed, 20),
            new HuffmanEntry(227, (int) 0x1fffe6, 21), new HuffmanEntry(228, (int) 0x3fffe9, 22),
            new HuffmanEntry(229, (int) 0x1fffe7, 21), new HuffmanEntry(230, (int) 0x1fffe8, 21),
            new HuffmanEntry(231, (int) 0x7ffff3, 23), new HuffmanEntry(232, (int) 0x3fffea, 22),
            new HuffmanEntry(233, (int) 0x3fffeb, 22), new HuffmanEntry(234, (int) 0x1ffffee, 25),
            new HuffmanEntry(235, (int) 0x1ffffef, 25), new HuffmanEntry(236, (int) 0xfffff4, 24),
            new HuffmanEntry(237, (int) 0xfffff5, 24), new HuffmanEntry(238, (int) 0x3ffffea, 26),
            new HuffmanEntry(239, (int) 0x7ffff4, 23), new HuffmanEntry(240, (int) 0x3ffffeb, 26),
            new HuffmanEntry(241, (int) 0x7ffffe6, 27), new HuffmanEntry(242, (int) 0x3ffffec, 26),
            new HuffmanEntry(243, (int) 0x3ffffed, 26), new HuffmanEntry(244, (int) 0x7ffffe7, 27),
            new HuffmanEntry(245, (int) 0x7ffffe8, 27), new HuffmanEntry(246, (int) 0x7ffffe9, 27),
            new HuffmanEntry(247, (int) 0x7ffffea, 27), new HuffmanEntry(248, (int) 0x7ffffeb, 27),
            new HuffmanEntry(249, (int) 0xffffffe, 28), new HuffmanEntry(250, (int) 0x7ffffec, 27),
            new HuffmanEntry(251, (int) 0x7ffffed, 27), new HuffmanEntry(252, (int) 0x7ffffee, 27),
            new HuffmanEntry(253, (int) 0x7ffffef, 27), new HuffmanEntry(254, (int) 0x7fffff0, 27),
            new HuffmanEntry(255, (int) 0x3ffffee, 26), new HuffmanEntry(256, (int) 0x3fffffff, 30)};

    /**
     * 返回Huffman符号表
     *
     * @return Huffman符号表
     */
    public HuffmanEntry[] getCodeTable() {
        // clone copies only the array: each caller gets a fresh 257-slot array it may reorder or
        // overwrite without touching this table, while the HuffmanEntry objects themselves are
        // shared, which their final fields allow. Each call allocates a new array, so a caller
        // doing many lookups can keep one copy instead of calling again.
        return codeTable.clone();
    }

};
