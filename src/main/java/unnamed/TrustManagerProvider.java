package unnamed;

import javax.net.ssl.TrustManager;

/**
 * Provides a {@link javax.net.ssl.TrustManager} for creating a TLS connection.
 */
public interface TrustManagerProvider
{

  /**
   * Returns the trust manager to use for creating a TLS connection.
   */
  TrustManager[] getTrustManagers();

}
