/*
 * Pins down single rules of the generator, the OpenAPI reader, the merger and the validator, each
 * on a few small sources or contracts written into a temporary folder. Java sources go under src
 * and contracts under out, so the helpers generate and mergePlan run the jobs on the same two
 * folders. Several tests generate a contract, then rewrite a source to act as a project change
 * before merging or validating.
 */
package com.huawei.cloud.servicestage.contractmgmt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.huawei.cloud.servicestage.contractmgmt.generation.ContractGenerator;
import com.huawei.cloud.servicestage.contractmgmt.merge.ContractMerger;
import com.huawei.cloud.servicestage.contractmgmt.models.APIInfo;
import com.huawei.cloud.servicestage.contractmgmt.models.DataType;
import com.huawei.cloud.servicestage.contractmgmt.models.Endpoint;
import com.huawei.cloud.servicestage.contractmgmt.models.HttpMethod;
import com.huawei.cloud.servicestage.contractmgmt.models.MergeResults;
import com.huawei.cloud.servicestage.contractmgmt.models.Parameter;
import com.huawei.cloud.servicestage.contractmgmt.models.ParameterType;
import com.huawei.cloud.servicestage.contractmgmt.processors.openapi.OpenAPIProcessor;
import com.huawei.cloud.servicestage.contractmgmt.validation.ContractValidator;

import com.github.javaparser.JavaParser;
import com.github.javaparser.ast.body.ClassOrInterfaceDeclaration;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Rules and error paths the jobs rest on.
 */
class RulesTest {

    /** GET /dogs returns Dog, which joins the parents Pet and Named and adds a binary photo. */
    private static final String DOG_CONTRACT = "openapi: 3.0.1\ninfo: {title: t, version: '1'}\n"
            + "paths:\n  /dogs:\n    get:\n      responses:\n        '200':\n          description: ok\n"
            + "          content:\n            application/json:\n              schema: {$ref: '#/components/schemas/Dog'}\n"
            + "components:\n  schemas:\n"
            + "    Pet: {type: object, properties: {id: {type: integer}}}\n"
            + "    Named: {type: object, properties: {name: {type: string}}}\n"
            + "    Dog:\n      allOf:\n      - $ref: '#/components/schemas/Pet'\n"
            + "      - $ref: '#/components/schemas/Named'\n"
            + "      - {type: object, properties: {photo: {type: string, format: binary}}}\n";

    /**
     * A fresh empty folder per test, so sources from one test never reach another.
     */
    @TempDir
    Path tmp;

    /**
     * Creates missing parent folders and replaces an existing file, which lets a test rewrite a
     * source after generating; returns the written path.
     */
    private Path write(String name, String text) throws Exception {
        Path file = tmp.resolve(name);
        Files.createDirectories(file.getParent());
        return Files.writeString(file, text);
    }

    /**
     * Runs the generator on src into out and returns the text of the first file listed, or "" when
     * no contract was written. Files.list gives no order, so the result is only meaningful when
     * one contract comes out.
     */
    private String generate() throws Exception {
        Path out = Files.createDirectories(tmp.resolve("out"));
        new ContractGenerator().generate(tmp.resolve("src").toString(), out.toString());
        // The listing stream holds an open directory handle, so it is closed here.
        try (var files = Files.list(out)) {
            return files.findFirst().map(f -> {
                try {
                    return Files.readString(f);
                } catch (Exception e) {
                    // The lambda cannot throw the checked IOException, so it is wrapped.
                    throw new IllegalStateException(e);
                }
            }).orElse("");
        }
    }

    @Test
    void enumResponseBecomesStringEnum() throws Exception {
        // The sources have no imports; the tests expect annotations to be recognized by their
        // simple names as written.
        write("src/C.java", "package demo;\n@RestController\npublic class C {\n"
                + "    @GetMapping(\"/status\")\n    public Status status() { return null; }\n}\n");
        write("src/Status.java", "package demo;\npublic enum Status { ON, OFF }\n");
        String yaml = generate();
        // A Java enum result becomes a string schema listing its constants; OFF appears quoted
        // because plain YAML 1.1 would read a bare OFF as a boolean.
        assertTrue(yaml.contains("type: string") && yaml.contains("enum:") && yaml.contains("- \"OFF\""), yaml);
    }

