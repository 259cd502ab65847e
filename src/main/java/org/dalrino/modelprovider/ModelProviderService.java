/*
 * Manages model provider records stored as JSON documents in the ".model_provider" index. It
 * validates and normalizes request bodies before writing, and strips or masks the stored api_key
 * before anything is returned. Every public operation is asynchronous: most first call
 * indexService.ensureIndexExists, then read the current document through loadDocument, then build
 * a fresh map with prepareDocumentForIndex or prepareDocumentForUpdate and write it back whole
 * with an IndexRequest. Documents flagged builtin are refused for change or deletion through
 * ensureMutable. Validation errors are thrown as DalrinoStatusException inside listener
 * callbacks, where ActionListener.wrap routes them to the caller's onFailure.
 */
package org.dalrino.modelprovider;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.dalrino.DalrinoStatusException;
import org.dalrino.ResourceNotFoundException;
import org.dalrino.action.ActionListener;
import org.dalrino.action.delete.DeleteRequest;
import org.dalrino.action.delete.DeleteResponse;
import org.dalrino.action.get.GetRequest;
import org.dalrino.action.get.GetResponse;
import org.dalrino.action.index.IndexRequest;
import org.dalrino.action.index.IndexResponse;
import org.dalrino.action.search.SearchRequest;
import org.dalrino.action.search.SearchResponse;
import org.dalrino.action.update.UpdateResponse;
import org.dalrino.client.Client;
import org.dalrino.cluster.service.ClusterService;
import org.dalrino.common.UUIDs;
import org.dalrino.common.bytes.BytesReference;
import org.dalrino.common.xcontent.XContentBuilder;
import org.dalrino.common.xcontent.XContentFactory;
import org.dalrino.common.xcontent.XContentHelper;
import org.dalrino.common.xcontent.XContentType;
import org.dalrino.index.IndexNotFoundException;
import org.dalrino.index.get.GetResult;
import org.dalrino.ingest.ConfigMasker;
import org.dalrino.modelprovider.response.ModelProviderGetResponse;
import org.dalrino.rest.RestStatus;
import org.dalrino.search.SearchHit;
import org.dalrino.search.SearchHits;
import org.dalrino.search.aggregations.InternalAggregations;
import org.dalrino.search.builder.SearchSourceBuilder;
import org.dalrino.search.fetch.subphase.FetchSourceContext;
import org.dalrino.search.internal.InternalSearchResponse;

public class ModelProviderService {

    /**
     * Every get, search, index and delete in this class goes through this wrapper, which the
     * constructor builds around the client it is given.
     */
    private final Client client;
    private final ModelProviderIndexService indexService;

    public ModelProviderService(
        Client client,
        ClusterService clusterService,
        ModelProviderIndexService indexService
    ) {
        this.client = new ModelProviderInternalClient(client);
        this.indexService = indexService;
    }

    public void get(String id, ActionListener<ModelProviderGetResponse> listener) {
        // A missing index is not an error here, because loadDocument turns it into a not-found
        // response that sanitizeGetResponse then passes through.
        loadDocument(id, ActionListener.wrap(response -> listener.onResponse(sanitizeGetResponse(response)), listener::onFailure));
    }

    public void search(SearchRequest request, ActionListener<SearchResponse> listener) {
        indexService.ensureIndexExists(ActionListener.wrap(ack -> {
            SearchRequest rewrittenRequest = new SearchRequest(request);
            // The target index is overwritten with ".model_provider" whatever indices the caller
            // named, so a search can only reach provider documents.
            rewrittenRequest.indices(".model_provider");
            // forceExcludeApiKey dereferences source() with no null check, so an empty builder
            // must be in place before it runs.
            if (rewrittenRequest.source() == null) {
                rewrittenRequest.source(new SearchSourceBuilder());
            }
            // The key is kept out at fetch time, and sanitizeSearchResponse removes it again from
            // any hit that still carries a source.
            forceExcludeApiKey(rewrittenRequest);
            client.search(
                rewrittenRequest,
                ActionListener.wrap(response -> listener.onResponse(sanitizeSearchResponse(response)), listener::onFailure)
            );
        }, listener::onFailure));
    }

