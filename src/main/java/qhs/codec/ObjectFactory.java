package qhs.codec;

/**
 * Builds a probe from the sink and string arguments.
 */
public interface ObjectFactory
{
	public Probe createObject(KeyValueSink sink,String[] args);
}
