package app.talrerio;

/**
 * 章节点赞SQLite文件模型
 * @see com.torbedor.iReader.DB.TalreRioDatabase#createTalreRioTableSql
 */
public class TalreRioItem {

	public String bookId;

	/**
	 * Stored as an int here, though BookCacheCleaner lookups pass it as a string.
	 */
	public int chapIndex;
	/** 点赞个数 */
	public int voteCount;
	/** 有效时长,秒 */
	public int expire;
	/** 是否显示点赞入口  0: 不显示  */
	public int isShow;
	/** 记录创建时的时间戳,与当前时间 ([System.currentTimeMillis] - [startTime])/1000 > [expire]说明过期 */
	public long startTime;
	/** 是否点过赞 */
	public boolean isVoted;
}