    public void index(
        String id,
        BytesReference source,
        XContentType contentType,
        String refreshPolicy,
        boolean fullReplace,
        ActionListener<IndexResponse> listener
    ) {
        indexService.ensureIndexExists(ActionListener.wrap(ack -> {
            // A null id gets a random base64 UUID, so the load that follows normally finds nothing
            // and the call acts as a create.
            String resolvedId = id != null ? id : UUIDs.base64UUID();
            loadDocument(resolvedId, ActionListener.wrap(existingResponse -> {
                // existing is null only when no document was found; that null tells
                // prepareDocumentForIndex to skip ensureMutable and to fall back to defaults for
                // enabled, created and api_key.
                Map<String, Object> existing = existingResponse.isExists()
                    ? new LinkedHashMap<>(existingResponse.getSourceAsMap())
                    : null;
                Map<String, Object> requestSource = parseSource(source, contentType);
                Map<String, Object> prepared = prepareDocumentForIndex(resolvedId, requestSource, existing, fullReplace);
                IndexRequest request = new IndexRequest(".model_provider");
                request.id(resolvedId);
                // The body is always written as JSON, whatever contentType the request arrived in,
                // because prepared is a newly built map.
                request.source(toBytes(prepared), XContentType.JSON);
                request.setRefreshPolicy(refreshPolicy);
                client.index(request, listener);
            }, listener::onFailure));
        }, listener::onFailure));
    }

    public void update(String id, BytesReference source, XContentType contentType, String refreshPolicy, ActionListener<UpdateResponse> listener) {
        indexService.ensureIndexExists(ActionListener.wrap(ack -> {
            loadDocument(id, ActionListener.wrap(existingResponse -> {
                // Unlike index, update never creates: a missing document or missing index ends in
                // ResourceNotFoundException.
                if (existingResponse.isExists() == false) {
                    listener.onFailure(new ResourceNotFoundException("model provider [{}] not found", id));
                    return;
                }

                Map<String, Object> requestSource = parseSource(source, contentType);
                Object rawDoc = requestSource.get("doc");
                // The body must have the form {"doc": {...}}; a missing doc field or a non-object
                // value is a 400.
                if ((rawDoc instanceof Map<?, ?>) == false) {
                    listener.onFailure(new DalrinoStatusException("Request body must contain object field [doc]", RestStatus.BAD_REQUEST));
                    return;
                }

                // The cast is unchecked; keys are strings because the map comes from XContent
                // parsing.
                Map<String, Object> doc = (Map<String, Object>) rawDoc;
                Map<String, Object> existing = new LinkedHashMap<>(existingResponse.getSourceAsMap());
                Map<String, Object> prepared = prepareDocumentForUpdate(id, doc, existing);

                IndexRequest request = new IndexRequest(".model_provider");
                request.id(id);
                request.source(toBytes(prepared), XContentType.JSON);
                request.setRefreshPolicy(refreshPolicy);
                // The merged document replaces the stored one through a full index request, and
                // the IndexResponse is reshaped into the UpdateResponse the caller expects.
                client.index(request, ActionListener.wrap(indexResponse -> listener.onResponse(toUpdateResponse(indexResponse)), listener::onFailure));
            }, listener::onFailure));
        }, listener::onFailure));
    }

    public void delete(String id, String refreshPolicy, ActionListener<DeleteResponse> listener) {
        // The document is read before deleting so that a missing document becomes a not-found
        // failure and the builtin check can run first.
        loadDocument(id, ActionListener.wrap(existingResponse -> {
            if (existingResponse.isExists() == false) {
                listener.onFailure(new ResourceNotFoundException("model provider [{}] not found", id));
                return;
            }

            Map<String, Object> existing = existingResponse.getSourceAsMap();
            // When the stored document is builtin this throws FORBIDDEN, and the wrapping listener
            // hands it to onFailure before any DeleteRequest is sent.
            ensureMutable(existing, id);

            DeleteRequest request = new DeleteRequest(".model_provider", id);
            request.setRefreshPolicy(refreshPolicy);
            client.delete(request, listener);
        }, listener::onFailure));
    }

