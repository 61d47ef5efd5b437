/*
 * Keeps header name/value pairs in a fixed byte buffer, with a table ordered newest first and
 * entry objects drawn from a fixed pool that cycles through a free list, the live table and an
 * evicted list. insert copies bytes at the size cursor and shifts the table. When space runs
 * short, the oldest entries' bytes are copied into a caller-supplied header buffer and the
 * remaining bytes are compacted to offset 0, while those entries stay findable. resetState later
 * returns moved and evicted entries to the free list and rewinds the header buffer. Failures
 * return null or false, leaving a code in errorCode and, for insert, a check number in
 * codeLocation.
 */
package qhs.connection;

import java.util.ArrayList;

import qhs.codec.Codec;

public class DynamicTable implements Codec
{
	// 通用头域名称最大长度。
	public static final int headerNameMaxLength = 100;
	/**
	 * Default pool size, and so the most entries, used by the one-argument constructor.
	 */
	public static final int headerDefaultMaxCount = 50;
	// 默认头域缓存大小。
	public static final int headerTableDefaultSize = 4096;

	private static void _ReadMe()
	{
	}

	/**
	 * One name/value pair, held as half-open offsets into data. data is the table buffer, or the
	 * header buffer once the entry has been moved. index is its position in the table, with 0 the
	 * newest. entrySize is the name length plus the value length plus the 32-byte overhead.
	 */
	public static class Entry implements Codec.Transform
	{
		private int index;
		private int nameStart;
		private int nameEnd;
		private int valueStart;
		private int valueEnd;
		private boolean inHeaderBuffer;
		private byte[] data;
		private int entrySize;

		public Entry()
		{
			index = 0;
			nameStart = 0;
			nameEnd = 0;
			valueStart = 0;
			valueEnd = 0;
			inHeaderBuffer = false;
			data = null;
			entrySize = 0;
		}

		@Override
		public int getSize()
		{
			return entrySize;
		}

		@Override
		public int getValueLength()
		{
			return valueEnd - valueStart;
		}

		@Override
		public int getNameLength()
		{
			return nameEnd - nameStart;
		}

		@Override
		public boolean isInHeaderBuffer()
		{
			return inHeaderBuffer;
		}

		@Override
		// 如果源数据大小不等于值的大小，则返回假。
		public boolean valueEquals(byte[] source)
		{
			int length = valueEnd - valueStart;
			if (length != source.length) {
				return false;
			}
			for (int i = 0; i < length; i++) {
				if (source[i] != data[valueStart + i]) {
					return false;
				}
			}
			return true;
		}

		@Override
		public boolean hasValue()
		{
			return 0 < getValueLength();
		}

		@Override
		public int getIndex()
		{
			return index;
		}

		/**
		 * Returns the offset just past the last byte written, or -5 without writing when start is
		 * negative or the value would not fit; e.g. a 6-byte value at start 10 needs length 16 and
		 * returns 16.
		 */
		@Override
		public int copyValue(byte[] input, int start)
		{
			int length = valueEnd - valueStart;
			if (start < 0 || input.length < start + length) {
				return -5;
			}
			int k = start;
			for (int i = 0; i < length; i++) {
				input[k++] = data[valueStart + i];
			}
			return k;
		}

		@Override
		public byte[] getValue()
		{
			int length = valueEnd - valueStart;
			byte[] output = new byte[length];
			for (int i = 0; i < length; i++) {
				output[i] = data[valueStart + i];
			}
			return output;
		}

		@Override
		// 如果源数据大小不等于键的大小，则返回假。
		public boolean nameEquals(byte[] source)
		{
			int length = nameEnd - nameStart;
			if (length != source.length) {
				return false;
			}
			for (int i = 0; i < length; i++) {
				if (source[i] != data[nameStart + i]) {
					return false;
				}
			}
			return true;
		}

		/**
		 * Same contract as copyValue, applied to the name bytes.
		 */
		@Override
		public int copyName(byte[] output, int start)
		{
			int length = nameEnd - nameStart;
			if (start < 0 || output.length < start + length) {
				return -5;
			}
			int k = start;
			for (int i = 0; i < length; i++) {
				output[k++] = data[nameStart + i];
			}
			return k;
		}

		@Override
		public byte[] getName()
		{
			int length = nameEnd - nameStart;
			byte[] key = new byte[length];
			for (int i = 0; i < length; i++) {
				key[i] = data[nameStart + i];
			}
			return key;
		}
	}

