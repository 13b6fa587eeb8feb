/*
 * Gives the SIP stack's client authentication one fixed set of user credentials.
 */
package unnamed;

import javax.sip.ClientTransaction;

import gov.nist.javax.sip.clientauthutils.AccountManager;
import gov.nist.javax.sip.clientauthutils.UserCredentials;

public class StoredAccountManager implements AccountManager
{
  private UserCredentials credentials;

  public StoredAccountManager(UserCredentials credentials)
  {
    this.credentials = credentials;
  }

  /**
   * Returns the constructor's credentials for every transaction and ignores both arguments.
   */
  @Override
  public UserCredentials getCredentials(ClientTransaction clientTransaction, String s)
  {
    return credentials;
  }
}
