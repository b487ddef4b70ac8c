package unnamed;

import android.net.http.SslCertificate;

import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * One SslCertificate channel, index in PatcherUtils' order: issued by, issued to (distinguished
 * names), not after, not before (ms since epoch), the X.509 certificate (DER bytes). The only
 * argument is the certificate's identifier.
 */
public final class SslCertificateHandler implements Handler {
  public final WebViewInstance api;
  public final int index;

  public SslCertificateHandler(WebViewInstance api, int index) {
    this.api = api;
    this.index = index;
  }

  @Override
  public final void invoke(Object message, PigeonReply reply) {
    Object result;
    try {
      SslCertificate certificate = api.registrar.get(((List<?>) message).get(0));
      switch (index) {
        case 0: result = certificate.getIssuedBy().getDName(); break;
        case 1: result = certificate.getIssuedTo().getDName(); break;
        case 2: result = millis(certificate.getValidNotAfterDate()); break;
        case 3: result = millis(certificate.getValidNotBeforeDate()); break;
        default:
          X509Certificate x509 = certificate.getX509Certificate();
          result = x509 == null ? null : x509.getEncoded();
      }
    } catch (Exception e) {
      reply.reply(ReplyUtils.wrapError(e));
      return;
    }
    reply.reply(Collections.singletonList(result));
  }

  private static Long millis(Date date) {
    return date == null ? null : date.getTime();
  }
}
