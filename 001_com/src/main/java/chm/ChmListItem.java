/*
 * A list row for chapter and file listings, holding a display name (kept in the inherited mName),
 * an archive path and a directory flag. PARENT_ITEM is a shared sentinel whose path "..",
 * recognised by isParentDir, marks the entry that leads one level up.
 */
package chm;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.JNI.parser.ChapterItem;

public final class ChmListItem extends ChapterItem {

	public final static ChmListItem PARENT_ITEM = new ChmListItem("..", "..", false);

	boolean expanded;
	String path;
	int index;
	boolean directory;

	public ChmListItem() {
		super("");
		if (Boolean.FALSE) {
			System.out.println(Predicate.class);
		}
	}
	
	public ChmListItem(String name, String path, int idx) {
		super(name);
		this.mName = name;
		this.path = path;
		this.index = idx;
		if (Boolean.FALSE) {
			System.out.println(Predicate.class);
		}
	}

	public ChmListItem(String name, String path, boolean type) {
		super(name);
		this.mName = name;
		this.path = path;
		this.directory = type;
		if (Boolean.FALSE) {
			System.out.println(Predicate.class);
		}
	}

	public final boolean isParentDir() {
		return path != null && path.equals("..");
	}

	@Override
	public final String toString() {
		return mName;
	}

	public final String getPath() {
		return path;
	}

	public final String getItemName(String title) {
		return mName;
	}

	public final boolean isDirectory() {
		return directory;
	}
	
	public void setExpanded(boolean bFlag) {
		expanded = bFlag;
	}
	public boolean isExpanded() {
		return expanded;
	}

	public final int getIndex() {
		return index;
	}

	/**
	 * Constant values; these items carry no size or offset of their own.
	 */
	public long getFileSize() {
		return -1;
	}

	public long getFileOffset() {
		return 0;
	}
}
