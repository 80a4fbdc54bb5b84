/*
 * Worker thread that polls QueueNode work while holding the shared queueLock and runs each node
 * after unlocking. It exits when the polled node is the current queueHead, clearing queueHead
 * first. An InterruptedException is swallowed and polling resumes.
 */
package unnamed;

import java.util.concurrent.locks.ReentrantLock;

public final class QueueWorkerThread extends Thread {

    public QueueWorkerThread(String name) {
        super(name);
    }

    @Override
    public final void run() {
        while (true) {
            try {
                while (true) {
                    ReentrantLock reentrantLock = QueueNode.queueLock;
                    reentrantLock.lock();
                    QueueNode node;
                    try {
                        node = SharedUtils.poll();
                        // Reaching the queue head means the queue is empty: stop the thread.
                        if (node == QueueNode.queueHead) {
                            QueueNode.queueHead = null;
                            return;
                        }
                    } finally {
                        reentrantLock.unlock();
                    }
                    // Runs after the unlock, so a long task does not block queue access; a null
                    // node is skipped and polling continues.
                    if (node != null) node.execute();
                }
            } catch (InterruptedException ignored) {
            }
        }
    }
}
