package qhs.sys;

/**
 * 键值。
 *
 */
public class KeyValue {
	/**
	 * 键。
	 */
	private final String key;
	/**
	 * 值1。
	 */
	private final String value1;
	/**
	 * 值2。
	 */
	private final String[] value2;
	
	/**
	 * 构造方法。
	 * @param key 键。
	 * @param value 值。
	 */
	public KeyValue(final String key, final String value) {
		this.key = key;
		this.value1 = value;
		this.value2 = null;
	}//KeyValue

	/**
	 * 构造方法。
	 * @param key 键。
	 * @param array 数组。
	 */
	public KeyValue(final String key, final String[] array) {
		this.key = key;
		this.value1 = null;
		// The array is cloned, and getArray clones again, so callers never share this array; a
		// null array throws here.
		this.value2 = array.clone();
	}//KeyValue
	
	/**
	 * 获取键。
	 * @return 键。
	 */
	public String getKey() {
		return this.key;
	}//getKey
	
	/**
	 * 获取值。
	 * @return 值。
	 */
	public String getValue() {
		return this.value1;
	}//getValue

	/**
	 * 获取数组。
	 * @return 数组。
	 */
	public String[] getArray() {
		// For a single-value pair this returns null, and getValue returns null for an array pair.
		return this.value2 != null ? this.value2.clone() : null;
	}//getArray
}//KeyValue
