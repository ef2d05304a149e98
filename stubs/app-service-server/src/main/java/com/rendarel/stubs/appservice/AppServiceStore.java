/*
 * Stand-in for the records of the application service that the Eclipse plug-in (004_eclipse,
 * common.RequestManager) talks to. The real service deploys applications onto clusters; this one
 * only keeps application groups, models, contracts and Git authorizations in memory, moves models
 * through their status lifecycle, and answers the configuration catalog from a data file.
 */
package com.rendarel.stubs.appservice;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * In-memory records. Every method returns copies, so nothing handed out changes a record.
 * Failures are {@link Failure}s that carry the HTTP status to answer with.
 */
public class AppServiceStore {

    public static final String DRAFT = "DRAFT";
    public static final String PENDING_PUBLISH = "PENDING_PUBLISH";
    public static final String PENDING_DELETE = "PENDING_DELETE";
    public static final String NOT_DEPLOYED = "NOT_DEPLOYED";

    /** A refused request: the HTTP status and the message for the client. */
    public static class Failure extends Exception {
        private static final long serialVersionUID = 1L;
        final int status;

        Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private final JsonObject data;
    private final Map<String, String> users = new LinkedHashMap<>();
    private final Map<String, JsonObject> groups = new LinkedHashMap<>();
    /** group id → model id → model */
    private final Map<String, Map<String, JsonObject>> models = new LinkedHashMap<>();
    /** model id → contract id → contract */
    private final Map<String, Map<String, JsonObject>> contracts = new LinkedHashMap<>();
    /** model id → status before a pending delete, restored when the delete is rejected */
    private final Map<String, String> statusBeforeDelete = new LinkedHashMap<>();
    private final List<JsonObject> authorizations = new ArrayList<>();

    /**
     * Reads the data file: "users" (service user → password), "appGroups" (the groups there are),
     * "gitAccounts" (the accounts the Git hosts know: repoType, user, password, token) and the
     * catalog sections.
     */
    public AppServiceStore(Path dataFile) throws IOException {
        data = JsonParser.parseString(Files.readString(dataFile, StandardCharsets.UTF_8)).getAsJsonObject();
        for (Map.Entry<String, JsonElement> user : section("users").entrySet()) {
            users.put(user.getKey(), user.getValue().getAsString());
        }
        for (JsonElement group : list("appGroups")) {
            JsonObject record = group.getAsJsonObject().deepCopy();
            groups.put(record.get("id").getAsString(), record);
            models.put(record.get("id").getAsString(), new LinkedHashMap<>());
        }
    }

    private JsonObject section(String name) {
        return data.has(name) ? data.getAsJsonObject(name) : new JsonObject();
    }

    private JsonArray list(String name) {
        return data.has(name) ? data.getAsJsonArray(name) : new JsonArray();
    }

    public synchronized boolean checkUser(String user, String password) {
        return user != null && password != null && password.equals(users.get(user));
    }

    // --- configuration catalog ---------------------------------------------------------------

    /**
     * The catalog sections of the data file: "appTypes", "appCategories", "sizes",
     * "swrNamespaces" (namespace → repositories), "cceClusters" (id → name, vpcId, subnetId,
     * namespaces), "vpcs" (id → name, subnets), "elbs", "dcsInstances", "rdsInstances".
     */
    public synchronized JsonElement catalog(String name) {
        return section(name).deepCopy();
    }

    public synchronized JsonArray swrNamespaces() {
        JsonArray result = new JsonArray();
        section("swrNamespaces").keySet().forEach(result::add);
        return result;
    }

    public synchronized JsonArray swrRepos(String namespace) throws Failure {
        return member(section("swrNamespaces"), namespace, "SWR namespace").getAsJsonArray().deepCopy();
    }

    public synchronized JsonObject cceClusters() {
        JsonObject result = new JsonObject();
        for (Map.Entry<String, JsonElement> cluster : section("cceClusters").entrySet()) {
            JsonObject copy = cluster.getValue().getAsJsonObject().deepCopy();
            copy.remove("namespaces");
            result.add(cluster.getKey(), copy);
        }
        return result;
    }

    public synchronized JsonArray cceNamespaces(String clusterId) throws Failure {
        JsonObject cluster = member(section("cceClusters"), clusterId, "cluster").getAsJsonObject();
        return cluster.has("namespaces") ? cluster.getAsJsonArray("namespaces").deepCopy() : new JsonArray();
    }

    public synchronized JsonObject vpcs() {
        JsonObject result = new JsonObject();
        for (Map.Entry<String, JsonElement> vpc : section("vpcs").entrySet()) {
            result.addProperty(vpc.getKey(), vpc.getValue().getAsJsonObject().get("name").getAsString());
        }
        return result;
    }