    public void indexBuiltinDocument(Map<String, Object> source, ActionListener<Void> listener) {
        indexService.ensureIndexExists(ActionListener.wrap(ack -> {
            // Copied so that the remove below does not change the caller's map.
            Map<String, Object> builtin = new LinkedHashMap<>(source);
            // With rejectBlank set, a blank id throws, so null here means only that the id field
            // is absent.
            String id = stringValue(builtin.get("id"), "id", true);
            if (id == null) {
                listener.onFailure(new DalrinoStatusException("Builtin model provider must contain [id]", RestStatus.BAD_REQUEST));
                return;
            }

            // prepareDocumentForIndex refuses a builtin flag in its input, so the flag is set on
            // the prepared document instead.
            builtin.remove("builtin");
            Map<String, Object> prepared = prepareDocumentForIndex(id, builtin, null, false);
            prepared.put("builtin", true);
            IndexRequest request = new IndexRequest(".model_provider");
            request.id(id);
            request.source(toBytes(prepared), XContentType.JSON);
            // The IndexResponse is discarded; on success the listener receives null.
            client.index(request, ActionListener.wrap(ignored -> listener.onResponse(null), listener::onFailure));
        }, listener::onFailure));
    }

    static ModelProviderGetResponse sanitizeGetResponse(GetResponse response) throws IOException {
        // A document that exists but has an empty source is also reported as not found, with
        // exists false and no source bytes.
        if (response.isExists() == false || response.isSourceEmpty()) {
            return new ModelProviderGetResponse(
                new GetResult(
                    response.getIndex(),
                    response.getType(),
                    response.getId(),
                    response.getSeqNo(),
                    response.getPrimaryTerm(),
                    response.getVersion(),
                    false,
                    null,
                    response.getFields(),
                    null
                )
            );
        }

        Map<String, Object> source = new LinkedHashMap<>(response.getSourceAsMap());
        // Removing and then re-adding moves api_key to the end of the ordered map in masked form;
        // a stored null value is simply dropped.
        Object encrypted = source.remove("api_key");
        if (encrypted != null) {
            source.put("api_key", maskApiKey(encrypted.toString()));
        }
        // The document id always overrides any id field stored in the source.
        source.put("id", response.getId());

        GetResult sanitized = new GetResult(
            response.getIndex(),
            response.getType(),
            response.getId(),
            response.getSeqNo(),
            response.getPrimaryTerm(),
            response.getVersion(),
            true,
            toBytes(source),
            response.getFields(),
            null
        );
        return new ModelProviderGetResponse(sanitized);
    }

    static SearchResponse sanitizeSearchResponse(SearchResponse response) throws IOException {
        SearchHit[] originalHits = response.getHits().getHits();
        SearchHit[] sanitizedHits = new SearchHit[originalHits.length];
        for (int i = 0; i < originalHits.length; i++) {
            SearchHit hit = originalHits[i];
            // Hits without a source, for example when fetching the source is disabled, are passed
            // on unchanged.
            if (hit.hasSource()) {
                Map<String, Object> source = XContentHelper.convertToMap(hit.getSourceRef(), true, XContentType.JSON).v2();
                Map<String, Object> sanitized = new LinkedHashMap<>(source);
                // Search results drop the key entirely, while get returns a masked prefix.
                sanitized.remove("api_key");
                sanitized.put("id", hit.getId());
                // The original hit objects are modified and reused in the new response.
                hit.sourceRef(toBytes(sanitized));
            }
            sanitizedHits[i] = hit;
        }

        // The hits are rebuilt with the original totals, max score, sort fields and collapse data,
        // so only the sources differ.
        SearchHits searchHits = new SearchHits(
            sanitizedHits,
            response.getHits().getTotalHits(),
            response.getHits().getMaxScore(),
            response.getHits().getSortFields(),
            response.getHits().getCollapseField(),
            response.getHits().getCollapseValues()
        );
        InternalSearchResponse internalResponse = new InternalSearchResponse(
            searchHits,
            (InternalAggregations) response.getAggregations(),
            response.getSuggest(),
            null,
            response.isTimedOut(),
            response.isTerminatedEarly(),
            response.getNumReducePhases()
        );
        return new SearchResponse(
            internalResponse,
            response.getScrollId(),
            response.getTotalShards(),
            response.getSuccessfulShards(),
            response.getSkippedShards(),
            response.getTook().millis(),
            response.getShardFailures(),
            response.getClusters(),
            response.pointInTimeId()
        );
    }

