package unnamed;

import com.mivetor.sqrsip.sip.ClientTransaction;

import gov.nist.com.sqrsystems.sqrsip.sip.clientauthutils.AccountManager;
import gov.nist.com.sqrsystems.sqrsip.sip.clientauthutils.UserCredentials;

public class StoredAccountManager implements AccountManager
{
  private UserCredentials credentials;

  /**
   * Returns the same credentials for every transaction and realm.
   */
  @Override
  public UserCredentials getCredentials(ClientTransaction clientTransaction, String s)
  {
    return credentials;
  }
}
