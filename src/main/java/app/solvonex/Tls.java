/*
 * The socket factory for the app's HTTPS calls: the platform's default TLS context.
 */
package app.solvonex;

import javax.net.ssl.SSLSocketFactory;

final class Tls {
    static SSLSocketFactory factory() {
        return (SSLSocketFactory) SSLSocketFactory.getDefault();
    }
}
