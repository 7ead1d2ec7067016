/*
 * An upstream HLS playlist that the proxy can't serve, answered as 502.
 */
package b;

public final class HlsException extends HttpStatusException {
    public HlsException(String message) {
        super(message, 502);
    }
}
