/*
 * Decodes one directory entry from a byte block: a length-prefixed UTF-8 path, then three
 * variable-length numbers for section, offset and length. readEntry sets flag bits from the path
 * (file or directory, absolute, relative or special, HTML or contents file). It returns the
 * position just after the entry, so a caller can step through consecutive entries in one buffer.
 * The is… methods and path helpers then read these flags and the path.
 */
package chm;

import com.android.internal.util.Predicate;

import java.io.UnsupportedEncodingException;

public final class ChmEntry
{
    public static final byte FLAG_NONE = 0x0;
    public static final byte FLAG_ABSOLUTE = 0x1 << 0;
    public static final byte FLAG_ROOT_DIR = 0x1 << 0;
    public static final byte FLAG_RELATIVE = 0x1 << 1;
    public static final byte FLAG_SPECIAL = 0x1 << 2;
    public static final byte FLAG_FILE = 0x1 << 3;
    public static final byte FLAG_DIR = 0x1 << 4;
    public static final byte FLAG_MASK = 0x1f;
    public static final byte FLAG_HTML = 0x1 << 5;
    public static final byte FLAG_HHC = 0x1 << 6;
    public static final byte FLAG_ABSOLUTE_FILE = (0x1 << 0) | (0x1 << 3);
    public byte flags;
    public String path;
    public byte section;
    public int offset;
    public int length;

    public ChmEntry()
    {
        if (Boolean.FALSE)
        {
            System.out.println(Predicate.class);
        }
    }

    public int readEntry(byte[] data, int offset, String tocEncoding)
        throws UnsupportedEncodingException
    {
        long nameLen = 0;
        long value = 0;

        // Each byte adds its low seven bits, most significant group first, and a set high bit
        // means another byte follows; for example 0x81 0x05 gives (1 << 7) | 5 = 133.
        do
        {
            value = data[offset++] & 0x7f;
            nameLen = value | (nameLen << 7);
        } while ((data[offset - 1] & 0x80) == 0x80);

        // The length must be at least one and must fit in the remaining bytes, because the path is
        // decoded straight from the buffer and its first and last characters are inspected below.
        if (nameLen < 1 || nameLen > data.length - offset)
        {
            throw new UnsupportedEncodingException(
                "entry name length out of range: " + nameLen);
        }

        path = new String(data, offset, (int)nameLen, "utf8");
        offset += (int)nameLen;
        flags = FLAG_NONE;
        if (data[offset - 1] == '/')
        {
            flags |= FLAG_DIR;
        }
        else
        {
            flags |= FLAG_FILE;

            // lastIndexOf finds the extension anywhere in the path, not only at the end, so
            // "/a.html" also counts as HTML; HTML takes precedence when both extensions appear.
            if (-1 != path.lastIndexOf(".htm")
                || -1 != path.lastIndexOf(".HTM"))
            {
                flags |= FLAG_HTML;
            }
            else if (-1 != path.lastIndexOf(".hhc")
                || -1 != path.lastIndexOf(".HHC"))
            {
                flags |= FLAG_HHC;
            }
        }

        if (path.charAt(0) == '/')
        {
            // A leading slash followed by '#' or '$' makes the entry special rather than absolute;
            // a path without a leading slash is relative.
            if (path.length() > 1
                && (path.charAt(1) == '#' || path.charAt(1) == '$'))
            {
                flags |= FLAG_SPECIAL;
            }
            else
            {
                flags |= FLAG_ABSOLUTE;
            }
        }
        else
        {
            flags |= FLAG_RELATIVE;
        }

        value = 0;

        do
        {
            long digit = data[offset++] & 0x7f;
            value = digit | (value << 7);
        } while ((data[offset - 1] & 0x80) == 0x80);

        // Only the low eight bits of the section number are kept; offset and length keep the low
        // 32 bits.
        section = (byte)value;
        value = 0;

        do
        {
            long digit = data[offset++] & 0x7f;
            value = digit | (value << 7);
        } while ((data[offset - 1] & 0x80) == 0x80);

        this.offset = (int)value;
        value = 0;
        
        do
        {
            long digit = data[offset++] & 0x7f;
            value = digit | (value << 7);
        } while ((data[offset - 1] & 0x80) == 0x80);

        length = (int)value;

        return offset;
    }

    public boolean isFolder()
    {
        // Compares the whole flag byte, so this is true only for a directory path that starts with
        // '/' but not with "/#" or "/$".
        return flags == (FLAG_DIR | FLAG_ABSOLUTE);
    }

    public boolean isAbsoluteFile()
    {
        return (flags & FLAG_ABSOLUTE_FILE) == FLAG_ABSOLUTE_FILE;
    }

    public boolean isRelative()
    {
        return (flags & FLAG_RELATIVE) == FLAG_RELATIVE;
    }

    public boolean isSpecial()
    {
        return (flags & FLAG_SPECIAL) == FLAG_SPECIAL;
    }

    public boolean isHtml()
    {
        return (flags & FLAG_HTML) == FLAG_HTML;
    }

    public boolean isHhc()
    {
        return (flags & FLAG_HHC) == FLAG_HHC;
    }

    /**
     * Returns the text before the last slash, so "/a/b.htm" gives "/a" and "/x.htm" gives "". A
     * null path or a path without a slash gives "".
     */
    public String getDirectory()
    {
        String directory = "";
        if (path != null)
        {
            int p = path.lastIndexOf('/');

            if (-1 != p)
            {
                directory = path.substring(0, p);
            }
        }

        return directory;
    }

    /**
     * Returns the text after the last slash, so "/a/" gives "". A null path or a path without a
     * slash gives null.
     */
    public String getFileName()
    {
        String fileName = null;
        if (path != null)
        {
            int p = path.lastIndexOf('/');
            if (-1 != p)
            {
                fileName = path.substring(p + 1);
            }
        }

        return fileName;
    }

    public boolean matchesPath(String matchedPath)
    {
        if (path == null || matchedPath == null)
        {
            return false;
        }

        // If matchedPath is exactly one character longer, its first character is dropped before
        // the case-insensitive comparison, so the path "a/b.htm" matches "/A/B.htm".
        int distance = matchedPath.length() - path.length();
        String compared = matchedPath;
        if (distance == 1)
        {
            compared = matchedPath.substring(1);
        }

        return path.equalsIgnoreCase(compared);
    }

}
