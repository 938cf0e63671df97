/*
 * Exposes file-system operations to a plugin host. Each public method takes JSON options, resolves
 * the path under key "s" (and "d" for a destination) through FileUtil.resolvePath, does the work,
 * and reports through CallbackUtil.respond with code 0 for success or 1 for failure, plus a result
 * or message. When a path cannot be resolved, resolveFile reports it once, so every caller simply
 * returns on null. Downloads share one lazily created DownloadWorker and a single process-wide
 * TaskQueue, with optional auto-open once a download finishes.
 */
package com.lt.plugin.fs;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;

import download.DownloadWorker;

import params.DownloadParams;
import params.OpenParams;

import transfer.DownloadListener;
import transfer.DownloadRequest;
import transfer.TaskQueue;

import net.lingala.zip4j.ZipFile;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.lingala.zip4j.model.FileHeader;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONObject;

import core.ApiPlugin;
import core.Callback;
import core.CallbackUtil;
import core.FileUtil;
import core.PluginContext;

public class Fs implements ApiPlugin {
    /**
     * Only readText and readBinary check this prefix: they strip it and open the rest through the
     * asset manager, e.g. "/android_asset/web/a.txt" becomes "web/a.txt". All other methods treat
     * such a path as an ordinary file.
     */
    private final String assetPrefix = "/android_asset/";

    /**
     * Writes content to the file, creating missing parent directories first. When encode is set,
     * content is Base64 and the decoded bytes are written; otherwise it is written as text.
     * Responds 0 on success, or 1 with the message of an IOException or of content that is not
     * valid Base64. A null file returns without responding, because the resolver has already
     * reported the error.
     */
    private void writeFile(@Nullable File file, String content, boolean encode, @Nullable Callback callback, boolean append) {
        if (null==file) {
            return;
        }
        File parent = file.getParentFile();
        if (null!= parent && !parent.exists()) {
            parent.mkdirs();
        }
        // An empty errMsg means success; the final respond call picks code 0 or 1 from it.
        String errMsg = "";
        try {
            if (encode) {
                byte[] buffer = Base64.decode(content, Base64.DEFAULT);
                // The append flag chooses between adding to the end of the file and truncating it;
                // a missing file is created in both cases.
                try (FileOutputStream fileOutputStream = new FileOutputStream(file, append)) {
                    fileOutputStream.write(buffer);
                    fileOutputStream.flush();
                }
            } else {
                try (FileWriter fileWriter = new FileWriter(file, append)) {
                    fileWriter.write(content);
                    fileWriter.flush();
                }
            }
        } catch (IOException | IllegalArgumentException e) {
            errMsg = e.getMessage();
            e.printStackTrace();
        }
        CallbackUtil.respond(TextUtils.isEmpty(errMsg)? 0 : 1, errMsg, callback);
    }

    /**
     * The content comes from key "a". optString yields "" when the key is absent, so a missing "a"
     * leaves an existing file truncated to zero bytes.
     */
    public void writeText(@NotNull JSONObject options, @Nullable PluginContext ctx, @Nullable Callback callback) {
        File file = resolveObjectFile(ctx,options, callback);
        writeFile(file, options.optString("a"), false, callback, false);
    }

    /**
     * Key "a" must hold Base64; the decoded bytes replace the file's contents.
     */
    public void writeBinary(@NotNull JSONObject options, @Nullable PluginContext ctx, @Nullable Callback callback) {
        File file = resolveObjectFile(ctx,options, callback);
        writeFile(file, options.optString("a"), true, callback, false);
    }

    /**
     * Text is added after the existing contents; a missing file is created first.
     */
    public void appendText(@NotNull JSONObject options, @Nullable PluginContext ctx, @Nullable Callback callback) {
        File file = resolveObjectFile(ctx,options, callback);
        writeFile(file, options.optString("a"), false, callback, true);
    }

    /**
     * The decoded Base64 bytes from "a" are added after the existing contents.
     */
    public void appendBinary(@NotNull JSONObject options, @Nullable PluginContext ctx, @Nullable Callback callback) {
        File file = resolveObjectFile(ctx,options, callback);
        writeFile(file, options.optString("a"), true, callback, true);
    }

