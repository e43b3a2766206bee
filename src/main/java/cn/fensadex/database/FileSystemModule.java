/*
 * Exposes a file system to scripts as the fso object: invokeMethod dispatches on the method name
 * in params[2] to helpers that read, write, list, copy, move, delete and stat paths. Every path
 * except those given to saveFile goes through fileInRoot, which resolves it against root and
 * refuses anything whose canonical path leaves that directory. The shared error field keeps the
 * message of the last failure or usage mistake until the next call other than lastError. saveFile
 * hands downloads to DownloadManager with a DownloadCallback, which reuses root, error and
 * insertImageToGallery and answers the script later.
 */
package cn.fensadex.database;

import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;

import cn.fensadex.download.DownloadManager;
import cn.fensadex.download.Paths;
import cn.fensadex.landlord.AndroidApp;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

public class FileSystemModule implements ViewPlugin {
    /**
     * Package-visible so that DownloadCallback can record unzip failures here.
     */
    String error = null;
    AndroidApp app = null;
    /**
     * Directory that script paths are resolved against; DownloadCallback also unzips relative to
     * it.
     */
    final File root = Paths.landlordDir;
    public FileSystemModule(AndroidApp app) {
        this.app = app;
    }

    /**
     * Canonicalizing removes .. segments and follows symlinks, so "../x" resolves outside root and
     * is rejected. The base that ends in a separator keeps a sibling such as "/data/rootx" from
     * matching root "/data/root". On rejection or an IOException, it records "invalid path" in
     * error and returns null, which each caller treats as failure.
     */
    private File fileInRoot(String name) {
        File file = new File(root, name);
        try {
            String rootPath = root.getCanonicalPath();
            String base = rootPath.endsWith(File.separator) ? rootPath : rootPath + File.separator;
            String path = file.getCanonicalPath();
            if (path.equals(rootPath) || path.startsWith(base)) {
                return file;
            }
        } catch (IOException e) {
        }
        error = "invalid path: " + name;
        return null;
    }

