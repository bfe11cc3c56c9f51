/*
 * Declares an abstract clean(chain, hostname) and a shared Factory instance. The factory's create
 * rejects a null trust manager and asks OkHttp's current Platform to build a chain cleaner for it.
 */
package tls;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import okhttp3.internal.platform.Platform;

import java.util.List;

import javax.net.ssl.X509TrustManager;

public abstract class CertificateCleaner {
   public static final CertificateCleaner.Factory factory = new CertificateCleaner.Factory((DefaultConstructorMarker)null);

   public abstract List clean(List chain, String hostname);

   public static final class Factory {
      private Factory() {
      }

      public final okhttp3.internal.tls.CertificateChainCleaner create(X509TrustManager trustManager) {
         Intrinsics.checkNotNullParameter(trustManager, "trustManager");
         return Platform.Companion.get().buildCertificateChainCleaner(trustManager);
      }

      /**
       * The marker argument is ignored; this constructor only forwards to the private one.
       */
      public Factory(DefaultConstructorMarker marker) {
         this();
      }
   }
}
