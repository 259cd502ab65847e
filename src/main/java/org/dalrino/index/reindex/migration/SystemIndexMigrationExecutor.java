/*
 * Runs a persistent task on the elected master that moves system indices: each listed source index
 * is copied into a new target index, a control action is asked to switch names, and feature owners
 * are then told to resume. validate and validateResources admit a run only while the cluster UUID,
 * node membership, node versions and the discovered resource list still match what the parameters
 * recorded. MigrationTask.run walks through named phases and persists each phase with save before
 * the step it names, so a later allocation can tell how far an earlier one got; any recovered
 * phase other than DISCOVERED goes to reconcile. Every failure ends in failSafely, which stops
 * leftover copy children, asks the control action to drop targets, lifts write blocks the task
 * added itself and records the error.
 */
package org.dalrino.index.reindex.migration;

import com.carrotsearch.hppc.cursors.ObjectCursor;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dalrino.Version;
import org.dalrino.action.admin.cluster.node.tasks.cancel.CancelTasksRequest;
import org.dalrino.action.admin.cluster.node.tasks.cancel.CancelTasksResponse;
import org.dalrino.action.admin.cluster.node.tasks.list.ListTasksRequest;
import org.dalrino.action.admin.cluster.node.tasks.list.ListTasksResponse;
import org.dalrino.action.admin.indices.create.CreateIndexRequest;
import org.dalrino.action.admin.indices.create.CreateIndexResponse;
import org.dalrino.action.admin.indices.readonly.AddIndexBlockAction;
import org.dalrino.action.admin.indices.readonly.AddIndexBlockRequest;
import org.dalrino.action.admin.indices.readonly.AddIndexBlockResponse;
import org.dalrino.action.admin.indices.settings.put.UpdateSettingsRequest;
import org.dalrino.action.support.ActiveShardCount;
import org.dalrino.action.support.PlainActionFuture;
import org.dalrino.client.Client;
import org.dalrino.client.ParentTaskAssigningClient;
import org.dalrino.cluster.ClusterState;
import org.dalrino.cluster.metadata.AliasMetadata;
import org.dalrino.cluster.metadata.IndexMetadata;
import org.dalrino.cluster.node.DiscoveryNode;
import org.dalrino.cluster.service.ClusterService;
import org.dalrino.common.settings.IndexScopedSettings;
import org.dalrino.common.settings.Setting;
import org.dalrino.common.settings.Settings;
import org.dalrino.common.unit.TimeValue;
import org.dalrino.common.xcontent.XContentBuilder;
import org.dalrino.common.xcontent.XContentFactory;
import org.dalrino.index.VersionType;
import org.dalrino.index.reindex.BulkByScrollResponse;
import org.dalrino.index.reindex.ReindexAction;
import org.dalrino.index.reindex.ReindexRequest;
import org.dalrino.indices.InternalIndexMigration;
import org.dalrino.indices.SystemIndices;
import org.dalrino.persistent.AllocatedPersistentTask;
import org.dalrino.persistent.PersistentTaskState;
import org.dalrino.persistent.PersistentTasksCustomMetadata;
import org.dalrino.persistent.PersistentTasksExecutor;
import org.dalrino.persistent.PersistentTasksService;
import org.dalrino.tasks.TaskId;
import org.dalrino.tasks.TaskManager;
import org.dalrino.threadpool.ThreadPool;
import org.dalrino.upgrades.MigrationExecutionContext;
import org.dalrino.upgrades.SystemIndexMigrationNodeAction;
import org.dalrino.upgrades.SystemIndexMigrationTaskParams;
import org.dalrino.upgrades.SystemIndexMigrationTaskState;

public final class SystemIndexMigrationExecutor extends PersistentTasksExecutor<SystemIndexMigrationTaskParams> {
    /**
     * Bound for every blocking wait in the task: each actionGet, and the overall deadline of the
     * polling loops in waitForDrain and waitForResume.
     */
    private static final TimeValue TIMEOUT = TimeValue.timeValueMinutes(5);
    private final Client client;
    private final ClusterService cluster;
    private final ThreadPool pool;
    private final SystemIndices indices;
    private final IndexScopedSettings scopedSettings;