    public synchronized JsonObject subnets(String vpcId) throws Failure {
        JsonObject vpc = member(section("vpcs"), vpcId, "VPC").getAsJsonObject();
        return vpc.has("subnets") ? vpc.getAsJsonObject("subnets").deepCopy() : new JsonObject();
    }

    private static JsonElement member(JsonObject section, String key, String what) throws Failure {
        if (!section.has(key)) {
            throw new Failure(404, "No " + what + " " + key);
        }
        return section.get(key);
    }

    // --- application groups ------------------------------------------------------------------

    public synchronized JsonArray groups() {
        JsonArray result = new JsonArray();
        groups.values().forEach(group -> result.add(group.deepCopy()));
        return result;
    }

    public synchronized JsonObject group(String groupId) throws Failure {
        return groupRecord(groupId).deepCopy();
    }

    private JsonObject groupRecord(String groupId) throws Failure {
        JsonObject group = groups.get(groupId);
        if (group == null) {
            throw new Failure(404, "No application group " + groupId);
        }
        return group;
    }

    // --- application models ------------------------------------------------------------------

    public synchronized JsonArray models(String groupId) throws Failure {
        groupRecord(groupId);
        JsonArray result = new JsonArray();
        models.get(groupId).values().forEach(model -> result.add(model.deepCopy()));
        return result;
    }

    public synchronized JsonObject model(String groupId, String modelId) throws Failure {
        return modelRecord(groupId, modelId).deepCopy();
    }

    private JsonObject modelRecord(String groupId, String modelId) throws Failure {
        groupRecord(groupId);
        JsonObject model = models.get(groupId).get(modelId);
        if (model == null) {
            throw new Failure(404, "No application model " + modelId + " in group " + groupId);
        }
        return model;
    }

    /**
     * Creates a DRAFT model, and the contracts it carries. The Git authorization named in
     * source.repoAuth must exist.
     */
    public synchronized String createModel(String groupId, JsonObject body) throws Failure {
        groupRecord(groupId);
        if (!hasText(body, "name")) {
            throw new Failure(400, "An application model needs a name");
        }
        JsonObject source = body.has("source") && body.get("source").isJsonObject() ? body.getAsJsonObject("source")
                : null;
        if (source == null || !hasText(source, "repoAuth")) {
            throw new Failure(400, "An application model needs a Git authorization (source.repoAuth)");
        }
        String authName = source.get("repoAuth").getAsString();
        if (authorizations.stream().noneMatch(auth -> auth.get("name").getAsString().equals(authName))) {
            throw new Failure(400, "No Git authorization " + authName);
        }
        JsonObject model = body.deepCopy();
        JsonElement carried = model.remove("contracts");
        String modelId = UUID.randomUUID().toString();
        model.addProperty("id", modelId);
        model.addProperty("status", DRAFT);
        models.get(groupId).put(modelId, model);
        contracts.put(modelId, new LinkedHashMap<>());
        if (carried != null && carried.isJsonArray()) {
            for (JsonElement contract : carried.getAsJsonArray()) {
                createContract(groupId, modelId, contract.getAsJsonObject());
            }
        }
        return modelId;
    }

    /** Applies the fields present in the body; the id and the status stay the service's. */
    public synchronized void updateModel(String groupId, String modelId, JsonObject body) throws Failure {
        JsonObject model = modelRecord(groupId, modelId);
        JsonObject update = body.deepCopy();
        update.remove("id");
        update.remove("status");
        update.remove("contracts");
        merge(model, update);
    }

    /** A DRAFT model goes to PENDING_PUBLISH until the request is approved or rejected. */
    public synchronized void publishModel(String groupId, String modelId) throws Failure {
        JsonObject model = modelRecord(groupId, modelId);
        String status = model.get("status").getAsString();
        if (!DRAFT.equals(status)) {
            throw new Failure(409, "Only a " + DRAFT + " application model can be published; it is " + status);
        }
        model.addProperty("status", PENDING_PUBLISH);
    }

    /** The model goes to PENDING_DELETE, and is gone once the request is approved. */
    public synchronized void deleteModel(String groupId, String modelId) throws Failure {
        JsonObject model = modelRecord(groupId, modelId);
        String status = model.get("status").getAsString();
        if (status.startsWith("PENDING_")) {
            throw new Failure(409, "The application model has a request in progress: " + status);
        }
        statusBeforeDelete.put(modelId, status);
        model.addProperty("status", PENDING_DELETE);
    }

