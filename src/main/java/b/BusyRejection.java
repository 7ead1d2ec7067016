/*
 * Rejection handler of the media proxy pool: a connection that finds the pool and its queue full
 * is answered 503 and closed.
 */
package b;

import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;

public final class BusyRejection implements RejectedExecutionHandler {
    @Override
    public void rejectedExecution(Runnable task, ThreadPoolExecutor executor) {
        if (task instanceof ProxyConnection) ((ProxyConnection) task).refuse(new HttpStatusException("Media proxy is busy", 503));
    }
}
