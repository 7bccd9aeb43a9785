/*
 * Collects storage diagnostics and sends them as level-2 LogLine entries to LogQueue2. It first
 * reports free space on the sdcard and the internal data directory. It then reports file listings
 * from scanning directories under rules taken from a signed configuration. The configuration is a
 * JSON object whose data string is checked against its sign field with RsaUtil before anything in
 * it is used. Directory placeholders in the configuration are resolved through a fixed map of
 * named app directories.
 */
package app.diagnostics;

import android.os.Environment;
import android.os.StatFs;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.tools.HtmlTemplate;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.RsaUtil;
import com.torbedor.iReader.tools.StorageUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.monitor.MonitorRuleSet;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class StorageReporter
{
    private static final String EMPTY_TAG = "";
    public StorageReporter() {
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }
    /**
     * Returns the monitor_err_stream boolean from the verified data. A failed signature returns
     * false; any parse error or missing key is caught, logged, and also yields false.
     */
    public boolean isMonitorErrStreamEnabled(String configJson)
    {
        try
        {
            JSONObject json = new JSONObject(configJson);
            String sign = json.getString("sign");
            String data = json.getString("data");
            if (!RsaUtil.verify(data, sign, EMPTY_TAG))
                return false;
            JSONObject deviceInfo = new JSONObject(data);
            return deviceInfo.getBoolean("monitor_err_stream");

        }
        catch (Exception e)
        {
            LOG.e(e);
        }
        return false;
    }

    /**
     * The space lines are sent before the config is parsed, so they go out even when the config is
     * invalid. A null result from parsing is treated by reportScanResults as nothing to scan.
     */
    public void reportSpaceInfo(String configJson)
    {
        sendLine("=====Space Info=====");
        String sdcardInfo = sdcardSpaceInfo();
        String internalInfo = internalSpaceInfo();
        sendLine(sdcardInfo);
        sendLine(internalInfo);
        Map<String, List<MonitorRuleSet.MonitorRule>> fileConfigs = parseFileSystemConfig(configJson);
        reportScanResults(fileConfigs);
    }

    private String sdcardSpaceInfo()
    {
        return "Sdcard Space(MB):" + StorageUtil.getSdcardSpace();
    }

    private String internalSpaceInfo()
    {
        // Free bytes are the available blocks times the block size, computed as a long. For
        // example, 1000 blocks of 4096 bytes give 4096000 bytes before Util formats them.
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSize();
        long availableBlocks = stat.getAvailableBlocks();
        return "Internal Space:"+Util.getFileSizeFormatStr(availableBlocks*blockSize);
    }

    private void reportScanResults(Map<String, List<MonitorRuleSet.MonitorRule>> fileConfigs)
    {
        if (fileConfigs == null || fileConfigs.isEmpty())
            return;
        // Each non-empty root gets its own FileCollector, with all of that root's rules added
        // before the group is scanned and reported. Roots are reported one after another.
        Set<String> rootDirs = fileConfigs.keySet();
        for (String rootDir : rootDirs)
        {
            // Register scan rules
            if (TextUtils.isEmpty(rootDir))
                continue;
            List<MonitorRuleSet.MonitorRule> rules = fileConfigs.get(rootDir);
            if (rules == null || rules.isEmpty())
                continue;
            FileCollector collector = new FileCollector(rootDir);
            for (MonitorRuleSet.MonitorRule rule : rules)
                collector.addRule(rule);
            reportScanGroup(collector);
        }
    }

    /**
     * Exceptions from the queue are swallowed, so a rejected line is lost without interrupting the
     * rest of the report.
     */
    private void sendLine(String line)
    {
        try
        {
            LogQueue2.getInstance().put(new LogLine(2, line));
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Returns null for a null or empty map, which makes reportScanGroup skip the send. The header
     * names the rule type. Each non-empty path key then gets a "===Path:" marker, followed by two
     * lines per non-null file: the absolute path, then the modification time and length joined by
     * "|". For example, a 120-byte file /x/a.txt gives its path line, then the formatted time
     * followed by "|120".
     */
    private String buildFileListReport(MonitorRuleSet.RuleType ruleType,
                                         Map<String, List<File>> fileLists)
    {
        if (fileLists == null)
            return null;
        if (fileLists.isEmpty())
            return null;
        StringBuilder builder = new StringBuilder();
        builder.append("==========");
        switch (ruleType)
        {
            case FileListCount:
                builder.append("Dir List Count");
                break;
            case FileList:
                builder.append("Dir List");
                break;
            case FileListLimitSize:
                builder.append("Dir FileList Limit Size");
                break;
            case FileListLimitExt:
                builder.append("Dir FileList Limit Ext");
                break;
            case FileListLimitSizeExt:
                builder.append("Dir FileList Limit Size Ext");
                break;
        }
        builder.append(EMPTY_TAG);
        Set<String> keys = fileLists.keySet();
        for (String key : keys)
        {
            if (TextUtils.isEmpty(key))
                continue;
            builder.append("===Path:");
            builder.append(key);
            builder.append("===\r\n");
            List<File> fileList = fileLists.get(key);
            if (fileList != null)
            {
                for (File file : fileList)
                {
                    if (file != null)
                    {
                        builder.append(file.getAbsolutePath());
                        builder.append("\r\n");
                        builder.append(Util.getyyyy_MM_dd_HH_mm_ss(file
                                .lastModified()));
                        builder.append("|");
                        builder.append(file.length());
                        builder.append("\r\n");
                    }
                }
            }
        }
        builder.append("==========END=========");
        return builder.toString();
    }

    /**
     * Writes one "path|count" line per non-empty key, for example "/sdcard/books|12", between a
     * Dir List header and an END marker. Null or empty input returns null.
     */
    private String buildDirListCount(Map<String, Integer> fileLists)
    {
        if (fileLists == null || fileLists.isEmpty())
            return null;
        StringBuilder builder = new StringBuilder();
        builder.append("==========Dir List==========\r\n");
        Set<String> keys = fileLists.keySet();
        for (String key : keys)
        {
            if (TextUtils.isEmpty(key))
                continue;
            builder.append(key);
            builder.append("|");
            builder.append(fileLists.get(key));
            builder.append("\r\n");
        }
        builder.append("==========END=========");
        return builder.toString();
    }

    /**
     * Builds a map from each resolved root directory to its rules. catalogMap lets root_path and
     * rule paths name app directories such as path_books, which HtmlTemplate.format substitutes.
     * Returns null when the signature fails or file_system is empty. Any exception also returns
     * null, including a missing file_system key, since getJSONArray throws then. An exception
     * inside the loop discards every rule parsed so far.
     */
    private Map<String, List<MonitorRuleSet.MonitorRule>> parseFileSystemConfig(String configJson)
    {
        try
        {
            Map<String, List<MonitorRuleSet.MonitorRule>> configs = new ArrayMap<String, List<MonitorRuleSet.MonitorRule>>();
            ArrayMap<String,String> catalogMap = new ArrayMap<>();
            catalogMap.put("path_ireader",PATH.getWorkDir());
            catalogMap.put("path_books",PATH.getBookDir());
            catalogMap.put("path_chap",PATH.getChapDir());
            catalogMap.put("path_backup",PATH.getBackupDir());
            catalogMap.put("path_cache",PATH.getCacheDir());
            catalogMap.put("path_skin",PATH.getSkinDir());
            catalogMap.put("path_font",PATH.getFontDir());
            catalogMap.put("path_cover",PATH.getCoverDir());
            catalogMap.put("path_recommend",PATH.getRecommend());
            catalogMap.put("path_plugin",PATH.getPluginBaseDir());
            catalogMap.put("path_image_save",PATH.getImageSaveDir());
            catalogMap.put("path_note_book",PATH.getNoteBook());
            catalogMap.put("path_database",PATH.getDataBaseDir());
            catalogMap.put("path_datadata",PATH.getDataDataRoot());
            JSONObject json = new JSONObject(configJson);
            String sign = json.getString("sign");
            String data = json.getString("data");
            if (!RsaUtil.verify(data, sign, EMPTY_TAG))
                return null;
            JSONObject deviceInfo = new JSONObject(data);
            JSONArray fsArray = deviceInfo.getJSONArray("file_system");
            if (fsArray == null || fsArray.length() <= 0)
                return null;
            // Parse JSON
            for (int i = 0; i < fsArray.length(); ++i)
            {
                JSONObject fsJson = fsArray.getJSONObject(i);
                if (fsJson == null)
                    continue;
                // Entries whose root resolves to empty, or that have no scan_rules, are skipped.
                String rootDir = fsJson.optString("root_path");
                rootDir = HtmlTemplate.format(rootDir, catalogMap);
                if (TextUtils.isEmpty(rootDir))
                    continue;
                // Scan Rules
                JSONArray scanRuleArray = fsJson.optJSONArray("scan_rules");
                if (scanRuleArray == null || scanRuleArray.length() <= 0)
                    continue;
                for (int j = 0; j < scanRuleArray.length(); ++j)
                {
                    JSONObject ruleJson = scanRuleArray.getJSONObject(j);
                    if (ruleJson == null)
                        continue;
                    MonitorRuleSet.MonitorRule rule = new MonitorRuleSet.MonitorRule();
                    rule.path = ruleJson.optString("path");
                    rule.path = HtmlTemplate.format(rule.path, catalogMap);
                    // optInt and optString default to 0 and an empty string, so a missing
                    // limit_size gives a limit of 0 and a missing limit_ext gives an empty value.
                    // A rule is skipped when its path is empty or valueOf maps its type to null.
                    rule.type = MonitorRuleSet.RuleType.valueOf(ruleJson
                            .optInt("type"));
                    rule.limit = ruleJson.optInt("limit_size");
                    rule.value = ruleJson.optString("limit_ext");
                    if (TextUtils.isEmpty(rule.path) || rule.type == null)
                        continue;
                    addScanRule(configs, rootDir, rule);
                }
            }
            return configs;
        }
        catch (Exception e)
        {
            LOG.e(e);
        }
        return null;
    }

    /**
     * The list for a root is created on that root's first rule, and later rules are appended in
     * config order. A null map is ignored.
     */
    private void addScanRule(Map<String, List<MonitorRuleSet.MonitorRule>> configs,
                               String rootDir, MonitorRuleSet.MonitorRule rule)
    {
        if (configs == null)
            return;
        boolean existed = configs.containsKey(rootDir);
        if (!existed)
        {
            List<MonitorRuleSet.MonitorRule> list = new ArrayList<MonitorRuleSet.MonitorRule>();
            configs.put(rootDir, list);
        }
        List<MonitorRuleSet.MonitorRule> list = configs.get(rootDir);
        list.add(rule);
    }

    /**
     * scan runs first because all five maps are read from the collector afterward. Reports are
     * sent in a fixed order: directory counts, plain list, size-limited, extension-limited, then
     * size-and-extension-limited. Any report that comes back null or empty is not sent.
     */
    private void reportScanGroup(FileCollector collector)
    {
        collector.scan();
        Map<String, Integer> dirListCount = collector.getDirFileCounts();
        Map<String, List<File>> fileList = collector.getFileListMap();
        Map<String, List<File>> limitSize = collector.getSizeLimitedMap();
        Map<String, List<File>> limitExt = collector.getExtLimitedMap();
        Map<String, List<File>> limitSizeExt = collector
                .getSizeExtLimitedMap();
        String dirListCountReport = buildDirListCount(dirListCount);
        String fileListReport = buildFileListReport(MonitorRuleSet.RuleType.FileList,
                fileList);
        String limitSizeReport = buildFileListReport(
                MonitorRuleSet.RuleType.FileListLimitSize, limitSize);
        String limitExtReport = buildFileListReport(MonitorRuleSet.RuleType.FileListLimitExt,
                limitExt);
        String limitSizeExtReport = buildFileListReport(
                MonitorRuleSet.RuleType.FileListLimitSizeExt, limitSizeExt);
        if (!TextUtils.isEmpty(dirListCountReport))
            sendLine(dirListCountReport);
        if (!TextUtils.isEmpty(fileListReport))
            sendLine(fileListReport);
        if (!TextUtils.isEmpty(limitSizeReport))
            sendLine(limitSizeReport);
        if (!TextUtils.isEmpty(limitExtReport))
            sendLine(limitExtReport);
        if (!TextUtils.isEmpty(limitSizeExtReport))
            sendLine(limitSizeExtReport);
    }
}
