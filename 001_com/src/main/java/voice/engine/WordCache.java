/*
 * Maps numeric ids to dictionary file paths and looks words up through one DictFileReader with
 * three index levels.
 */
package voice.engine;

import java.util.Hashtable;
import java.util.Map;

public final class WordCache
{
	private int maxDepth = 3;
	private byte[] buffer = new byte[20000];
	private Map wordsById = new Hashtable();
	private VoiceData result = new VoiceData();
	private DictFileReader reader = new DictFileReader();

	public WordCache()
	{
		result.data = buffer;
	}

	public final int putWord(int id, String path)
	{
		wordsById.put(id, path);
		return 1;
	}

	/**
	 * The same VoiceData and buffer are reused, so each lookup overwrites the previous result.
	 */
	public final VoiceData lookup(int id, String word)
	{
		String path = (String)wordsById.get(id);

		result.length = reader.queryWord(path, word, buffer, 20000, maxDepth);

		return result;
	}
}
