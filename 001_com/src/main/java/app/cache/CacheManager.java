/*
 * Eagerly created singleton that returns the task of its draw-complete listener, or null while
 * that field is null.
 */
package app.cache;

public class CacheManager
{
	private static final CacheManager instance = new CacheManager();
	private CacheManager()
	{
	}
	public static final CacheManager getInstance()
	{
		return instance;
	}
	private DrawCompleteListener cache;
	
	public final ChapPackRequestTask getCache()
	{
		if (cache != null)
		{
			return cache.getTask();
		}
		return null;
	}

}
