package qhs.sys;

/**
 * <p>键值格式化对象</p>
 *
 * <p>能获取如下形式的键值对字符串：</p>
 * <p><code>key1=["value1", "value2", ..., "valuen"];key2="value";key3="value";...;keyn=[...]</code></p>
 * <pre>
 * 格式如下：
 * 1.用分号(;)分隔键值对。
 * 2.键值对，key="value"。表示key若为一个键，其值若为一个值，则用等号(=)将其连接即可。
 * 3.键值对，key=["value1", "value2", ...]。表示key为一个键，其值为多个值，
 *	 此时将所有值用方括号(前[、后])括住即可，多个值之间用逗号和一个空格(, )隔开。
 * 4.键不能包含空白或控制字符、分号、等号、双引号、左方括号。
 *   键区分大小写，不为空。
 *   值用双引号括住，值中的双引号和反斜杠前加反斜杠。
 *   值可以为空，但不能为null。
 * 5.相同的键会进行替换。
 *   即key=value，若之前已有key=other-value或key=[other-value1, other2, ...]这样的对象存在，则先删除它，后面添加key=value。
 * 6.添加新的键值对，则会添加到字符串的结尾。
 *   例如，添加一个新的key键值对，仍有key的原始对象，则只会删掉原始的key对象，再在结尾添加把key=value。
 * </pre>
 *
 */
public class KeyValueFormater {
	/**
	 * 键数组。
	 */
	private String[] keys;
	/**
	 * 值1数组。
	 */
	private String[] values1;
	/**
	 * 值2数组。
	 */
	private String[][] values2;
	/**
	 * 工作字符缓冲区。
	 */
	private final StringBuilder buffer;

	/**
	 * 构造方法。
	 */
	public KeyValueFormater() {
		this.keys = new String[0];
		this.values1 = new String[this.keys.length];
		this.values2 = new String[this.keys.length][];
		this.buffer = new StringBuilder();
	}//KeyValueFormater

	/**
	 * 检查key。
	 * @param key
	 */
	private void checkKey(final String key) {
		if (key == null) throw new NullPointerException("无效键");
		// An empty key also throws NullPointerException, the same as a null key.
		if (key.length() == 0) throw new NullPointerException("无效键");
		for (var i = 0; i < key.length(); i++) {
			final var c = key.charAt(i);
			// Space and every char below it count as whitespace or control characters and are
			// rejected.
			if (c <= ' ' || c == ';' || c == '=' || c == '"' || c == '[')
				throw new IllegalArgumentException("无效键");
		}//~for
	}//checkKey

	/**
	 * 删除指定索引处的键值对。
	 * @param index 是keys、values1、values2的索引。
	 */
	private void remove(int index) {
		if (0 <= index && index < this.keys.length) {
			var keys = new String[this.keys.length - 1];
			var values1 = new String[keys.length];
			var values2 = new String[keys.length][];
			var index2 = 0;//keys、values1、values2数组的索引。
			for (var i = 0; i < this.keys.length; i++) {
				if (i != index) {
					keys[index2] = this.keys[i];
					values1[index2] = this.values1[i];
					values2[index2] = this.values2[i];
					index2++;
					// Only moved slots are cleared; the removed slot keeps its values but the old
					// arrays are dropped anyway.
					this.keys[i] = null;
					this.values1[i] = null;
					this.values2[i] = null;
				}//~if
			}//~for
			this.keys = keys;
			this.values1 = values1;
			this.values2 = values2;
		}//~if
	}//remove

	/**
	 * 添加一个键对一个字符值或字符串数组的映射。
	 * 注意，它不校验参数，因此调用此方法前，务必要先调用checkKey(key)确保key有效。
	 * @param key 不检查。
	 * @param value value或array其中一个为null。
	 * @param array value或array其中一个为null。
	 */
	private void add(final String key, final String value, final String[] array) {
		// A key that already exists is removed first, so the new pair always ends up last.
		for (var i = 0; i < this.keys.length; i++) {
			if (this.keys[i].equals(key)) {
				// Keys are unique, so the search stops at the first match.
				this.remove(i);
				break;
			}//~if
		}//~for
		var keys = new String[this.keys.length + 1];
		var values1 = new String[keys.length];
		var values2 = new String[keys.length][];
		for (var i = 0; i < this.keys.length; i++) {
			keys[i] = this.keys[i];
			values1[i] = this.values1[i];
			values2[i] = this.values2[i];
		}//~for
		keys[keys.length - 1] = key;
		values1[keys.length - 1] = value;
		values2[keys.length - 1] = array;
		this.keys = keys;
		this.values1 = values1;
		this.values2 = values2;
	}//add
	
