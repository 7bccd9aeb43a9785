/*
 * Makes sure a set of SQLite tables exist, pairing each table with a boolean flag kept through
 * SPHelperTemp. Each ensure method first reads its flag and returns at once when it is true.
 * Otherwise it asks DBAdapter whether the table exists, sets the flag when it does, and asks the
 * table's DAO (or DBAdapter, for the sign table) to create it when it does not. The flag is set
 * only on the branch that finds the table, so a table created on one call is confirmed and flagged
 * on a later call. resetCreateFlags clears some flags so their next ensure call checks the
 * database again.
 */
package com.torbedor.iReader.DB;

import app.channel.db.UserChannelTable;
import com.torbedor.iReader.core.download.logic.BatchDownloadTaskDao;
import emoticon.EmotInfoDao;
import emoticon.EmotPackInfoDao;
import app.idea.cache.ParagraphIdeaDao;
import app.idea.cache.PercentIdeaDao;
import app.knowledge.KnowledgeDao;
import app.relation.db.RelationDao;

public class DbTableCreator {

    /**
     * These are flag keys, not table names; each holds true once its table has been seen in the
     * database.
     */
    public static final String createdFlagSign         = "is_create_sign";
    public static final String createdFlagIdea         = "is_create_idea";
    public static final String createdFlagServerIdea   = "is_create_serverIdea";
    public static final String createdFlagServerIdeaNum   = "is_create_serverIdeaNum";
    public static final String createdFlagPercentIdea  = "is_create_percentIdea";
    public static final String createdFlagIdeaSwitch   = "is_create_IdeaSwitch";
    public static final String createdFlagRelation     = "is_create_relation";
    public static final String createdFlagChannel      = "is_create_channel";

    public static final String createdFlagBatchDownload   = "is_create_batch_download";
    public static final String createdFlagEditorPack   = "is_create_editor_pack";
    public static final String createdFlagEditorEmot   = "is_create_editor_emot";
    public static final String createdFlagKnowledge   = "is_create_knowledge";

    /**
     * Example: on a fresh install the flag reads false and "sign" is missing, so the first call
     * creates the table. The second call finds it and stores true, and every call after that
     * returns after one flag read.
     */
    public static void ensureSignTable() {
        boolean isCreated = SPHelperTemp.getInstance().getBoolean(createdFlagSign, false);
        if (!isCreated) {
            if (DBAdapter.getInstance().isTBExist("sign")) {
                SPHelperTemp.getInstance().setBoolean(createdFlagSign, true);
            } else {
                DBAdapter.getInstance().createTB(DBAdapter.getSQLCreateSign());
            }
        }
    }

    public static void ensureIdeaTable() {
        boolean isCreated = SPHelperTemp.getInstance().getBoolean(createdFlagIdea, false);
        if (!isCreated) {
            // Looks up the literal name "paragrahIdea"; this must be the name ParagraphIdeaDao
            // creates, or the flag stays false and creation is tried on every call.
            if (DBAdapter.getInstance().isTBExist("paragrahIdea")) {
                SPHelperTemp.getInstance().setBoolean(createdFlagIdea, true);
            } else {
                ParagraphIdeaDao.getInstance().createTable();
            }
        }
    }

    public static void ensurePercentIdeaTable() {
        boolean isCreated = SPHelperTemp.getInstance().getBoolean(createdFlagPercentIdea, false);
        if (!isCreated) {
            // The name comes from the DAO itself, so the existence check and the creation agree on
            // it.
            if (DBAdapter.getInstance().isTBExist(PercentIdeaDao.getInstance().getTableName())) {
                SPHelperTemp.getInstance().setBoolean(createdFlagPercentIdea, true);
            } else {
                PercentIdeaDao.getInstance().createTable();
            }
        }
    }

    public static void ensureRelationTable() {
        boolean isCreated = SPHelperTemp.getInstance().getBoolean(createdFlagRelation, false);
        if (!isCreated) {
            // Same check-then-flag order as the other tables, with the name taken from
            // RelationDao.
            if (DBAdapter.getInstance().isTBExist(RelationDao.getInstance().getTableName())) {
                SPHelperTemp.getInstance().setBoolean(createdFlagRelation, true);
            } else {
                RelationDao.getInstance().createTable();
            }
        }
    }

    public static void ensureChannelTable() {
        boolean isCreated = SPHelperTemp.getInstance().getBoolean(createdFlagChannel, false);
        if (!isCreated) {
            // The channel table name comes from UserChannelTable, the same object that creates it.
            if (DBAdapter.getInstance().isTBExist(UserChannelTable.getInstance().getTableName())) {
                SPHelperTemp.getInstance().setBoolean(createdFlagChannel, true);
            } else {
                UserChannelTable.getInstance().createTable();
            }
        }
    }

    public static void ensureBatchDownloadTable(){
        boolean isCreated = SPHelperTemp.getInstance().getBoolean(createdFlagBatchDownload, false);
        if(!isCreated){
            // The batch download table follows the same pattern, with its name taken from
            // BatchDownloadTaskDao.
            if(DBAdapter.getInstance().isTBExist(BatchDownloadTaskDao.getInstance().getTableName())) {
                SPHelperTemp.getInstance().setBoolean(createdFlagBatchDownload, true);
            }else {
                BatchDownloadTaskDao.getInstance().createTable();
            }
        }
    }

	public static void ensureEditorPackTable() {
		boolean isCreated = SPHelperTemp.getInstance().getBoolean(createdFlagEditorPack, false);
		if(!isCreated) {
			// The if and else have no braces, so each branch runs only the single statement under
			// it.
			if(DBAdapter.getInstance().isTBExist(EmotPackInfoDao.getInstance().getTableName()))
				SPHelperTemp.getInstance().setBoolean(createdFlagEditorPack,true);
			else
				EmotPackInfoDao.getInstance().createTable();
		}
	}

    public static void ensureEditorEmotTable() {
        boolean isCreated = SPHelperTemp.getInstance().getBoolean(createdFlagEditorEmot, false);
        if(!isCreated) {
            // The emoticon table follows the same pattern, with its name taken from EmotInfoDao.
            if(DBAdapter.getInstance().isTBExist(EmotInfoDao.getInstance().getTableName()))
                SPHelperTemp.getInstance().setBoolean(createdFlagEditorEmot,true);
            else
                EmotInfoDao.getInstance().createTable();
        }
    }

    public static void ensureKnowledgeTable() {
        boolean isCreated = SPHelperTemp.getInstance().getBoolean(createdFlagKnowledge, false);
        if(!isCreated) {
            // The knowledge table follows the same pattern, with its name taken from KnowledgeDao.
            if(DBAdapter.getInstance().isTBExist(KnowledgeDao.getInstance().getTableName()))
                SPHelperTemp.getInstance().setBoolean(createdFlagKnowledge,true);
            else
                KnowledgeDao.getInstance().createTable();
        }
    }

    /**
     * Sets five flags back to false (sign, percent idea, idea, editor pack and editor emot), so
     * their ensure methods query the database again on the next call. The relation, channel, batch
     * download and knowledge flags keep their values.
     */
    public static void resetCreateFlags() {
        SPHelperTemp.getInstance().setBoolean(createdFlagSign, false);
        SPHelperTemp.getInstance().setBoolean(createdFlagPercentIdea, false);
        SPHelperTemp.getInstance().setBoolean(createdFlagIdea, false);

        SPHelperTemp.getInstance().setBoolean(createdFlagEditorPack, false);
        SPHelperTemp.getInstance().setBoolean(createdFlagEditorEmot, false);
    }

}
