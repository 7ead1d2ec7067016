/*
 * A failure that the local media proxy answers with its own HTTP status, such as 400 for a
 * malformed local request, 416 for a bad range or 502 for a bad upstream answer.
 */
package b;

import java.io.IOException;

public class HttpStatusException extends IOException {
    public final int status;

    public HttpStatusException(String message, int status) {
        super(message);
        this.status = status;
    }
}