    @Test
    void projectWithoutApiWritesNoContract() throws Exception {
        // Empty and unparsable files (javaparser 3.12 reads no records) are skipped, not fatal.
        write("src/A.java", "");
        // Record syntax is one of the unparsable cases the comment above names.
        write("src/B.java", "package demo;\npublic record B(int a) {}\n");
        // A class without web annotations gives no endpoint.
        write("src/Plain.java", "package demo;\npublic class Plain { int a; }\n");
        // No API at all means no contract file, so generate returns "".
        assertEquals("", generate());
    }

    @Test
    void serverUrlWithHostOnlyGivesRootBasePath() throws Exception {
        // Two servers: the host-only URL gives base path "/", the other gives "/api/v1".
        Path yaml = write("c.yaml", "openapi: 3.0.1\ninfo: {title: t, version: '1'}\n"
                + "servers:\n- url: https://pets.example.com\n- url: http://h:8080/api/v1\n"
                + "paths:\n  /pets:\n    get:\n      responses:\n        '200': {description: ok}\n");
        APIInfo info = new OpenAPIProcessor().read(yaml.toFile());
        assertNotNull(info.getEndpointByPathAndMethod("/pets", HttpMethod.GET));
        assertNotNull(info.getEndpointByPathAndMethod("/api/v1/pets", HttpMethod.GET));
        // Each path is read once per server, so one path and two servers give two endpoints.
        assertEquals(2, info.getEndpoints().size());
    }

    @Test
    void allOfParentsAreKeptAsSchemas() throws Exception {
        Path yaml = write("c.yaml", DOG_CONTRACT);
        APIInfo info = new OpenAPIProcessor().read(yaml.toFile());
        // Only the $ref parts of allOf are listed, each followed by the delimiter; the inline
        // third part adds fields instead.
        assertEquals("Pet&Named&", info.getSchema("Dog").getSchemaData());
        // The parents stay schemas of their own, next to Dog.
        assertNotNull(info.getSchema("Pet"));
        assertNotNull(info.getSchema("Named"));
    }

    @Test
    void newSchemaClassExtendsOneParentAndImportsItsFileType() throws Exception {
        // The project serves /cats only, so the contract's /dogs and its Dog schema come in as
        // new.
        write("src/DogController.java", "package demo;\n@RestController\npublic class DogController {\n"
                + "    @GetMapping(\"/cats\")\n    public String cats() { return null; }\n}\n");
        write("out/c.yaml", DOG_CONTRACT);
        ContractMerger.write(ContractMerger.merge(tmp.resolve("src").toString(), tmp.resolve("out").toString()));
        try (var files = Files.walk(tmp.resolve("src"))) {
            String dog = Files.readString(files.filter(f -> f.endsWith("Dog.java")).findFirst().orElseThrow());
            // A Java class has one superclass, so Dog extends only the first parent, Pet; the
            // binary photo field takes the multipart file type, whose import is added.
            assertTrue(dog.contains("public class Dog extends Pet {")
                    && dog.contains("import org.springframework.web.multipart.MultipartFile;"), dog);
        }
    }

    @Test
    void endpointsWithOnlyErrorResponsesMatch() throws Exception {
        // The only response is a 404, so the endpoint has no success body.
        Path yaml = write("c.yaml", "openapi: 3.0.1\ninfo: {title: t, version: '1'}\n"
                + "paths:\n  /p:\n    get:\n      responses:\n        '404': {description: gone}\n");
        Endpoint first = new OpenAPIProcessor().read(yaml.toFile()).getEndpointByPathAndMethod("/p", HttpMethod.GET);
        Endpoint second = new OpenAPIProcessor().read(yaml.toFile()).getEndpointByPathAndMethod("/p", HttpMethod.GET);
        // Two separate reads of one contract must still match under compareTo.
        assertTrue(first.compareTo(second));
    }

