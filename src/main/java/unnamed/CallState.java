/*
 * States a call or registration can be in, from registering through established audio or video to
 * termination.
 */
package unnamed;

public enum CallState
{
    REGISTERING,
    UNREGISTERING,
    READY,
    RINGING,
    CALLING,
    ESTABLISHED_AUDIO,
    ESTABLISHED_VIDEO,
    IDLE,
    INITIALISING,
    INCOMING,
    TIMEOUT,
    ERROR,
    BUSY,
    DECLINED,
    INVALID,
    TERMINATING
}