	/**
	 * Holds the bytes of live entries not yet moved, from offset 0 up to size, with a 32-byte gap
	 * after each entry.
	 */
	private final byte[] buffer;
	/**
	 * Must be set before an insert needs room, since moveToHeaderBuffer reads its length; filled
	 * from 0 up to headerBufferLength until resetState rewinds it.
	 */
	private byte[] headerBuffer;
	/**
	 * Every Entry ever used; each should sit in exactly one of freeEntries, table[0..count) and
	 * evictedEntries[0..evictedCount).
	 */
	private final Entry[] entryPool;
	/**
	 * Live entries, index 0 newest; entries moved to the header buffer form a tail at the oldest
	 * end.
	 */
	private final Entry[] table;
	/**
	 * Entries dropped when an oversized insert emptied the table, held until resetState frees
	 * them.
	 */
	private final Entry[] evictedEntries;
	private final ArrayList<Entry> freeEntries;
	/**
	 * Per-entry cost added to name and value lengths; insert also leaves this many unused bytes
	 * after each entry.
	 */
	private final int entryOverhead = 32;
	private int errorCode;
	private int count;
	private int evictedCount;
	private int capacity;
	private int maxSize;
	/**
	 * Both the write offset for the next insert and the occupied size, since each entry takes its
	 * bytes plus the overhead gap.
	 */
	private int size;
	private int headerBufferLength;

	// 允许的最大容量。
	// 0 <= result && result <= getBufferSize().
	@Override
	public int getMaxSize()
	{
		return maxSize;
	}

	// 设置允许的最大尺寸
	public boolean setMaxSize(int maxSize)
	{
		// Accepts 0 up to the buffer length. Shrinking below capacity first trims entries via
		// setCapacity, which still checks against the old, larger maxSize.
		if (maxSize < 0 || buffer.length < maxSize) {
			return false;
		}
		if (maxSize < this.capacity) {
			setCapacity(maxSize);
		}
		this.maxSize = maxSize;
		return true;
	}

	@Override
	public void setHeaderBuffer(byte[] headerBuffer)
	{
		this.headerBuffer = headerBuffer;
	}

	@Override
	public byte[] getHeaderBuffer()
	{
		return headerBuffer;
	}

	// 缓存的实际容量（以字节为单位）。
	// 0 <= result && result <= getMaxSize().
	@Override
	public int getCapacity()
	{
		return capacity;
	}

	// 实际输入的容量。
	@Override
	public int getBufferSize()
	{
		return buffer.length;
	}

	// 实际辅助输入（键/值）的容量（以条目为单位）。
	@Override
	public int getMaxEntryCount()
	{
		return entryPool.length;
	}

	// 可用的空闲条目个数。
	public int getFreeCount()
	{
		return freeEntries.size();
	}

	public boolean isConsistent()
	{
		// 条目是否有层叠？
		// 条目是否遗漏？
		boolean[] flags = new boolean[entryPool.length];
		for (int i = 0; i < flags.length; i++) {
			flags[i] = false;
		}
		// Each pool entry must be seen exactly once: a second sighting returns false here, and an
		// unseen one fails the final loop.
		for (int i = 0; i < entryPool.length; i++) {
			Entry e = entryPool[i];
			for (int ii = 0; ii < freeEntries.size(); ii++) {
				if (e == freeEntries.get(ii)) {
					if (flags[i]) {
						return false;
					}
					flags[i] = true;
				}
			}
			for (int ii = 0; ii < count; ii++) {
				if (e == table[ii]) {
					if (flags[i]) {
						return false;
					}
					flags[i] = true;
				}
			}
			for (int ii = 0; ii < evictedCount; ii++) {
				if (e == evictedEntries[ii]) {
					if (flags[i]) {
						return false;
					}
					flags[i] = true;
				}
			}
		}

		for (boolean f : flags) {
			if (!f) {
				return false;
			}
		}
		return true;
	}

	// 压实缓存使得前一段区域可用。
	private void compactBuffer(int evict)
	{
		// Slides the bytes from the oldest kept entry, table[evict], through the end of table[0]
		// down to offset 0, and shifts the offsets of table[0..evict] by the same amount; entries
		// past evict are not touched. Example: nameStart 80 and valueEnd 150 move 70 bytes,
		// offsets drop by 80, and size becomes 102.
		int oldStart = table[evict].nameStart;
		int oldEnd = table[0].valueEnd;
		int k = 0;
		for (int iii = oldStart; iii < oldEnd; iii++) {
			buffer[k++] = buffer[iii];
		}
		for (int i = 0; i <= evict; i++) {
			Entry entry = table[i];
			entry.nameStart -= oldStart;
			entry.nameEnd -= oldStart;
			entry.valueStart -= oldStart;
			entry.valueEnd -= oldStart;
		}
		// The size cursor carries one entryOverhead on top of the raw bytes, the same way insert
		// sets it.
		size = k + entryOverhead;
	}

