/*
 * Runs the contract generator, validator and merger end to end on the sample projects under
 * src/test/resources, and checks the lookup rules of a proxy group. Generated contracts and copied
 * projects go only into a per-test temporary folder, so the samples themselves are never changed.
 */
package com.huawei.cloud.servicestage.contractmgmt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.huawei.cloud.servicestage.client.model.ProxyGroup;
import com.huawei.cloud.servicestage.client.model.ProxySetting;
import com.huawei.cloud.servicestage.contractmgmt.generation.ContractGenerator;
import com.huawei.cloud.servicestage.contractmgmt.merge.ContractMerger;
import com.huawei.cloud.servicestage.contractmgmt.models.EndpointMergeEntry;
import com.huawei.cloud.servicestage.contractmgmt.models.MergeResults;
import com.huawei.cloud.servicestage.contractmgmt.models.SchemaMergeEntry;
import com.huawei.cloud.servicestage.contractmgmt.validation.ContractValidator;

import io.swagger.v3.oas.models.OpenAPI;
import io.swagger.v3.oas.models.PathItem;
import io.swagger.v3.parser.OpenAPIV3Parser;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * One test per job of the library, on the sample projects under src/test/resources.
 */
class ContractJobsTest {

    /**
     * A relative path, so these tests must run with the module folder as the working directory.
     */
    static final String RES = "src/test/resources/";

    /**
     * JUnit gives each test a fresh empty folder and deletes it afterwards.
     */
    @TempDir
    Path tmp;

    /**
     * Columns: sample folder, expected contract file name, expected first server URL, the expected
     * path=method pairs joined by commas, and the schema whose properties are checked. An empty
     * last column reaches the method as null, so the jaxrs and pojo rows skip that check.
     */
    @ParameterizedTest
    @CsvSource({
        "spring, PetController, /pets, '/{id}=get,/=post', Pet",
        "jaxrs,  PetResource,   /pets, '/{id}=get',        ",
        "pojo,   PetService,    /,     '/getPet=post',     "})
    void generatesOpenApi3Contract(String sample, String file, String server, String ops, String schema)
            throws Exception {
        // The contract is named after the API class, e.g. PetController.yaml for the spring
        // sample.
        new ContractGenerator().generate(RES + sample, tmp.toString());

        Path yaml = tmp.resolve(file + ".yaml");
        String text = Files.readString(yaml);
        // Checked on the raw YAML text; the failure message prints the whole contract.
        assertFalse(text.contains("exampleSetFlag"), text);
        OpenAPI api = new OpenAPIV3Parser().read(yaml.toString());
        // The first server URL carries the class-level base path: /pets for the annotated samples,
        // / for the pojo one.
        assertEquals(server, api.getServers().get(0).getUrl());
        Set<String> found = new TreeSet<>();
        // Builds strings such as "/{id}=get", so the paths are taken relative to the server URL.
        api.getPaths().forEach((path, item) -> item.readOperationsMap().keySet()
                .forEach(m -> found.add(path + "=" + m.name().toLowerCase())));
        // Both sides are sets, so neither order nor repeats in the CSV column matter.
        assertEquals(new TreeSet<>(Set.of(ops.split(","))), found);
        if (schema != null) {
            // The two fields of the sample Pet class become the only properties of its schema.
            assertEquals(Set.of("name", "age"), api.getComponents().getSchemas().get(schema).getProperties().keySet());
        }
    }

    @Test
    void validatesProjectAgainstContract() throws Exception {
        new ContractGenerator().generate(RES + "spring", tmp.toString());
        // A contract just generated from the same project must validate.
        assertTrue(new ContractValidator().validate(RES + "spring", tmp.toString()));
        // The contract file (a single file, not a folder) adds DELETE and a field the project lacks.
        assertFalse(new ContractValidator().validate(RES + "spring", RES + "contract/pets.yaml"));
    }

    @Test
    void mergesContractIntoProject() throws Exception {
        try (Stream<Path> files = Files.walk(Path.of(RES, "spring"))) {
            // Files.walk yields each folder before its contents, and copying a folder makes an
            // empty one, so every target folder exists before its files arrive; the root maps to
            // tmp itself.
            for (Path f : (Iterable<Path>) files::iterator) {
                Files.copy(f, tmp.resolve(Path.of(RES, "spring").relativize(f).toString()),
                        StandardCopyOption.REPLACE_EXISTING);
            }
        }
        // Takes the project folder first and the contract folder second; nothing on disk changes
        // until write.
        MergeResults results = ContractMerger.merge(tmp.toString(), RES + "contract");

        Set<String> endpoints = results.getEndpointMergeResults().stream()
                .map(EndpointMergeEntry::getMergeType).map(Enum::name).collect(Collectors.toSet());
        // One endpoint matches, the contract's DELETE is NEW, and the project's POST that the
        // contract lacks is REMOVE.
        assertEquals(Set.of("NO_CHANGE", "NEW", "REMOVE"), endpoints);
        Set<String> schemas = results.getSchemaMergeResults().stream()
                .map(e -> e.getMergeType() + " " + e.getNewSchema().getName()).collect(Collectors.toSet());
        // Pet gains the contract's tag field, while Owner exists only in the contract.
        assertEquals(Set.of("UPDATE Pet", "NEW Owner"), schemas);

        ContractMerger.write(results);
        String controller = Files.readString(tmp.resolve("src/main/java/demo/PetController.java"));
        assertTrue(controller.contains("RequestMethod.DELETE"), controller);
        // A removed endpoint stays in the source with its mapping commented out.
        assertTrue(controller.contains("// @PostMapping(\"/\")"), controller);
        assertTrue(Files.readString(tmp.resolve("src/main/java/demo/Pet.java")).contains("private String tag;"));
        // A new schema class is written under a generated package inside src/main/java.
        assertTrue(new File(tmp.toFile(), "src/main/java/generated/Owner.java").isFile());
    }

    @Test
    void holdsProxySettings() {
        ProxyGroup group = new ProxyGroup();
        group.addProxy("HTTP", "proxy.local", "3128", "u", "p");
        // Same scheme in other case: this second entry does not replace the first.
        group.addProxy("http", "other.local", "8080", null, null);

        // Lookup ignores case: "Http" finds the entry added as "HTTP", whose scheme keeps its
        // original case.
        ProxySetting setting = group.getProxy("Http");
        assertEquals("HTTP", setting.getScheme());
        assertEquals("proxy.local", setting.getHost());
        assertEquals(1, group.getProxies().size());
        // The lookup returns the very instance held in the group.
        assertSame(setting, group.getProxies().iterator().next());

        // After removeAll the scheme is free again, so the next add is stored.
        group.removeAll();
        assertNull(group.getProxy("http"));
        group.addProxy("http", "other.local", "8080", null, null);
        assertNotNull(group.getProxy("HTTP"));
    }
}