	/**
	 * 添加一个键对一个字符值的映射。
	 * @param key 如果它存在，则会先被删除，然后将当前的映射添加到最后。
	 * @param value
	 */
	public synchronized void add(final String key, final String value) {
		this.checkKey(key);
		if (value == null) throw new NullPointerException("无效值");
		this.add(key, value, null);
	}//add
	
	/**
	 * 添加一个键对一个字符串数组的映射。
	 * @param key 如果它存在，则会先被删除，然后将当前的映射添加到最后。
	 * @param array 可以是一个长度为0的数组，但不能是null。
	 */
	public synchronized void add(final String key, final String[] array) {
		this.checkKey(key);
		if (array == null) throw new NullPointerException("无效值");
		// The array is cloned, so later changes by the caller do not reach the stored value.
		this.add(key, null, array.clone());
	}//add

	/**
	 * 删除键。
	 * @param key
	 * @return 如果键存在并删除才会返回true。
	 */
	public synchronized boolean remove(final String key) {
		if (key == null) throw new NullPointerException("无效键");
		var b = false;
		for (var i = 0; i < this.keys.length; i++) {
			// The length check is only a shortcut; equals decides the match.
			if (this.keys[i].length() == key.length() && this.keys[i].equals(key)) {
				this.remove(i);
				b = true;
				break;
			}//~if
		}//~for
		return b;
	}//remove

	/**
	 * 清空所有键值对。
	 */
	public synchronized void clear() {
		for (var i = 0; i < this.keys.length; i++) {
			this.keys[i] = null;
			this.values1[i] = null;
			if (this.values2[i] != null) {
				for (var j = 0; j < this.values2[i].length; j++)
					this.values2[i][j] = null;
				this.values2[i] = null;
			}//~if
		}//~for
		this.keys = new String[0];
		this.values1 = new String[this.keys.length];
		this.values2 = new String[this.keys.length][];
	}//clear

	/**
	 * 将字符串中的引号和反斜杠加上反斜杠。
	 * @param buffer
	 * @param s 不为null。
	 */
	private void encode(final StringBuilder buffer, final String s) {
		final var len = s.length();
		buffer.append('"');
		for (var i = 0; i < len; i++) {
			final var c = s.charAt(i);
			if (c == '\\' || c == '"')
				buffer.append('\\');
			buffer.append(c);
		}//~for
		buffer.append('"');
	}//encode

	/**
	 * 获取所有的键值属性字符串。
	 * 各个键值对之间用分号隔开。数组值用[、]括住，其中为null的元素被跳过。
	 * @return 键值对字符串。
	 */
	@Override
	public synchronized String toString() {
		// Counts the non-null array items written so far, for placing ", " between them; it is
		// reset for each key.
		var count = 0;//计数值属性数量。
		try {
			for (var i = 0; i < this.keys.length; i++) {
				if (0 < i) this.buffer.append(';');
				this.buffer.append(this.keys[i]).append('=');
				if (this.values1[i] != null) {
					this.encode(buffer, this.values1[i]);
				} else {
					this.buffer.append('[');
					// A null values1 means this pair holds an array; add never stores both as
					// null.
					count = 0;
					for (var j = 0; j < this.values2[i].length; j++) {
						if (this.values2[i][j] != null) {
							if (0 < count) this.buffer.append(", ");
							this.encode(buffer, this.values2[i][j]);
							count++;
						}//~if
					}//~for
					this.buffer.append(']');
				}//~if
			}//~for
			return this.buffer.toString();
		} finally {
			// The shared buffer is emptied even if appending throws, so the next call starts
			// empty.
			this.buffer.setLength(0);
		}//~try
	}//toString
}//KeyValueFormater
