package qhs.sys;

/**
 * 内部状态。
 *
 */
public class InnerState {
	/**
	 * 状态。
	 */
	private char state;
	
	/**
	 * 构造方法。
	 */
	public InnerState() {
		// A new state starts as running; 'r', 'p' and 't' are the only values written.
		this.state = 'r';
	}//InnerState
	
	/**
	 * 设置状态为暂停。
	 */
	public synchronized void setPause() {
		this.state = 'p';
	}//setPause
	
	/**
	 * 设置状态为运行中。
	 */
	public synchronized void setRunning() {
		this.state = 'r';
	}//setRunning
	
	/**
	 * 是否运行中。
	 * @return 是否运行中。
	 */
	public synchronized boolean isRunning() {
		return this.state == 'r';
	}//isRunning
	
	/**
	 * 是否终止。
	 * @return 是否终止。
	 */
	public synchronized boolean isTerminated() {
		return this.state == 't';
	}//isTerminated
	
	/**
	 * 设置状态为终止。
	 */
	public synchronized void setTerminated() {
		// Nothing blocks leaving the terminated state; a later setRunning or setPause overwrites
		// it.
		this.state = 't';
	}//setTerminated
	
	/**
	 * 是否暂停。
	 * @return 是否暂停。
	 */
	public synchronized boolean isPause() {
		return this.state == 'p';
	}//isPause
}//InnerState
