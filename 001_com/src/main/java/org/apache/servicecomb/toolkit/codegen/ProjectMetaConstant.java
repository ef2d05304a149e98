/*
 * Key name under which a project's service type is looked up.
 */
package org.apache.servicecomb.toolkit.codegen;

public class ProjectMetaConstant {
  public static final String SERVICE_TYPE = "serviceType";
}
