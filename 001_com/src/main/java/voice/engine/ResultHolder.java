/*
 * Mutable int slot that a callee fills so a method can return a second value.
 */
package voice.engine;

public final class ResultHolder
{
	int result = 0;

	public ResultHolder(DictFileReader reader, int value)
	{
		result = 0;
	}
}