	// 故障码-7表示：无法从动态表内转移数据到辅助缓存中。
	private boolean moveToHeaderBuffer(int entrySize)
	{
		// Skips the tail already moved, then moves the oldest remaining entries, one newer entry
		// at a time, until capacity minus the reduced size fits entrySize. Moved entries stay in
		// the table, reading from the header buffer. If none remain in the buffer, size drops to
		// 0.
		int evict = count - 1;
		while (0 <= evict) {
			if (table[evict].inHeaderBuffer) {
				--evict;
				continue;
			}
			break;
		}
		int newSize = size;
		while (0 <= evict) {
			Entry entry = table[evict];
			// e.g. capacity 200, size 190, entrySize 50: moving an entry of size 40 leaves newSize
			// 150, and 200 - 150 = 50 fits, so the loop stops.
			if (capacity - newSize >= entrySize) {
				break;
			}
			int nameLength = entry.nameEnd - entry.nameStart;
			int valueLength = entry.valueEnd - entry.valueStart;
			if (headerBuffer.length < headerBufferLength + nameLength + valueLength) {
				codeLocation = 2000;
				errorCode = -7;
				return false;
			}
			newSize -= (nameLength + valueLength + entryOverhead);
			int oldNameStart = headerBufferLength;
			for (int i = 0; i < nameLength; i++) {
				headerBuffer[headerBufferLength++] = buffer[entry.nameStart + i];
			}
			entry.nameStart = oldNameStart;
			entry.nameEnd = headerBufferLength;
			int oldValueStart = headerBufferLength;
			for (int i = 0; i < valueLength; i++) {
				headerBuffer[headerBufferLength++] = buffer[entry.valueStart + i];
			}
			entry.valueStart = oldValueStart;
			entry.valueEnd = headerBufferLength;
			entry.data = headerBuffer;
			entry.inHeaderBuffer = true;
			--evict;
		}

		if (evict < 0) {
			this.size = 0;
		} else {
			// Compaction runs only when at least one entry was moved; its resulting size, span
			// plus one overhead, equals the sizes of the entries kept.
			if (newSize < this.size) {
				compactBuffer(evict);
			}
		}
		return true;
	}

	// 清空出错位置。
	private void clearCodeLocation()
	{
		codeLocation = 0;
	}

	public int getCodeLocation()
	{
		return codeLocation;
	}

	/**
	 * Number of the check that set the last insert error, e.g. 1040 for an oversized entry or 2000
	 * for a full header buffer; 0 after a successful insert.
	 */
	private int codeLocation;

	/**
	 * maxTableSize fixes the pool and table length; capacity and maxSize start at the smaller of
	 * bufferSize and 4096.
	 */
	public DynamicTable(int bufferSize, int maxTableSize)
	{
		entryPool = new Entry[maxTableSize];
		for (int i = 0; i < entryPool.length; i++) {
			entryPool[i] = new Entry();
		}
		freeEntries = new ArrayList<>();
		table = new Entry[maxTableSize];
		evictedEntries = new Entry[table.length];
		buffer = new byte[bufferSize];
		if (buffer.length < headerTableDefaultSize) {
			capacity = buffer.length;
		} else {
			capacity = headerTableDefaultSize;
		}
		maxSize = capacity;
		clear();
	}

	public DynamicTable(int bufferSize)
	{
		this(bufferSize, headerDefaultMaxCount);
	}

	public DynamicTable()
	{
		this(headerTableDefaultSize);
	}