    public SystemIndexMigrationExecutor(Client client, ClusterService cluster, ThreadPool pool, SystemIndices indices,
        IndexScopedSettings scopedSettings) {
        // Task name and executor name handed to the persistent tasks framework.
        super("upgrade-system-indices", "generic");
        this.client = client; this.cluster = cluster; this.pool = pool; this.indices = indices; this.scopedSettings = scopedSettings;
    }

    @Override
    public void validate(SystemIndexMigrationTaskParams params, ClusterState cluster) {
        if (!params.clusterUuid().equals(cluster.metadata().clusterUUID())) {
            throw new IllegalStateException("cluster identity changed");
        }
        // The node count must equal the recorded member count, and the loop below requires each
        // node's ephemeral id to match the recorded one, so any node that joined, left or came
        // back with a new ephemeral id fails admission.
        if (cluster.nodes().getSize() != params.members().size()) {
            throw new IllegalStateException("cluster membership changed");
        }
        for (DiscoveryNode node : cluster.nodes()) {
            // params.members maps node id to ephemeral id; a node id absent from the map yields
            // null, which never equals a real ephemeral id, so it fails too.
            if (!node.getEphemeralId().equals(params.members().get(node.getId()))) {
                throw new IllegalStateException("cluster member changed");
            }
        }
        validateResources(cluster, params.resources());
        // Rediscovers the resources from the live state and requires them to equal the recorded
        // list, so a change between request and admission is refused rather than migrated.
        if (!FeatureMigrationStatus.discover(cluster, indices).equals(params.resources())) {
            throw new IllegalStateException("system migration resources changed during admission");
        }
    }

    /**
     * Static so it can run against any cluster state; every check throws IllegalStateException and
     * no partial result is returned.
     */
    public static void validateResources(ClusterState cluster, List<SystemIndexMigrationTaskParams.Resource> resources) {
        for (DiscoveryNode node : cluster.nodes()) {
            Version version = node.getVersion();
            // Versions are compared with equals, so only these three exact versions pass; any
            // other patch level on any node fails.
            if (!version.equals(Version.V_2_5_1) && !version.equals(Version.V_2_5_2) && !version.equals(Version.fromId(3_000_099))) {
                throw new IllegalStateException("every node must run the migration preparation release before starting migration");
            }
        }
        for (SystemIndexMigrationTaskParams.Resource resource : resources) {
            IndexMetadata source = cluster.metadata().index(resource.source());
            if (source == null || !source.getIndexUUID().equals(resource.sourceUuid()) || source.getState() != IndexMetadata.State.OPEN) {
                throw new IllegalStateException("system migration source is missing, closed or replaced");
            }
            // A source whose creation Lucene major is 8 is refused as soon as the highest node
            // version is on or after the Version.fromId(3_000_099) version.
            if (source.getCreationVersion().luceneVersion.major == 8 && cluster.nodes().getMaxNodeVersion().onOrAfter(Version.fromId(3_000_099))) {
                throw new IllegalStateException("historical system indices must be migrated on the all-2.5 preparation cluster");
            }
            // Only an explicit enabled: false under _source rejects; a mapping with no _source
            // entry, or a non-map value, passes.
            if (source.mapping() != null && source.mapping().sourceAsMap().get("_source") instanceof Map<?, ?> sourceField) {
                if (Boolean.FALSE.equals(sourceField.get("enabled"))) {
                    throw new IllegalStateException("migration source must retain _source");
                }
            }
            // Plain aliases pass; one alias with a filter, index routing or search routing rejects
            // the whole run.
            for (ObjectCursor<AliasMetadata> aliasCursor : source.getAliases().values()) {
                AliasMetadata alias = aliasCursor.value;
                if (alias.filter() != null || alias.indexRouting() != null || alias.searchRouting() != null) {
                    throw new IllegalStateException("filtered or routed system aliases require an owner-specific migration");
                }
            }
            // Checked in the indices lookup rather than as a concrete index, so a target name
            // already used by an alias or other entry also blocks admission.
            if (cluster.metadata().getIndicesLookup().containsKey(resource.target())) {
                throw new IllegalStateException("migration target already exists and requires reconciliation");
            }
        }
    }