    private String describeFile(String name) {
        File file = fileInRoot(name);
        if (file == null || file.exists() == false) {
            return null;
        }
        else {
            String type = "other";
            if (file.isDirectory()) {
                type = "dir";
            }
            else if (file.isFile()) {
                type = "file";
            }
            // Builds a script object literal such as {stamp: N, size: 42, type: "file"}, where the
            // stamp is lastModified in whole seconds cast to int.
            return String.format(Locale.US, "{stamp: %d, size: %d, type: \"%s\"}",
                    (int)(file.lastModified()/1000), file.length(), type);
        }
    }
    private String listDirectory(String name, String style) {
        File file = fileInRoot(name);
        if (file == null || file.isDirectory() == false) {
            return null;
        }
        else {
            // style is a parameter string: the prefix, suffix, contain and regex filters must all
            // pass for a name to be listed, and its style key picks how each name is prefixed.
            Map<String,String> params = AndroidApp.parseParams(style);
            String prefix = null, suffix = null, contain = null;
            Pattern regex = null;
            int nStyle = 0;
            if (params.containsKey("prefix")) {
                prefix = params.get("prefix");
            }
            if (params.containsKey("suffix")) {
                suffix = params.get("suffix");
            }
            if (params.containsKey("contain")) {
                contain = params.get("contain");
            }
            if (params.containsKey("regex")) {
                regex = Pattern.compile(params.get("regex"));
            }
            if (params.containsKey("style")) {
                nStyle = Integer.parseInt(params.get("style"));
            }
            String[] list = file.list();
            // list returns null when the directory cannot be read, and that case is reported as an
            // empty array.
            if (list == null) {
                return "[]";
            }
            StringBuilder builder = new StringBuilder(128);
            builder.append('[');
            boolean bFirst = true;
            for (int i = 0; i < list.length; ++i) {
                String text = list[i];
                if (prefix != null && text.startsWith(prefix) == false) {
                    continue;
                }
                if (suffix != null && text.endsWith(suffix) == false) {
                    continue;
                }
                if (contain != null && text.indexOf(contain)<0) {
                    continue;
                }
                // matches() requires the regex to cover the whole name, not just a part of it.
                if (regex != null && regex.matcher(text).matches() == false) {
                    continue;
                }
                if (bFirst) {
                    bFirst = false;
                }
                else {
                    builder.append(',');
                }
                builder.append('"');
                if (nStyle == 1) {
                    builder.append(name).append('/');
                }
                else if (nStyle == 2) {
                    builder.append(file.getAbsolutePath()).append('/');
                }
                else if (nStyle == 3) {
                    builder.append("file://").append(file.getAbsolutePath()).append('/');
                }
                builder.append(text).append('"');
            }
            builder.append(']');
            return builder.toString();
        }
    }
    /**
     * Decodes the file as a bitmap, adds it to the MediaStore and broadcasts a scan request for
     * the stored image's real path. Any exception is swallowed and yields false without setting
     * error.
     */
    boolean insertImageToGallery(File inputFile) {
        boolean result = false;
        try {
            InputStream in = new BufferedInputStream(new FileInputStream(inputFile));
            Bitmap bitMap = BitmapFactory.decodeStream(in);
            in.close();
            ContentResolver resolver = app.getContentResolver();
            String url = MediaStore.Images.Media.insertImage(resolver, bitMap, "", "");
            Uri savedImageURI = Uri.parse(url);
            String realPath = app.resolveUriPath(savedImageURI, null);
            Intent localintent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
            app.sendBroadcast(localintent.setData(Uri.fromFile(new File(realPath))));
            bitMap.recycle();
            result = true;
        } catch (Exception e) {
        }
        return result;
    }
    /**
     * Copies until read returns -1, after first deleting any existing file. A failure records its
     * message and returns false, and the output stream is closed either way; the input stream is
     * left for the caller to close.
     */
    private boolean writeStream(InputStream input, File outputFile) {
        boolean result = false;
        try {
            if (outputFile.exists()) {
                outputFile.delete();
            }
            OutputStream output = new FileOutputStream(outputFile);
            try {
                byte[] buf = new byte[4096];
                int len;
                while ((len = input.read(buf)) >= 0) {
                    output.write(buf, 0, len);
                }
            }
            catch (Exception e) {
                error = e.getMessage();
                return result; // a broken copy is no success
            }
            finally {
                output.close();
            }
            result = true;
        }
        catch (Exception e) {
            error = e.getMessage();
        }
        return result;
    }

    /**
     * Creates the file if it is missing, then sets its modification time. The result of
     * setLastModified is not checked, so true means only that the file existed or was created.
     */
    private boolean touchFile(String filename, int lastModified) {
        File file = fileInRoot(filename);
        if (file == null) {
            return false;
        }
        if (file.exists() == false) {
            try {
                file.createNewFile();
            }
            catch (Exception e) {
                error = e.getMessage();
                return false;
            }
        }
        if (lastModified == 0) {
            file.setLastModified(System.currentTimeMillis());
        }
        else {
            // The stamp is in seconds, so 60 becomes 60000 ms; the 1000L makes the product long,
            // because int arithmetic would overflow above about 2147483 seconds.
            file.setLastModified(lastModified*1000L);
        }
        return true;
    }

    /**
     * Overwrites the file with text encoded in charset, or with the decoded bytes when charset is
     * "base64". An unknown charset raises UnsupportedEncodingException, which is an IOException,
     * so it is caught and stored in error.
     */
    private boolean writeFile(String filename, String text, String charset) {
        boolean result = false;
        try {
            File fileObj = fileInRoot(filename);
            if (fileObj == null) {
                return false;
            }
            OutputStream out = new FileOutputStream(fileObj);
            // invokeMethod lowercases the charset, so "BASE64" also selects this branch.
            if (charset.equals("base64")) {
                byte[] bytes = Base64.decode(text, 0);
                out.write(bytes);
            }
            else {
                out.write(text.getBytes(charset));
            }
            out.close();
            result = true;
        }
        catch (IOException e) {
            error = e.getMessage();
        }
        return result;
    }

