/*
 * Steps of registering and unregistering, each with its own authorization stage.
 */
package unnamed;

/**
 * Registration states
 */
public enum RegistrationStep
{
    REGISTER,
    AUTHORIZATION,
    UNREGISTER,
    UNREGISTER_AUTHORIZATION
}