    @Test
    void arrayFieldKeepsItsTypeThroughMerge() throws Exception {
        write("src/Pet.java", "package demo;\npublic class Pet { private String name; }\n");
        write("src/Shop.java", "package demo;\npublic class Shop { private Pet[] pets; private String city; }\n");
        write("src/ShopController.java", "package demo;\n@RestController\npublic class ShopController {\n"
                + "    @GetMapping(\"/shop\")\n    public Shop get() { return null; }\n}\n");
        // The contract now holds Shop with both pets and city.
        generate();
        // The contract's city field comes back on merge, and the array field must stay as it is.
        Path shop = write("src/Shop.java", "package demo;\npublic class Shop { private Pet[] pets; }\n");
        // Merge restores city from the contract, and the rewrite of Shop must keep the array
        // field.
        ContractMerger.write(ContractMerger.merge(tmp.resolve("src").toString(), tmp.resolve("out").toString()));
        assertTrue(Files.readString(shop).contains("Pet[] pets"), Files.readString(shop));
    }

    @Test
    void parametersWithOtherTypeNamesDiffer() {
        // Same name, data type and parameter type; only the type name differs.
        Parameter pet = new Parameter("p", "Pet", DataType.OBJECT, ParameterType.REQUEST_BODY);
        Parameter owner = new Parameter("p", "Owner", DataType.OBJECT, ParameterType.REQUEST_BODY);
        Parameter unnamed = new Parameter("p", null, DataType.OBJECT, ParameterType.REQUEST_BODY);
        assertFalse(pet.equals(owner));
        assertFalse(pet.equals(unnamed));
        // Equality checks the type name in both directions, null against a name included.
        assertFalse(unnamed.equals(pet));
        // A clone equals its source.
        assertTrue(pet.equals(pet.clone()));
        // The looser match still pairs them, as validation and merge expect.
        assertTrue(pet.compareTo(owner));
    }

    @Test
    void springMappingWithoutPathServesClassPath() throws Exception {
        // A method mapping with no path serves the class path /orders; @RequestMapping with method
        // = PUT counts as a PUT.
        write("src/C.java", "package demo;\n@RestController\n@RequestMapping(\"/orders\")\npublic class C {\n"
                + "    @PostMapping\n    public void create(@RequestBody String o) { }\n"
                + "    @RequestMapping(method = RequestMethod.PUT)\n    public void update(@RequestBody String o) { }\n}\n");
        String yaml = generate();
        // Both operations land under the single server URL /orders.
        assertTrue(yaml.contains("url: /orders") && yaml.contains("post:") && yaml.contains("put:"), yaml);
    }

    @Test
    void contractEnumConstantsKeepTheirCase() throws Exception {
        // The project serves only /x, so the contract's schema P comes in as new on merge.
        write("src/C.java", "package demo;\n@RestController\npublic class C {\n"
                + "    @GetMapping(\"/x\")\n    public String x() { return null; }\n}\n");
        Path yaml = write("c.yaml", "openapi: 3.0.1\ninfo: {title: t, version: '1'}\n"
                + "paths:\n  /p:\n    get:\n      responses:\n        '200':\n          description: ok\n"
                + "          content:\n            application/json:\n              schema: {$ref: '#/components/schemas/P'}\n"
                + "components:\n  schemas:\n    P: {type: object, properties: {currency: {type: string, enum: [EUR, USD, JPY]}}}\n");
        // A single contract file works in place of a contract folder.
        MergeResults results = ContractMerger.merge(tmp.resolve("src").toString(), yaml.toString());
        // P is the only schema merge entry here.
        String source = results.getSchemaMergeResults().iterator().next().getNewSchema().getSource();
        // Enum constants stay as written, and the getter is built from the field name: currency
        // gives getCurrency().
        assertTrue(source.contains("EUR, USD, JPY") && source.contains("getCurrency()"), source);
    }