	@Override
	public Codec.Transform insert(byte[] key, int keyStart, int keyEnd,
	                        byte[] value, int valueStart, int valueEnd)
	{
		clearCodeLocation();
		errorCode = 0;
		// An empty free list means every pooled entry is live or evicted. resetState or clear
		// must return entries before inserting more.
		if (freeEntries.size() <= 0) {
			codeLocation = 1000;
			errorCode = -4;
			return null;
		}

		// The name must be non-empty and inside key. The value may be empty, so valueStart may
		// equal value.length.
		if (keyStart < 0) {
			codeLocation = 1010;
			errorCode = -1;
			return null;
		}
		if (key.length <= keyStart) {
			codeLocation = 1011;
			errorCode = -1;
			return null;
		}
		if (keyEnd <= keyStart) {
			codeLocation = 1012;
			errorCode = -1;
			return null;
		}
		if (key.length < keyEnd) {
			codeLocation = 1013;
			errorCode = -1;
			return null;
		}

		int keyLength = keyEnd - keyStart;

		if (valueStart < 0) {
			codeLocation = 1021;
			errorCode = -1;
			return null;
		}
		if (value.length < valueStart) {
			codeLocation = 1022;
			errorCode = -1;
			return null;
		}
		if (valueEnd < valueStart) {
			codeLocation = 1023;
			errorCode = -1;
			return null;
		}
		if (value.length < valueEnd) {
			codeLocation = 1024;
			errorCode = -1;
			return null;
		}

		int valueLength = valueEnd - valueStart;

		// e.g. a 4-byte name and 6-byte value cost 42.
		int newEntrySize = keyLength + valueLength + entryOverhead;
		// An entry larger than the whole capacity empties the table. All live entries go to the
		// evicted list, the code is -2, and nothing is inserted. If the header buffer cannot take
		// them all, the table is left as it is and the code is -7.
		if (capacity < newEntrySize) {
			// 条目超过容量：将现有条目全部移出动态表。
			if (!moveToHeaderBuffer(newEntrySize)) {
				return null;
			}
			codeLocation = 1040;
			errorCode = -2;
			// Evicted entries may now read from the header buffer and stay readable until
			// resetState.
			for (int iii = 0; iii < count; iii++) {
				evictedEntries[evictedCount++] = table[iii];
			}
			count = 0;
			size = 0;
			return null;
		}
		if (0 < count && capacity - size < newEntrySize) {
			if (!moveToHeaderBuffer(newEntrySize)) {
				return null;
			}
		}
		// A free entry exists, so count plus evictedCount is below the pool size and table[count]
		// is a valid slot for the shift below.
		Entry newEntry = freeEntries.remove(freeEntries.size() - 1);
		// Example: on an empty table, a 4-byte name lands at 0..4 and a 6-byte value at 4..10, and
		// size becomes 42, the next write offset.
		int p = size;
		for (int i = 0; i < keyLength; i++) {
			buffer[p++] = key[keyStart + i];
		}
		newEntry.nameStart = size;
		newEntry.nameEnd = p;
		size = p;
		for (int i = 0; i < valueLength; i++) {
			buffer[p++] = value[valueStart + i];
		}
		newEntry.valueStart = size;
		newEntry.valueEnd = p;
		size = p + entryOverhead;
		// Shifts every live entry one slot older and renumbers it, so index keeps matching table
		// position.
		for (int i = count; 1 <= i; i--) {
			table[i] = table[i - 1];
			table[i].index = i;
		}
		newEntry.index = 0;
		newEntry.entrySize = newEntrySize;
		newEntry.data = buffer;
		newEntry.inHeaderBuffer = false;
		table[0] = newEntry;
		++count;

		return newEntry;
	}

	public Codec.Transform insert(byte[] key, byte[] value)
	{
		return insert(key, 0, key.length, value, 0, value.length);
	}

	@Override
	public void resetState()
	{
		// Frees evicted entries, then pops moved entries from the oldest end, stopping at the
		// first still in the buffer; this relies on moved entries forming a contiguous tail.
		// headerBufferLength is rewound only after no live entry points into those bytes.
		for (int i = evictedCount - 1; 0 <= i; i--) {
			freeEntries.add(evictedEntries[i]);
		}
		evictedCount = 0;
		for (int i = count - 1; 0 <= i; i--) {
			Entry e = table[i];
			if (!e.inHeaderBuffer) {
				break;
			}
			--count;
			freeEntries.add(e);
		}
		headerBufferLength = 0;
	}

	@Override
	public Codec.Transform getEntry(int index)
	{
		if (0 <= index && index < count) {
			return table[index];
		}
		return null;
	}

	// 动态表调整容量时需要打破标准操作流程。
	// 需要将超出的条目都清理干净。
	// size代表缓存的起始游标。
	@Override
	public boolean setCapacity(int newCapacity)
	{
		// Range is 0 to maxSize. resetState runs first, so every entry left lives in buffer, which
		// compactBuffer needs.
		if (newCapacity < 0 || maxSize < newCapacity) {
			return false;
		}

		// 释放所有可释放的。
		resetState();

		// 更新起始游标，并将所有可用的整理到前面。
		if (capacity >= newCapacity) {
			// Keeps the longest newest-first run whose sizes sum to at most newCapacity; e.g.
			// sizes 40, 50, 30 with newCapacity 100 reach 120 at i=2, so entries 0 and 1 are
			// compacted and kept and entry 2 is freed. Growing keeps every entry.
			int acc = 0;
			for (int i = 0; i < count; i++) {
				acc += table[i].getSize();
				if (acc <= newCapacity) {
					continue;
				}
				if (i == 0) {
					size = 0;
				} else {
					compactBuffer(i - 1);
				}
				for (int ii = i; ii < count; ii++) {
					freeEntries.add(table[ii]);
				}
				count = i;
				break;
			}
		}

		// 更新新容量大小。
		capacity = newCapacity;

		return true;
	}