    /**
     * Reads the whole file or asset line by line and responds with the text, each line ending in
     * "\n". A file without a final newline gains one, and "\r\n" line endings become "\n".
     */
    public void readText(@NotNull JSONObject options, @Nullable PluginContext ctx, @Nullable Callback callback) {
        File file = resolveObjectFile(ctx,options, callback);
        if (null== file) {
            return;
        }
        Reader reader = null;
        try {
            // assets路径
            if (file.toString().startsWith(assetPrefix)) {
                String assetPath = file.toString().substring(assetPrefix.length());
                // A missing asset throws an IOException here, which the catch below reports as
                // "file not exist".
                InputStream is = ctx.getAssets().open(assetPath);
                reader = new InputStreamReader(is);
            } else {
                // 先检查文件是不是存在
                if (!file.exists() || !file.isFile()) {
                    CallbackUtil.respond( 1, "file not exist", callback);
                    return;
                }
                // FileReader decodes with the platform default charset, which is UTF-8 on Android.
                reader = new FileReader(file);
            }
        } catch (Exception e) {
            CallbackUtil.respond( 1,"file not exist", callback);
            return;
        }
        StringBuilder builder = new StringBuilder();
        String line;
        String errMsg = "";
        try {
            // The finally block closes the underlying reader as well, so it is also released when
            // readLine throws before bufferedReader.close is reached.
            BufferedReader bufferedReader = new BufferedReader(reader);
            while((line = bufferedReader.readLine())!=null) {
                builder.append(line);
                builder.append("\n");
            }
            bufferedReader.close();
        } catch (Exception e) {
            errMsg = e.getMessage();
            e.printStackTrace();
        } finally {
            try {
                //noinspection ConstantConditions
                reader.close();
            } catch (Exception ignored) {
            }
        }
        // On success the message carries the file text; on failure it carries the exception text.
        CallbackUtil.respond(TextUtils.isEmpty(errMsg)? 0 : 1, TextUtils.isEmpty(errMsg) ? builder.toString() : errMsg, callback);
    }

    /**
     * Loads the whole file or asset into memory and responds with it Base64-encoded.
     * Base64.DEFAULT inserts a line break every 76 output characters, so the receiver must
     * tolerate newlines in the data.
     */
    public void readBinary(@NotNull JSONObject options, @Nullable PluginContext ctx, @Nullable Callback callback) {
        String file2Base64 = "";
        File file = resolveObjectFile(ctx,options, callback);
        if (null== file) {
            return;
        }
        InputStream is = null;
        try {
            // assets路径
            if (file.toString().startsWith(assetPrefix)) {
                String assetPath = file.toString().substring(assetPrefix.length());
                is = ctx.getAssets().open(assetPath);
            } else {
                // 先检查文件是不是存在
                if (!file.exists() || !file.isFile()) {
                    CallbackUtil.respond( 1, "file not exist", callback);
                    return;
                }
                is = new FileInputStream(file);
            }
        } catch (Exception e) {
            CallbackUtil.respond( 1, "file not exist", callback);
            return;
        }
        ByteArrayOutputStream bos = null;
        String errMsg = "";
        try {
            // The buffer starts at 64 KiB and grows as needed while the input is read in 4 KiB
            // chunks. The bytes and their Base64 text are both held in memory at once.
            bos = new ByteArrayOutputStream(65536);
            byte[] b = new byte[4 * 1024];
            int len;
            while ((len = is.read(b)) != -1) {
                bos.write(b, 0, len);
            }
            byte[] ba = bos.toByteArray();
            file2Base64 = Base64.encodeToString(ba, Base64.DEFAULT);
        } catch (Exception e) {
            errMsg = e.getMessage();
            e.printStackTrace();
        } finally {
            try {
                //noinspection ConstantConditions
                is.close();
                bos.close();
            } catch (Exception ignored) {
            }
        }
        CallbackUtil.respond(TextUtils.isEmpty(errMsg)? 0 : 1, TextUtils.isEmpty(errMsg) ? file2Base64 : errMsg, callback);
    }