    /**
     * Decrypts the stored value and shows only a short prefix followed by "****"; a null or blank
     * value is returned unchanged.
     */
    static String maskApiKey(String encryptedApiKey) {
        if (encryptedApiKey == null || encryptedApiKey.isBlank()) {
            return encryptedApiKey;
        }
        String clearText = ConfigMasker.decryptApiKey(encryptedApiKey);
        // Keep a short vendor prefix such as "sk-" visible, otherwise the first few characters
        int separator = clearText.indexOf('-');
        // The dash must be at index 0 to 4: "sk-abc123" gives "sk-****", while "abcdef-1" has its
        // dash at index 6 and falls through to give "abc****".
        if (separator >= 0 && separator < 5) {
            return clearText.substring(0, separator + 1) + "****";
        }
        // Shorter keys show what they have: "ab" becomes "ab****".
        int prefixLength = Math.min(3, clearText.length());
        return clearText.substring(0, prefixLength) + "****";
    }

    static Map<String, Object> prepareDocumentForIndex(
        String id,
        Map<String, Object> input,
        Map<String, Object> existingSource,
        boolean fullReplace
    ) {
        // A builtin flag in the input is refused with FORBIDDEN even for new documents.
        if (Boolean.TRUE.equals(input.get("builtin"))) {
            throw new DalrinoStatusException("builtin model providers cannot be written through REST API", RestStatus.FORBIDDEN);
        }

        // A full replace cannot carry a key; when none is sent, the stored key is carried forward
        // further down.
        if (fullReplace && input.containsKey("api_key")) {
            throw new DalrinoStatusException("[api_key] cannot be sent in PUT /_model_provider/_doc/{id}", RestStatus.BAD_REQUEST);
        }

        if (existingSource != null) {
            ensureMutable(existingSource, id);
        }

        // The result is built from known fields only, so any other input field is dropped.
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("id", id);
        result.put("name", requiredString(input, "name"));
        result.put("api_type", requiredString(input, "api_type"));
        // normalizeModels throws when models is absent, so every written document has at least one
        // model.
        result.put("models", normalizeModels(input.get("models")));

        putOptionalString(result, input, "description");
        putOptionalString(result, input, "icon");
        putOptionalValidatedUri(result, input, "website");
        putOptionalValidatedUri(result, input, "base_url");

        // enabled comes from the input if present, otherwise from the stored document, otherwise
        // false for a new one; "TRUE" is accepted and "yes" is a 400.
        boolean enabled = booleanValue(input.get("enabled"), existingSource != null ? existingSource.get("enabled") : Boolean.FALSE, "enabled");
        result.put("enabled", enabled);
        // builtin is taken only from the stored document, never from the input.
        result.put("builtin", existingSource != null ? existingSource.getOrDefault("builtin", Boolean.FALSE) : Boolean.FALSE);

        String now = now();
        // created keeps its stored value on overwrite; updated is always the current instant.
        result.put("created", existingSource != null ? existingSource.getOrDefault("created", now) : now);
        result.put("updated", now);

        // A non-blank key is stored encrypted; a blank or absent key keeps the stored encrypted
        // value, and a new document without one gets no api_key field.
        String submittedApiKey = stringValue(input.get("api_key"), "api_key", false);
        boolean apiKeySubmitted = submittedApiKey != null && submittedApiKey.isBlank() == false;
        if (apiKeySubmitted) {
            result.put("api_key", ConfigMasker.encryptApiKey(submittedApiKey));
        } else if (existingSource != null && existingSource.get("api_key") != null) {
            result.put("api_key", existingSource.get("api_key"));
        }
        return result;
    }

