/*
 * Small blocking helpers that read and write whole files as UTF-8 text and delete file trees,
 * turning read and write failures into an EngineException that names the file.
 */
package com.zenrelin.player.core;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/** 文件 IO 小工具 */
public final class IO {
    private IO() {}

    /**
     * Loads the whole file into memory; a missing file or any read error becomes an
     * EngineException naming the path.
     */
    public static String readText(File f) {
        try {
            InputStream in = new FileInputStream(f);
            try {
                ByteArrayOutputStream bo = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) bo.write(buf, 0, n);
                return new String(bo.toByteArray(), StandardCharsets.UTF_8);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            throw new EngineException("读取文件失败: " + f, e);
        }
    }

    /**
     * Missing parent directories are created first. An existing file is truncated and replaced,
     * and a null text fails inside the try and surfaces as an EngineException.
     */
    public static void writeText(File f, String text) {
        try {
            File parent = f.getParentFile();
            if (parent != null && !parent.exists()) parent.mkdirs();
            FileOutputStream out = new FileOutputStream(f);
            try {
                out.write(text.getBytes(StandardCharsets.UTF_8));
                out.flush();
            } finally {
                out.close();
            }
        } catch (Exception e) {
            throw new EngineException("写入文件失败: " + f, e);
        }
    }

    /**
     * Works depth-first, so children are removed before their directory, since File.delete only
     * removes empty directories. Failures are ignored, and a null argument does nothing.
     */
    public static void delete(File f) {
        if (f == null) return;
        if (f.isDirectory()) {
            File[] fs = f.listFiles();
            if (fs != null) for (File c : fs) delete(c);
        }
        f.delete();
    }
}
