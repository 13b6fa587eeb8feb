package unnamed;

import com.mivetor.anchor.security.KeyManager;
import com.mivetor.anchor.security.SecurityStateManager;

/**
 * Module providing the key manager and the security state manager.
 */
public class KeyModule {

    /**
     * Neither method takes arguments. Each call returns a new instance.
     */
    KeyManager createKeyManager() {
        return new KeyManager();
    }

    SecurityStateManager createSecurityStateManager() {
        return new SecurityStateManager();
    }

}
