/*
 * File and reflection helpers for applying a hotfix: extracting files from a zip archive, moving
 * and removing files and folders, reading and writing text, and reading or writing object fields
 * by name. Deletion goes through deleteFileSafely, which renames a file to a timestamped path with
 * moveFile before deleting it, and deleteFolder and clearDirectory build on that. unzipEntries
 * uses insertBeforeExtension to name output files and isInsideDir to keep them under the output
 * folder. Failures are mostly logged and reported as false or null rather than thrown.
 */
package com.torbedor.hotfix;

import android.app.ActivityManager;
import android.content.Context;
import android.text.TextUtils;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.tools.LOG;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Field;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

class FileUtils {

	/**
	 * 8192-byte chunk size shared by both zip readers.
	 */
	public static final int BUFFER_SIZE = 8 * 1024;

	FileUtils() {
		// Never runs; only keeps a reference to Predicate in this class.
		if (Boolean.FALSE) {
			System.out.println(Predicate.class);
		}
	}

	public static boolean isFileExist(String path) {
		if (TextUtils.isEmpty(path))
			return false;

		File file = new File(path);
		// Directories count as absent, so only regular files give true.
		return !file.isDirectory() && file.exists();
	}

	public static boolean isBlank(String cs) {
		// Null, empty and whitespace-only strings are all blank.
		return cs == null || cs.trim().length() == 0;
	}

	public static boolean moveFile(String from, String to) {
		if (TextUtils.isEmpty(from))
			return false;
		if (TextUtils.isEmpty(to))
			return false;
		// Removes any regular file already at the target before renaming; deleteFile leaves a
		// directory there untouched.
		FileUtils.deleteFile(to);

		File fromFile = new File(from);
		File toFile = new File(to);
		File toPath = toFile.getParentFile();
		if (!toPath.exists()) {
			toPath.mkdirs();
		}
		return fromFile.renameTo(toFile);
	}

	public static boolean deleteFile(String path) {
		if (TextUtils.isEmpty(path))
			return false;

		File file = new File(path);
		return file.isFile() && file.exists() && file.delete();
	}

	/**
	 * Depth-first: children are removed before the folder itself, which is removed last via
	 * deleteFileSafely.
	 */
	public static void deleteFolder(File folder) {
		if (folder == null || !folder.isDirectory()) {
			return;
		}
		File[] files = folder.listFiles();
		if (files != null) {
			for (File file : files) {
				if (file.isDirectory()) {
					deleteFolder(file);
				} else {
					deleteFileSafely(file);
				}
			}
		}
		deleteFileSafely(folder);
	}

	// 清除指定文件夹
	public static void clearDirectory(String directory) {
		// Only the contents are removed; the directory itself stays.
		File file = new File(directory);
		File[] files = file.listFiles();
		if (files == null || files.length <= 0) {
			return;
		}
		for (File f : files) {
			if (f.isFile()) {
				FileUtils.deleteFileSafely(f);
			} else if (f.isDirectory()) {
				deleteFolder(f);
			}
		}
	}

	// Renames the file to a timestamped name before deleting it.
	public static void deleteFileSafely(File file) {
		// Target is the absolute path with the current millisecond count appended, e.g. "/a/b.dex"
		// becomes "/a/b.dex123".
		File desFile = new File(file.getAbsolutePath() + System.currentTimeMillis());
		moveFile(file.getAbsolutePath(), desFile.getAbsolutePath());
		// If the rename failed, desFile does not exist, so this does nothing and the original
		// stays in place.
		desFile.delete();
	}

	public static void createDir(String dirName) {
		File dir = new File(dirName);
		if (!dir.exists()) {
			dir.mkdirs();
		}
	}

	public static File mkdirsForPath(String path) {
		File dirFile = new File(path);
		// A trailing "/" marks the path as a directory; otherwise its parent is created, e.g.
		// "/data/x/y.txt" creates "/data/x".
		if (!path.endsWith("/")) {
			dirFile = dirFile.getParentFile();
		}
		if (!dirFile.exists()) {
			dirFile.mkdirs();
		}
		return dirFile;
	}
	