	@Override
	public int getEntryCount()
	{
		return count;
	}

	// 动态表已占用的大小。
	@Override
	public int getSize()
	{
		return size;
	}

	// 辅助缓存中已写入的字节数。
	public int getWroteLengthOnEvictedHeaderBuffer()
	{
		return headerBufferLength;
	}

	// 将动态表重置为初始状态。
	@Override
	public void clear()
	{
		clearCodeLocation();
		freeEntries.clear();
		for (Entry e : entryPool) {
			e.nameStart = e.nameEnd = e.valueStart = e.valueEnd = 0;
			e.data = buffer;
			e.inHeaderBuffer = false;
			freeEntries.add(e);
		}
		// Also restores capacity and maxSize to the constructor default, undoing setCapacity and
		// setMaxSize; the header buffer reference is kept.
		if (buffer.length < headerTableDefaultSize) {
			capacity = buffer.length;
		} else {
			capacity = headerTableDefaultSize;
		}
		maxSize = capacity;
		headerBufferLength = 0;
		size = 0;
		count = 0;
		evictedCount = 0;
		errorCode = 0;
	}

	@Override
	public void clearFreeEntries()
	{
		// After this, insert fails with -4 until clear refills the free list.
		freeEntries.clear();
	}

	@Override
	public int getErrorCode()
	{
		return errorCode;
	}

	@Override
	public Codec.Transform find(byte[] key, int keyStart, int keyEnd,
	                      byte[] value, int valueStart, int valueEnd)
	{
		errorCode = 0;
		if (keyStart < 0) {
			errorCode = -1;
			return null;
		}
		if (key.length <= keyStart) {
			errorCode = -1;
			return null;
		}
		if (keyEnd < 0) {
			errorCode = -1;
			return null;
		}
		if (key.length < keyEnd) {
			errorCode = -1;
			return null;
		}
		if (keyEnd <= keyStart) {
			errorCode = -1;
			return null;
		}
		if (null != value) {
			if (valueStart < 0) {
				errorCode = -1;
				return null;
			}
			if (valueEnd < 0) {
				errorCode = -1;
				return null;
			}
			if (value.length < valueEnd) {
				errorCode = -1;
				return null;
			}
			if (valueEnd < valueStart) {
				errorCode = -1;
				return null;
			}
		}

		int keyLength = keyEnd - keyStart;
		int valueLength = valueEnd - valueStart;
		// Scans newest first and returns the first match, reading through each entry's data so
		// moved entries still match; a null value matches on the name alone. No match leaves -8.
		for (int i = 0; i < count; i++) {
			Entry entry = table[i];
			if (entry.nameEnd - entry.nameStart != keyLength) {
				continue;
			}
			boolean accepted = true;
			for (int iii = 0; iii < keyLength; iii++) {
				if (entry.data[entry.nameStart + iii] != key[keyStart + iii]) {
					accepted = false;
					break;
				}
			}
			if (!accepted) {
				continue;
			}
			if (null == value) {
				return entry;
			}
			if (entry.valueEnd - entry.valueStart != valueLength) {
				continue;
			}
			accepted = true;
			for (int iii = 0; iii < valueLength; iii++) {
				if (entry.data[entry.valueStart + iii] != value[valueStart + iii]) {
					accepted = false;
					break;
				}
			}
			if (!accepted) {
				continue;
			}
			return entry;
		}
		errorCode = -8;
		return null;
	}

	@Override
	public Codec.Transform findName(byte[] key, int keyStart, int keyEnd)
	{
		// The -1 value bounds are never read because value is null.
		return find(key, keyStart, keyEnd, null, -1, -1);
	}

	@Override
	public String getErrorMessage()
	{
		// Only 0, -2 and -4 have their own text; -1, -7, -8 and any other code give the unknown
		// message.
		switch (errorCode) {
		case 0:
			return "ok.";
		case -2:
			return "写入动态表的头域太长。";
		case -4:
			return "写入动态表的头域个数太多。";
		default:
			return "未知动态表错误。";
		}
	}
}
