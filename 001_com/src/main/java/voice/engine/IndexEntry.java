/*
 * One record of an index level: a character, a count and a file offset.
 */
package voice.engine;

final class IndexEntry
{
	int firstChar;
	int size;
	int offset;

	IndexEntry(DictFileReader reader)
	{
	}
}
