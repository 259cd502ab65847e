/*
 * Polls on a generic-pool thread until the cluster service has started, state has recovered and a
 * master is elected. It then picks the lock index name and runs an optional callback. The poll
 * retries every second, or every five seconds after an unexpected error, and stops when the thread
 * is interrupted. Callers read getClusterReady to learn the outcome. It turns true only after the
 * name is set and the callback has run, so a true value means the name is final.
 */
package org.dalrino.jobscheduler.spi.utils;

import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.dalrino.cluster.ClusterState;
import org.dalrino.cluster.metadata.IndexMetadata;
import org.dalrino.cluster.service.ClusterService;
import org.dalrino.common.component.Lifecycle;
import org.dalrino.gateway.GatewayService;
import org.dalrino.indices.InternalIndexMigration;
import org.dalrino.threadpool.ThreadPool;

// waits until the cluster is ready, then picks the lock index name
public class CheckLockIndex {
    private static final Logger logger = LogManager.getLogger(CheckLockIndex.class);

    private final ThreadPool threadPool;
    private final ClusterService clusterService;
    private final Runnable onClusterReadyCallback;
    /**
     * Starts false and is set once, after onClusterReady returns; nothing here resets it.
     */
    private final AtomicBoolean clusterReady = new AtomicBoolean(false);

    public CheckLockIndex(ThreadPool threadPool, ClusterService clusterService) {
        // Uses a no-op callback, so readiness only settles the lock index name.
        this(threadPool, clusterService, () -> {});
    }

    public CheckLockIndex(ThreadPool threadPool, ClusterService clusterService, Runnable onClusterReadyCallback) {
        this.threadPool = threadPool;
        this.clusterService = clusterService;
        this.onClusterReadyCallback = onClusterReadyCallback;
    }

    public AtomicBoolean getClusterReady() {
        return this.clusterReady;
    }

    public void check() {
        // Runs the blocking poll loop on another thread so check returns at once; each call starts
        // a separate loop.
        threadPool.executor(ThreadPool.Names.GENERIC).execute(this::checkClusterReady);
    }

    private void checkClusterReady() {
        while (!Thread.currentThread().isInterrupted()) {
            try {
                if (isClusterReady()) {
                    logger.debug("Cluster state ready");
                    onClusterReady();
                    // Set even when the callback failed, because onClusterReady logs and swallows
                    // callback errors.
                    this.clusterReady.set(true);
                    break;
                }
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                logger.debug("Cluster ready check interrupted");
                // Restores the interrupt flag that sleep cleared, so the pool thread still sees
                // the interruption after the loop ends.
                Thread.currentThread().interrupt();
                break;
            } catch (Exception e) {
                // Any other failure, such as one thrown while resolving the index, is logged and
                // retried after a longer pause.
                logger.error("Error while checking cluster ready state", e);
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException interruptException) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
    }

    private boolean isClusterReady() {
        if (this.clusterService.lifecycleState() != Lifecycle.State.STARTED) {
            logger.debug("Cluster service not yet started");
            return false;
        }
        ClusterState clusterState = this.clusterService.state();
        if (clusterState == null) {
            logger.debug("Cluster state is null");
            return false;
        }
        // Until recovery lifts this block, the metadata may not list existing indices, so
        // resolving the lock index now would be premature.
        if (clusterState.blocks().hasGlobalBlock(GatewayService.STATE_NOT_RECOVERED_BLOCK)) {
            logger.debug("Cluster state not recovered yet");
            return false;
        }
        // A node with no elected master has no settled cluster state to read the index metadata
        // from.
        if (clusterState.nodes().getMasterNode() == null) {
            logger.debug("No master node elected yet");
            return false;
        }
        logger.debug("All cluster ready checks passed");
        return true;
    }

    private void onClusterReady() {
        ClusterState clusterState = this.clusterService.state();

        // When resolve finds no metadata for .dalrino-job-scheduler-lock, the name becomes
        // .job-scheduler-lock; otherwise LOCK_INDEX_NAME keeps its current value.
        IndexMetadata indexMetadata = InternalIndexMigration.resolve(clusterState.metadata(), ".dalrino-job-scheduler-lock");
        if (indexMetadata == null) {
            logger.debug("Set lock index name after cluster is ready");
            LockService.LOCK_INDEX_NAME = ".job-scheduler-lock";
        }
        logger.debug("New lock Index: {} ", LockService.LOCK_INDEX_NAME);

        // Callback errors are logged here so they never stop the ready flag from being set.
        try {
            this.onClusterReadyCallback.run();
        } catch (Exception e) {
            logger.error("Failed to run cluster-ready initialization callback for lock index", e);
        }
    }

}
