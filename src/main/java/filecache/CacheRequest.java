package filecache;

import java.io.File;

/** One cached copy of a downloaded file (FileCacheManager.createRequest): where it is kept. */
public final class CacheRequest {

    private final File file;

    CacheRequest(File file) {
        this.file = file;
    }

    public File getFile() {
        return file;
    }
}
