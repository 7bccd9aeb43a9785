/*
 * Stores small JSON records for message-channel tasks as files in the backup directory, encoding
 * them with ZipExtractor before writing and decoding them after reading. File names are deviceHash
 * + user key + "_" + key, where the user key joins the account user name with the channel id, so
 * records are kept apart per device hash and per user. readFile and writeFile do the byte-level
 * work and are synchronized on the singleton. getData, putData and updatePreTime parse the stored
 * JSON and rewrite it with the same task, interval, version, preTime, flag and data fields.
 * listBackupFiles returns the current user's files and deletes files that have the same device
 * hash but another user key.
 */
package com.torbedor.iReader.Platform.msg.channel;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.tools.ApkInstaller;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.MD5;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.tools.ZipExtractor;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

/**
 * 键值存储类（文件存储）<br>
 * 说明：<br>
 * a、本类目前仅支持小批量的数据。而且不建议常驻太多数据,浪费内存和磁盘
 */
public class BackupStore
{
    private static BackupStore instance;

    /**
     * Computed once, at class initialization, from the app context, so every path built in this
     * process uses the same prefix.
     */
    private static final String deviceHash = computeDeviceHash();

    private BackupStore()
    {
    }

    public static BackupStore getInstance()
    {
        // The synchronized block runs only while instance is null, and the inner check stops two
        // threads that both passed the outer check from creating two instances.
        if (instance == null)
        {
            synchronized (BackupStore.class)
            {
                if (instance == null)
                {
                    instance = new BackupStore();
                }
            }
            return instance;
        } else
        {
            return instance;
        }
    }

    /**
     * Example: device hash "H", user name "u1", channel id "c1" and key "9" give backupDir +
     * "Hu1&c1_9". With no user name the same inputs give backupDir + "H&c1_9".
     */
    public String getFilePath(String key)
    {
        return PATH.getBackupDir() + deviceHash + getUserKey() + "_" + key;
    }

    /**
     * Returns the current user's files, or null when the directory is missing or listing fails. As
     * a side effect it deletes every file that starts with the device hash but belongs to another
     * user key.
     */
    public synchronized List<File> listBackupFiles()
    {
        File file = new File(PATH.getBackupDir());
        final String userKey = BackupStore.getUserKey();
        final ArrayList<File> backups = new ArrayList<File>();
        if (file.exists())
        {
            // The filter accepts names starting with deviceHash + userKey and collects other names
            // with the same device hash for deletion. Names without the device hash are neither
            // returned nor deleted.
            File[] subs = file.listFiles(new FilenameFilter()
            {

                @Override
                public boolean accept(File dir, String filename)
                {
                    if (!StringUtil.isNullOrEmpty(filename)
                            && filename.startsWith(deviceHash))
                    {
                        if (filename.startsWith(deviceHash + userKey))
                        {
                            return true;
                        } else
                        {
                            File temp = new File(dir.getAbsolutePath()
                                    + File.separator + filename);
                            backups.add(temp);
                        }
                    }
                    return false;
                }

            });
            // The collected files are deleted only after listFiles has returned.
            int len = backups.size();
            for (int i = 0; i < len; i++)
            {
                File temp = backups.get(i);
                if (temp.exists())
                {
                    temp.delete();
                }
            }
            backups.clear();
            return subs != null ? Arrays.asList(subs) : null;
        }

        return null;
    }

    /**
     * Returns the stored "data" field, or "" when the file is missing, empty, undecodable or not
     * valid JSON.
     */
    public String getData(String filename)
    {
        String res = readFile(filename);
        if (StringUtil.isNullOrEmpty(res))
        {
            return "";
        }
        try
        {
            JSONObject json = new JSONObject(res);
            return json.optString(MsgChannel.KEY_DATA, "");
        } catch (Exception e)
        {
            return "";
        }
    }

    /**
     * Rewrites the record with preTime set to now. Task, version, interval, flag and data must all
     * be present; otherwise the exception is swallowed and the file is left unchanged.
     */
    public void updatePreTime(String filename)
    {
        String res = readFile(filename);
        if (StringUtil.isNullOrEmpty(res))
        {
            return;
        }
        try
        {
            JSONObject json = new JSONObject(res);
            int task = json.getInt(MsgChannel.KEY_TASK);
            String version = json.getString(MsgChannel.KEY_VERSION);
            long interval = json.getLong(MsgChannel.KEY_INTERVAL);
            String flag = json.getString(MsgChannel.KEY_FLAG);
            String data = json.getString(MsgChannel.KEY_DATA);

            JSONObject outJson = new JSONObject();
            outJson.put(MsgChannel.KEY_TASK, task);
            outJson.put(MsgChannel.KEY_INTERVAL, interval);
            outJson.put(MsgChannel.KEY_VERSION, version);
            outJson.put(MsgChannel.KEY_PRE_TIME, System.currentTimeMillis());
            outJson.put(MsgChannel.KEY_FLAG, flag);
            outJson.put(MsgChannel.KEY_DATA, data);
            writeFile(filename, outJson.toString());
        } catch (Exception e)
        {
        }
    }

