/*
 * Writes and reads json text per url, one file per url in a cache folder under
 * JeriHelper.GetMoblieRootPath, named by JeriHelper.getMD5 of the url; both sides use UTF-8.
 * getJson returns null when the file is absent or cannot be read. savaJsonData makes the folder on
 * demand, replaces any earlier file for the url and returns false on failure.
 */
package com.beldanix.cache;

import com.beldanix.utils.JeriHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Keeps json text per url in files on the storage card, named by the url's MD5.
 */
public class FileCache {
    private final File dir = new File(JeriHelper.GetMoblieRootPath(), "cache");

    // 读取缓存；没有缓存文件时返回 null
    public String getJson(String url) {
        File file = new File(dir, JeriHelper.getMD5(url));
        if (!file.exists()) {
            return null;
        }
        try (InputStream in = new FileInputStream(file)) {
            // Sized to the file; the loop stops at end of stream, and only the bytes read are
            // decoded.
            byte[] data = new byte[(int) file.length()];
            int read = 0;
            while (read < data.length) {
                int n = in.read(data, read, data.length - read);
                if (n < 0) break;
                read += n;
            }
            return new String(data, 0, read, "UTF-8");
        } catch (IOException e) {
            return null;
        }
    }

    public boolean savaJsonData(String url, String json) {
        if (!dir.exists() && !dir.mkdirs()) {
            return false;
        }
        try (OutputStream out = new FileOutputStream(new File(dir, JeriHelper.getMD5(url)))) {
            out.write(json.getBytes("UTF-8"));
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