	public static void setFieldValue(Object receiver, String fieldName, Object value) {
		if (receiver == null || TextUtils.isEmpty(fieldName)) {
			return;
		}

		Class<?> cls = receiver.getClass();
		Field field = null;
		// getDeclaredField only sees fields declared on one class, so the loop climbs the
		// superclass chain until the name is found or Object's parent (null) is reached.
		while (field == null && cls != null) {
			try {	
				field = cls.getDeclaredField(fieldName);
			} catch (Throwable e) {				
			}
			
			try {
	            if (field != null) {
	                // Makes private and protected fields writable through reflection.
	                field.setAccessible(true);
	            }
	        } catch (Throwable ignored) {
	        }
			
			if (field == null) {
				cls = cls.getSuperclass();
			}
		}
		if (field != null) {
			try {
				field.set(receiver, value);
			} catch (Throwable st) {
				LOG.E("log", st.getMessage());
			}
		} else {
			System.err.print(fieldName + " is not found in "
					+ receiver.getClass().getName());
		}
	}
	
	/**
	 * Same hierarchy walk as setFieldValue; returns null when the receiver is null, the field is
	 * missing or the read fails.
	 */
	public static Object getFieldValue(Object receiver, String fieldName) {
		if (receiver == null) {
			return null;
		}

		Object result = null;
		Class<?> cls = receiver.getClass();
		Field field = null;
		while (field == null && cls != null) {
			try {
				field = cls.getDeclaredField(fieldName);
			} catch (Exception e) {
			}
			
			try {
	            if (field != null) {
	                field.setAccessible(true);
	            }
	        } catch (Exception ignored) {
	        }
	        
			if (field == null) {
				cls = cls.getSuperclass();
			}
		}
		if (field != null) {
			try {
				result = field.get(receiver);
			} catch (IllegalArgumentException e) {
				LOG.E("log", e.getMessage());
			} catch (IllegalAccessException e) {
				LOG.E("log", e.getMessage());
			}
		}
		return result;
	}
	
	
    public static String readZipEntryText(String zipFile, String zipEntryName) {
        String result = null;
        byte[] buff = new byte[BUFFER_SIZE];
        FileInputStream fileIS = null;
        ZipInputStream zipIS = null;
        ByteArrayOutputStream baos = null;
        ZipEntry f;
        int size;
        try {
            File file = new File(zipFile);
            fileIS = new FileInputStream(file);
            zipIS = new ZipInputStream(fileIS);
            // Scans entries in order; ZipInputStream.read returns only the current entry's bytes,
            // ending with -1 at its end.
            while ((f = zipIS.getNextEntry()) != null) {
                if (f.getName().equals(zipEntryName)) {
                    baos = new ByteArrayOutputStream();
                    int total = 0;
                    while ((size = zipIS.read(buff, 0, buff.length)) != -1) {
                        baos.write(buff, 0, size);
                        total += size;
                    }
                    // A matching entry with no content does not stop the scan, so a later entry
                    // with the same name can still supply the text; result stays null if none has
                    // content.
                    if (total > 0) {
                        // Decodes with the platform default charset.
                        result = baos.toString();
                        break;
                    }
                }
            }
        } catch (Exception e) {
            LOG.E("log", e.getMessage());
        } finally {
            try {
            	closeQuietly(fileIS);
            	closeQuietly(zipIS);
            	closeQuietly(baos);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return result;
    }

    public static boolean unzipEntries(String zipFile, String outDir, String entryPrefix, String excludeEntry) {
        boolean succ = false;
        byte[] dataBuffer = new byte[BUFFER_SIZE];
        InputStream is = null;
        ZipInputStream zipIS = null;
        ZipEntry zipEnt = null;
        int dataSize = 0;
        try {
            File file = new File(zipFile);
            is = new FileInputStream(file);
            zipIS = new ZipInputStream(is);
            while ((zipEnt = zipIS.getNextEntry()) != null) {
                String realName = zipEnt.getName();
                // outDir is joined by plain concatenation, so it needs a trailing separator:
                // outDir "/data/p/", entry "lib/a.so", excludeEntry "_n" gives
                // "/data/p/lib/a_n.so".
                String outPath = insertBeforeExtension(outDir + realName, excludeEntry);
                // Entries whose names lack the prefix are skipped entirely.
                if (!realName.startsWith(entryPrefix)) {
                	continue;
                }
                {
                    file = new File(outDir);
                    if (file.isDirectory()) {
                        // Entries whose canonical output path falls outside outDir, such as
                        // "../x.so", are skipped.
                        if (!isInsideDir(file, new File(outPath))) {
                            continue;
                        }
                        mkdirsForPath(outPath);
                        file = new File(outPath);                        
                    }
                    // When outDir is not an existing directory, file still points at outDir
                    // itself, so each matching entry is written over that same file.
                    FileOutputStream outputStream = new FileOutputStream(file);
                    while ((dataSize = zipIS.read(dataBuffer, 0, dataBuffer.length)) != -1) {
                        outputStream.write(dataBuffer, 0, dataSize);
                    }
                    outputStream.close();
                }
            }
            // True only if every entry was read without an exception; skipped entries do not
            // affect it.
            succ = true;
        } catch (Exception e) {
            LOG.E("log", e.getMessage());
        } finally {
            try {
            	is.close();
            	zipIS.close();
            } catch (Exception igonre) {
            }
        }
        return succ;
    }

    private static boolean isInsideDir(File dir, File target) throws IOException {
        String base = dir.getCanonicalPath();
        // The trailing separator stops a sibling such as "/data/p2" from matching base "/data/p".
        if (!base.endsWith(File.separator)) {
            base = base + File.separator;
        }
        return target.getCanonicalPath().startsWith(base);
    }

    public static String streamToString(InputStream ins) throws IOException {
	    int s;
	    char[] c = new char[2048];
	    // Decodes as UTF-8 in 2048-char chunks; the stream is left open for the caller to close.
	    Reader reader = new InputStreamReader(ins, "UTF-8");
	    StringBuilder sb = new StringBuilder();
	    while ((s = reader.read(c)) >= 0) {
	        sb.append(c, 0, s);
	    }
	    return sb.toString();
	}
	
    public static String readFileToString(String srcFile) throws IOException {
        FileInputStream in = new FileInputStream(new File(srcFile));
        try {
            return streamToString(in);
        } finally {
            // Runs on both success and failure, so the file stream is always released here.
            closeQuietly(in);
        }
    }
	
    public static void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (Throwable t) {
            	// Close failures are logged, never thrown.
            	LOG.E("log", t.getMessage());
            }
        }
    }
    
