/*
 * Holder type whose constructor takes a reader and stores nothing.
 */
package voice.engine;

final class ReaderHelper
{
	ReaderHelper(DictFileReader reader)
	{
	}
}