    @Override
    public PersistentTasksCustomMetadata.Assignment getAssignment(SystemIndexMigrationTaskParams params, ClusterState cluster) {
        // The task always runs on the current master; with no elected master it stays unassigned
        // via NO_NODE_FOUND.
        String master = cluster.nodes().getMasterNodeId();
        return master == null ? NO_NODE_FOUND : new PersistentTasksCustomMetadata.Assignment(master, "");
    }

    @Override
    protected AllocatedPersistentTask createTask(
        long id,
        String type,
        String action,
        TaskId parent,
        PersistentTasksCustomMetadata.PersistentTask<SystemIndexMigrationTaskParams> task,
        Map<String, String> headers
    ) {
        // Only the params are kept; the persisted state arrives later through nodeOperation.
        return new MigrationTask(id, type, action, parent, headers, task.getParams());
    }

    /**
     * A null state means the task has never saved progress and maps to INITIAL; run treats every
     * phase other than DISCOVERED as recovery.
     */
    @Override
    protected void nodeOperation(AllocatedPersistentTask task, SystemIndexMigrationTaskParams params, PersistentTaskState state) {
        ((MigrationTask) task).run(state == null ? SystemIndexMigrationTaskState.INITIAL : (SystemIndexMigrationTaskState) state);
    }

    /**
     * Holds the mutable progress. It is never edited in place: each change builds a new
     * SystemIndexMigrationTaskState, and save pushes it to the persistent task.
     */
    private final class MigrationTask extends AllocatedPersistentTask {
        private final SystemIndexMigrationTaskParams params;
        private SystemIndexMigrationTaskState progress;
        /**
         * Assigned in init, so it is null until the framework has initialised the task; record,
         * waitForDrain, waitForResume, drainChildren and failSafely all go through it.
         */
        private Client control;

        MigrationTask(long id, String type, String action, TaskId parent, Map<String, String> headers, SystemIndexMigrationTaskParams params) {
            // The headers argument is not used; Map.of() is passed, so none of the caller's
            // headers are kept on the task.
            super(id, type, action, "system-feature-migration", parent, Map.of());
            this.params = params;
        }

        /**
         * Builds a client for one feature: MigrationOriginClient carries the run id, allocation id
         * and feature name, and ParentTaskAssigningClient makes every request a child of this
         * task, which drainChildren depends on when it lists tasks by parent.
         */
        private Client scope(String feature) {
            return new ParentTaskAssigningClient(new MigrationOriginClient(client, cluster, new MigrationExecutionContext(
                params.runId(), getAllocationId(), feature
            )), new TaskId(cluster.localNode().getId(), getId()));
        }

        @Override
        protected void init(
            PersistentTasksService service,
            TaskManager taskManager,
            String persistentId,
            long allocationId
        ) {
            // Tagged with the feature of the first resource, so params.resources() must be
            // non-empty or get(0) throws.
            control = new ParentTaskAssigningClient(new MigrationOriginClient(client, cluster, new MigrationExecutionContext(
                params.runId(), allocationId, params.resources().get(0).feature()
            )), new TaskId(cluster.localNode().getId(), getId()));
            // Persistent state updates made by save also go through the control client.
            super.init(service.withInternalClient(control), taskManager, persistentId, allocationId);
        }

        /**
         * Replaces phase, paused flag and error while keeping targets, ownedBlocks and parentTask.
         * progress is reassigned before the update is sent, so if the update fails or times out,
         * failSafely reports the new phase.
         */
        private void save(String phase, boolean paused, String error) {
            progress = new SystemIndexMigrationTaskState(
                phase,
                progress.targets(),
                progress.ownedBlocks(),
                paused,
                error,
                progress.parentTask()
            );
            PlainActionFuture<PersistentTasksCustomMetadata.PersistentTask<?>> future = PlainActionFuture.newFuture();
            updatePersistentTaskState(progress, future);
            future.actionGet(TIMEOUT);
        }

