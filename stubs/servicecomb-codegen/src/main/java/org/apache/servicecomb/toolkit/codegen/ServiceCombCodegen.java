/*
 * Stand-in for org.apache.servicecomb.toolkit.codegen.ServiceCombCodegen of the ServiceComb
 * toolkit "codegen" library, which Maven Central does not serve here. A swagger-codegen 2
 * generator with the three programming models the plug-in asks for: "SpringMVC" writes Spring MVC
 * controllers and models; "JAX-RS" and "POJO" write the API interfaces and models only, through
 * the same Java templates (its own copy of swagger-codegen's, under servicecomb/JavaSpring).
 */
package org.apache.servicecomb.toolkit.codegen;

import io.swagger.codegen.languages.SpringCodegen;

public class ServiceCombCodegen extends SpringCodegen {

  public static final String SPRING_MVC = "SpringMVC";

  public static final String JAX_RS = "JAX-RS";

  public static final String POJO = "POJO";

  public ServiceCombCodegen() {
    super();
    embeddedTemplateDir = templateDir = "servicecomb/JavaSpring";
    supportedLibraries.put(SPRING_MVC, "ServiceComb provider in the Spring MVC model");
    supportedLibraries.put(JAX_RS, "ServiceComb provider in the JAX-RS model");
    supportedLibraries.put(POJO, "ServiceComb provider in the POJO model");
    setLibrary(SPRING_MVC);
  }

  @Override
  public String getName() {
    return "ServiceComb";
  }

  @Override
  public void processOpts() {
    String model = getLibrary();
    if (!SPRING_MVC.equals(model)) {
      setInterfaceOnly(true);
    }
    setLibrary(SPRING_MVC_LIBRARY);
    super.processOpts();
    additionalProperties.put("programmingModel", model);
  }
}
