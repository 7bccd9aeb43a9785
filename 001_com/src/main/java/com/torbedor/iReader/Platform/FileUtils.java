/*
 * Static helpers with no shared state: today's date as a number, a null-or-empty check, a file
 * copy, zipping files into an archive that consumes the sources, and an MD5 hex digest. Each
 * method stands alone. Copy failures are logged, while both zip methods report failure by throwing
 * a bare Exception.
 */
package com.torbedor.iReader.Platform;

import android.text.format.DateFormat;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.tools.LOG;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class FileUtils {
	public static final boolean ENABLED = true;
	public static final int MAX_COUNT = 5;
	public static final String URL_KEY = "url";
	public static final String MAX_BOOK_KEY = "maxBook";
	public static final String S_KEY = "s";
	public static final String SN_KEY = "sn";
	public static final String A_KEY = "a";
	public static final String P_KEY = "p";
	public static final String D_KEY = "d";
	public static final String U_KEY = "u";

	public FileUtils() {
		if (Boolean.FALSE) {
			System.out.println(Predicate.class);
		}
	}

	/**
	 * The date is formatted as year, month and day digits and parsed. The result is an eight-digit
	 * int, so a later day always compares larger than an earlier one.
	 */
	public static int getTodayDate() {
		CharSequence date = DateFormat.format("yyyyMMdd", new Date());
		return Integer.parseInt(date.toString());
	}

	/**
	 * The literal text "null", in any letter case, counts as empty, as do null and "".
	 */
	public static boolean isNullOrEmpty(String key) {
		return key == null || key.equals("") || key.equalsIgnoreCase("null");
	}

	/**
	 * Copies through NIO channels in 512-byte chunks; opening the target stream truncates any
	 * existing file. I/O errors are logged and swallowed, so the method returns normally either
	 * way.
	 */
	public static void copyFile(File from, File to) {
		FileInputStream fis;
		try {
			fis = new FileInputStream(from);
			FileOutputStream fos = new FileOutputStream(to);
			ByteBuffer buffer = ByteBuffer.allocate(512);
			FileChannel inChannel = fis.getChannel();
			FileChannel outChannel = fos.getChannel();
			while (inChannel.read(buffer) != -1) {
				// flip turns the buffer from filling to draining so write sees only the bytes just
				// read; clear then readies it for the next read.
				buffer.flip();
				outChannel.write(buffer);
				buffer.clear();
			}
			inChannel.close();
			outChannel.close();
			fis.close();
			fos.close();
		} catch (FileNotFoundException e) {
			LOG.e(e);
		} catch (IOException e) {
			LOG.e(e);
		}
	}

	/**
	 * Each existing file becomes an entry named by its bare file name, and missing files are
	 * skipped. Because names are bare, two files with the same name collide, and ZipOutputStream
	 * rejects the duplicate entry.
	 */
	public static void zipFiles(List<File> fileList, String pathName) throws Exception {
		FileInputStream fin = null;
		ZipEntry ze = null;
		File zipFile = new File(pathName);
		zipFile.createNewFile();
		ZipOutputStream zout = new ZipOutputStream(new FileOutputStream(zipFile));
		byte[] buffer = new byte[4096];
		int size = fileList == null ? 0 : fileList.size();
		boolean success = false;
		for (int i = 0; i < size; i++) {
			File file = fileList.get(i);
			if (file.exists()) {
				ze = new ZipEntry(file.getName());
				fin = new FileInputStream(file);
				zout.putNextEntry(ze);
				int j = 0;
				while ((j = fin.read(buffer)) != -1) {
					zout.write(buffer, 0, j);
				}
				zout.closeEntry();
				fin.close();
				// The source is deleted only after its bytes are fully written into the archive.
				file.delete();
				success = true;
			}
		}
		zout.finish();
		zout.close();
		// With a null or empty list, or when none of the files exist, the empty archive is removed
		// and an Exception is thrown.
		if (!success) {
			zipFile.delete();
			throw new Exception();
		}
	}

	/**
	 * Writes one entry and returns the archive; the return value is handed back only after the
	 * finally block closes the entry and finishes the archive. The finally block deletes the
	 * source file on every path.
	 */
	public static File zipSingleFile(File file, String pathName) throws Exception {
		FileInputStream fin = null;
		ZipEntry ze = null;
		ZipOutputStream zout = null;
		File zipFile = null;
		boolean zipped = false;
		try {
			if (file.exists()) {
				zipFile = new File(pathName);
				zipFile.createNewFile();
				zout = new ZipOutputStream(new FileOutputStream(zipFile));
				ze = new ZipEntry(file.getName());
				fin = new FileInputStream(file);
				zout.putNextEntry(ze);
				byte[] buffer = new byte[4096];
				int j = 0;
				while ((j = fin.read(buffer)) != -1) {
					zout.write(buffer, 0, j);
				}
				zipped = true;
				return zipFile;
			}
		} catch (Throwable t) {
		} finally {
			if (fin != null) {
				fin.close();
			}
			if (file != null) {
				file.delete();
			}
			if (zout != null) {
				zout.closeEntry();
				zout.finish();
				zout.close();
			}
			// The partly written archive is removed only when zipping failed
			if (!zipped && zipFile != null) {
				zipFile.delete();
			}
		}
		// Reached when the source does not exist or when writing threw, since the catch swallows
		// the cause.
		throw new Exception();
	}

	/**
	 * The string is encoded in the platform default charset. Each of the 16 digest bytes is
	 * printed as two lowercase hex digits, giving a 32-character result; %02x prints a negative
	 * byte such as -1 as "ff". Null input or a missing algorithm yields "".
	 */
	public static final String md5(final String s) {
		if (s != null) {
			try {
				// Create MD5 Hash
				MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
				digest.update(s.getBytes());
				byte messageDigest[] = digest.digest();

				// Create Hex String
				StringBuilder hexString = new StringBuilder(messageDigest.length * 2);
				for (int i = 0; i < messageDigest.length; i++) {
					hexString.append(String.format("%02x", messageDigest[i]));
				}
				return hexString.toString();

			} catch (NoSuchAlgorithmException e) {
			}
		}
		return new String("");
	}

}
