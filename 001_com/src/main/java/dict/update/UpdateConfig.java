/*
 * Shared constants for the update and upload flow. DictUpdater and UpdateCheckTask write the index
 * URL, the index file name and the broadcast action as literals. XML_URL, XML_FILE_NAME and
 * UPDATE_ACTION must therefore be kept equal to those literals by hand.
 */
package dict.update;

public class UpdateConfig
{
	public static final String VERSION_NAME = "1.3";

	public static final String INDEX_URL = "http://dict-mobile.dictdata.example/interface/index.php";

	public static final int PROTOCOL_VERSION = 1;

	// 升级动作
	public static final String UPDATE_ACTION = "ICIBA.XML.FILE.UPDATE";

	// 上传动作
	public static final String UPLOAD_ACTION = "COM.KINGSOFT.ICIBA.UPLAOD";

	// 存放的索引文件名
	public static final String XML_FILE_NAME = "dmdata-iciba.xml";

	// 存放的索引文件地址
	public static final String XML_URL = "http://download.dictdata.example/dict_file/android/sdk/xml/dmdata-dictdata.xml";

	public static final String STATISTICS_TABLE = "iciba_statistics";

	public static final int TYPE_NONE = 0;
	public static final int TYPE_ONE = 1;
	public static final int TYPE_TWO = 2;

	public static final int DEFAULT_LEVEL = 2;

	public static final int MAX_RETRY = 7;

	public static final int MAX_ITEMS = 12;

	public static final String SECRET_KEY = "YOUR_SECRET_KEY";
}
