package unnamed;

/**
 * Type of SipStackStarter's callConfig field, which is never set or read, so it holds nothing.
 */
public class CallConfig
{
}