        /**
         * Sends the RESULT operation; an empty error marks success, any other text is the failure
         * message.
         */
        private void record(String error) {
            control.execute(MigrationControlAction.INSTANCE, new MigrationControlAction.Request(
                params.runId(), getAllocationId(), MigrationControlAction.Operation.RESULT, "", error
            )).actionGet(TIMEOUT);
        }

        private void run(SystemIndexMigrationTaskState recovered) {
            progress = recovered;
            try {
                // The return value is unused; anything it throws against the current state goes
                // straight to failSafely.
                new MigrationExecutionContext(params.runId(), getAllocationId(), params.resources().get(0).feature())
                    .params(cluster.state());
                // A phase past DISCOVERED means an earlier allocation got partway, so nothing is
                // copied again; reconcile decides the outcome.
                if (!recovered.phase().equals("DISCOVERED")) {
                    reconcile();
                    return;
                }
                // paused stays true from PREPARING through SWITCHED and becomes false only at
                // COMPLETE or FAILED.
                save("PREPARING", true, "");
                waitForDrain();
                // Only features that own at least one resource are prepared, and their returned
                // metadata must be empty.
                for (SystemIndices.Feature feature : indices.getFeatures()) {
                    if (params.resources().stream().anyMatch(r -> r.feature().equals(feature.name()))) {
                        PlainActionFuture<Map<String, Object>> prepared = PlainActionFuture.newFuture();
                        feature.plugin().prepareForIndicesMigration(cluster, scope(feature.name()), prepared);
                        if (!prepared.actionGet(TIMEOUT).isEmpty()) {
                            throw new IllegalStateException("owner preparation metadata is not supported by this migration");
                        }
                    }
                }
                for (SystemIndexMigrationTaskParams.Resource resource : params.resources()) {
                    // Cancellation is checked only between resources; a copy already running
                    // continues until it finishes or times out.
                    if (isCancelled()) throw new IllegalStateException("system feature migration was cancelled");
                    copy(resource);
                }
                // VERIFIED is saved before SWITCH and SWITCHED after it, so reconcile can find a
                // switch that happened without the SWITCHED save.
                save("VERIFIED", true, "");
                control.execute(MigrationControlAction.INSTANCE, new MigrationControlAction.Request(
                    params.runId(), getAllocationId(), MigrationControlAction.Operation.SWITCH, "", ""
                )).actionGet(TIMEOUT);
                save("SWITCHED", true, "");
                completeOwners();
                record("");
                save("COMPLETE", false, "");
                // The task is marked completed only after every node shows that owners have
                // resumed.
                waitForResume();
                markAsCompleted();
            } catch (Exception e) {
                // Every exception from any phase, including recovery, ends here.
                failSafely(e);
            }
        }

