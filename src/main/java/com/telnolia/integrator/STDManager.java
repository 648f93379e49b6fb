/*
 * Reads .std files by name once and caches their bytes in a static map, returning a new
 * ByteArrayInputStream on each call so callers never share a read position.
 */
package com.telnolia.integrator;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;

public final class STDManager {

    private STDManager() {
    }

    private static final Map<String, byte[]> STDS = new HashMap<String, byte[]>();

    public static InputStream getSTD(String stdName) throws FileNotFoundException, IOException {
        // The cache key is the name as passed, so "a" and "a.std" resolve to the same file but are
        // loaded and cached separately.
        if (!STDS.containsKey(stdName)) {
            String stdFileName = stdName;
            if (!stdName.toLowerCase().endsWith(".std")) {
                stdFileName = stdName + ".std";
            }
            File file = new File(stdFileName);
            // Falls back to the directory in the integrator.conf.dir system property when the name
            // doesn't exist relative to the working directory; if neither exists, FileInputStream
            // throws FileNotFoundException and nothing is cached.
            if (!file.exists()) {
                file = new File(System.getProperty("integrator.conf.dir"), stdFileName);
            }
            byte[] data = IOUtils.toByteArray(new FileInputStream(file));
            STDS.put(stdName, data);
        }
        return new ByteArrayInputStream(STDS.get(stdName));
    }
}
