/*
 * Member injector for CallController. It assigns the controller's three package-private
 * collaborator fields, calling get() once on each Provider for every instance it is given.
 */
package com.mivetor.anchor.utils;

import unnamed.BackupManager;
import unnamed.CallLogger;
import unnamed.MembersInjector;
import javax.inject.Provider;

public final class CallControllerInjector implements MembersInjector {
    private final Provider<CallLogger> callManagerProvider;
    /**
     * The provider names don't match the fields they fill: callSenderProvider fills messenger, and
     * notifierProvider fills callSender.
     */
    private final Provider<unnamed.CallController> callSenderProvider;
    private final Provider<BackupManager> notifierProvider;

    @Override
    public void injectMembers(Object instance) {
        // This is an unchecked cast, so passing anything other than a CallController throws
        // ClassCastException.
        injectCallController((CallController) instance);
    }

    public CallControllerInjector(Provider<CallLogger> callManagerProvider,
                              Provider<unnamed.CallController> callSenderProvider,
                              Provider<BackupManager> notifierProvider) {
        // These null checks only run when the JVM has assertions enabled.
        assert callManagerProvider != null;
        this.callManagerProvider = callManagerProvider;
        assert callSenderProvider != null;
        this.callSenderProvider = callSenderProvider;
        assert notifierProvider != null;
        this.notifierProvider = notifierProvider;
    }

    public static MembersInjector<CallController> create(Provider<CallLogger> callManagerProvider,
                                                     Provider<unnamed.CallController> callSenderProvider,
                                                     Provider<BackupManager> notifierProvider) {
        return new CallControllerInjector(
                callManagerProvider, callSenderProvider, notifierProvider);
    }

    public void injectCallController(CallController instance) {
        // A null instance is rejected before any provider is asked for a value.
        if (instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        } else {
            instance.callManager = callManagerProvider.get();
            instance.messenger = callSenderProvider.get();
            instance.callSender = notifierProvider.get();
        }
    }
}
