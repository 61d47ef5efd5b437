package qhs.codec;

/**
 * 计数器。
 */
public interface Counter
{
	public int getCount();

	public void reset();
}