    /**
     * Decides the pending request of a model, as an administrator does in the console. Approving
     * a publish leaves the model NOT_DEPLOYED; approving a delete removes it with its contracts.
     * Rejecting returns the model to the status it had before.
     */
    public synchronized void decide(String groupId, String modelId, boolean approve) throws Failure {
        JsonObject model = modelRecord(groupId, modelId);
        String status = model.get("status").getAsString();
        if (PENDING_PUBLISH.equals(status)) {
            model.addProperty("status", approve ? NOT_DEPLOYED : DRAFT);
        } else if (PENDING_DELETE.equals(status)) {
            String before = statusBeforeDelete.remove(modelId);
            if (approve) {
                models.get(groupId).remove(modelId);
                contracts.remove(modelId);
            } else {
                model.addProperty("status", before);
            }
        } else {
            throw new Failure(409, "The application model has no pending request; it is " + status);
        }
    }

    // --- contracts ---------------------------------------------------------------------------

    public synchronized JsonArray contracts(String groupId, String modelId) throws Failure {
        modelRecord(groupId, modelId);
        JsonArray result = new JsonArray();
        contracts.get(modelId).values().forEach(contract -> result.add(contract.deepCopy()));
        return result;
    }

    public synchronized JsonObject contract(String groupId, String modelId, String contractId) throws Failure {
        return contractRecord(groupId, modelId, contractId).deepCopy();
    }

    private JsonObject contractRecord(String groupId, String modelId, String contractId) throws Failure {
        modelRecord(groupId, modelId);
        JsonObject contract = contracts.get(modelId).get(contractId);
        if (contract == null) {
            throw new Failure(404, "No contract " + contractId + " in application model " + modelId);
        }
        return contract;
    }

    public synchronized String createContract(String groupId, String modelId, JsonObject body) throws Failure {
        modelRecord(groupId, modelId);
        if (!hasText(body, "name") || !hasText(body, "path")) {
            throw new Failure(400, "A contract needs a name and a path");
        }
        JsonObject contract = body.deepCopy();
        contract.remove("status");
        String contractId = UUID.randomUUID().toString();
        contract.addProperty("id", contractId);
        contracts.get(modelId).put(contractId, contract);
        return contractId;
    }

    public synchronized void updateContract(String groupId, String modelId, String contractId, JsonObject body)
            throws Failure {
        JsonObject contract = contractRecord(groupId, modelId, contractId);
        JsonObject update = body.deepCopy();
        update.remove("id");
        update.remove("status");
        merge(contract, update);
    }

    public synchronized void deleteContract(String groupId, String modelId, String contractId) throws Failure {
        contractRecord(groupId, modelId, contractId);
        contracts.get(modelId).remove(contractId);
    }

    // --- Git authorizations ------------------------------------------------------------------

    public synchronized JsonArray authorizations() {
        JsonArray result = new JsonArray();
        authorizations.forEach(auth -> result.add(auth.deepCopy()));
        return result;
    }

    /**
     * Creates an authorization for a Git account. The Git host is asked for nothing here: the
     * accounts it would accept are the "gitAccounts" of the data file, matched by user and
     * password, or by token alone (which then names the user).
     */
    public synchronized JsonObject createAuthorization(String repoType, String user, String password,
            String token) throws Failure {
        JsonObject account = null;
        for (JsonElement element : list("gitAccounts")) {
            JsonObject candidate = element.getAsJsonObject();
            if (!candidate.get("repoType").getAsString().equalsIgnoreCase(repoType)) {
                continue;
            }
            boolean matches = token != null ? token.equals(text(candidate, "token"))
                    : text(candidate, "user").equals(user) && text(candidate, "password").equals(password);
            if (matches) {
                account = candidate;
                break;
            }
        }
        if (account == null) {
            throw new Failure(403, "The " + repoType + " account was not accepted");
        }
        String repoUser = account.get("user").getAsString();
        JsonObject auth = new JsonObject();
        auth.addProperty("name", repoType.toLowerCase() + "-" + repoUser + "-" + (authorizations.size() + 1));
        auth.addProperty("repoType", repoType);
        auth.addProperty("repoUser", repoUser);
        auth.addProperty("status", 0);
        authorizations.add(auth);
        return auth.deepCopy();
    }

    // --- helpers -----------------------------------------------------------------------------

    private static boolean hasText(JsonObject object, String name) {
        return object.has(name) && object.get(name).isJsonPrimitive() && !object.get(name).getAsString().isEmpty();
    }

    private static String text(JsonObject object, String name) {
        return hasText(object, name) ? object.get(name).getAsString() : "";
    }

    /** Copies the fields of update into target; nested objects are merged field by field. */
    private static void merge(JsonObject target, JsonObject update) {
        for (Map.Entry<String, JsonElement> field : update.entrySet()) {
            JsonElement current = target.get(field.getKey());
            if (current != null && current.isJsonObject() && field.getValue().isJsonObject()) {
                merge(current.getAsJsonObject(), field.getValue().getAsJsonObject());
            } else {
                target.add(field.getKey(), field.getValue().deepCopy());
            }
        }
    }
}