        /**
         * Order per resource: rebuild settings and mapping, create the target, check it, record
         * and add the write block, reindex, verify, then copy an existing block onto the target.
         */
        private void copy(SystemIndexMigrationTaskParams.Resource resource) throws Exception {
            Client client = scope(resource.feature());
            IndexMetadata source = cluster.state().metadata().index(resource.source());
            // Read from the live state, not the admission snapshot, so a source deleted and
            // recreated under the same name is caught by its UUID.
            if (source == null || !source.getIndexUUID().equals(resource.sourceUuid())) {
                throw new IllegalStateException("source identity changed");
            }
            Settings.Builder settings = Settings.builder();
            for (String key : source.getSettings().keySet()) {
                Setting<?> setting = scopedSettings.get(key);
                // Skips settings tied to the source itself (identity, creation, version, history,
                // blocks, resize) and, because && binds tighter than ||, registered settings that
                // are private or not copyable on resize; keys with no registered setting are
                // copied unless a prefix matches.
                if (key.startsWith("index.version.") || key.startsWith("index.history.") || key.startsWith("index.blocks.")
                    || key.startsWith("index.resize.") || Set.of(
                        "index.uuid", "index.provided_name", "index.creation_date", "index.verified_before_close"
                    ).contains(key) || setting != null && (
                        setting.getProperties().contains(Setting.Property.PrivateIndex)
                            || setting.getProperties().contains(Setting.Property.NotCopyableOnResize)
                    )) {
                    continue;
                }
                // Storage settings under these prefixes abort the run instead of being copied.
                if (key.startsWith("index.zstd.") || key.startsWith("index.store.snapshot.")) {
                    throw new IllegalStateException("system source storage settings require an owner-specific migration");
                }
                settings.put(key, source.getSettings().get(key));
            }
            // The target always gets the default codec and no default or final pipeline, whatever
            // the source had.
            settings.put("index.codec", "default")
                .put("index.default_pipeline", "_none")
                .put("index.final_pipeline", "_none");
            // The mapping and its _meta are copied into new maps, so adding the marker never
            // changes the source's maps; a _meta value that is not a map fails the cast.
            Map<String, Object> mapping = source.mapping() == null ? new HashMap<>() : new HashMap<>(source.mapping().sourceAsMap());
            Map<String, Object> metadata = new HashMap<>((Map<String, Object>) mapping.getOrDefault("_meta", Map.of()));
            // The marker, holding run_id and source_uuid, identifies targets built by a run; a
            // source that already carries one is refused.
            if (metadata.containsKey("dalrino_internal_migration")) {
                throw new IllegalStateException("source has migration metadata");
            }
            metadata.put(
                "dalrino_internal_migration",
                Map.of("run_id", params.runId(), "source_uuid", resource.sourceUuid())
            );
            mapping.put("_meta", metadata);
            // CREATING is saved before the create request, so an interruption after it is seen as
            // recovery.
            save("CREATING", true, "");
            try (XContentBuilder builder = XContentFactory.jsonBuilder()) {
                builder.map(mapping);
                // ActiveShardCount.ALL makes the create wait until every shard copy is active; if
                // that does not happen in time, isShardsAcknowledged is false and the run fails.
                CreateIndexResponse created = client.admin().indices().create(new CreateIndexRequest(resource.target())
                    .settings(settings)
                    .mapping(builder)
                    .waitForActiveShards(ActiveShardCount.ALL)).actionGet(TIMEOUT);
                if (!created.isAcknowledged() || !created.isShardsAcknowledged()) {
                    throw new IllegalStateException("migration target is not fully allocated");
                }
            }
            IndexMetadata target = cluster.state().metadata().index(resource.target());
            // The target must have no aliases and exactly the mapping that was sent; any
            // difference means a template added content.
            if (target == null || !target.getAliases().isEmpty() || !mapping.equals(target.mapping().sourceAsMap())) {
                throw new IllegalStateException("migration target inherited unexpected template content");
            }
            // Target UUID is stored under the source name before blocking; reconcile later checks
            // the switched index against it.
            HashMap<String, String> targets = new HashMap<>(progress.targets());
            targets.put(resource.source(), target.getIndexUUID());
            progress = new SystemIndexMigrationTaskState(progress.phase(), targets, progress.ownedBlocks(), true, "", progress.parentTask());
            save("SOURCE_BLOCKING", true, "");
            // index.blocks.write or index.read_only already on the source counts as an outside
            // block, which the task neither adds nor removes.
            boolean externallyBlocked = IndexMetadata.INDEX_BLOCKS_WRITE_SETTING.get(source.getSettings())
                || IndexMetadata.INDEX_READ_ONLY_SETTING.get(source.getSettings());
            if (!externallyBlocked) {
                // The source joins ownedBlocks and is saved before the block request is sent, so a
                // later failSafely lifts a block even if the task stopped mid-request; sources not
                // in this set are never unblocked.
                HashSet<String> ownedBlocks = new HashSet<>(progress.ownedBlocks());
                ownedBlocks.add(resource.source());
                progress = new SystemIndexMigrationTaskState(progress.phase(), progress.targets(), ownedBlocks, true, "", progress.parentTask());
                save("SOURCE_BLOCKING", true, "");
                AddIndexBlockResponse barrier = client.execute(
                    AddIndexBlockAction.INSTANCE,
                    new AddIndexBlockRequest(IndexMetadata.APIBlock.WRITE, resource.source())
                ).actionGet(TIMEOUT);
                // Any per-index failure in the response counts as a failed barrier, even when the
                // request is acknowledged.
                if (!barrier.isAcknowledged() || barrier.getIndices().stream().anyMatch(r -> r.hasFailures())) {
                    throw new IllegalStateException("migration source write barrier failed");
                }
            }
            // Records this task as parentTask so a later allocation's drainChildren can find and
            // cancel the reindex children it started.
            progress = new SystemIndexMigrationTaskState(
                "COPYING",
                progress.targets(),
                progress.ownedBlocks(),
                true,
                "",
                new TaskId(cluster.localNode().getId(), getId()).toString()
            );
            save("COPYING", true, "");
            // EXTERNAL_GTE carries source document versions onto the target, and refresh makes the
            // copied documents visible before verification.
            ReindexRequest reindex = new ReindexRequest().setSourceIndices(resource.source())
                .setDestIndex(resource.target())
                .setDestVersionType(VersionType.EXTERNAL_GTE)
                .setRefresh(true);
            reindex.getSearchRequest().pipeline("_none");
            BulkByScrollResponse copied = client.execute(ReindexAction.INSTANCE, reindex).actionGet(TIMEOUT);
            // A timeout, any bulk or search failure, or even one version conflict counts as an
            // incomplete copy.
            if (copied.isTimedOut() || !copied.getBulkFailures().isEmpty() || !copied.getSearchFailures().isEmpty()
                || copied.getVersionConflicts() != 0) {
                throw new IllegalStateException("migration copy was incomplete");
            }
            // Verification runs before the target receives the carried-over write block.
            MigrationIndexVerifier.verify(client, cluster.state(), resource);
            // A source that was already write-blocked keeps that block on its replacement.
            if (externallyBlocked) {
                client.admin().indices().updateSettings(new UpdateSettingsRequest(resource.target())
                    .settings(Settings.builder().put("index.blocks.write", true))).actionGet(TIMEOUT);
            }
        }

