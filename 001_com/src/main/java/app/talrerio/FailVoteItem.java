package app.talrerio;

/**
 * 点赞信息对应的数据库模型 {@link com.torbedor.iReader.DB.TalreRioDatabase#createFailVoteTableSql}
 * 
 * */
public class FailVoteItem {

	public String bookId;

	public int chapter;
	/** 1:赞 -1：取消赞 */
	public int isVoted;

}