    /**
     * Returns null when the path is rejected or is not a regular file. Base64 mode encodes the
     * bytes with DEFAULT flags; otherwise they are decoded with the charset. IO errors propagate
     * to invokeMethod, which stores them.
     */
    private String readFile(String filename, String charset) throws IOException {
        File file = fileInRoot(filename);
        if (file == null || file.isFile() == false) {
            return null;
        }
        InputStream input = new java.io.FileInputStream(file);
        byte[] buf = new byte[input.available()];
        input.read(buf);
        input.close();
        if (charset.equals("base64")) {
            return Base64.encodeToString(buf, 0);
        }
        else {
            return new String(buf, charset);
        }
    }
    private boolean isFile(String filename) {
        File file = fileInRoot(filename);
        return file != null && file.isFile();
    }
    private boolean isDir(String filename) {
        File file = fileInRoot(filename);
        return file != null && file.isDirectory();
    }
    /**
     * Both paths must pass fileInRoot; the copying is done by writeStream, and the source stream
     * is closed here in every case.
     */
    private boolean copyFile(String src, String dest) {
        boolean result = false;
        File srcFile = fileInRoot(src);
        File dstFile = fileInRoot(dest);
        if (srcFile == null || dstFile == null) {
            return false;
        }
        try {
            InputStream input = new FileInputStream(srcFile);
            try {
                result = writeStream(input, dstFile);
            }
            catch (Exception e) {
                error = e.getMessage();
            } finally {
                input.close();
            }
        }
        catch (Exception e) {
            error = e.getMessage();
        }
        return result;
    }
    /**
     * Each check is logged to logcat under the tag isExist.
     */
    private boolean isExist(String filename) {
        File file = fileInRoot(filename);
        boolean exists = file != null && file.exists();
        Log.i("isExist", filename+":"+exists);
        return exists;
    }
    /**
     * Both paths must pass fileInRoot; the result is the success flag of renameTo.
     */
    private boolean moveFile(String src, String dest) {
        File srcFile = fileInRoot(src);
        File dstFile = fileInRoot(dest);
        boolean result = false;
        if (srcFile == null || dstFile == null) {
            return result;
        }
        try {
            // the destination goes only when there is a source to take its place
            if (srcFile.exists() && dstFile.exists()) {
                dstFile.delete();
            }
            result = srcFile.renameTo(dstFile);
        } catch (Exception e) {
            error = e.getMessage();
        }
        return result;
    }
    @Override
    public String invokeMethod(int extCount, String[] params, ElementHost sink) {
        // Stays null for listDir of a non-directory and for saveFile once a download is queued; in
        // the saveFile case the outcome arrives later through the callback.
        String result = null;
        if (params[2].equals("lastError")) {
            if (error == null)
                result = "";
            else
                result = error;
        }
        else {
            // Counts the script arguments after the three header slots; for example,
            // readFile("a.txt", "gbk") gives 2.
            int nExtCount = params.length - 3;
            error = null;
            // 创建多级目录
            if (params[2].equals("makeDir")) {
                boolean bSucc = false;
                if (nExtCount > 0) {
                    int i = 0;
                    // The loop stops at the first rejected path or exception, and success requires
                    // i to reach nExtCount; directories made before the stop remain. A false
                    // return from mkdirs, for example for an existing directory, does not count as
                    // failure.
                    for (; i < nExtCount; ++i) {
                        File file = fileInRoot(params[3+i]);
                        if (file == null) {
                            break;
                        }
                        try {
                            file.mkdirs();
                        } catch (Exception e) {
                            error = e.getMessage();
                            break;
                        }
                    }
                    bSucc = i == nExtCount;
                } else {
                    params[1] = "makeDir(name,...)";
                }
                result = ""+bSucc;
            }
            // 删除目录
            else if (params[2].equals("removeDir")) {
                boolean bSucc = false;
                if (nExtCount > 0) {
                    int i = 0;
                    for (; i < nExtCount; ++i) {
                        File file = fileInRoot(params[3 + i]);
                        if (file == null || file.isDirectory() == false) {
                            break;
                        }
                        // true deletes the directory itself after its contents.
                        if (this.deleteContents(file, true) == false) {
                            break;
                        }
                    }
                    bSucc = i == nExtCount;
                } else {
                    params[1] = "removeDir(name,...)";
                }
                result = ""+bSucc;
            }
            // 清空目录
            else if (params[2].equals("clearDir")) {
                boolean bSucc = false;
                if (nExtCount > 0) {
                    int i = 0;
                    for (; i < nExtCount; ++i) {
                        File file = fileInRoot(params[3 + i]);
                        if (file == null || file.isDirectory() == false) {
                            break;
                        }
                        // false empties the directory but keeps it.
                        if (this.deleteContents(file, false) == false) {
                            break;
                        }
                    }
                    bSucc = i == nExtCount;
                } else {
                    params[1] = "clearDir(name,...)";
                }
                result = ""+bSucc;
            }
            // 列出目录
            else if (params[2].equals("listDir")) {
                // The optional second argument is the filter and style string, and it is null when
                // absent.
                if (nExtCount == 1 || nExtCount == 2) {
                    String param = null;
                    if (nExtCount == 2)
                        param = params[4];
                    result = listDirectory(params[3], param);
                }
                else {
                    params[1] = "listDir(name, param=null)";
                }
            }
            // 更新文件日期
            else if (params[2].equals("touch")) {
                if (nExtCount == 1 || nExtCount == 2) {
                    int stamp = 0;
                    if (nExtCount > 1)
                        stamp = Integer.parseInt(params[4]);
                    result = "" + touchFile(params[3], stamp);
                }
                else {
                    params[1] = "touchFile(name, stamp=0)";
                }
            }
            // 返回文件信息
            else if (params[2].equals("fileInfo")) {
                if (nExtCount == 1) {
                    result = describeFile(params[3]);
                    if (result == null) {
                        result = "null";
                    }
                }
                else {
                    params[1] = "fileInfo(name)";
                }
            }
            // 读文件
            else if (params[2].equals("readFile")) {
                String charset = "utf-8";
                if (nExtCount == 1 || nExtCount == 2) {
                    if (nExtCount > 1) {
                        // The charset is lowercased so that "BASE64" selects base64; other names
                        // go to the String charset lookup, which ignores case.
                        charset = params[4].toLowerCase(Locale.US);
                    }
                    try {
                        result = readFile(params[3], charset);
                        if (result == null) {
                            result = "null";
                        }
                    }
                    catch (Exception e) {
                        // A read error gives "false" rather than "null", so scripts can tell it
                        // apart from a missing file.
                        error = e.getMessage();
                        result = "false";
                    }
                }
                else {
                    params[1] = "readFile(name, charset='utf-8')";
                }
            }
            // 写文件
            else if (params[2].equals("writeFile")) {
                String charset = "utf-8";
                if (nExtCount == 2 || nExtCount == 3) {
                    if (nExtCount > 2) {
                        charset = params[5].toLowerCase(Locale.US);
                    }
                    result = "" + writeFile(params[3], params[4], charset);
                }
                else {
                    params[1] = "writeFile(name, data, charset='utf-8')";
                }
            }
            else if (params[2].equals("saveFile")) {
                result = "false";
                // extCount serves as the callback request id; below 1 there is no callback to
                // deliver the later result, so the call is refused.
                if (extCount < 1) {
                    error = "fso.saveFile should use callback";
                }
                else if (nExtCount == 2) {
                    DownloadCallback cb = null;
                    File section = null;
                    // An empty name means saving an image: a URL downloads in image mode (flags 1)
                    // to a temp file in root's updates directory, and anything else is resolved as
                    // a local file and inserted into the gallery at once.
                    if (params[3].length() == 0) {
                        if (params[4].startsWith("http:") || params[4].startsWith("https:")) {
                            cb = new DownloadCallback(this, extCount, sink);
                            section = new File(root, Paths.updatesDirName + "/tempfile");
                            cb.setFlags(1);
                        } else {
                            section = AndroidApp.resolveFile(params[4], false);
                            boolean bSucc = insertImageToGallery(section);
                            result = "" + bSucc;
                        }
                    }
                    else {
                        // With a name, only http and https sources download, to the resolved name;
                        // for other sources cb stays null and the result remains "false".
                        if (params[4].startsWith("http:") || params[4].startsWith("https:")) {
                            cb = new DownloadCallback(this, extCount, sink);
                            section = AndroidApp.resolveFile(params[3], false);
                        }
                    }
                    if (cb != null) {
                        try {
                            DownloadManager fd = DownloadManager.getInstance();
                            fd.addTaskWithFile(new URL(params[4]), params[3], section, null, cb);
                            // A null result tells the script that the answer comes through the
                            // callback; if queuing throws, for example on a malformed URL, the
                            // result stays "false".
                            result = null;
                        } catch (Exception e) {
                        }
                    }
                }
                else {
                    params[1] = "saveFile(name, url)";
                }
            }
            // 删除文件
            else if (params[2].equals("deleteFile")) {
                boolean bSucc = false;
                if (nExtCount > 0) {
                    int i = 0;
                    for (; i < nExtCount; ++i) {
                        File file = fileInRoot(params[3 + i]);
                        // Only regular files are deleted: a directory or missing name stops the
                        // loop, and the return value of delete is not checked.
                        if (file == null || file.isFile() == false) {
                            break;
                        }
                        try {
                            file.delete();
                        } catch (Exception e) {
                            break;
                        }
                    }
                    bSucc = i == nExtCount;
                } else {
                    params[1] = "deleteFile(name,...)";
                }
                result = ""+bSucc;
            }
            // 复制文件
            else if (params[2].equals("copyFile")) {
                if (nExtCount == 2) {
                    boolean bSucc = copyFile(params[3], params[4]);
                    result = ""+bSucc;
                }
                else {
                    params[1] = "copyFile(src, dest)";
                }
            }
            // 移动文件
            else if (params[2].equals("moveFile")) {
                if (nExtCount == 2) {
                    boolean bSucc = moveFile(params[3], params[4]);
                    result = ""+bSucc;
                }
                else {
                    params[1] = "moveFile(src, dest)";
                }
            }
            // 是否文件
            else if (params[2].equals("isFile")) {
                if (nExtCount == 1){
                    result = ""+isFile(params[3]);
                }
                else {
                    params[1] = "isFile(name)";
                }

            }
            // 是否目录
            else if (params[2].equals("isDir")) {
                if (nExtCount == 1){
                    result = ""+isDir(params[3]);
                }
                else {
                    params[1] = "isDir(name)";
                }
            }
            // 是否存在
            else if (params[2].equals("isExist")) {
                if (nExtCount == 1) {
                    result = "" + isExist(params[3]);
                } else {
                    params[1] = "isExist(name)";
                }
            }
            else {
                params[1] = params[2]+" not found";
            }
            // A usage text left in params[1] turns a null result into "false" and records the
            // usage error.
            if (params[1] != null) {
                if (result == null)
                    result = "false";
                error = "Usage: fso."+params[1];
            }
        }
        return result;
    }
    /**
     * 删除目录下的文件和文件夹, 包括目录自身或只删除内容
     * @param dir 要处理的目录
     * @param attachParent 是否同时删除目录自身
     * @return 目录无法列出时返回 false
     */
    public boolean deleteContents(File dir, boolean attachParent) {
        // Recursion empties each subdirectory before deleting it, and failures of single deletes
        // are ignored. With attachParent, the result is only dir.delete(), which fails if anything
        // remains; without it, any listable directory gives true.
        File[] files = dir.listFiles();
        boolean success = false;
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    deleteContents(file, true);
                } else {
                    file.delete();
                }
            }
            if (attachParent)
                success = dir.delete();
            else
                success = true;
        }
        return success;
    }
    @Override
    public String getError() {
        return error;
    }

    @Override
    public int getId() {
        // The fso module always reports id 0, unlike dialogs, which take their id from options.
        return 0;
    }

    @Override
    public String getMethods() {
        return null;
    }
}