    static Map<String, Object> prepareDocumentForUpdate(
        String id,
        Map<String, Object> doc,
        Map<String, Object> existingSource
    ) {
        // The builtin check on the stored document runs before anything in doc is read.
        ensureMutable(existingSource, id);
        if (Boolean.TRUE.equals(doc.get("builtin"))) {
            throw new DalrinoStatusException("builtin model providers cannot be modified", RestStatus.FORBIDDEN);
        }

        // Merging starts from the stored source, so any field that doc leaves out keeps its
        // current value.
        Map<String, Object> merged = new LinkedHashMap<>(existingSource);
        merged.put("id", id);

        if (doc.containsKey("api_key")) {
            // For example {"api_key":"x","name":"y"} is a 400; the key can only change in a
            // request of its own.
            if (doc.size() != 1) {
                throw new DalrinoStatusException("[api_key] must be updated by itself", RestStatus.BAD_REQUEST);
            }

            String submittedApiKey = stringValue(doc.get("api_key"), "api_key", false);
            boolean apiKeySubmitted = submittedApiKey != null && submittedApiKey.isBlank() == false;
            if (apiKeySubmitted) {
                merged.put("api_key", ConfigMasker.encryptApiKey(submittedApiKey));
            } else {
                // Sending a null or blank key removes the stored key.
                merged.remove("api_key");
            }
        } else {
            // name and api_type are read with rejectBlank, so a null or blank value is a 400,
            // whereas a blank description or icon removes the field.
            replaceOptionalString(merged, doc, "name", true);
            replaceOptionalString(merged, doc, "description", false);
            replaceOptionalString(merged, doc, "icon", false);
            replaceOptionalValidatedUri(merged, doc, "website");
            replaceOptionalString(merged, doc, "api_type", true);
            replaceOptionalValidatedUri(merged, doc, "base_url");

            if (doc.containsKey("enabled")) {
                // An explicit null has no default here, so booleanValue reports enabled as
                // required.
                merged.put("enabled", booleanValue(doc.get("enabled"), null, "enabled"));
            }
            if (doc.containsKey("models")) {
                merged.put("models", normalizeModels(doc.get("models")));
            }
        }

        // created and builtin are forced back to their stored values, so doc cannot change them.
        merged.put("created", existingSource.get("created"));
        merged.put("updated", now());
        merged.put("builtin", existingSource.getOrDefault("builtin", Boolean.FALSE));
        return merged;
    }

    private static void ensureMutable(Map<String, Object> source, String id) {
        // Only a real Boolean true counts; the string "true" stored under builtin does not block
        // changes.
        if (Boolean.TRUE.equals(source.get("builtin"))) {
            throw new DalrinoStatusException("builtin model provider [" + id + "] cannot be modified", RestStatus.FORBIDDEN);
        }
    }

    // A missing index is reported as a missing document
    private void loadDocument(String id, ActionListener<GetResponse> listener) {
        GetRequest request = new GetRequest(".model_provider", id);
        // Any failure other than a missing index reaches the listener unchanged.
        client.get(request, ActionListener.wrap(listener::onResponse, exception -> {
            if (isIndexNotFound(exception)) {
                listener.onResponse(notFoundResponse(id));
            } else {
                listener.onFailure(exception);
            }
        }));
    }

