package com.lanlevan.music;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * 文件压缩和解压文件工具类
 */

public abstract class GZipUtils {

    public static final int BUFFER = 1024;

    public static final String EXT = ".gz";

    /**
     * Compresses a byte array in memory. A failure in the stream overload is thrown on.
     */
    public static byte[] compress(byte[] data) throws Exception {
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        // 压缩
        compress(bais, baos);

        // This is read after the stream overload has closed the GZIP stream, so the gzip trailer
        // is already in the buffer.
        byte[] output = baos.toByteArray();

        baos.flush();
        baos.close();

        bais.close();

        return output;
    }

    /**
     * The input must be one complete gzip stream. The header is checked as soon as GZIPInputStream
     * is built, so non-gzip data throws before any output.
     */
    public static byte[] decompress(byte[] data) throws Exception {
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        // 解压缩
        decompress(bais, baos);

        data = baos.toByteArray();

        baos.flush();
        baos.close();

        bais.close();

        return data;
    }

    /**
     * 文件压缩
     *
     * @param file
     * @throws Exception
     */
    public static void compress(File file) throws Exception {
        // By default the original file is deleted after compressing.
        compress(file, true);
    }

    /**
     * 文件解压缩
     *
     * @param file
     * @throws Exception
     */
    public static void decompress(File file) throws Exception {
        decompress(file, true);
    }

    /**
     * 文件压缩
     *
     * @param file
     * @param delete 是否删除原始文件
     * @throws Exception
     */
    public static void compress(File file, boolean delete) throws Exception {
        FileInputStream fis = new FileInputStream(file);
        // The output sits beside the input with ".gz" appended, e.g. "a.mp3" becomes "a.mp3.gz".
        // An existing file of that name is overwritten.
        FileOutputStream fos = new FileOutputStream(file.getPath() + EXT);

        // On a failure the original is kept, and both files are closed.
        try {
            compress(fis, fos);
        } finally {
            fis.close();
            fos.flush();
            fos.close();
        }

        if (delete) {
            file.delete();
        }
    }

    /**
     * 文件解压缩
     *
     * @param file
     * @param delete 是否删除原始文件
     * @throws Exception
     */
    public static void decompress(File file, boolean delete) throws Exception {
        // Every ".gz" in the path is removed, not only a trailing one, e.g. "a.mp3.gz" becomes
        // "a.mp3". A path without one would be its own output, so it is refused.
        if (!file.getPath().contains(EXT)) {
            throw new IllegalArgumentException("no " + EXT + " in " + file);
        }
        FileInputStream fis = new FileInputStream(file);
        FileOutputStream fos = new FileOutputStream(file.getPath().replace(EXT, ""));

        try {
            decompress(fis, fos);
        } finally {
            fis.close();
            fos.flush();
            fos.close();
        }

        if (delete) {
            file.delete();
        }
    }

    /**
     * 数据压缩
     *
     * @param is
     * @param os
     */
    public static void compress(InputStream is, OutputStream os) throws Exception {

        // Exceptions here are printed and thrown on, so no caller takes a part for the whole.
        try {
            GZIPOutputStream gos = new GZIPOutputStream(os);

            int count;
            byte[] data = new byte[BUFFER];
            while ((count = is.read(data, 0, BUFFER)) != -1) {
                gos.write(data, 0, count);
            }

            // finish writes the trailer (CRC and length). Without it the output cannot be
            // decompressed.
            gos.finish();

            gos.flush();
            // Closing the GZIP stream also closes os.
            gos.close();
        }catch (Exception e){
            e.printStackTrace();
            throw e;
        }

    }

    /**
     * 数据解压缩
     *
     * @param is
     * @param os
     * @throws Exception
     */
    public static void decompress(InputStream is, OutputStream os) throws Exception {

        GZIPInputStream gis = new GZIPInputStream(is);

        int count;
        byte[] data = new byte[BUFFER];
        while ((count = gis.read(data, 0, BUFFER)) != -1) {
            os.write(data, 0, count);
        }

        // This also closes is, but os stays open for the caller.
        gis.close();
    }

    /**
     * 文件解压缩
     *
     * @param path
     * @throws Exception
     */
    public static void decompress(String path) throws Exception {
        decompress(path, true);
    }

    /**
     * 文件解压缩
     *
     * @param path
     * @param delete 是否删除原始文件
     * @throws Exception
     */
    public static void decompress(String path, boolean delete) throws Exception {
        File file = new File(path);

        decompress(file, delete);
    }

    /**
     * 文件压缩
     *
     * @param path
     * @throws Exception
     */
    public static void compress(String path) throws Exception {
        compress(path, true);
    }

    /**
     * 文件压缩
     *
     * @param path
     * @param delete 是否删除原始文件
     * @throws Exception
     */
    public static void compress(String path, boolean delete) throws Exception {
        File file = new File(path);

        compress(file, delete);
    }

}
