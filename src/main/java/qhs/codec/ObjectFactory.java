package qhs.codec;

/**
 * Parses the command-line arguments; problems are reported to the sink.
 */
public interface ObjectFactory
{
	public Probe parse(KeyValueSink sink,String[] args);
}
