package unnamed;

import java.security.SecureRandom;

/**
 * Makes sure the platform's cryptographic providers are ready before the app derives or generates
 * keys. SecurityUtils.initialize() calls install() once per process.
 * <p/>
 * The SecureRandom seeding flaw this step used to work around only affects Android 4.1 to 4.3
 * (API 16 to 18); the app requires API 21, where the platform generator is sound, so no provider
 * is replaced. What remains is drawing once from the default generator, so it seeds itself now
 * rather than on the first key generation.
 */
public final class SecurityProviderInstaller {

    private SecurityProviderInstaller() {
    }

    public static void install() {
        new SecureRandom().nextInt();
    }
}