        /**
         * Polls the node action every 100 ms. Node failures or a response count below the current
         * node count only delay; a missing owner status or ready not true throws at once. Each
         * call can itself wait TIMEOUT, so a call starting just before the 300,000,000,000 ns
         * deadline can push the total close to ten minutes.
         */
        private void waitForDrain() throws Exception {
            long deadline = System.nanoTime() + TIMEOUT.nanos();
            while (true) {
                SystemIndexMigrationNodeAction.Response response = control.execute(
                    SystemIndexMigrationNodeAction.INSTANCE,
                    new SystemIndexMigrationNodeAction.Request()
                ).actionGet(TIMEOUT);
                boolean ready = !response.hasFailures() && response.getNodes().size() == cluster.state().nodes().getSize();
                for (SystemIndexMigrationNodeAction.NodeResponse node : response.getNodes()) {
                    ready &= node.runId.equals(params.runId());
                    for (SystemIndices.Feature feature : indices.getFeatures()) {
                        // Every registered feature is checked, not only those with resources in
                        // this run.
                        if (!(node.features.get(feature.name()) instanceof Map<?, ?>)) {
                            throw new IllegalStateException("a required migration owner is unavailable");
                        }
                        Map<String, Object> status = (Map<String, Object>) node.features.get(feature.name());
                        if (!Boolean.TRUE.equals(status.get("ready"))) {
                            throw new IllegalStateException("owner cannot drain migration");
                        }
                        // Only job_scheduler must also report paused with zero running_jobs;
                        // running_jobs must be a number.
                        if (feature.name().equals("job_scheduler")) {
                            ready &= Boolean.TRUE.equals(status.get("paused")) && ((Number) status.get("running_jobs")).intValue() == 0;
                        }
                    }
                }
                if (ready) return;
                if (System.nanoTime() > deadline) throw new IllegalStateException("migration owners have not drained");
                Thread.sleep(100);
            }
        }