    /** Order (extends parent) and its controller with the one method given. */
    private void orderProject(String parent, String method) throws Exception {
        // Audited is only a class in the project until a test passes "extends Audited " as the
        // parent.
        write("src/Audited.java", "package demo;\npublic class Audited { private String createdBy; }\n");
        // The parent text goes straight before the brace, so it must end with a space, or be ""
        // for none.
        write("src/Order.java", "package demo;\npublic class Order " + parent + "{ private String id; }\n");
        write("src/OrderController.java", "package demo;\n@RestController\n@RequestMapping(\"/orders\")\n"
                + "public class OrderController {\n    " + method + "\n}\n");
    }

    /**
     * Writes each planned change as "MERGETYPE key": the HTTP method for endpoints, the class name
     * for schemas. A TreeSet gives one stable set for the equality checks.
     */
    private Set<String> mergePlan() throws Exception {
        MergeResults results = ContractMerger.merge(tmp.resolve("src").toString(), tmp.resolve("out").toString());
        Set<String> plan = new TreeSet<>();
        results.getEndpointMergeResults().forEach(e -> plan.add(e.getMergeType() + " " + e.getNewEndpoint().getHttpMethod()));
        results.getSchemaMergeResults().forEach(e -> plan.add(e.getMergeType() + " " + e.getNewSchema().getName()));
        return plan;
    }

    @Test
    void schemaMetWithoutProjectCounterpartKeepsItsMapping() throws Exception {
        // The contract's PUT also returns Order, where the project's returns nothing.
        String put = "@PutMapping(\"/{id}\") public %s put(@PathVariable(\"id\") String id, @RequestBody Order o) { }";
        orderProject("", String.format(put, "Order"));
        generate();
        // Same PUT, now returning void, as the project change under test.
        orderProject("", String.format(put, "void"));
        // Only the PUT is updated; Order, which the contract's PUT still returns, stays NO_CHANGE.
        assertEquals(Set.of("UPDATE PUT", "NO_CHANGE Order"), mergePlan());
    }

    @Test
    void parentTypesAreMergedAndValidated() throws Exception {
        orderProject("extends Audited ", "@GetMapping(\"/{id}\") public Order get(@PathVariable(\"id\") String id) { }");
        generate();
        // The parent Audited is planned next to Order, so parent types take part in the merge.
        assertEquals(Set.of("NO_CHANGE GET", "NO_CHANGE Order", "NO_CHANGE Audited"), mergePlan());
        // Changes the type of the parent's field from String to Date.
        write("src/Audited.java", "package demo;\npublic class Audited { private java.util.Date createdBy; }\n");
        // Validation reaches fields of the parent too, so the changed type fails it.
        assertFalse(new ContractValidator().validate(tmp.resolve("src").toString(), tmp.resolve("out").toString()));
    }

    @Test
    void removedBooleanFieldTakesItsIsGetter() throws Exception {
        // The first %s is the extra field, the second the extra accessor methods.
        String customer = "package demo;\npublic class Customer {\n    private String name;\n    private %s;\n"
                + "    public String getName() { return name; }\n    public void setName(String name) { this.name = name; }\n%s}\n";
        write("src/CustomerController.java", "package demo;\n@RestController\npublic class CustomerController {\n"
                + "    @GetMapping(\"/customers\")\n    public Customer get() { return null; }\n}\n");
        // The contract is generated from the version with a phone field.
        write("src/Customer.java", String.format(customer, "String phone", ""));
        generate();
        // The project drops phone and adds a boolean vip with its is-getter and setter.
        Path source = write("src/Customer.java", String.format(customer, "boolean vip",
                "    public boolean isVip() { return vip; }\n    public void setVip(boolean vip) { this.vip = vip; }\n"));
        // Merge brings the project back to the contract: phone returns and vip is removed.
        ContractMerger.write(ContractMerger.merge(tmp.resolve("src").toString(), tmp.resolve("out").toString()));
        ClassOrInterfaceDeclaration clazz = JavaParser.parse(source).getClassByName("Customer").get();
        // The is-form getter of a boolean field is removed along with the field.
        assertTrue(clazz.getMethodsByName("isVip").isEmpty() && clazz.getFieldByName("phone").isPresent(), clazz.toString());
    }
}
