/*
 * Manages one plugin's files on disk by reading its encrypted plugin.meta into a Plug_Manifest and
 * checking every listed file against it. loadManifest reads and decrypts the meta file with an
 * embedded RSA public key, parses it, and stores the result in the shared manifest field.
 * verifyFiles maps each manifest entry to a path (native library, package or asset) and checks
 * that the file exists, or also compares its MD5 against an RSA-decrypted expected digest. The
 * version queries, update check and uninstall all build on these steps, and getPluginFile decides
 * whether the package is an .apk or a .jar.
 */
package com.torbedor.iReader.plugin;

import android.text.TextUtils;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.hotfix.Plug_Manifest;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.MD5;
import com.torbedor.iReader.tools.RsaUtil2;
import com.torbedor.iReader.tools.ZipExtractor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

public abstract class PluginBase extends AbsPlugin {

    /**
     * Last result of loadManifest, or null if the meta file was missing or unreadable; getManifest
     * fills it on demand.
     */
    Plug_Manifest manifest;

    public PluginBase(String name) {
        super(name);
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    @Override
    protected boolean install() {
        // Reports success without doing any work; subclasses override it to install anything.
        return true;
    }

    @Override
    public boolean hasUpdate(double version) {
        // Only an installed plugin can have an update, and this check skips MD5; e.g. current 1.2
        // against offered 1.3 gives true.
        if (isInstall(0, false)) {
            return (getCurrVersion() < version);
        }
        return false;
    }

    @Override
    public boolean isInstall(double version, boolean checkMd5) {
        // Re-reads the meta file on every call, which also replaces the cached manifest field.
        Plug_Manifest manifest = loadManifest();
        return verifyFiles(manifest, version, checkMd5);
    }

    private boolean verifyFiles(Plug_Manifest manifest, double version, boolean checkMd5) {
        if (manifest == null) {
            return false;
        }
        // A version of 0 skips the version check; otherwise the manifest must be at least that
        // version, e.g. requested 2.0 against manifest 1.5 gives false.
        if (version != 0) {
            if (version > manifest.getVersion()) {
                return false;
            }
        }
        byte[] checkMD5 = null;
        // File-name prefix of the native library for the current CPU; only .so entries starting
        // with it are looked up in the extracted library directory.
        String libFileName = PluginUtil.getLibFile(PluginUtil
                .getCpuArchitecture());
        String unZipLibPath = PATH.getInsidePluginPath() + manifest.cfgName
                + "/" + PluginUtil.getPathInfo(manifest.cfgName) + "/";
        String assetPath = PluginUtil.getPlugDir(manifest.cfgName);
        if (manifest.fileList != null) {
            for (Plug_Manifest.FileInfo info : manifest.fileList) {
                File f;
                if (info.fileName.endsWith(".so")
                        && info.fileName.startsWith(libFileName)) {
                    // Looks for the library under its listed name first, then under the name
                    // PluginUtil.getFinalSoName derives for this plugin's path info.
                    if (FILE.isExist(unZipLibPath + info.fileName)) {
                        f = new File(unZipLibPath + info.fileName);
                    } else {
                        f = new File(unZipLibPath
                                + PluginUtil.getFinalSoName(info.fileName,
                                getPathInfo()));
                    }
                } else {
                    // An .apk entry always maps to this plugin's own package file, whatever its
                    // listed name.
                    if (info.fileName.endsWith(".apk")) {
                        // 针对web插件下载（apk）
                        f = new File(getPluginFileByName(pluginId));
                    } else {
                        f = new File(assetPath + info.fileName);
                    }
                }

                // Any single missing or mismatching file makes the whole check fail at once.
                if (checkMd5) {
                    if (!f.exists()) {
                        return false;
                    }
                    // The manifest stores each expected MD5 encrypted; decrypting it with the
                    // public key gives the digest the file must match.
                    checkMD5 = MD5.getByte(info.fileMD5);
                    byte[] fileMD5 = null;
                    try {
                        fileMD5 = RsaUtil2.decryptByPublicKey(checkMD5,
                                "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQC43ybfty3yUYJylo3daJTH9CCqHp0jQBCoyb81qgo2Pkuczv0xrrn74/vml6w8l1xsU5T2CMPZvuijIA84Rkfp1bD8+8vZLRprCSSwtn+cdObkx45uIBWZj5p/JpTErwXFTNZNhi7MxoxwzpNnBK51tTOyycAeCO421FQXq4C/2wIDAQAB");
                    } catch (Exception e) {
                        LOG.E("log", e.getMessage());
                    }
                    // A decryption exception is only logged, which leaves fileMD5 null and fails
                    // the check here.
                    if (fileMD5 == null) {
                        return false;
                    }
                    byte[] md5 = MD5.md5(f);
                    if (md5 == null) {
                        return false;
                    }
                    // Both digests are compared in their MD5.getString form rather than byte by
                    // byte.
                    String str1 = MD5.getString(md5);
                    String str2 = MD5.getString(fileMD5);
                    if (!str1.equals(str2)) {
                        return false;
                    }
                } else if (!f.exists()) {
                    return false;
                }
            }
        }
        // A manifest with no file list counts as fully present.
        return true;
    }

    @Override
    public boolean uninstall() {
        try {
            // 先删除插件文件
            FILE.delete(PluginUtil.getZipPath(pluginId));
            // 再删除库文件,资源文件
            String unZipLibPath = PATH.getInsidePluginPath() + pluginId + "/";
            PluginUtil.deleteDirectory(new File(unZipLibPath));
            // 最后删除依赖文件
            PluginUtil.deleteDirectory(new File(PluginUtil.getPlugDir(pluginId)));
        } catch (Exception e) {
            LOG.E("log", e.getMessage());
            return false;
        } finally {
            PlatForm.clearPluginContext(pluginId);
        }
        return true;
    }

    @Override
    public double getCurrVersion() {
        // Returns 0 when the plugin is not installed; a non-numeric version string makes
        // Double.valueOf throw.
        if (isInstall(0, false)) {
            Plug_Manifest manifest = loadManifest();
            if (manifest != null) {
                String version = manifest.version;
                return Double.valueOf(version);
            }
        }
        return 0;
    }

    @Override
    public String getPluginName() {
        Plug_Manifest manifest = loadManifest();
        if (manifest != null) {
            return manifest.name;
        }
        return null;
    }

    public Plug_Manifest loadManifest() {
        // An empty or unreadable meta file yields null, and that null also overwrites the cached
        // field.
        String result = readMetaFile(pluginId);
        Plug_Manifest manifest = null;
        if (!TextUtils.isEmpty(result)) {
            manifest = parseManifest(result);
        }
        this.manifest = manifest;
        return manifest;
    }

    protected String getMetaPath(String plugName) {
        return PluginUtil.getPlugDir(plugName) + "plugin.meta";
    }

    protected String readMetaFile(String plugName) {
        String metaPath = getMetaPath(plugName);
        File file = new File(metaPath);
        if (file.exists()) {
            try {
                // Reads the whole file in 512-byte chunks and counts the bytes so that an empty
                // file can be told apart.
                InputStream in = new FileInputStream(file);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                int len;
                int count = 0;
                byte[] buf = new byte[512];
                while ((len = in.read(buf, 0, buf.length)) > 0) {
                    out.write(buf, 0, len);
                    count += len;
                }
                if (count > 0) {
                    String result;

                    byte[] content = out.toByteArray();
                    // The file holds ciphertext as UTF-8 text, decrypted with a different public
                    // key from the one used for file digests.
                    String ciphertext = new String(content, "UTF-8");

                    String meatrsa = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDNf/Rpgdfom9qA+gxTKiYyKNw6BXjUAtIs9K6sFInwUw7lz+CHpFpRIfaJk4UbhpvkrGPAdqVxw9F2IFARMhbMQAgRf4Qt0h0QuozFzSEIuT2NZ7XtAVnJSKBk+VAUnHSgdZ1RGp7x3YdhW8PF2els9vn+uJ7iFlMlpfzT7r1TXQIDAQAB";
                    result = RsaUtil2.decryptStringByPublicKey(ciphertext, meatrsa);

                    in.close();
                    out.close();
                    return result;
                } else {
                    in.close();
                    out.close();
                    return null;
                }
            } catch (Exception e) {
                // Read or decryption errors are logged, and the method returns null.
                LOG.E("log", e.getMessage());
            }
        }
        return null;
    }

    protected Plug_Manifest parseManifest(String result) {
        // Subclasses may override this to parse a different manifest type.
        return new Plug_Manifest(result);
    }

    protected boolean unzipPlugin(String path, int cpuArchitecture) {
        // Native libraries for the given CPU are extracted to <inside plugin path>/<plugin
        // id>/<path>/, the layout verifyFiles reads from.
        String desPath = PATH.getInsidePluginPath() + pluginId + "/" + path + "/";
        FILE.createDir(desPath);
        String libName = PluginUtil.getLibFile(cpuArchitecture);
        return ZipExtractor.unzipLibs(getPluginFile(pluginId, path), desPath,
                libName, path);
    }

    public String getPluginFileByName(String plugName) {

        // Uses this plugin's own path info as the file stem.
        return getPluginFile(plugName, getPathInfo());
    }

    public String getPluginFile(String plugName, String path) {
        String jarFile;
        // Web and hotfix plugins are stored as .apk and all others as .jar; e.g. stem "x" gives
        // <plugin dir>x.apk or <plugin dir>x.jar.
        if (PluginUtil.isWebPlugin(plugName) || PluginUtil.isHotFix(plugName)) {
            jarFile = PluginUtil.getPlugDir(plugName) + path + ".apk";
        } else {
            jarFile = PluginUtil.getPlugDir(plugName) + path + ".jar";
        }
        return jarFile;
    }

    protected boolean unzipAssets(String plugName, String path) {
        // Always reads the .jar form of the name and extracts only its "assets" folder into the
        // plugin directory.
        String source = PluginUtil.getPlugDir(plugName) + path + ".jar";
        return ZipExtractor.unzipFolder(source,
                PluginUtil.getPlugDir(plugName), "assets");
    }

    public Plug_Manifest getManifest() {
        // Loads lazily; a null result is retried on the next call.
        if (manifest == null) {
            manifest = loadManifest();
        }
        return manifest;
    }

    public boolean isVersionBelow(double version) {

        Plug_Manifest mf = getManifest();
        if (mf != null) {
            // Returns false when no manifest can be loaded.
            return Double.valueOf(mf.version) < version;
        } else
            return false;

    }

}
