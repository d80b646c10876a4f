package demo.webauthn;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.bson.Document;
import org.bson.types.ObjectId;
import org.reactivestreams.Subscriber;
import org.reactivestreams.Subscription;

/**
 * Reactive Streams subscribers for the MongoDB driver. Each requests every item, keeps what it
 * receives, and lets the caller block with await() until the publisher completes.
 */
public final class SubScriberHelpers {

    private SubScriberHelpers() {
    }

    public static class OperationSubscriber<T> implements Subscriber<T> {
        private final List<T> received = Collections.synchronizedList(new ArrayList<>());
        private final CountDownLatch latch = new CountDownLatch(1);
        private volatile Throwable error;

        @Override
        public void onSubscribe(Subscription s) {
            s.request(Long.MAX_VALUE);
        }

        @Override
        public void onNext(T t) {
            received.add(t);
        }

        @Override
        public void onError(Throwable t) {
            error = t;
            latch.countDown();
        }

        @Override
        public void onComplete() {
            latch.countDown();
        }

        /** The items received so far. */
        public List<T> get() {
            return new ArrayList<>(received);
        }

        /** Blocks until the publisher completes; a driver error is rethrown unchecked. */
        public OperationSubscriber<T> await() {
            try {
                latch.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new RuntimeException(e);
            }
            if (error != null) {
                throw error instanceof RuntimeException ? (RuntimeException) error : new RuntimeException(error);
            }
            return this;
        }
    }

    public static class PrintDocumentSubscriber extends OperationSubscriber<Document> {
    }

    public static class PrintStringSubscriber extends OperationSubscriber<String> {
    }

    public static class PrintObjectIdSubscriber extends OperationSubscriber<ObjectId> {
    }
}
