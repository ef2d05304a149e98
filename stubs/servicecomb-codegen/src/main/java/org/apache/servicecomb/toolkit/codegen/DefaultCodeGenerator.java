/*
 * Stand-in for org.apache.servicecomb.toolkit.codegen.DefaultCodeGenerator of the ServiceComb
 * toolkit "codegen" library, which Maven Central does not serve here. Only the members that
 * 004_eclipse calls: configure(Map) with the key "configurator" and generate(), which hands the
 * work on to swagger-codegen 2.
 */
package org.apache.servicecomb.toolkit.codegen;

import java.util.Map;

import io.swagger.codegen.DefaultGenerator;
import io.swagger.codegen.config.CodegenConfigurator;

public class DefaultCodeGenerator {

  private CodegenConfigurator configurator;

  public void configure(Map<String, Object> config) {
    this.configurator = (CodegenConfigurator) config.get("configurator");
  }

  public void generate() {
    if (configurator == null) {
      throw new IllegalStateException("configure() was not given a \"configurator\"");
    }
    new DefaultGenerator().opts(configurator.toClientOptInput()).generate();
  }
}