    /**
     * Replaces only the data field and keeps the rest, filling a missing preTime with the current
     * time. Nothing is written when no record exists yet, so this cannot create one, and a record
     * lacking a required field is left unchanged.
     */
    public void putData(String filename, String value)
    {
        String res = readFile(filename);
        if (StringUtil.isNullOrEmpty(res))
        {
            return;
        }
        try
        {
            JSONObject json = new JSONObject(res);
            int task = json.getInt(MsgChannel.KEY_TASK);
            String version = json.getString(MsgChannel.KEY_VERSION);
            long interval = json.getLong(MsgChannel.KEY_INTERVAL);
            long preTime = json.optLong(MsgChannel.KEY_PRE_TIME, System.currentTimeMillis());
            String flag = json.getString(MsgChannel.KEY_FLAG);

            JSONObject outJson = new JSONObject();
            outJson.put(MsgChannel.KEY_TASK, task);
            outJson.put(MsgChannel.KEY_INTERVAL, interval);
            outJson.put(MsgChannel.KEY_VERSION, version);
            outJson.put(MsgChannel.KEY_PRE_TIME, preTime);
            outJson.put(MsgChannel.KEY_FLAG, flag);
            outJson.put(MsgChannel.KEY_DATA, value);
            writeFile(filename, outJson.toString());
        } catch (Exception e)
        {
        }
    }

    /**
     * Reads the whole file into memory, decodes it with ZipExtractor and returns it as UTF-8 text,
     * or "" when the file is missing or empty. Any exception, including a decoding failure,
     * deletes the file, so a corrupt record is not read again, and "" is returned.
     */
    public synchronized String readFile(String filename)
    {
        String value = "";
        String path = getFilePath(filename);
        File file = new File(path);
        BufferedInputStream bis = null;
        ByteArrayOutputStream out = null;
        try
        {
            if (!file.exists())
                return value;

            byte[] buff = new byte[4096];
            int len;
            bis = new BufferedInputStream(new FileInputStream(file));
            out = new ByteArrayOutputStream();
            // read returns -1 at end of stream, and the > 0 test also stops the loop on a
            // zero-length read.
            while ((len = bis.read(buff, 0, buff.length)) > 0)
            {
                out.write(buff, 0, len);
            }

            len = out.size();
            if (len > 0)
            {
                byte[] origin = out.toByteArray();
                origin = ZipExtractor.decode(origin);
                value = new String(origin, "UTF-8");
            }
        } catch (Exception e)
        {
            LOG.e(e);
            if (file.exists())
            {
                file.delete();
            }
        } finally
        {
            FILE.close(bis);
            FILE.close(out);
        }
        return value;
    }

    /**
     * A null or empty value is ignored, so an existing record stays as it was. Any exception
     * deletes the file, including one thrown while encoding, which happens before the old file
     * would be deleted.
     */
    public synchronized void writeFile(String filename, String value)
    {
        if (StringUtil.isNullOrEmpty(value))
        {
            return;
        }

        String path = getFilePath(filename);
        BufferedOutputStream bos = null;
        File file = new File(path);
        try
        {
            byte[] data = value.getBytes("UTF-8");
            data = ZipExtractor.encode(data);
            if (file.exists())
            {
                file.delete();
            }

            if (file.createNewFile())
            {
                bos = new BufferedOutputStream(new FileOutputStream(file));
                bos.write(data);
            }
        } catch (Exception e)
        {
            LOG.e(e);
            if (file.exists())
            {
                file.delete();
            }
        } finally
        {
            FILE.close(bos);
        }
    }

    /**
     * Returns true when the file is already absent, so a missing record counts as deleted.
     */
    public boolean deleteFile(String filename)
    {
        String path = BackupStore.getInstance().getFilePath(filename);
        File file = new File(path);
        return file.exists() ? file.delete() : true;
    }

    /**
     * Example: with no logged-in user name and channel id "c1", this returns "&c1".
     */
    private static final String getUserKey()
    {
        String userName = Account.getInstance().getUserName();
        userName = StringUtil.isNullOrEmpty(userName) ? "" : userName;
        userName += "&" + Device.channelId;
        return userName;
    }

    private static final String computeDeviceHash()
    {
        return MD5.getMD5(ApkInstaller.getKey(APP.getAppContext()));
    }
}
