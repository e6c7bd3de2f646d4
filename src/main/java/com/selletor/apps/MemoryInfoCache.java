/*
 * Each numeric /proc directory is one process: its cmdline gives the key and its status file gives
 * the VmRSS value. The map never changes after the constructor, so lookups reflect that moment.
 * Processes that end mid-scan, or lack either value, are skipped. When several processes share a
 * name, the last one read wins.
 */
package com.selletor.apps;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * The resident memory of every process that /proc shows when it is made, by process name.
 */
public class MemoryInfoCache {

    private Map<String, MemoryInfo> infos = new HashMap<String, MemoryInfo>();

    public MemoryInfoCache() {
        File[] entries = new File("/proc").listFiles();
        if (entries == null)
            return;
        for (File entry : entries) {
            // Directories whose names are not all digits, such as self, are not process entries.
            if (!entry.getName().matches("\\d+"))
                continue;
            try {
                String name = readProcessName(new File(entry, "cmdline"));
                long rssKb = readRssKb(new File(entry, "status"));
                // An empty name (kernel threads have an empty cmdline) or a missing VmRSS (-1)
                // leaves the process out.
                if (name.length() > 0 && rssKb >= 0) {
                    MemoryInfo info = new MemoryInfo();
                    // kB to bytes: 1234 kB becomes 1263616.
                    info.size = rssKb * 1024;
                    infos.put(name, info);
                }
            } catch (IOException e) {
                // The process ended or can't be read; it is left out.
            }
        }
    }

    /**
     * Returns null for a name no process had when the cache was built.
     */
    public MemoryInfo lookup(String processName) {
        return infos.get(processName);
    }

    // The command line's first part, up to the first NUL, is the process name.
    private static String readProcessName(File cmdline) throws IOException {
        StringBuilder name = new StringBuilder();
        InputStream in = new BufferedInputStream(new FileInputStream(cmdline));
        try {
            int c;
            // read gives 0 at the NUL and -1 at end of file, and both stop the loop. Each byte
            // becomes one char.
            while ((c = in.read()) > 0)
                name.append((char) c);
        } finally {
            in.close();
        }
        return name.toString();
    }

    // "VmRSS:    1234 kB"; -1 when the process has no such line.
    private static long readRssKb(File status) throws IOException {
        BufferedReader reader = new BufferedReader(new FileReader(status));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                // substring(6) drops the "VmRSS:" prefix and the unit is removed, leaving text
                // such as "    1234 " for NumberParser, which falls back to -1 if it can't parse
                // it.
                if (line.startsWith("VmRSS:"))
                    return NumberParser.parseLong(line.substring(6).replace("kB", ""), -1);
            }
        } finally {
            reader.close();
        }
        return -1;
    }

    public static class MemoryInfo {
        public long size;
    }
}
