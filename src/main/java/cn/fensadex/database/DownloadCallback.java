/*
 * Handles download events for FileSystemModule.saveFile and post-processes the finished file by
 * mode. Flags 1 means an image to insert into the gallery; a zip response sets bit 2 so the file
 * is unzipped under the owner's root; otherwise the download stays as written. onFinished reports
 * "true" or "false" to the script through the owner's app, using the request id.
 */
package cn.fensadex.database;

import cn.fensadex.download.DownloadTaskListener;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

class DownloadCallback implements DownloadTaskListener {
    final FileSystemModule owner;
    private int requestId;
    private ElementHost callback;
    private int flags;

    public DownloadCallback(FileSystemModule owner, int cbId, ElementHost callback) {
        this.owner = owner;
        this.requestId = cbId;
        this.flags = 0;
        this.callback = callback;
    }
    /**
     * Extracts into the parent directory of prefix under root, so prefix "a/b/x.zip" unzips into
     * root/a/b, and a prefix without a slash after position 0 uses root itself. A prefix whose
     * canonical directory leaves root is rejected. Any exception stores its message in owner.error
     * and yields false.
     */
    private boolean unzipFile(File inputFile, String prefix) {
        boolean result = false;
        try {
            byte[] buf = new byte[8192];
            int len = 0;
            int pos = prefix.lastIndexOf("/");
            File rootDir = pos>0?new File(owner.root, prefix.substring(0,pos)):owner.root;
            String rootPath = rootDir.getCanonicalPath();
            String basePath = owner.root.getCanonicalPath();
            if (!rootPath.equals(basePath) && !rootPath.startsWith(basePath + File.separator)) {
                throw new IOException("invalid prefix: " + prefix);
            }
            ZipEntry ze;
            ZipInputStream zis = new ZipInputStream(new FileInputStream(inputFile));
            while ((ze = zis.getNextEntry()) != null) {
                File file = new File(rootDir, ze.getName());
                // 拒绝解压到目标目录之外的条目
                String path = file.getCanonicalPath();
                if (!path.equals(rootPath) && !path.startsWith(rootPath + File.separator)) {
                    zis.close();
                    throw new IOException("invalid zip entry: " + ze.getName());
                }
                if (!ze.isDirectory()) {
                    FileOutputStream fos = new FileOutputStream(file);
                    BufferedOutputStream bufs = new BufferedOutputStream(fos, 8192);
                    while ((len = zis.read(buf, 0, 8192)) != -1) {
                        bufs.write(buf, 0, len);
                    }
                    bufs.close();
                } else if (file.exists() == false) {
                    file.mkdirs();
                }
            }
            zis.close();
            result = true;
        } catch (Exception e) {
            owner.error = e.getMessage();
        }
        return result;
    }
    @Override
    public String checkResponse(HttpURLConnection input, String url) {
        String str = input.getContentType();
        if ("application/zip".equals(str)) {
            // A zip content type adds bit 2 in any mode; in image mode (flags exactly 1), any
            // other type that does not start with image/ rejects the download with an error text.
            flags |= 2;
        } else if (flags == 1) {
            if (str == null || str.startsWith("image/") == false)
                return "error mime: "+str;
        }
        return null;
    }
    public void setFlags(int flags) {
        this.flags = flags;
    }
    @Override
    public void onFinished(String prefix, File output, boolean failure) {
        String result = failure?"false":"true";
        if (!failure) {
            if (flags == 1) {
                result = "" + owner.insertImageToGallery(output);
            }
            else if (flags >= 2) {
                result = "" + unzipFile(output, prefix);
            }
        }
        // Failed outputs and image-mode downloads are removed; with flags 3 (image mode receiving
        // a zip), the archive is extracted first and then deleted.
        if (failure || (flags & 1)!=0) {
            output.delete();
        }
        if (callback != null) {
            owner.app.returnResult(callback, "fso", requestId, result);
        }
    }
}
