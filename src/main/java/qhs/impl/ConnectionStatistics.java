package qhs.impl;

/**
 * 连接状态信息。<br>
 * 记录一个待发送的动态表尺寸更新（Dynamic Table Size Update）：
 * 对方以SETTINGS_HEADER_TABLE_SIZE改变了答复编码所用动态表的容量后，
 * 下一个头域块必须以此更新开头。小于0表示没有待发送的更新。
 */
public class ConnectionStatistics {
	/**待发送的动态表尺寸，小于0表示没有*/
	private int pendingLength=-1;

	/**
	 * 获取待发送的动态表尺寸。
	 * @return 小于0表示没有待发送的更新
	 */
	public int getPendingLength() {
		return pendingLength;
	}

	/**
	 * 登记一个待发送的动态表尺寸更新。
	 * @param pendingLength 新的动态表尺寸
	 */
	public void setPendingLength(int pendingLength) {
		this.pendingLength=pendingLength;
	}

	/**
	 * 已写入头域块，清除待发送的更新。
	 */
	public void clearPending() {
		// Reset to -1 rather than 0, because a size update to 0 is a legal value that must still
		// be sent.
		this.pendingLength=-1;
	}
}
