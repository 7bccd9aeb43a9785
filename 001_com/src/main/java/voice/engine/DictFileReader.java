/*
 * Looks up a word's data in a binary dictionary file and copies it into a caller's buffer.
 * queryWord reads an index count at offset 4. searchIndex then walks maxDepth nested levels of
 * index entries, one level per character, to reach a word list. searchWord scans that list for an
 * exact match and yields the data's length and offset. All integers are 4-byte little-endian, and
 * every level must be sorted ascending.
 */
package voice.engine;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public final class DictFileReader
{
	private static int maxPathLength = 260;
	private static int errorGeneric = -1;
	private static int errorFormat = -3;
	private static int errorNotFound = -2;
	private static int errorUnknown = -1;
	private ReaderHelper helper = new ReaderHelper(this);

	// 按小端序读取 4 字节整数
	private static int readInt(RandomAccessFile raf)
	{
		try
		{
			byte[] buffer = new byte[4];
			raf.read(buffer);

			int result = 0;

			for (int i = 0; i < 4; i++)
			{
				// Byte i is shifted left by 8*i, so the bytes 01 02 00 00 give 0x0201 = 513.
				result += ((buffer[i] & 0xFF) << (i << 3));
			}

			return result;
		}
		catch (IOException ex)
		{
			ex.printStackTrace();
		}

		return -1;
	}

	// 逐个读取以 0 结尾的双字节词条，每个词条后跟数据长度和数据偏移
	private int searchWord(RandomAccessFile raf, String word, int length, ResultHolder result)
	{
		try
		{
			for (int i = 0; i < length; i++)
			{
				StringBuffer str = new StringBuffer();

				char charHigh = 'a';

				// Each character takes two bytes: the first is kept and the second skipped, and a
				// zero first byte ends the word.
				while (charHigh != 0)
				{
					charHigh = (char)raf.readByte();
					raf.readByte();

					if (charHigh != 0)
					{
						str.append(charHigh);
					}
				}

				String entryWord = str.toString();

				int wordLength = readInt(raf);
				int wordOffset = readInt(raf);

				if (word.equals(entryWord))
				{
					result.result = wordLength;
					return wordOffset;
				}

				// Entries are sorted, so once the scan passes the target the word is absent and
				// the scan stops early.
				if (entryWord.compareTo(word) > 0)
				{
					break;
				}
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

		return errorNotFound;
	}

	private static int readBytes(RandomAccessFile raf, byte[] buffer, int length)
	{
		try
		{
			return raf.read(buffer, 0, length);
		}
		catch (IOException ex)
		{
			ex.printStackTrace();
		}

		return -1;
	}

	// 按词的各级字符逐级查找索引
	private int searchIndex(RandomAccessFile raf, char[] word, int length, int maxDepth, int currentDepth, ResultHolder result)
	{
		if (length <= 0)
		{
			return errorFormat;
		}

		IndexEntry[] indexes = new IndexEntry[length];

		char charHigh = '\0';

		// A word shorter than the current depth compares as character 0, which matches the first
		// entry.
		if (word.length > currentDepth)
		{
			charHigh = word[currentDepth];
		}

		for (int i = 0; i < indexes.length; i++)
		{
			indexes[i] = new IndexEntry(this);
			indexes[i].firstChar = readInt(raf);
			indexes[i].size = readInt(raf);
			indexes[i].offset = readInt(raf);

			// The first entry whose firstChar is at least the current character is taken. For
			// "cat" with maxDepth 3 the levels use 'c', 'a' and 't', and the last level's size and
			// offset describe the word list.
			if (charHigh <= indexes[i].firstChar)
			{
				if (maxDepth == 1)
				{
					int wordOffset = indexes[i].offset;

					result.result = indexes[i].size;

					return wordOffset;
				}
				seekTo(raf, indexes[i].offset);
				return searchIndex(raf, word, indexes[i].size, maxDepth - 1, currentDepth + 1, result);
			}

		}
		return -1;
	}

	private static long seekTo(RandomAccessFile raf, int offset)
	{
		try
		{
			raf.seek(offset);
			return 1L;
		}
		catch (IOException ex)
		{
			ex.printStackTrace();
		}

		return 0L;
	}

	public final int queryWord(String path, String word, byte[] buffer, int bufferLength, int maxDepth)
	{
		RandomAccessFile raf = null;

		try
		{
			int pathLimit = maxPathLength;
			ReaderHelper readerHelper = helper;

			ResultHolder wordLength = new ResultHolder(this, 0);

			if (word == null)
			{
				return 0;
			}

			File file = new File(path);

			if (!file.exists())
			{
				return 0;
			}

			raf = new RandomAccessFile(path, "r");

			seekTo(raf, 4);

			int indexCount = readInt(raf);

			// wordLength receives the number of entries in the chosen word list.
			int wordOffset = searchIndex(raf, word.toCharArray(), indexCount, maxDepth, 0, wordLength);

			Log.v("VoiceEngine", "wordOffset:" + wordOffset);

			if (wordOffset < 0)
			{
				return 0;
			}

			seekTo(raf, wordOffset);

			ResultHolder wordFileOffset = new ResultHolder(this, 0);

			int fileOffset = searchWord(raf, word, wordLength.result, wordFileOffset);

			// success is the data length that searchWord stored in wordFileOffset; 0 means the
			// word was not found.
			int success = wordFileOffset.result;

			if (success <= 0)
			{
				return 0;
			}

			// Data longer than 20000 bytes, the size of WordCache's buffer, is refused with
			// errorUnknown (-1) instead of being copied.
			if ((success > 20000) || (buffer == null))
			{
				return errorUnknown;
			}

			seekTo(raf, fileOffset);
			readBytes(raf, buffer, success);

			raf.close();

			return success;
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			if (raf != null)
			{
				try
				{
					raf.close();
				}
				catch (IOException ex)
				{
					ex.printStackTrace();
				}
			}
		}

		return 0;
	}
}