        /**
         * Captures the cluster state version after the preceding save returned; with 120 captured,
         * a node reporting appliedVersion 119 keeps the loop going until it catches up or the
         * deadline passes.
         */
        private void waitForResume() throws Exception {
            long clusterStateVersion = cluster.state().version();
            long deadline = System.nanoTime() + TIMEOUT.nanos();
            while (true) {
                SystemIndexMigrationNodeAction.Response response = control.execute(
                    SystemIndexMigrationNodeAction.INSTANCE,
                    new SystemIndexMigrationNodeAction.Request()
                ).actionGet(TIMEOUT);
                boolean resumed = !response.hasFailures() && response.getNodes().size()
                    == cluster.state().nodes().getSize();
                for (SystemIndexMigrationNodeAction.NodeResponse node : response.getNodes()) {
                    resumed &= node.runId.equals(params.runId()) && node.appliedVersion >= clusterStateVersion;
                    // Nodes without a job_scheduler status map skip the paused check; only an
                    // explicit paused false counts as resumed.
                    if (node.features.get("job_scheduler") instanceof Map<?, ?>) {
                        resumed &= Boolean.FALSE.equals(((Map<String, Object>) node.features.get("job_scheduler")).get("paused"));
                    }
                }
                if (resumed) return;
                if (System.nanoTime() > deadline) throw new IllegalStateException("owner resume could not be observed");
                Thread.sleep(100);
            }
        }

        /**
         * Called on both the success and failure paths, always with an empty map, and only for
         * features that own resources; anything other than exactly TRUE throws.
         */
        private void completeOwners() {
            for (SystemIndices.Feature feature : indices.getFeatures()) {
                if (params.resources().stream().anyMatch(r -> r.feature().equals(feature.name()))) {
                    PlainActionFuture<Boolean> completed = PlainActionFuture.newFuture();
                    feature.plugin().indicesMigrationComplete(Map.of(), cluster, scope(feature.name()), completed);
                    if (!Boolean.TRUE.equals(completed.actionGet(TIMEOUT))) throw new IllegalStateException("owner did not resume");
                }
            }
        }

        private void drainChildren() {
            // parentTask is filled in only when copy reaches COPYING, so before that there are no
            // children to stop.
            if (progress.parentTask().isEmpty()) return;
            TaskId parent = new TaskId(progress.parentTask());
            DiscoveryNode previous = cluster.state().nodes().get(parent.getNodeId());
            // The node that held the earlier parent must still be present with its recorded
            // ephemeral id; otherwise its children's outcome cannot be known and cleanup stops
            // here.
            if (previous == null || !previous.getEphemeralId().equals(params.members().get(parent.getNodeId()))) {
                throw new IllegalStateException("previous copy node is unavailable; child completion is unknown");
            }
            ListTasksResponse tasks = control.admin().cluster().listTasks(new ListTasksRequest()
                .setParentTaskId(parent).setActions("*reindex*")).actionGet(TIMEOUT);
            if (!tasks.getNodeFailures().isEmpty() || !tasks.getTaskFailures().isEmpty()) {
                throw new IllegalStateException("previous copy tasks could not be observed");
            }
            // Every reindex child of that parent must carry X-Opaque-Id system-migration-<runId>;
            // one mismatch aborts before anything is cancelled.
            if (tasks.getTasks().stream().anyMatch(t -> !("system-migration-" + params.runId()).equals(t.getHeaders().get("X-Opaque-Id")))) {
                throw new IllegalStateException("previous parent identity is ambiguous");
            }
            CancelTasksRequest cancel = new CancelTasksRequest();
            cancel.setParentTaskId(parent).setActions("*reindex*");
            // Waiting for completion means the DROP_TARGET requests in failSafely are sent only
            // after the children have stopped.
            cancel.setWaitForCompletion(true);
            CancelTasksResponse cancelled = control.admin().cluster().cancelTasks(cancel).actionGet(TIMEOUT);
            if (!cancelled.getNodeFailures().isEmpty() || !cancelled.getTaskFailures().isEmpty()) {
                throw new IllegalStateException("previous copy tasks have not stopped");
            }
        }

