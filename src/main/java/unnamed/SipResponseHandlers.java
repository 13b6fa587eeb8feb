/*
 * Maps a SIP response status code to the name of its handler method, with one default for codes
 * that have no entry.
 */
package unnamed;

import java.util.HashMap;

public class SipResponseHandlers
{
  /**
   * Keys are single codes, not ranges, so 183 or 202 has no entry of its own even though 180 and
   * 200 do.
   */
  private static final HashMap<Integer, String> responseHandlers;

  static
  {
    responseHandlers = new HashMap<>();
    responseHandlers.put(180, "handleResponseRinging");
    responseHandlers.put(200, "handleResponseOk");
    responseHandlers.put(401, "handleResponseUnauthorized");
    responseHandlers.put(403, "handleResponseForbidden");
    responseHandlers.put(404, "handleResponseNotFound");
    responseHandlers.put(407, "handleResponseProxyAuthenticationRequired");
    responseHandlers.put(408, "handleResponseRequestTimeout");
    responseHandlers.put(420, "handleResponseBadExtension");
    responseHandlers.put(477, "handleResponseSendFailed");
    responseHandlers.put(480, "handleResponseTemporarilyUnavailable");
    responseHandlers.put(486, "handleResponseBusyHere");
    responseHandlers.put(487, "handleResponseRequestTerminated");
    responseHandlers.put(488, "handleResponseNotAcceptableHere");
    responseHandlers.put(603, "handleResponseDecline");
    responseHandlers.put(606, "handleResponseSessionNotAcceptable");
    responseHandlers.put(500, "handleResponseServerInternalError");
  }

  /**
   * The int is boxed for the lookup. For example, 486 returns handleResponseBusyHere and 302
   * returns handleResponseDefault.
   */
  public static String getResponseHandler(int statusCode)
  {
    String handler = "handleResponseDefault";
    if (responseHandlers.containsKey(statusCode))
    {
      handler = responseHandlers.get(statusCode);
    }
    return handler;
  }
}
