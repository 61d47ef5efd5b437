package qhs.codec;

/**
 * Parses the command-line arguments; problems are reported to the sink.
 */
public interface ArgumentParser
{
	public ParseResult parse(KeyValueSink sink,String[] args);
}