    public void md5(@NotNull JSONObject options, @Nullable PluginContext ctx, @Nullable Callback callback) {
        computeDigest(options, ctx, callback, "MD5");
    }

    public void sha1(@NotNull JSONObject options, @Nullable PluginContext ctx, @Nullable Callback callback) {
        computeDigest(options, ctx, callback, "SHA-1");
    }

    public void sha256(@NotNull JSONObject options, @Nullable PluginContext ctx, @Nullable Callback callback) {
        computeDigest(options, ctx, callback, "SHA-256");
    }

    /**
     * Shared by md5, sha1 and sha256: streams the file through MessageDigest in 64 KiB chunks and
     * responds with the lowercase hex digest. Only real files are hashed; asset paths fail the
     * existence check. An empty file is rejected with "file is empty" rather than hashed.
     */
    private void computeDigest(@NotNull JSONObject options, @Nullable PluginContext ctx, @Nullable Callback callback, String algorithm) {
        File file = resolveObjectFile(ctx,options, callback);
        if (null== file) {
            return;
        }
        // 先检查文件是不是存在
        if (!file.exists() || !file.isFile()) {
            CallbackUtil.respond( 1, "file not exist", callback);
            return;
        }
        // 检查文件是否为空
        if (file.length() == 0) {
            CallbackUtil.respond( 1, "file is empty", callback);
            return;
        }
        try (FileInputStream in = new FileInputStream(file)) {
            // The name must be a standard MessageDigest algorithm name. An unknown name throws,
            // and the catch below reports it as code 1.
            MessageDigest digest = MessageDigest.getInstance(algorithm);
            byte[] buffer = new byte[64 * 1024];
            int length;
            while ((length = in.read(buffer)) > 0) {
                digest.update(buffer,0,length);
            }
            byte[] digestBytes = digest.digest();
            StringBuilder hexValue = new StringBuilder();
            for (byte digestByte : digestBytes) {
                // Masking with 0xff turns the signed byte into 0..255, e.g. byte -1 becomes 255,
                // which prints as "ff". A value under 16, such as 10, prints as "a", so a "0" is
                // prepended to give "0a". Each byte therefore gives two characters: 32 for MD5, 40
                // for SHA-1, 64 for SHA-256.
                int val = digestByte & 0xff;
                if (val < 16) {
                    hexValue.append("0");
                }
                hexValue.append(Integer.toHexString(val));
            }
            CallbackUtil.respond(0, hexValue.toString(), callback);
        } catch (Exception e) {
            e.printStackTrace();
            CallbackUtil.respond(1, e.getMessage(), callback);
        }
    }

    /**
     * A directory counts as existing. The response carries only the code, with no message.
     */
    public void exist(@NotNull JSONObject options, @Nullable PluginContext ctx, @Nullable Callback callback) {
        File file = resolveObjectFile(ctx,options, callback);
        if (null== file) {return;}
        boolean isExist = file.exists();
        CallbackUtil.respond(isExist ? 0 : 1, null, callback);
    }

    public void mkdir(@NotNull JSONObject options, @Nullable PluginContext ctx, @Nullable Callback callback) {
        File file = resolveObjectFile(ctx,options, callback);
        if (null== file) {return;}
        // mkdirs returns false when the directory already exists, so an existing directory reports
        // 1.
        boolean isSucc = file.mkdirs();
        CallbackUtil.respond(isSucc ? 0 : 1, null, callback);
    }
    public void size(@NotNull JSONObject options, @Nullable PluginContext ctx, @Nullable Callback callback) {
        File file = resolveObjectFile(ctx,options, callback);
        if (null== file) {
            return;
        }
        // A missing path and a directory both report "0", just as an empty file does. The length
        // is sent as a decimal string.
        long length = (file.exists() && file.isFile()) ? file.length() : 0;
        CallbackUtil.respond(0, length + "", callback);
    }