    /**
     * 返回是否设置成功
     */
	public static boolean writeStringToFile(String path, String data) {
		boolean ret = false;
		File file = new File(path);
	    FileOutputStream fos = null;
	    try {
	        if (!file.exists()) {
	            // FileOutputStream truncates existing content, so the file ends up holding exactly
	            // data; a missing parent directory makes this throw and the method return false.
	            file.createNewFile();
	        }
	        fos = new FileOutputStream(file);
	        // Encodes with the platform default charset; a null data throws here and is caught,
	        // giving false.
	        fos.write(data.getBytes());
	        ret = true;
	    } catch (Exception e) {
	    	LOG.E("log", e.getMessage());
	    } finally {
	        if (fos != null) {
	            try {
	                fos.close();
	            } catch (IOException ie) {
	            	LOG.E("log", ie.getMessage());
	            }
	        }
	    }
	    return ret;
	}
	
    public static String insertBeforeExtension(String source, String append) {
        if (TextUtils.isEmpty(append)) {
            return source;
        }
        String out = source;
        try {
            // Splits at the last dot, e.g. "/out/lib.so" with "_x" gives "/out/lib_x.so"; with no
            // dot, lastIndexOf is -1, substring throws, and the source comes back unchanged.
            out = source.substring(0, source.lastIndexOf(".")) + append
                    + source.substring(source.lastIndexOf("."));
        } catch (Throwable ex) {
        	LOG.E("log", ex.getMessage());
        }
        return out;
    }
	
	public static void killOtherAppProcesses(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> procList = am.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo info : procList) {
            // Kills only processes that share this app's uid, leaving the calling process running.
            if (info.uid == android.os.Process.myUid() && info.pid != android.os.Process.myPid()) {
                android.os.Process.killProcess(info.pid);
            }
        }
    }
}
