/*
 * Routes one pigeon WebView message to the WebView call chosen by marker. invoke casts the message
 * to an argument list and looks up the target WebView in the api's registrar by the first
 * argument. It then runs the call and replies once: with a one-element list holding the result, or
 * with ReplyUtils.wrapError when anything throws. Objects passed by identifier, such as clients,
 * listeners and settings, are read from or stored in the same registrar.
 */
package unnamed;

import android.webkit.WebView;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * One WebView channel: marker picks the operation. Arguments come as pigeon sends them: the
 * WebView's identifier, then the operation's arguments (the constructor gets the new identifier,
 * the static setWebContentsDebuggingEnabled only its flag). Replies [result], or
 * [code, message, details] on error.
 */
public final class WebViewHandler implements Handler {
  public final WebViewInstance api;
  public final int marker;

  public WebViewHandler(WebViewInstance api, int marker) {
    this.api = api;
    this.marker = marker;
  }

  @Override
  @SuppressWarnings("unchecked")
  public final void invoke(Object message, PigeonReply reply) {
    List<Object> args = (List<Object>) message;
    WebViewInstance.Registrar registrar = api.registrar;
    Object result = null;
    try {
      // Markers 0 and 19 have no existing view: 0 creates one under args[0], and 19 passes only a
      // flag. For other markers, an unknown identifier makes registrar.get throw
      // IllegalStateException, which the catch turns into an error reply.
      WebView view = marker == 0 || marker == 19 ? null : registrar.get(args.get(0));
      switch (marker) {
        case 0: registrar.put(args.get(0), new WebView(api.context)); break;
        // registrar.get returns null for a null identifier, so a null second argument passes a
        // null listener.
        case 1: view.setDownloadListener(registrar.get(args.get(1))); break;
        // The settings object is stored under the second identifier so that later messages can
        // address it.
        case 2: registrar.put(args.get(1), view.getSettings()); break;
        case 3: view.setWebChromeClient(registrar.get(args.get(1))); break;
        // Casting to Number accepts the Integer or Long that the identifier and number arguments
        // can arrive as.
        case 4: view.setBackgroundColor(((Number) args.get(1)).intValue()); break;
        case 5: view.destroy(); break;
        case 6: view.loadData((String) args.get(1), (String) args.get(2), (String) args.get(3)); break;
        case 7:
          view.loadDataWithBaseURL((String) args.get(1), (String) args.get(2), (String) args.get(3),
              (String) args.get(4), (String) args.get(5));
          break;
        case 8: view.loadUrl((String) args.get(1), (Map<String, String>) args.get(2)); break;
        case 9: view.postUrl((String) args.get(1), (byte[]) args.get(2)); break;
        case 10: result = view.getUrl(); break;
        case 11: view.goForward(); break;
        case 12: result = view.canGoBack(); break;
        case 13: result = view.canGoForward(); break;
        case 14: view.goBack(); break;
        case 15: view.reload(); break;
        case 16: view.clearCache((Boolean) args.get(1)); break;
        case 17:
          // Answers when the script's result arrives.
          view.evaluateJavascript((String) args.get(1), value -> reply.reply(Collections.singletonList(value)));
          // Returning here skips the shared reply below, so the only reply comes from the
          // callback, as [scriptResult].
          return;
        case 18: result = view.getTitle(); break;
        case 19: WebView.setWebContentsDebuggingEnabled((Boolean) args.get(0)); break;
        case 20: view.setWebViewClient(registrar.get(args.get(1))); break;
        case 21: view.addJavascriptInterface(registrar.get(args.get(1)), (String) args.get(2)); break;
        // Every marker not listed above takes this branch, including 22.
        default: view.removeJavascriptInterface((String) args.get(1)); break;
      }
    } catch (Exception e) {
      // Only Exception subclasses are caught, such as bad casts and missing instances. Returning
      // prevents a second, success reply.
      reply.reply(ReplyUtils.wrapError(e));
      return;
    }
    // For calls that return nothing, result stays null and Dart receives [null].
    reply.reply(Collections.singletonList(result));
  }
}