    private static boolean isIndexNotFound(Throwable throwable) {
        Throwable current = throwable;
        // The whole cause chain is searched, since the missing-index error may arrive wrapped in
        // another exception.
        while (current != null) {
            if (current instanceof IndexNotFoundException) {
                return true;
            }
            current = current.getCause();
        }
        return false;
    }

    private static GetResponse notFoundResponse(String id) {
        // A GetResult with exists false, an empty source and the given id, so callers handle a
        // missing index the same way as a missing document.
        return new GetResponse(
            new GetResult(".model_provider", "_doc", id, -2L, 0L, -1L, false, null, null, null)
        );
    }

    private static UpdateResponse toUpdateResponse(IndexResponse response) {
        UpdateResponse updateResponse = new UpdateResponse(
            response.getShardInfo(),
            response.getShardId(),
            response.getType(),
            response.getId(),
            response.getSeqNo(),
            response.getPrimaryTerm(),
            response.getVersion(),
            response.getResult()
        );
        // forcedRefresh is not among the constructor arguments and must be copied over separately.
        updateResponse.setForcedRefresh(response.forcedRefresh());
        return updateResponse;
    }

    private void forceExcludeApiKey(SearchRequest request) {
        FetchSourceContext fetchSource = request.source().fetchSource();
        if (fetchSource == null) {
            // An empty includes array means all fields, so only api_key is left out.
            request.source().fetchSource(new String[0], new String[]{"api_key"});
            return;
        }
        // When source fetching is turned off nothing is returned, so nothing needs excluding.
        if (fetchSource.fetchSource() == false) {
            return;
        }

        // The set keeps the caller's excludes in order and avoids adding api_key twice; includes
        // are kept as they are.
        Set<String> excludes = new LinkedHashSet<>(List.of(fetchSource.excludes()));
        excludes.add("api_key");
        request.source().fetchSource(fetchSource.includes(), excludes.toArray(String[]::new));
    }

    static Map<String, Object> parseSource(BytesReference source, XContentType contentType) {
        // Parsed with key order kept, then copied into a LinkedHashMap so callers can change it.
        return new LinkedHashMap<>(XContentHelper.convertToMap(source, true, contentType).v2());
    }

    static BytesReference toBytes(Map<String, Object> source) throws IOException {
        // Output is always JSON, whatever type the map was parsed from.
        XContentBuilder builder = XContentFactory.jsonBuilder();
        builder.map(source);
        return BytesReference.bytes(builder);
    }

