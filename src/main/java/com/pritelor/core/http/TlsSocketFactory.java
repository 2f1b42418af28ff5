/*
 * Wraps an SSL socket factory built from a fresh TLS context, so that each socket it returns gets
 * TLSv1.2 and TLSv1.3 switched on where the platform supports them. The constructor sets up the
 * context with the given trust managers. Each createSocket overload then delegates to that factory
 * and passes the result through enableTls. That step only adds protocols and never removes ones
 * already enabled.
 */
package com.pritelor.core.http;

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
import javax.net.ssl.TrustManager;

/**
 * An SSL socket factory whose sockets have TLS 1.2 (and 1.3 where the platform has it) turned
 * on, checking servers with the given trust managers (null: the system ones).
 */
public class TlsSocketFactory extends SSLSocketFactory {

    /**
     * Protocols are appended in this order. When both are supported but off, the enabled list ends
     * with TLSv1.2 and then TLSv1.3.
     */
    private static final String[] TLS_PROTOCOLS = {"TLSv1.2", "TLSv1.3"};

    private final SSLSocketFactory mDelegate;

    public TlsSocketFactory(TrustManager[] trustManagers)
            throws KeyManagementException, NoSuchAlgorithmException {
        SSLContext context = SSLContext.getInstance("TLS");
        // A null key manager array, null trust managers or a null SecureRandom each let the
        // installed providers supply their default.
        context.init(null, trustManagers, null);
        mDelegate = context.getSocketFactory();
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return mDelegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return mDelegate.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose)
            throws IOException {
        // This is the layered form over an already connected socket. The autoClose flag decides
        // whether closing the TLS socket also closes s.
        return enableTls(mDelegate.createSocket(s, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return enableTls(mDelegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort)
            throws IOException {
        return enableTls(mDelegate.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return enableTls(mDelegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress,
            int localPort) throws IOException {
        return enableTls(mDelegate.createSocket(address, port, localAddress, localPort));
    }

    /**
     * Example: a socket that supports TLSv1, TLSv1.1 and TLSv1.2 but enables only TLSv1 ends with
     * TLSv1 and TLSv1.2. TLSv1.3 is skipped because it is unsupported. A socket that is not an
     * SSLSocket comes back unchanged.
     */
    private Socket enableTls(Socket socket) {
        if (socket instanceof SSLSocket) {
            SSLSocket sslSocket = (SSLSocket) socket;
            List<String> supported = Arrays.asList(sslSocket.getSupportedProtocols());
            // The list is copied because Arrays.asList is fixed-size, and calling add on it would
            // throw.
            List<String> enabled = new ArrayList<>(Arrays.asList(sslSocket.getEnabledProtocols()));
            for (String protocol : TLS_PROTOCOLS) {
                if (supported.contains(protocol) && !enabled.contains(protocol)) {
                    enabled.add(protocol);
                }
            }
            sslSocket.setEnabledProtocols(enabled.toArray(new String[enabled.size()]));
        }
        return socket;
    }
}
