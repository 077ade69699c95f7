package standin.shadows;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the device under RootBeer's root checks (com.scottyab.rootbeer.RootBeer, which
 * SplashActivity runs at launch): the checks that look for binaries on disk, run `which su` and
 * read the mount table would read the host machine that runs Robolectric, not the Android device
 * it emulates. That device is not rooted: it holds no su, busybox or magisk binary and mounts no
 * system path read-write. RootBeer's other checks (installed packages, build tags, properties)
 * run as written against the emulated device.
 */
@Implements(className = "com.scottyab.rootbeer.RootBeer", isInAndroidSdk = false)
public class ShadowRootBeer {

    @Implementation
    protected boolean checkForBinary(String filename) {
        return false;
    }

    @Implementation
    protected boolean checkSuExists() {
        return false;
    }

    @Implementation
    protected String[] mountReader() {
        return null;
    }
}