    private static List<Map<String, Object>> normalizeModels(Object rawModels) {
        // A null or non-array models value is a 400, and so is an empty array.
        if ((rawModels instanceof List<?>) == false) {
            throw new DalrinoStatusException("[models] must be an array", RestStatus.BAD_REQUEST);
        }

        List<?> models = (List<?>) rawModels;
        if (models.isEmpty()) {
            throw new DalrinoStatusException("[models] must not be empty", RestStatus.BAD_REQUEST);
        }

        List<Map<String, Object>> result = new ArrayList<>(models.size());
        Set<String> names = new LinkedHashSet<>();
        for (Object item : models) {
            if ((item instanceof Map<?, ?>) == false) {
                throw new DalrinoStatusException("Each [models] item must be an object", RestStatus.BAD_REQUEST);
            }

            Map<String, Object> rawModel = (Map<String, Object>) item;
            String name = requiredString(rawModel, "name");
            // Names are compared after trimming and are case-sensitive: two items named "gpt" give
            // a 400, but "gpt" and "GPT" are both accepted.
            if (names.add(name) == false) {
                throw new DalrinoStatusException("Duplicate model name [" + name + "]", RestStatus.BAD_REQUEST);
            }

            // Each model is rebuilt from id, name, type and settings only; any other key in the
            // item is dropped.
            Map<String, Object> model = new LinkedHashMap<>();
            putIfPresent(model, "id", stringValue(rawModel.get("id"), "id", false));
            model.put("name", name);
            model.put("type", requiredString(rawModel, "type"));

            Object rawSettings = rawModel.get("settings");
            if (rawSettings != null) {
                if ((rawSettings instanceof Map<?, ?>) == false) {
                    throw new DalrinoStatusException("[models.settings] must be an object", RestStatus.BAD_REQUEST);
                }

                Map<String, Object> settings = (Map<String, Object>) rawSettings;
                // Only the known settings keys are kept, each converted to a boolean, double or
                // integer, and a non-numeric value is a 400.
                Map<String, Object> normalizedSettings = new LinkedHashMap<>();
                putIfPresent(normalizedSettings, "reasoning", booleanOrNull(settings.get("reasoning"), "models.settings.reasoning"));
                putIfPresent(normalizedSettings, "temperature", doubleOrNull(settings.get("temperature"), "models.settings.temperature"));
                putIfPresent(normalizedSettings, "top_p", doubleOrNull(settings.get("top_p"), "models.settings.top_p"));
                putIfPresent(
                    normalizedSettings,
                    "presence_penalty",
                    doubleOrNull(settings.get("presence_penalty"), "models.settings.presence_penalty")
                );
                putIfPresent(
                    normalizedSettings,
                    "frequency_penalty",
                    doubleOrNull(settings.get("frequency_penalty"), "models.settings.frequency_penalty")
                );
                putIfPresent(normalizedSettings, "max_tokens", integerOrNull(settings.get("max_tokens"), "models.settings.max_tokens"));
                putIfPresent(normalizedSettings, "max_length", integerOrNull(settings.get("max_length"), "models.settings.max_length"));
                // If no known setting has a value, settings is left out of the model.
                if (normalizedSettings.isEmpty() == false) {
                    model.put("settings", normalizedSettings);
                }
            }
            result.add(model);
        }
        return result;
    }

    private static void putOptionalString(Map<String, Object> target, Map<String, Object> source, String fieldName) {
        // A blank value trims to "" and is stored as the empty string, because rejectBlank is
        // false.
        String value = stringValue(source.get(fieldName), fieldName, false);
        if (value != null) {
            target.put(fieldName, value);
        }
    }

    private static void putOptionalValidatedUri(Map<String, Object> target, Map<String, Object> source, String fieldName) {
        String value = stringValue(source.get(fieldName), fieldName, false);
        if (value != null) {
            // validateAbsoluteUri returns early on blank input, so "" is stored without a check.
            validateAbsoluteUri(value, fieldName);
            target.put(fieldName, value);
        }
    }

    private static void replaceOptionalString(Map<String, Object> target, Map<String, Object> source, String fieldName, boolean rejectBlank) {
        // An absent key leaves the target as it is; a present key with a null or blank value
        // removes the field, or is a 400 when rejectBlank is set.
        if (source.containsKey(fieldName) == false) {
            return;
        }

        String value = rejectBlank ? requiredString(source, fieldName) : stringValue(source.get(fieldName), fieldName, false);
        if (value == null || value.isBlank()) {
            target.remove(fieldName);
        } else {
            target.put(fieldName, value);
        }
    }

    private static void replaceOptionalValidatedUri(Map<String, Object> target, Map<String, Object> source, String fieldName) {
        if (source.containsKey(fieldName) == false) {
            return;
        }

        String value = stringValue(source.get(fieldName), fieldName, false);
        if (value == null || value.isBlank()) {
            target.remove(fieldName);
        } else {
            validateAbsoluteUri(value, fieldName);
            target.put(fieldName, value);
        }
    }

    private static String requiredString(Map<String, Object> source, String fieldName) {
        // Absent, null or blank values all give a 400, through either this check or stringValue.
        String value = stringValue(source.get(fieldName), fieldName, true);
        if (value == null || value.isBlank()) {
            throw new DalrinoStatusException("[" + fieldName + "] is required", RestStatus.BAD_REQUEST);
        }
        return value;
    }