    /**
     * Copies the regular file at "s" to "d" in 512 KiB chunks, creating the destination's parent
     * directories first. It never overwrites: any existing destination, including a directory, is
     * refused.
     */
    public void copy(@NotNull JSONObject options, @Nullable PluginContext ctx, @Nullable Callback callback) {
        File srcFile = resolveObjectFile(ctx,options, callback);
        if (null== srcFile) {return;}
        if (!srcFile.exists() || !srcFile.isFile()) {
            CallbackUtil.respond(1, "source file not exist", callback);
            return;
        }
        // The destination is resolved only after the source is checked, so an invalid "d" is
        // reported only when the source exists.
        File destFile = resolveObjectKeyFile(ctx,options, callback, "d");
        if (null== destFile) {return;}
        if (destFile.exists()) {
            CallbackUtil.respond(1, "destination file is exist", callback);
            return;
        }
        File parent = destFile.getParentFile();
        if (null!= parent && !parent.exists()) {
            parent.mkdirs();
        }
        String errMsg = "";
        try (InputStream inStream = new FileInputStream(srcFile);
             OutputStream outStream = new FileOutputStream(destFile)) {
            byte[] buffer = new byte[512 * 1024];
            int length = -1;
            while ((length = inStream.read(buffer)) > 0) {
                outStream.write(buffer, 0, length); // 写入正在读的部分
            }
        } catch (Exception e) {
            errMsg = e.getMessage();
            e.printStackTrace();
        }
        CallbackUtil.respond(TextUtils.isEmpty(errMsg) ? 0 : 1, errMsg, callback);
    }

    /**
     * Extracts every entry of the zip archive at "s" into the directory at "d" using zip4j.
     * Missing directories are created. Encrypted archives require the "pwd" option.
     */
    public void unzip(@NotNull JSONObject options, @Nullable PluginContext ctx, @Nullable Callback callback) {
        File srcFile = resolveObjectFile(ctx,options, callback);
        if (null== srcFile) {return;}
        // 先检查文件是不是存在
        if (!srcFile.exists() || !srcFile.isFile()) {
            CallbackUtil.respond( 1, "zip file not exist", callback);
            return;
        }
        // The "d" key holds the destination. When it fails to resolve, resolveFile has already
        // responded with the invalid-path message.
        File destFile = resolveObjectKeyFile(ctx,options, callback, "d");
        if (null== destFile) {
            return;
        }
        // An existing regular file blocks extraction. An existing directory is reused, and files
        // already in it with matching entry names are overwritten.
        if (destFile.exists() && destFile.isFile()) {
            CallbackUtil.respond( 1, "destination file is exist", callback);
            return;
        }
        // 目标目录不存在，那先创建目录
        if (!destFile.exists()) {
            //noinspection ResultOfMethodCallIgnored
            destFile.mkdirs();
        }
        String errMsg = "";
        ZipFile zip = null;
        try {
            zip = new ZipFile(srcFile);
            // A password is demanded only when the archive reports encryption. An empty "pwd"
            // responds "missing password"; the finally block still closes the archive on that
            // return.
            if (zip.isEncrypted()) {
                String password = options.optString("pwd");
                if (TextUtils.isEmpty(password)) {
                    CallbackUtil.respond( 1, "missing password", callback);
                    return;
                }
                zip.setPassword(password.toCharArray());
            }
            List<FileHeader> entries = zip.getFileHeaders();
            if (null!= entries) {
                byte[] buffer = new byte[256 * 1024];
                int sz;
                for (FileHeader entry : entries) {
                    // Each entry name is resolved relative to the destination directory, so nested
                    // names such as "a/b.txt" land in subfolders.
                    File outFile = new File(destFile, entry.getFileName());
                    // An entry whose name climbs out of the destination, e.g. "../x", aborts the
                    // whole extraction with "invalid zip entry: ..." as a code 1 response. Files
                    // already written by earlier entries remain.
                    if (!isInsideDirectory(destFile, outFile)) {
                        throw new IOException("invalid zip entry: " + entry.getFileName());
                    }
                    if (entry.isDirectory()) {
                        if (!outFile.exists()) {
                            //noinspection ResultOfMethodCallIgnored
                            outFile.mkdirs();
                        }
                        continue;
                    }
                    // Parent folders are created here because an archive may list a file without a
                    // separate entry for its directory.
                    if (null!=outFile.getParentFile() && !outFile.getParentFile().exists()) {
                        outFile.getParentFile().mkdirs();
                    }
                    try (InputStream inStream = zip.getInputStream(entry);
                         OutputStream outStream = new FileOutputStream(outFile)) {
                        while (true) {
                            sz = inStream.read(buffer, 0, buffer.length);
                            if (sz < 0) {
                                break;
                            }
                            outStream.write(buffer, 0, sz);
                        }
                        outStream.flush();
                    }
                }
            }
            zip.close();
        } catch (Exception e) {
            errMsg = e.getMessage();
            e.printStackTrace();
        } finally {
            try {
                //noinspection ConstantConditions
                zip.close();
            } catch (Exception ignored) {
            }
        }
        CallbackUtil.respond(TextUtils.isEmpty(errMsg) ? 0 : 1, errMsg, callback);
    }

