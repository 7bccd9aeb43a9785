/*
 * Pulls a display name out of a TrueType or TrueType-collection font file, and also records a
 * per-font index value. readFontName opens the file, tries to read a collection header, and seeks
 * to each font in turn; a file that is not a collection is read once from offset 0.
 * readNameFromTables finds the maxp and name tables and returns a family-name record, preferring
 * language 2052. The header and record objects and the open file are fields reused across calls,
 * and a cancel flag is checked in every loop.
 */
package com.torbedor.iReader.read.Font;

import android.text.TextUtils;

import com.torbedor.iReader.tools.FILE;

import java.io.IOException;
import java.io.RandomAccessFile;

public final class FontNameReader
{
    public static final int NONE = -1;
    /**
     * Reset to NONE at the start of every readFontName and set only when a maxp table is found, so
     * hasFontIndex reports on the last read only.
     */
    int fontIndex = NONE;

    /**
     * These objects are created once and refilled on each read, and file is shared by both read
     * methods, so calls on one instance must not overlap.
     */
    TtcHeader ttcHeader;
    NameRecord nameRecord;
    SfntHeader sfntHeader;
    TableRecord tableRecord;
    NameTableHeader nameTableHeader;

    RandomAccessFile file;

    public FontNameReader()
    {
        ttcHeader = new TtcHeader();
        nameRecord = new NameRecord();
        sfntHeader = new SfntHeader();
        tableRecord = new TableRecord();
        nameTableHeader = new NameTableHeader();
    }

    /**
     * Once set, it stays set until setCancelled(false), so every later read stops early with null
     * or a partial result.
     */
    boolean cancelled;

    public final void setCancelled(boolean value)
    {
        cancelled = value;
    }

    public final boolean isCancelled()
    {
        return cancelled;
    }

    public boolean hasFontIndex()
    {
        return fontIndex != NONE;
    }

    public String readFontName(String fileName) throws FontException
    {
        String result = null;

        try
        {
            fontIndex = NONE;
            String lowerName = fileName.toLowerCase();

            if (lowerName.endsWith(".tmp"))
            {
                throw new FontException();
            }

            // OTF files are not parsed: the result is the file name without its extension, and
            // fontIndex stays NONE.
            if (lowerName.endsWith(".otf"))
            {
                return FILE.getNameNoPostfix(fileName);
            }

            file = new RandomAccessFile(fileName, "r");
            try
            {
                // The collection header supplies the font count and start offsets; fonts are tried
                // in order, and the first non-null name wins.
                ttcHeader.read(file);
                for (int i = 0; i < ttcHeader.numFonts; i++)
                {
                    if (cancelled)
                    {
                        break;
                    }

                    file.seek(ttcHeader.offsets[i]);
                    result = readNameFromTables();
                    if (result != null)
                    {
                        break;
                    }
                }
            } catch (FontException exc)
            {
                // A missing collection tag means a single font, so its tables are read from offset
                // 0; any other FontException is rethrown to the outer handlers.
                if (exc.getErrCode() != FontException.ERR_TTC_TAG_EXCEPTION)
                {
                    throw exc;
                }

                file.seek(0);
                result = readNameFromTables();
            }
        } catch (OutOfMemoryError e)
        {
            result = null;
        } catch (Exception e)
        {
            result = null;
        } finally
        {
            FILE.close(file);
        }
        return result;
    }

    private String readNameFromTables() throws IOException, FontException
    {
        String result = null;
        sfntHeader.read(file);
        long maxpOffset = -1, nameOffset = -1;
        // The tag match ignores case, and the scan stops at the name table, so a maxp record
        // listed after it is never seen and fontIndex stays NONE.
        for (int j = 0; j < sfntHeader.numTables; j++)
        {
            if (cancelled)
            {
                return null;
            }

            tableRecord.read(file);
            if (((tableRecord.tag[0] == 'm') || (tableRecord.tag[0] == 'M')) &&
                ((tableRecord.tag[1] == 'a') || (tableRecord.tag[1] == 'A')) &&
                ((tableRecord.tag[2] == 'x') || (tableRecord.tag[2] == 'X')) &&
                ((tableRecord.tag[3] == 'p') || (tableRecord.tag[3] == 'P')))
            {
                maxpOffset = tableRecord.offset;
            }

            if (((tableRecord.tag[0] == 'n') || (tableRecord.tag[0] == 'N')) &&
                ((tableRecord.tag[1] == 'a') || (tableRecord.tag[1] == 'A')) &&
                ((tableRecord.tag[2] == 'm') || (tableRecord.tag[2] == 'M')) &&
                ((tableRecord.tag[3] == 'e') || (tableRecord.tag[3] == 'E')))
            {
                nameOffset = tableRecord.offset;
                break;
            }
        }

        if (nameOffset == -1)
        {
            return null;
        }

        if (maxpOffset != -1)
        {
            // Skips the first four bytes of maxp and stores the next unsigned 16-bit value as
            // fontIndex.
            file.seek(maxpOffset);
            file.readInt();
            fontIndex = file.readUnsignedShort();
        }

        file.seek(nameOffset);
        nameTableHeader.read(file);

        String defaultNameValue = null;
        byte[] nameRecordValue = new byte[128];
        for (int i = 0; i < nameTableHeader.count; i++)
        {
            if (cancelled)
            {
                break;
            }

            nameRecord.read(file);
            // Only records with nameId 1 are used; the pointer is saved because reading the string
            // moves it away from the record list.
            if (1 == nameRecord.nameId)
            {
                long position = file.getFilePointer();
                // tableRecord still holds the name table's record because the scan broke there, so
                // the string lies at the name table start plus stringOffset plus the record's own
                // offset.
                file.seek(tableRecord.offset + nameTableHeader.stringOffset + nameRecord.offset);
                // The 128-byte buffer is replaced only when a record is longer, so it never
                // shrinks within one call.
                if (nameRecord.length > nameRecordValue.length)
                {
                    nameRecordValue = new byte[nameRecord.length];
                }

                // 2052: simplified Chinese record, preferred over any other
                if (nameRecord.length > 0 && nameRecord.languageId == 2052)
                {
                    file.readFully(nameRecordValue, 0, nameRecord.length);
                    result = new String(nameRecordValue, 0, nameRecord.length, nameRecord.getEncoding());
                    if (!TextUtils.isEmpty(result))
                    {
                        return result;
                    }
                }
                // Otherwise the first non-empty nameId 1 string becomes the fallback that is
                // returned when no 2052 record succeeds.
                if (defaultNameValue == null && nameRecord.length > 0)
                {
                    file.readFully(nameRecordValue, 0, nameRecord.length);
                    String tmp = new String(nameRecordValue, 0, nameRecord.length, nameRecord.getEncoding());
                    if (!TextUtils.isEmpty(tmp))
                    {
                        defaultNameValue = tmp;
                    }
                }
                // Returns to the record list so the next nameRecord.read reads the following
                // header.
                file.seek(position);
            }
        }

        return defaultNameValue;
    }

    /**
     * Returns the int widened to long, and -1 when no maxp table was read.
     */
    public long getFontIndex()
    {
        return fontIndex;
    }

}