    private static String stringValue(Object value, String fieldName, boolean rejectBlank) {
        if (value == null) {
            return null;
        }
        // Non-string JSON values such as numbers or booleans are a 400 rather than being
        // converted.
        if ((value instanceof String) == false) {
            throw new DalrinoStatusException("[" + fieldName + "] must be a string", RestStatus.BAD_REQUEST);
        }

        // Values are trimmed: " gpt " becomes "gpt".
        String stringValue = ((String) value).trim();
        if (rejectBlank && stringValue.isBlank()) {
            throw new DalrinoStatusException("[" + fieldName + "] must not be blank", RestStatus.BAD_REQUEST);
        }
        return stringValue;
    }

    private static Boolean booleanOrNull(Object value, String fieldName) {
        if (value == null) {
            return null;
        }
        return booleanValue(value, null, fieldName);
    }

    private static boolean booleanValue(Object value, Object defaultValue, String fieldName) {
        // The default is used only when value is null; a null default then makes the field
        // required.
        Object actualValue = value != null ? value : defaultValue;
        if (actualValue == null) {
            throw new DalrinoStatusException("[" + fieldName + "] is required", RestStatus.BAD_REQUEST);
        }
        if (actualValue instanceof Boolean) {
            return (Boolean) actualValue;
        }
        if (actualValue instanceof String) {
            // Matched without regard to case: "True" gives true, while "1" or "yes" gives a 400.
            String stringValue = ((String) actualValue).toLowerCase(Locale.ROOT);
            if ("true".equals(stringValue) || "false".equals(stringValue)) {
                return Boolean.parseBoolean(stringValue);
            }
        }
        throw new DalrinoStatusException("[" + fieldName + "] must be boolean", RestStatus.BAD_REQUEST);
    }

    private static Double doubleOrNull(Object value, String fieldName) {
        if (value == null) {
            return null;
        }
        // Any Number is accepted, so the integer 1 becomes 1.0; strings are parsed, so "0.7" gives
        // 0.7.
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        if (value instanceof String) {
            try {
                return Double.parseDouble((String) value);
            } catch (NumberFormatException e) {
                // The parse error is attached as the cause of the 400.
                throw new DalrinoStatusException("[" + fieldName + "] must be numeric", RestStatus.BAD_REQUEST, e);
            }
        }
        throw new DalrinoStatusException("[" + fieldName + "] must be numeric", RestStatus.BAD_REQUEST);
    }

    private static Integer integerOrNull(Object value, String fieldName) {
        if (value == null) {
            return null;
        }
        if (value instanceof Number) {
            // intValue truncates fractions, so 12.9 gives 12; strings must be plain integers, so
            // "12.9" is a 400.
            return ((Number) value).intValue();
        }
        if (value instanceof String) {
            try {
                return Integer.parseInt((String) value);
            } catch (NumberFormatException e) {
                throw new DalrinoStatusException("[" + fieldName + "] must be integer", RestStatus.BAD_REQUEST, e);
            }
        }
        throw new DalrinoStatusException("[" + fieldName + "] must be integer", RestStatus.BAD_REQUEST);
    }

    private static void validateAbsoluteUri(String value, String fieldName) {
        if (value.isBlank()) {
            return;
        }

        try {
            URI uri = new URI(value);
            // A value that parses but has no scheme, such as a bare path, is a 400; this exception
            // is not a URISyntaxException, so it passes the catch unchanged.
            if (uri.getScheme() == null || uri.getScheme().isBlank()) {
                throw new DalrinoStatusException("[" + fieldName + "] must be an absolute URL", RestStatus.BAD_REQUEST);
            }
        } catch (URISyntaxException e) {
            throw new DalrinoStatusException("[" + fieldName + "] must be a valid URL", RestStatus.BAD_REQUEST, e);
        }
    }

    private static void putIfPresent(Map<String, Object> target, String fieldName, Object value) {
        if (value != null) {
            target.put(fieldName, value);
        }
    }

    private static String now() {
        // Instant.toString gives an ISO-8601 timestamp in UTC, used for both created and updated.
        return Instant.now().toString();
    }
}
