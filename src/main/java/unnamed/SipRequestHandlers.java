/*
 * Maps a SIP request method name to the name of the handler method to call for it.
 */
package unnamed;

import java.util.HashMap;

public class SipRequestHandlers
{
  private static final HashMap<String, String> requestHandlers;

  static
  {
    requestHandlers = new HashMap<>();
    requestHandlers.put("INVITE", "handleRequestInvite");
    requestHandlers.put("NOTIFY", "handleRequestNotify");
    requestHandlers.put("CANCEL", "handleRequestCancel");
    requestHandlers.put("ACK", "handleRequestAck");
    requestHandlers.put("BYE", "handleRequestBye");
    requestHandlers.put("PUBLISH", "handleRequestPublish");
  }

  /**
   * The match is exact and case-sensitive: "INVITE" yields handleRequestInvite, while "invite" or
   * any unlisted method falls back to handleRequestDefault.
   */
  public static String getRequestHandler(String requestName)
  {
    return requestHandlers.containsKey(requestName)
           ? requestHandlers.get(requestName)
           : "handleRequestDefault";
  }
}