    /**
     * Compares canonical paths, so ".." segments and symbolic links are resolved first. A
     * separator is appended to the directory path so that a sibling sharing the prefix fails: with
     * dir "/data/out", "/data/output/a" does not start with "/data/out/". A path equal to the
     * directory itself is accepted.
     */
    private static boolean isInsideDirectory(File dir, File file) throws IOException {
        String dirPath = dir.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        String prefix = dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator;
        return filePath.equals(dirPath) || filePath.startsWith(prefix);
    }

    /**
     * Launches an ACTION_VIEW intent for an existing regular file. It returns null when it has
     * already responded (unresolvable path or missing file), "" when the viewer was started, and
     * the exception message otherwise. The caller sends the response for the last two cases.
     */
    private String openFile(PluginContext ctx, String s, @Nullable Callback callback) {
        File file = resolveFile(ctx, s, callback);
        if (null== file) {
            return null;
        }
        // 先检查文件是不是存在
        if (!file.exists() || !file.isFile()) {
            CallbackUtil.respond( 1, "file not exist", callback);
            return null;
        }
        String errMsg = "";
        String mime = getMimeType(file.toString());
        if (TextUtils.isEmpty(mime)) {
            // Files whose extension has no known MIME type are offered to viewers as plain text.
            mime = "text/plain";
        }
        Uri fileUri = FileUtil.getUri(ctx, file);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Android requires this flag when an activity is started from a non-Activity context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(fileUri, mime);
        // Both the permission grant and the launch sit inside the try, so a failure in either,
        // such as no app handling the type, becomes the returned message.
        try {
            FileUtil.grantUriPermission(ctx, fileUri, intent);
            ctx.startActivity(intent);
        } catch (Exception e) {
            errMsg = e.getMessage();
            e.printStackTrace();
        }
        return errMsg;
    }

    /**
     * The options are parsed into OpenParams; when parsing yields null, the method returns without
     * responding. A null result from openFile means a response was already sent.
     */
    public void open(@NotNull JSONObject options, @Nullable PluginContext ctx, @Nullable Callback callback) {
        OpenParams openParams = FileUtil.fromJson(options.toString(), OpenParams.class);
        if (null== openParams) {
            return;
        }
        String errMsg = openFile(ctx, openParams.s, callback);
        if (null== errMsg) {
            return;
        }
        CallbackUtil.respond(TextUtils.isEmpty(errMsg) ? 0 : 1, errMsg, callback);
    }

    public void toUri(@NotNull JSONObject options, @Nullable PluginContext ctx, @Nullable Callback callback) {
        File file = resolveObjectFile(ctx,options, callback);
        if (null== file) {return;}
        Uri fileUri = Uri.fromFile(file);
        CallbackUtil.respond(0, fileUri.toString(), callback);
    }

    public void toAbsolute(@NotNull JSONObject options, @Nullable PluginContext ctx, @Nullable Callback callback) {
        File file = resolveObjectFile(ctx,options, callback);
        if (null== file) {return;}
        // Responds with the resolved path, whether or not anything exists there.
        CallbackUtil.respond(0, file.toString(), callback);
    }

