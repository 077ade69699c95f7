package com.belrazo.mxvideo;

import java.io.File;
import java.io.FileFilter;
import java.util.regex.Pattern;

/**
 * CPU facts for the video engine: the number of cores (the camera captures at a lower frame rate
 * on devices with two or fewer).
 */
public final class MXCPUMemoryUtil {

    private static final Pattern CPU_DIR = Pattern.compile("cpu[0-9]+");
    private static int numCores;

    private MXCPUMemoryUtil() {
    }

    /**
     * The number of CPU cores: the cpuN entries of /sys/devices/system/cpu, or, when those cannot
     * be read, what the runtime reports; at least 1.
     */
    public static synchronized int getNumCores() {
        if (numCores > 0) {
            return numCores;
        }
        int n = 0;
        try {
            File[] cpus = new File("/sys/devices/system/cpu/").listFiles(new FileFilter() {
                @Override
                public boolean accept(File file) {
                    return CPU_DIR.matcher(file.getName()).matches();
                }
            });
            n = cpus == null ? 0 : cpus.length;
        } catch (SecurityException e) {
            n = 0;
        }
        if (n <= 0) {
            n = Runtime.getRuntime().availableProcessors();
        }
        numCores = Math.max(1, n);
        return numCores;
    }
}
