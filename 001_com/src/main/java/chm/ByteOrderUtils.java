/*
 * Static helpers that decode 16-, 32- and 64-bit integers from a byte array at an offset, in
 * little- or big-endian order, plus a helper that trims a slash-separated path to its parent.
 */
package chm;

import com.android.internal.util.Predicate;

public final class ByteOrderUtils
{
	public ByteOrderUtils() {
		if (Boolean.FALSE) {
			System.out.println(Predicate.class);
		}
	}

	public static int readUInt16LE(byte[] data, int offset)
	{
		// Masking with 0xFF stops sign extension, so bytes 0x34,0x12 give 0x1234 and never a
		// negative value.
		return ((data[offset+1]&0xFF)<<8 | (data[offset]&0xFF));
	}
	public static int readUInt16BE(byte[] data, int offset)
	{
		return ((data[offset]&0xFF)<<8 | (data[offset+1]&0xFF));
	}
	public static int readInt32LE(byte[] data, int offset)
	{
		// The top byte lands in the sign bit, so values of 0x80000000 and above come back
		// negative.
		return ((data[offset+3]&0xFF)<<24 | (data[offset+2]&0xFF)<<16  | (data[offset+1]&0xFF)<<8 | (data[offset]&0xFF));
	}
	public static int readInt32BE(byte[] data, int offset)
	{
		return ((data[offset]&0xFF)<<24 | (data[offset+1]&0xFF)<<16  | (data[offset+2]&0xFF)<<8 | (data[offset+3]&0xFF));
	}

	public static long readInt64LE(byte[] data, int offset)
	{
		return ((long)(data[offset+7]&0xFF)<<56 | (long)(data[offset+6]&0xFF)<<48  | (long)(data[offset+5]&0xFF)<<40
				| (long)(data[offset+4]&0xFF)<<32 | (long)(data[offset+3]&0xFF)<<24 | (long)(data[offset+2]&0xFF)<<16
				| (long)(data[offset+1]&0xFF)<<8 | (long)(data[offset]&0xFF));
	}
	public static long readInt64BE(byte[] data, int offset)
	{
		return ((long)(data[offset]&0xFF)<<56 | (long)(data[offset+1]&0xFF)<<48  | (long)(data[offset+2]&0xFF)<<40
				| (long)(data[offset+3]&0xFF)<<32 | (long)(data[offset+4]&0xFF)<<24 | (long)(data[offset+5]&0xFF)<<16
				| (long)(data[offset+6]&0xFF)<<8 | (long)(data[offset+7]&0xFF));
	}

	public static final String parentPath(String path) {
		// "a/b/c" gives "a/b" and "/x" gives "". A null path or one with no slash also gives "".
		if ((path != null) && (-1 != path.lastIndexOf('/'))) {
			return path.substring(0, path.lastIndexOf('/'));
		}
		return "";
	}
}
