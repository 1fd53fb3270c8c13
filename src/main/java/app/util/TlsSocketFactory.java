/*
 * Each createSocket overload asks the platform factory for a socket and passes it through
 * enableTls before returning it. Cipher suite queries are answered by the delegate unchanged, so
 * only the protocol list differs from the platform default.
 */
package app.util;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Wraps the platform's default TLS factory and limits every SSL socket it creates to those of TLS
 * 1.1, 1.2 and 1.3 that the platform supports, whatever it enables by default.
 */
public class TlsSocketFactory extends SSLSocketFactory {
  private final SSLSocketFactory delegate;

  public TlsSocketFactory() throws KeyManagementException, NoSuchAlgorithmException {
    final SSLContext context = SSLContext.getInstance("TLS");
    // Null arguments give the default key managers, trust managers and random source.
    context.init(null, null, null);
    delegate = context.getSocketFactory();
  }

  private Socket enableTls(final Socket socket) {
    // Plain sockets pass through untouched.
    if (socket instanceof SSLSocket) {
      // Enabling a protocol the platform lacks (TLS 1.3 before Android 10) would throw.
      List<String> protocols = new ArrayList<>(Arrays.asList("TLSv1.1", "TLSv1.2", "TLSv1.3"));
      // Example: a platform supporting TLSv1, TLSv1.1 and TLSv1.2 ends with TLSv1.1 and TLSv1.2
      // enabled, in the requested order.
      protocols.retainAll(Arrays.asList(((SSLSocket) socket).getSupportedProtocols()));
      ((SSLSocket) socket).setEnabledProtocols(protocols.toArray(new String[0]));
    }
    return socket;
  }

  @Override
  public Socket createSocket() throws IOException {
    // The unconnected socket gets its protocols set before any handshake can start.
    return enableTls(delegate.createSocket());
  }

  @Override
  public String[] getDefaultCipherSuites() {
    return delegate.getDefaultCipherSuites();
  }

  @Override
  public String[] getSupportedCipherSuites() {
    return delegate.getSupportedCipherSuites();
  }

  @Override
  public Socket createSocket(final Socket s, final String host, final int port, final boolean autoClose) throws IOException {
    // Layers TLS over the existing socket s; autoClose decides whether closing the TLS socket also
    // closes s.
    return enableTls(delegate.createSocket(s, host, port, autoClose));
  }

  @Override
  public Socket createSocket(final String host, final int port) throws IOException {
    return enableTls(delegate.createSocket(host, port));
  }

  @Override
  public Socket createSocket(final String host, final int port, final InetAddress localHost, final int localPort) throws IOException {
    return enableTls(delegate.createSocket(host, port, localHost, localPort));
  }

  @Override
  public Socket createSocket(final InetAddress host, final int port) throws IOException {
    return enableTls(delegate.createSocket(host, port));
  }

  @Override
  public Socket createSocket(final InetAddress address, final int port, final InetAddress localAddress, final int localPort)
      throws IOException {
    return enableTls(delegate.createSocket(address, port, localAddress, localPort));
  }
}
