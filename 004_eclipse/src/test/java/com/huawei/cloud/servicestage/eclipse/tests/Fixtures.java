/*
 * Holds the texts written into the test repository. These are a Swagger 2.0 contract with two GET
 * operations and an Order definition, a Spring controller covering only the first operation, and a
 * minimal Maven POM.
 */
package com.huawei.cloud.servicestage.eclipse.tests;

/**
 * The small Git repository the workbench jobs work on: one contract and one Spring controller.
 */
final class Fixtures {

	/**
	 * Declares listOrders on /orders and getOrder on /orders/{id}, whose response refers to Order,
	 * so the controller below lacks the second operation and the schema.
	 */
	static final String ORDERS_YAML = "swagger: \"2.0\"\n"
			+ "info:\n  title: orders\n  version: 1.0.0\n"
			+ "basePath: /\n"
			+ "paths:\n"
			+ "  /orders:\n"
			+ "    get:\n      operationId: listOrders\n"
			+ "      responses:\n        200:\n          description: ok\n"
			+ "          schema:\n            type: string\n"
			+ "  /orders/{id}:\n"
			+ "    get:\n      operationId: getOrder\n"
			+ "      parameters:\n        - name: id\n          in: path\n          required: true\n          type: string\n"
			+ "      responses:\n        200:\n          description: ok\n"
			+ "          schema:\n            $ref: '#/definitions/Order'\n"
			+ "definitions:\n"
			+ "  Order:\n    type: object\n    properties:\n      id:\n        type: string\n";

	/**
	 * GET /orders reaches listOrders through the class-level RequestMapping plus a bare
	 * GetMapping.
	 */
	static final String CONTROLLER = "package shop;\n\n"
			+ "import org.springframework.web.bind.annotation.GetMapping;\n"
			+ "import org.springframework.web.bind.annotation.RequestMapping;\n"
			+ "import org.springframework.web.bind.annotation.RestController;\n\n"
			+ "@RestController\n@RequestMapping(\"/orders\")\n"
			+ "public class OrdersController {\n\n"
			+ "    @GetMapping\n    public String listOrders() {\n        return \"[]\";\n    }\n}\n";

	/**
	 * Carries only the Maven coordinates, enough for the folder to read as a Maven project.
	 */
	static final String POM = "<project><modelVersion>4.0.0</modelVersion><groupId>shop</groupId>"
			+ "<artifactId>shop</artifactId><version>1.0.0</version></project>\n";

	private Fixtures() {
	}
}
