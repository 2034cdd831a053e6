package com.vmware.vcac.platform.security;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Reads the SSL certificate chain that a server presents in the TLS handshake.
 */
public class SslCertificateResolver {

   private final String host;
   private final int port;

   public SslCertificateResolver(String host, int port) {
      this.host = host;
      this.port = port;
   }

   /**
    * @param acceptAnyCertificate true to accept any certificate, also one that is not trusted yet;
    *           false to keep the JVM's default trust
    * @return the certificate chain of the server, its own certificate first
    */
   public X509Certificate[] connect(boolean acceptAnyCertificate) throws IOException {
      SSLContext sslContext;
      try {
         if (acceptAnyCertificate) {
            sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, new TrustManager[] { new AcceptAnyTrustManager() }, null);
         } else {
            sslContext = SSLContext.getDefault();
         }
      } catch (GeneralSecurityException e) {
         throw new IOException(e);
      }
      try (SSLSocket socket = (SSLSocket) sslContext.getSocketFactory().createSocket(host, port)) {
         socket.startHandshake();
         Certificate[] chain = socket.getSession().getPeerCertificates();
         return Arrays.copyOf(chain, chain.length, X509Certificate[].class);
      }
   }

   private static class AcceptAnyTrustManager implements X509TrustManager {

      @Override
      public void checkClientTrusted(X509Certificate[] chain, String authType) {
      }

      @Override
      public void checkServerTrusted(X509Certificate[] chain, String authType) {
      }

      @Override
      public X509Certificate[] getAcceptedIssuers() {
         return new X509Certificate[0];
      }
   }
}