        /**
         * Recovery finishes only a run whose switch already happened; any earlier phase fails and
         * is left for cleanup. With two resources where one source is still a concrete index,
         * switched is false.
         */
        private void reconcile() throws Exception {
            // Switched when every source name no longer is a concrete index but still resolves to something.
            boolean switched = params.resources().stream().allMatch(r ->
                cluster.state().metadata().index(r.source()) == null && cluster.state().metadata().getIndicesLookup().containsKey(r.source())
            );
            if (switched) {
                for (SystemIndexMigrationTaskParams.Resource resource : params.resources()) {
                    // Each source name must resolve to an index with the target's name, the UUID
                    // stored in progress.targets, and this run's ownership marker.
                    IndexMetadata result = InternalIndexMigration.resolve(cluster.state().metadata(), resource.source());
                    if (result == null || !result.getIndex().getName().equals(resource.target())
                        || !result.getIndexUUID().equals(progress.targets().get(resource.source()))
                        || !new MigrationExecutionContext(params.runId(), getAllocationId(), resource.feature()).ownsTarget(resource, result)) {
                        throw new IllegalStateException("switched migration identity changed during recovery");
                    }
                }
                completeOwners();
                record("");
                save("COMPLETE", false, "");
                waitForResume();
                markAsCompleted();
            } else {
                // failSafely drops the targets and lifts owned blocks.
                failSafely(new IllegalStateException("interrupted migration must be retried after cleanup"));
            }
        }

        private void failSafely(Exception ex) {
            // Holds only the phase and exception class name, never the message, e.g. "System
            // migration failed during COPYING (IllegalStateException)".
            String error = "System migration failed during " + progress.phase() + " (" + ex.getClass().getSimpleName() + ")";
            try {
                // Children are stopped first so a running reindex cannot keep writing into a
                // target about to be dropped.
                drainChildren();
                for (SystemIndexMigrationTaskParams.Resource resource : params.resources()) {
                    IndexMetadata source = cluster.state().metadata().index(resource.source());
                    // A target is dropped only while its source is still the recorded concrete
                    // index; after a switch index() returns null for the source name, so the
                    // target is kept.
                    if (source != null && source.getIndexUUID().equals(resource.sourceUuid())) {
                        control.execute(MigrationControlAction.INSTANCE, new MigrationControlAction.Request(
                            params.runId(), getAllocationId(), MigrationControlAction.Operation.DROP_TARGET, resource.source(), ""
                        )).actionGet(TIMEOUT);
                    }
                    // Lifts a write block only if this task added it and the source is still the
                    // same index.
                    if (progress.ownedBlocks().contains(resource.source()) && source != null && source.getIndexUUID().equals(resource.sourceUuid())) {
                        scope(resource.feature()).admin().indices().updateSettings(new UpdateSettingsRequest(resource.source())
                            .settings(Settings.builder().put("index.blocks.write", false))).actionGet(TIMEOUT);
                    }
                }
                // Owners are resumed on the failure path as well, before the error is recorded.
                completeOwners();
                record(error);
                save("FAILED", false, error);
                waitForResume();
                markAsCompleted();
            } catch (Exception cleanup) {
                // If cleanup throws, the state is not saved as FAILED and the task is not marked
                // completed; only a best-effort RESULT with "cleanup is pending" is sent, and its
                // own failure is ignored.
                try {
                    record(error + "; cleanup is pending");
                } catch (Exception ignored) {
                }
            }
        }
    }
}
