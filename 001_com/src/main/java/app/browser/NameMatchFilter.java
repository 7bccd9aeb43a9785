/*
 * Accepts only files that both pass the extension filter and match a name. In contains mode the
 * name may appear anywhere in the file name. Otherwise the base name before the last dot must
 * equal the name exactly, so with "book", "book.txt" passes and "mybook.txt" fails. A name
 * starting with a dot, such as ".txt", has index 0 and always fails exact mode.
 */
package app.browser;

import java.io.File;

public class NameMatchFilter extends ExtensionFilter {
    private boolean contains;//是否包含某段字符，false代表相等（除后缀名之外）
    private String name;//匹配的文件名

    public NameMatchFilter(boolean isContainWord, String name, String[] exts, boolean includeDirectory) {
        super(exts, includeDirectory);
        this.name = name;
        this.contains = isContainWord;
    }

    @Override
    public boolean accept(File dir, String name) {
        boolean ret = super.accept(dir, name);
        if (ret) {
            if (contains) {
                return name.indexOf(this.name) >= 0;
            } else {
                int index = name.lastIndexOf(".");
                if (index > 0) {
                    String realName = name.subSequence(0, index).toString();
                    return realName.equals(this.name);
                }
            }
        }
        return false;
    }
}
