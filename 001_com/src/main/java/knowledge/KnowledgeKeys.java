/*
 * Holds the string keys and values that the knowledge feature shares between its parts. It also
 * holds two int mode values. KnowledgeManager reads and writes KEY_SWITCH, KEY_SWITCH_FOR_USER,
 * KEY_IS_LEAD_DIALOG_SHOW, KEY_FIRST_SHOW and KEY_FIRST_OPEN_ENTITY as booleans through
 * SPHelperTemp. Its clear() sends INTENT_FILTER_CLEAR_RECOVER_DATA as a broadcast Intent action.
 * The remaining strings are names for intent or bundle entries, so every sender and receiver must
 * use the same constant. Changing a stored key's text makes previously saved values unreachable,
 * and they fall back to their defaults.
 */
package knowledge;

public class KnowledgeKeys {

    /**
     * 知识功能开关
     */
    public static final String KEY_SWITCH = "sp_key_knowledge_switch";

    /**
     * 记录用户自主操作的状态
     */
    public static final String KEY_SWITCH_FOR_USER = "sp_key_knowledge_switch_for_user";

    /**
     * 用于记录首次开启功能后的指引窗口是否已显示过
     */
    public static final String KEY_IS_LEAD_DIALOG_SHOW = "sp_key_is_lead_dialog_show";

    /**
     * 是否首次展示
     */
    public static final String KEY_FIRST_SHOW = "sp_key_knowledge_first_show";

    /**
     * 记录实体功能的首次打开状态
     */
    public static final String KEY_FIRST_OPEN_ENTITY = "sp_key_knowledge_first_open_entity";
    public static final int MODE_PRIMARY = 1;
    public static final int MODE_SECONDARY = 2;

    /**
     * 来源
     */
    public static final String INTENT_KEY_FROM = "intent_key_knowledge_from";
    public static final String INTENT_VALUE_FROM_FEED = "intent_value_knowledge_feed";
    public static final String INTENT_VALUE_FROM_CHAPTER = "intent_value_knowledge_chapter";
    public static final String INTENT_VALUE_FROM_BOOK = "intent_value_knowledge_book";
    public static final String INTENT_KEY_IS_PORTRAIT = "intent_key_knowledge_is_portrait";
    /**
     * bundle.get(INTENT_KEY_CHAP)
     * 章节下标
     */
    public static final String INTENT_KEY_CHAP = "intent_key_knowledge_chap";
    /**
     * bundle.get(INTENT_KEY_QUERY)
     * 搜索关键词
     */
    public static final String INTENT_KEY_QUERY = "intent_key_knowledge_query";
    public static final String INTENT_KEY_BOOK_ID = "intent_key_knowledge_bookid";

    /**
     * 是否为恢复状态
     */
    public static final String INTENT_KEY_IS_RECOVER = "intent_key_knowledge_is_recover";

    /**
     * 偏移量
     */
    public static final String KEY_OFFSET_X = "key_knowledge_offset_x";
    public static final String KEY_OFFSET_Y = "key_knowledge_offset_y";

    /**
     * 跳转的章节
     */
    public static final String INTENT_KEY_JUMP_CHAP = "intent_key_knowledge_jump_chap";

    /**
     * 清除恢复的数据
     */
    public static final String INTENT_FILTER_CLEAR_RECOVER_DATA = "intent_filter_clear_recover_data";

}
