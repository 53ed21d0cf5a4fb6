/*
 * Packs a file or directory tree into a .zip beside it and unpacks an archive into the folder that
 * holds it. zip walks the tree recursively through addEntry and streams each regular file into its
 * own entry. unzip streams each file entry back out, creates parent folders as needed and skips
 * entries that resolve outside the target folder. Both methods wrap IOException in
 * RuntimeException and release streams through IOUtil.closeQuietly.
 */
package com.jalrivik.dctrail.utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Provide compress/decompress methods for files or directory.
 */
public class ZipUtil {

    /**
     * Throwing also blocks instantiation through reflection.
     */
    private ZipUtil() {
        throw new UnsupportedOperationException("cannot be instantiated");
    }

    /**
     * Compress a file or directory to zip.
     * 
     * @param srcPath
     *            source file or directory path
     * @return a zip file
     */
    public static File zip(String srcPath) {
        File srcFile = new File(srcPath);
        File zipFile = null;
        if (srcFile.exists()) {
            String zipFileName = srcFile.getName() + ".zip";
            zipFile = new File(srcFile.getParent(), zipFileName);
            if (zipFile.exists()) {
                zipFile.delete();//删除已有的zip文件  
            }
        } else {
            // Returns null when the source does not exist.
            return zipFile;
        }
        ZipOutputStream zos = null;
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(zipFile);
            zos = new ZipOutputStream(new BufferedOutputStream(out));
            // The "/" base gives every entry name a leading slash, so zipping directory "a" that
            // holds b.txt produces the entry "/a/b.txt".
            addEntry("/", srcFile, zos);//执行压缩
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            IOUtil.closeQuietly(zos, out);
        }
        return zipFile;
    }

    /**
     * Decompress a zip file to its folder.
     * 
     * @param srcPath
     *            source zip file path
     */
    public static void unzip(String srcPath) {
        File srcFile = new File(srcPath);
        if (!srcFile.exists()) {
            return;
        }
        ZipInputStream zis = null;
        OutputStream os = null;
        try {
            zis = new ZipInputStream(new FileInputStream(srcFile));
            // The canonical folder plus a trailing separator keeps a sibling such as "/data2/x"
            // from passing a prefix check meant for "/data/".
            String folder = srcFile.getCanonicalFile().getParent() + File.separator;
            ZipEntry entry = null;
            while ((entry = zis.getNextEntry()) != null) {
                // Directories are created on demand for the files inside them
                if (entry.isDirectory()) {
                    continue;
                }
                // 解压后文件保存在压缩包所在目录
                File desFile = new File(srcFile.getParent(), entry.getName());
                // An entry whose name leads out of that folder is skipped
                if (!desFile.getCanonicalPath().startsWith(folder)) {
                    // For folder "/data/", entry "../x" canonicalizes to "/x" and is skipped.
                    // Entry "/a/b.txt" resolves to "/data/a/b.txt" and is kept, because File joins
                    // even a leading-slash name under the parent.
                    continue;
                }
                if (!desFile.getParentFile().exists()) {
                    desFile.getParentFile().mkdirs();
                }
                // A file that already exists at this path is overwritten.
                os = new BufferedOutputStream(new FileOutputStream(desFile));
                byte[] buffer = new byte[1024 * 10];
                //读取ZipEntry里的文件数据并写入输出流  
                int actual = -1;
                while ((actual = zis.read(buffer, 0, buffer.length)) != -1) {
                    os.write(buffer, 0, actual);
                }
                os.flush();
                // Each entry's stream is closed before the next is opened. The finally block
                // closes only a stream left open by an exception.
                os.close();
            }
            zis.closeEntry();
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            IOUtil.closeQuietly(zis, os);
        }
    }

    /**
     * entryName grows by one path segment per level of recursion. Directories add no entry of
     * their own, so an empty directory leaves nothing in the archive.
     */
    private static void addEntry(String base, File srcFile, ZipOutputStream zos) throws IOException {
        String entryName = base + srcFile.getName();
        if (srcFile.isDirectory()) {
            File[] listFiles = srcFile.listFiles();
            for (File file : listFiles) {
                // 递归调用本方法直到处理底层文件  
                addEntry(entryName + "/", file, zos);
            }
        } else {
            BufferedInputStream bis = null;
            FileInputStream fis = null;
            try {
                byte[] buffer = new byte[1024 * 10];
                fis = new FileInputStream(srcFile);
                bis = new BufferedInputStream(fis, buffer.length);
                // 创建一个ZipEntry，并设为Entry压缩对象的目标文件  
                zos.putNextEntry(new ZipEntry(entryName));
                // 复制文件字节写到ZipOutputStream输出流  
                int actual = -1;
                while ((actual = bis.read(buffer, 0, buffer.length)) != -1) {
                    zos.write(buffer, 0, actual);
                }
                // 关闭当前Entry
                zos.closeEntry();
            } finally {
                IOUtil.closeQuietly(bis, fis);
            }
        }
    }
}
