/*
 * Contract for setting dependency fields on an instance that is already constructed.
 */
package unnamed;

public interface MembersInjector<T> {
    void injectMembers(T instance);
}
