/*
 * A map from each subject principal to the certificates with that subject is built once in the
 * constructor and never reassigned. findIssuer first narrows the candidates by issuer name and
 * then confirms one by its signature, and equals and hashCode look only at that map.
 */
package tls;

import kotlin.jvm.internal.Intrinsics;

import java.security.cert.X509Certificate;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

/**
 * Indexes CA certificates by subject to look up the issuer of a certificate.
 */
public final class CertificateIndexCleaner implements CertificateChainCleaner {
   private final Map issuerIndex;

   public CertificateIndexCleaner(X509Certificate... caCerts) {
      Intrinsics.checkNotNullParameter(caCerts, "caCerts");
      Map result = new LinkedHashMap();
      int i = 0;

      for(int length = caCerts.length; i < length; ++i) {
         X509Certificate caCert = caCerts[i];
         X500Principal subjectX500Principal = ((X509Certificate)caCert).getSubjectX500Principal();
         Intrinsics.checkNotNullExpressionValue(subjectX500Principal, "caCert.subjectX500Principal");
         // Certificates that share a subject go into one LinkedHashSet in argument order. Several
         // keys under one name are all kept, while certificates that are equal collapse into one
         // entry.
         Object subjectDNSet= result.get(subjectX500Principal);
         if (subjectDNSet == null) {
            subjectDNSet= (Set)(new LinkedHashSet());
            result.put(subjectX500Principal, subjectDNSet);
         }

         ((Set)subjectDNSet).add(caCert);
      }

      this.issuerIndex = result;
   }

   @Override
   public X509Certificate findIssuer(X509Certificate cert) {
      Intrinsics.checkNotNullParameter(cert, "cert");
      X500Principal issuerX500Principal = cert.getIssuerX500Principal();
      Set candidates = (Set)this.issuerIndex.get(issuerX500Principal);
      // No CA with a matching subject means there is no issuer, so null is returned without any
      // signature check.
      if (candidates == null) {
         return null;
      } else {
         // first candidate whose public key verifies the certificate, or null
         Object caCert = null;
         // After a failed verify, continue runs the loop update, which resets caCert to null;
         // break skips that update and keeps the match. Example: with candidates A and B, where
         // only B's key verifies, the result is B; if neither verifies, the result is null.
         for(Iterator iterator = candidates.iterator(); iterator.hasNext(); caCert = null) {
            caCert = iterator.next();
            X509Certificate it = (X509Certificate)caCert;

            try {
               // Any exception from verify, not only a bad signature, simply rejects this
               // candidate.
               cert.verify(it.getPublicKey());
            } catch (Exception e) {
               continue;
            }
            break;
         }

         return (X509Certificate)caCert;
      }
   }

   public boolean equals(Object other) {
      boolean result;
      if (other != this) {
         label24: {
            if (other instanceof CertificateIndexCleaner) {
               CertificateIndexCleaner otherCleaner = (CertificateIndexCleaner)other;
               if (Intrinsics.areEqual(otherCleaner.issuerIndex, this.issuerIndex)) {
                  result = true;
                  break label24;
               }
            }

            result = false;
         }
      } else {
         result = true;
      }

      return result;
   }

   public int hashCode() {
      return this.issuerIndex.hashCode();
   }
}