    /**
     * Passes a null callback to the resolver so no plain message is sent. A resolution failure is
     * instead answered here with a JSON object {"msg": ...}. For a directory it lists its
     * children's display names; for a regular file, listFiles returns null and the file's own name
     * is listed; a missing path gives an empty list.
     */
    public void list(@NotNull JSONObject options, @Nullable PluginContext ctx, @Nullable Callback callback) {
        File file = resolveObjectFile(ctx,options, null);
        try {
            if (null== file) {
                JSONObject errObj = new JSONObject();
                errObj.put("msg", ctx.getString(R.string.invalid_path));
                CallbackUtil.respond(1, errObj.toString(), callback);
            } else {
                List<String> children = new ArrayList<>();
                if (file.exists()) {
                    File[] files = file.listFiles();
                    if (null!= files) {
                        for(File f : files) {
                            String name = FileUtil.getDisplayName(ctx, f);
                            // Names for which FileUtil returns an empty display name are left out
                            // of the list.
                            if (!TextUtils.isEmpty(name)) {
                                children.add(name);
                            }
                        }
                    } else {
                        String name = FileUtil.getDisplayName(ctx, file);
                        if (!TextUtils.isEmpty(name)) {
                            children.add(name);
                        }
                    }
                    // The names use String natural order, which is case-sensitive, e.g. "B" sorts
                    // before "a".
                    Collections.sort(children);
                }
                CallbackUtil.respondList(children, callback);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the system chooser with an ACTION_SEND intent carrying the file URI as EXTRA_STREAM.
     * Code 0 means the chooser was shown, not that anything was shared.
     */
    public void share(@NotNull JSONObject options, @Nullable PluginContext ctx, @Nullable Callback callback) {
        File file = resolveObjectFile(ctx,options, callback);
        if (null== file) {return;}
        // 先检查文件是不是存在
        if (!file.exists() || !file.isFile()) {
            CallbackUtil.respond( 1, "file not exist", callback);
            return;
        }
        String errMsg = "";
        String mime = getMimeType(file.toString());
        if (TextUtils.isEmpty(mime)) {
            mime = "text/plain";
        }
        Uri fileUri = FileUtil.getUri(ctx, file);
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
        shareIntent.setType(mime);
        try {
            Intent chooser = Intent.createChooser(shareIntent, ctx.getString(R.string.share_title));
            ctx.startActivity(chooser);
        } catch (Exception e) {
            errMsg = e.getMessage();
            e.printStackTrace();
        }
        CallbackUtil.respond(TextUtils.isEmpty(errMsg)? 0 : 1, errMsg, callback);
    }

    public void delete(@NotNull JSONObject options, @Nullable PluginContext ctx, @Nullable Callback callback) {
        File file = resolveObjectFile(ctx,options, callback);
        if (null== file) {return;}
        // Code 0 is sent without checking the deletion's outcome, so a path that did not exist
        // also reports success.
        FileUtil.deleteFile(file, true);
        CallbackUtil.respond( 0, "", callback);
    }

    /**
     * The only place path failures are reported. It responds with the localized invalid_path text
     * when a callback is given and returns null so callers stop.
     */
    private File resolveFile(Context ctx, String s, @Nullable Callback callback) {
        File file = FileUtil.resolvePath(ctx, s);
        if (null== file && null!=callback) {
            CallbackUtil.respond(1, ctx.getString(R.string.invalid_path), callback);
        }
        return file;
    }

    /**
     * "s" is the default key for the path being acted on.
     */
    private File resolveObjectFile(Context ctx, JSONObject options, @Nullable Callback callback) {
        return resolveObjectKeyFile(ctx,options, callback, "s");
    }
    private File resolveObjectKeyFile(Context ctx, JSONObject options, @Nullable Callback callback, String key) {
        return resolveFile(ctx,options.optString(key), callback);
    }

    /**
     * Derives the extension from the path string and looks it up in lowercase, so "A.PDF" and
     * "a.pdf" map the same. It returns "" when there is no extension and may return null for an
     * unknown one; callers test both with TextUtils.isEmpty.
     */
    private String getMimeType(String url) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        return (!TextUtils.isEmpty(extension)) ? MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase()) : "";
    }

    ///////////////////////////////////////////////////////////////////////////
    // Download
    ///////////////////////////////////////////////////////////////////////////

    private DownloadWorker downloader;
    /**
     * Validates the options, resolves the target file, builds the request, attaches the callback,
     * and then enqueues it. The enqueue happens directly below API 33, or after the notification
     * permission request from API 33 on.
     */
    public synchronized void download(@NotNull JSONObject options, @Nullable PluginContext ctx, @Nullable Callback callback) {
        DownloadParams downloadParams = FileUtil.fromJson(options.toString(), DownloadParams.class);
        if (null== downloadParams) {
            return;
        }
        if (TextUtils.isEmpty(downloadParams.url)) {
            CallbackUtil.respond(1, "missing url", callback);
            return;
        }
        // Only http and https URLs are accepted; other schemes are refused before any path is
        // resolved.
        if (!URLUtil.isHttpUrl(downloadParams.url) && !URLUtil.isHttpsUrl(downloadParams.url)) {
            CallbackUtil.respond(1, "must be a http or https url", callback);
            return;
        }
        File file = resolveFile(ctx, downloadParams.path, callback);
        if (null== file) {
            return;
        }
        // 使用文件以保存下载，先检查是不是文件且存在
        if (file.exists() && file.isDirectory()) {
            CallbackUtil.respond(1, "path is a directory and exist", callback);
            return;
        }
        File parent = file.getParentFile();
        if (null!= parent && !parent.exists()) {
            parent.mkdirs();
        }
        // setSkipExisting takes the negation of "force", so force=false skips an existing file.
        // The request uses one thread, no redirects, no retries, progress every 800, resume
        // allowed, and no cache.
        DownloadRequest request = new DownloadRequest.Builder(downloadParams.url, file)
                .setNotify(Boolean.FALSE)
                .setSkipExisting(!downloadParams.force)
                .setThreadCount(1)
                .setAllowRedirect(false)
                .setProgressInterval(800)
                .setUseCache(false)
                .setAllowResume(true)
                .setRetryCount(0)
                .setBufferSize(4 * 1024)
                .setReadBufferSize(16 * 1024)
                .setWriteBufferSize(64 * 1024)
                .setTimeout(2000)
                .build();
        if (downloader == null) {
            downloader = new DownloadWorker(ctx);
            downloader.initialize();
        }
        // The callback and the auto-open listener are attached before the request is enqueued
        // further down.
        downloader.download(request, callback);
        if (downloadParams.autoOpen) {
            // The listener receives a success flag; openDownloadedFile opens the file only when it
            // is true.
            downloader.addListener(request, status -> openDownloadedFile(ctx,downloadParams, status));
        }
        // From API 33 on, posting notifications needs the POST_NOTIFICATIONS runtime permission,
        // so enqueueing waits for the permission result.
        if (Build.VERSION.SDK_INT >= 33) {
            ctx.requestPermissions((isGranted, isNever) -> startDownloadNotification(request, isGranted, isNever), new String[]{Manifest.permission.POST_NOTIFICATIONS});
        } else {
            // 入队下载
            SchedulerHolder.getInstance().enqueue(request, downloader);
        }
    }

    /**
     * Uses the holder-class idiom: the JVM creates the single TaskQueue when getInstance first
     * runs, so every Fs instance and every download share one queue.
     */
    private static class SchedulerHolder {
        static SchedulerHolder getInstance() {
            return Holder.instance;
        }
        private final TaskQueue scheduler;
        private SchedulerHolder() {
            scheduler = new TaskQueue();
        }
        private static class Holder {
            private static final SchedulerHolder instance = new SchedulerHolder();
        }
        /**
         * The DownloadWorker is passed as the listener for the queued request.
         */
        void enqueue(DownloadRequest request, DownloadListener listener) {
            scheduler.enqueue(request, listener);
        }
    }
    /**
     * Enqueues the request whatever the permission result; the grant flags do not change what
     * happens.
     */
    private void startDownloadNotification(DownloadRequest request,Boolean isGranted, Boolean neverAskAgain) {
        SchedulerHolder.getInstance().enqueue(request, downloader);
    }

    /**
     * Passes a null callback, so resolveFile sends no response if the path no longer resolves.
     */
    private void openDownloadedFile(PluginContext ctx,DownloadParams params, Boolean isSucc) {
        if (isSucc) {
            openFile(ctx, params.path, null);
        }
    }

}
