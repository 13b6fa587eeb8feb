/*
 * Member injector for CallController. injectMembers assigns its callManager field from the
 * provider, fetching on each call, and rejects a null target with a NullPointerException. create
 * is a static shortcut to the constructor.
 */
package unnamed;

import com.mivetor.anchor.sip.CallManager;

import unnamed.MembersInjector;
import javax.inject.Provider;

public final class CallControllerFactory implements MembersInjector<CallController> {
  private final Provider<CallManager> callManagerProvider;

  public CallControllerFactory(Provider<CallManager> callManagerProvider) {  
    assert callManagerProvider != null;
    this.callManagerProvider = callManagerProvider;
  }

  @Override
  public void injectMembers(CallController instance) {  
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.callManager = callManagerProvider.get();
  }

  public static MembersInjector<CallController> create(Provider<CallManager> callManagerProvider) {  
    return new CallControllerFactory(callManagerProvider);
  }
}
