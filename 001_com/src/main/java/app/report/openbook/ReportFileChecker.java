/*
 * Accepts a path only if it is non-null, exists, has a size above zero, and has one of four book
 * extensions; the comparison uses equals, so the extension's case must match exactly.
 */
package app.report.openbook;

import com.torbedor.iReader.tools.FILE;

/**
 * 上报文件类型判断
 *
 */
public class ReportFileChecker {

    /**
     * 文件是否可上报
     *
     * @param fileUrl 文件路径
     * @return 文件存在、非空且为ebk3/ebk2/epub/zyepub格式时返回true
     */
    public static boolean isReportableFile(String fileUrl) {
        boolean result = false;

        if (fileUrl != null && FILE.isExist(fileUrl)
                && FILE.getSize(fileUrl) > 0) {
            String suffix = FILE.getExt(fileUrl);
            if (("ebk3").equals(suffix)
                    || ("ebk2").equals(suffix)
                    || ("epub").equals(suffix)
                    || ("zyepub").equals(suffix)) {
                result = true;
            }
        }

        return result;
    }

}
