package com.huawei.cloud.servicestage.contractmgmt.processors.java.util;

import com.github.javaparser.JavaParser;
import com.github.javaparser.ParseProblemException;
import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.ImportDeclaration;
import com.github.javaparser.ast.Node;
import com.github.javaparser.ast.NodeList;
import com.github.javaparser.ast.PackageDeclaration;
import com.github.javaparser.ast.body.ClassOrInterfaceDeclaration;
import com.github.javaparser.ast.body.TypeDeclaration;
import com.github.javaparser.ast.expr.AnnotationExpr;
import com.github.javaparser.ast.expr.ArrayInitializerExpr;
import com.github.javaparser.ast.expr.Expression;
import com.github.javaparser.ast.expr.MemberValuePair;
import com.github.javaparser.ast.expr.NameExpr;
import com.github.javaparser.ast.expr.NormalAnnotationExpr;
import com.github.javaparser.ast.expr.SingleMemberAnnotationExpr;
import com.github.javaparser.ast.expr.StringLiteralExpr;
import com.github.javaparser.ast.type.ClassOrInterfaceType;
import com.huawei.cloud.servicestage.contractmgmt.common.Constants;
import com.huawei.cloud.servicestage.contractmgmt.common.Util;
import com.huawei.cloud.servicestage.contractmgmt.models.Endpoint;
import com.huawei.cloud.servicestage.contractmgmt.models.HttpMethod;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/**
 * Utility class for Java Processors
 *  
 */
public class JavaProcessorUtil {

  private static Logger logger = Logger.getLogger(JavaProcessorUtil.class.getName());

  /**
   * Parses a Java file
   *  
   *
   * @param javaFile Java File
   * @return Compilation Unit
   */
  public static CompilationUnit parseJavaFile(File javaFile) {
    // length() is 0 for a missing file as well, so missing and empty files return null without
    // parsing. Parse errors also give null and are only logged.
    if (javaFile.length() <= 0) {
      logger.log(Level.WARNING, "Java file: " + javaFile.getPath() + " is empty.");
      return null;
    }
    try {
      return JavaParser.parse(javaFile);
    } catch (ParseProblemException e) {
      logger.log(Level.WARNING, "Error in processing the Java file: " + javaFile.getPath());
    } catch (FileNotFoundException e) {
      logger.log(Level.WARNING, "Java File not found: " + javaFile.getPath());
    }
    return null;
  }

  /**
   * Gets Java package name of the given file
   *  
   *
   * @param f Java file
   * @return package name
   */
  public static String getPackageName(File f) {
    if (f == null || f.getParentFile() == null) {
      return "generated";
    }
    String pathStr = f.getParentFile().getAbsolutePath();
    String seperator = Constants.PATH_SEPERATOR;
    String javaProjectPrefix = seperator + "src" + seperator + "main" + seperator + "java" + seperator;

    // A parent directory ".../src/main/java/com/x" gives "com.x", and the first occurrence of the
    // prefix is used. A file directly in the source root has no separator after "java", so it
    // yields "generated".
    int idx = pathStr.indexOf(javaProjectPrefix);
    if (idx == -1) {
      return "generated";
    }

    pathStr = pathStr.substring(idx + javaProjectPrefix.length());
    pathStr = pathStr.replace(seperator, ".");
    return pathStr;
  }

  /**
   * Gets package name of the Java class
   *  
   *
   * @param clazz Java class
   * @return package name of the Java class
   */
  public static String getPackageName(ClassOrInterfaceDeclaration clazz) {
    Optional<CompilationUnit> optCU = clazz.findCompilationUnit();
    if (optCU.isPresent()) {
      return getPackageName(optCU.get());
    }
    return null;
  }

  /**
   * Gets Java package name of the Compilation Unit
   *  
   *
   * @param cu CompilationUnit
   * @return package name
   */
  public static String getPackageName(CompilationUnit cu) {
    Optional<PackageDeclaration> pkgOpt = cu.getPackageDeclaration();
    if (pkgOpt.isPresent()) {
      PackageDeclaration importDeclaration = pkgOpt.get();
      String strPackage = importDeclaration.getNameAsString();
      return strPackage.replace("package", "").replace(";", "").trim();
    }
    return null;
  }

  /**
   * Gets the FQCN of the given Java data type <code>objDataTypeName</code> using the given compilation unit <code>cu</code>
   *  
   *
   * @param objDataTypeName Java data type
   * @param cu compilation unit
   * @return the FQCN of the given Java data type
   */
  public static String getFQCNOfDataTypeName(String objDataTypeName, CompilationUnit cu) {
    if (objDataTypeName == null) {
      return "";
    }
    //if these prefixes exist, the data type name is already FQCN
    String[] prefixes = {"com.", "java.", "javax.", "org.", "net.", "int."};
    for (String prefix : prefixes) {
      if (objDataTypeName.startsWith(prefix)) {
        return objDataTypeName;
      }
    }

    // Resolution order is a matching import, then a type declared in this file, then the file's
    // own package. The result is null when none applies and the file has no package.
    String fqcn = getFQCNFromImport(objDataTypeName, cu);

    if (fqcn == null) {
      fqcn = getFQCNFromSameClass(objDataTypeName, cu);

      if (fqcn == null) {
        String packageName = JavaProcessorUtil.getPackageName(cu);
        if (packageName != null) {
          fqcn = packageName + "." + objDataTypeName;
        }
      }
    }

    return fqcn;
  }

  /*
   * This method tries to find the FQCN from Java import statement
   */
  private static String getFQCNFromImport(String objDataTypeName, CompilationUnit cu) {
    String concat = ".";
    if (cu.getImports() != null) {
      for (ImportDeclaration importDeclaration : cu.getImports()) {
        String strImport = importDeclaration.getNameAsString();
        strImport = strImport.replace("import", "").replace(";", "").trim();

        String dataNameFromImport = strImport.substring(strImport.lastIndexOf(concat) + 1);
        // Only the first segment of a qualified name is matched. For example, "Outer.Inner" with
        // import "com.a.Outer" gives "com.a.Outer.Inner".
        if (objDataTypeName.split("[.]")[0].equals(dataNameFromImport)) {
          return strImport.substring(0, strImport.lastIndexOf(concat) + 1) + objDataTypeName;
        }
      }
    }
    return null;
  }

  /*
   * This method searches for all the classes and interfaces within the compilation unit and builds the FQCN using
   * the enclosing types
   */
  private static String getFQCNFromSameClass(String dataTypeName, CompilationUnit cu) {

    for (TypeDeclaration<?> type : cu.findAll(TypeDeclaration.class)) {
      String dtName = dataTypeName;
      // Qualified names are cut to their last segment, so the first type in the file with that
      // simple name is taken, whatever encloses it.
      if (dataTypeName.contains(".")) {
        dtName = dataTypeName.substring(dataTypeName.lastIndexOf(".") + 1);
      }
      if (type.getNameAsString().equals(dtName)) {
        return getFQCNOfType(type, cu);
      }
    }
    return null;
  }

  /**
   * Gets the Fully Qualified Class Name (FQCN) for the given Java type
   *
   * @param type class/interface type
   * @param cu   Java compilation unit
   * @return FQCN of the given Java type
   */
  public static String getFQCNOfType(TypeDeclaration<?> type, CompilationUnit cu) {
    String typeName = type.getNameAsString();
    Optional<Node> parent = type.getParentNode();
    // This walks outward through enclosing types. For example, Inner inside Outer in package com.x
    // gives "com.x.Outer.Inner".
    while (parent.isPresent() && parent.get() instanceof TypeDeclaration) {
      TypeDeclaration parentType = (TypeDeclaration) parent.get();
      typeName = parentType.getNameAsString() + "." + typeName;
      parent = parentType.getParentNode();
    }
    String pkgName = JavaProcessorUtil.getPackageName(cu);
    if (pkgName == null) {
      return typeName;
    }
    return pkgName + "." + typeName;
  }

  /**
   * Writes the compilation units in the map to the given files in the map
   *  
   *
   * @param filesToWrite compilation unit map
   * @throws IOException occurs when an error occurs during file operation
   */
  public static void writeToFiles(Map<File, CompilationUnit> filesToWrite) throws IOException {
    for (Map.Entry<File, CompilationUnit> fileEntry : filesToWrite.entrySet()) {
      try {
        Util.writeToFile(fileEntry.getKey(), fileEntry.getValue().toString());
      } catch (IOException e) {
        logger.log(Level.SEVERE, "Error in writing to file " + fileEntry.getKey().toString(), e);
        // The exception is rethrown after logging, so files earlier in the map are already written
        // when a later one fails.
        throw e;
      }
    }
  }

  /**
   * Gets the compilation unit to the given file <code>f</code> from the map
   * If the compilation unit is not found in the map, it will be created using the given file.
   * If the file exists, it will be loaded as compilation unit. However, if the file does not exist, a new
   * compilation unit will be created with a basic class name.
   *  
   *
   * @param filesToWrite map holding the list of files that needs to be updated
   * @param f            file to which the compilation unit has to be written to
   * @return compilation unit
   */
  public static CompilationUnit getCUToWrite(Map<File, CompilationUnit> filesToWrite, File f) {
    CompilationUnit cu = null;
    if (filesToWrite.containsKey(f)) {
      cu = filesToWrite.get(f);
    } else {
      // The file name must contain a dot. The class name is the part before the last one, so
      // "Foo.java" gives "Foo".
      String className = f.getName().substring(0, f.getName().lastIndexOf("."));
      if (!f.exists()) {
        String pkg = JavaProcessorUtil.getPackageName(f);
        cu = new CompilationUnit(pkg);
        cu.addClass(className);
      } else {
        cu = JavaProcessorUtil.parseJavaFile(f);
        if (cu == null) {
          // A file that exists but cannot be parsed is represented by a fresh unit in package
          // "generated".
          cu = new CompilationUnit("generated");
          cu.addClass(className);
        }
      }
      // The unit is cached, so later calls for the same file edit the same unit and writeToFiles
      // emits each file once.
      filesToWrite.put(f, cu);
    }
    return cu;
  }

  /**
   * Parses annotation and storing it in a map
   *  
   *
   * @param ann annotation
   * @return map containing annotation attributes
   */
  public static Map<String, Set<String>> parseAnnotation(AnnotationExpr ann) {
    Map<String, Set<String>> map = new LinkedHashMap<>();
    // A single-member value is stored under "value". Marker annotations give an empty map.
    if (ann instanceof SingleMemberAnnotationExpr) {
      SingleMemberAnnotationExpr singleMemberAnno = (SingleMemberAnnotationExpr) ann;
      Expression expr = singleMemberAnno.getMemberValue();
      map.put("value", parseAnnotationExpression(expr));
    } else if (ann instanceof NormalAnnotationExpr) {
      NormalAnnotationExpr normalAnnotationExpr = (NormalAnnotationExpr) ann;
      normalAnnotationExpr.getPairs().forEach(valuePair -> {
        String name = valuePair.getNameAsString();
        Expression expr1 = valuePair.getValue();
        map.put(name, parseAnnotationExpression(expr1));
      });
    }
    return map;
  }

  /*
   * Parse Annotation Expression
   */
  private static Set<String> parseAnnotationExpression(Expression expression) {
    if (expression instanceof ArrayInitializerExpr) {
      ArrayInitializerExpr arrExpr = (ArrayInitializerExpr) expression;
      // Surrounding quotes are stripped and the values collapse into a set, so duplicates and
      // source order are lost.
      Set<String> valuesSet = arrExpr.getValues().stream().map(expr -> {
        String strExpr = expr.toString();
        if (strExpr.startsWith("\"") && strExpr.endsWith("\"")) {
          return strExpr.substring(1, strExpr.length() - 1);
        }
        return strExpr;
      }).collect(Collectors.toSet());
      return valuesSet;
    }
    String strExpr = expression.toString();
    if (strExpr.startsWith("\"") && strExpr.endsWith("\"")) {
      strExpr = strExpr.substring(1, strExpr.length() - 1);
    }
    return new HashSet<>(Arrays.asList(strExpr));
  }

  /**
   * Update the given NormalAnnotationExpression to include the given values for an annotation attribute
   * The variable <code>isStringExpr</code> specifies whether the values are stored as a Java String to check
   * if it needs to be quoted or not.
   *
   * @param annoExpr     annotation to update
   * @param key          annotation attribute
   * @param values       values to add to the annotation expression
   * @param isStringExpr variable to specify whether the values are java strings
   */
  public static void updateAnnotation(NormalAnnotationExpr annoExpr, String key,
                                      Set<String> values, boolean isStringExpr) {
    if (Util.isEmpty(values) || Util.isEmpty(key)) {
      return;
    }

    Expression foundExpr = null;
    for (MemberValuePair pair : annoExpr.getPairs()) {
      if (pair.getName().toString().equals(key)) {
        foundExpr = pair.getValue();
        break;
      }
    }
    // A missing attribute is added as an empty array and then filled, so a new key always ends up
    // in array form.
    if (foundExpr == null) {
      foundExpr = new ArrayInitializerExpr();
      annoExpr.addPair(key, foundExpr);
    }
    if (foundExpr instanceof ArrayInitializerExpr) {
      updateArrayAnnotation((ArrayInitializerExpr) foundExpr, values, isStringExpr);
    } else {
      updateNonArrayAnnotation(foundExpr, annoExpr, key, values, isStringExpr);
    }
  }

  /*
   * Update annotation that is an array
   */
  private static void updateArrayAnnotation(ArrayInitializerExpr arrayExpr, Set<String> values, boolean isStringExpr) {
    Set<String> oldValues = arrayExpr.getValues().stream().map(expr -> {
      String strExpr = expr.toString();
      if (strExpr.startsWith("\"") && strExpr.endsWith("\"")) {
        strExpr = strExpr.substring(1, strExpr.length() - 1);
      }
      return strExpr;
    }).collect(Collectors.toSet());

    Set<String> missingValues = new HashSet<>(values);
    // Comparison is on unquoted text, so a value already present, whether as a literal or a name,
    // is not added again.
    missingValues.removeAll(oldValues);

    if (missingValues.size() > 0) {
      // isStringExpr chooses between quoted string literals and bare names such as constants.
      if (isStringExpr) {
        missingValues.forEach(value -> arrayExpr.getValues().add(new StringLiteralExpr(value)));
      } else {
        missingValues.forEach(value -> arrayExpr.getValues().add(new NameExpr(value)));
      }
    }
  }

  /*
   * Update annotation that is not an array (single expression)
   */
  private static void updateNonArrayAnnotation(Expression foundExpr, NormalAnnotationExpr annoExpr, String key,
                                               Set<String> values, boolean isStringExpr) {
    String strExpr = foundExpr.toString();
    if (strExpr.startsWith("\"") && strExpr.endsWith("\"")) {
      strExpr = strExpr.substring(1, strExpr.length() - 1);
    }

    Set<String> missingValues = new HashSet<>(values);
    missingValues.remove(strExpr);
    // A scalar is turned into an array only when the new values differ from it, and the old value
    // goes first.
    if (missingValues.size() > 0) {
      ArrayInitializerExpr arrayExpr = new ArrayInitializerExpr();
      if (isStringExpr) {
        arrayExpr.getValues().add(new StringLiteralExpr(strExpr));
        missingValues.forEach(value -> arrayExpr.getValues().add(new StringLiteralExpr(value)));
      } else {
        arrayExpr.getValues().add(new NameExpr(strExpr));
        missingValues.forEach(value -> arrayExpr.getValues().add(new NameExpr(value)));
      }
      // The old pair is located by equality with a pair of the same key and value.
      annoExpr.getPairs().replace(new MemberValuePair(key, foundExpr), new MemberValuePair(key, arrayExpr));
    }
  }

  /**
   * Cleanses annotation base path
   *  
   *
   * @param basePath base path
   * @return cleansed base path
   */
  public static String cleanseBasePath(String basePath) {
    if (Util.isEmpty(basePath)) {
      return basePath;
    }
    // Braces are dropped and everything before the first "/" is discarded. For example,
    // "host/api/{id}" gives "/api/id", while "users" gives "/users".
    basePath = basePath.replaceAll("[{}]", "");
    if (basePath.contains("/")) {
      basePath = basePath.substring(basePath.indexOf("/"));
    } else {
      basePath = "/" + basePath;
    }
    return basePath.trim();
  }

  /**
   * Merges base API endpoints with the given method level endpoints in the map
   *  
   *
   * @param baseEPMap   base API endpoints
   * @param methodEPMap method level endpoints
   * @return merged endpoints
   */
  public static Set<Endpoint> mergeBaseAndMethodEndpoints(
      Map<ClassOrInterfaceDeclaration, Set<Endpoint>> baseEPMap,
      Map<String, Set<Endpoint>> methodEPMap) {
    Set<Endpoint> newEndpoints = new HashSet<>();
    Set<String> processedEPKeys = new HashSet<>();
    // This is a shallow copy. Only the key removals below are kept off the caller's map, and the
    // endpoint sets themselves are shared.
    Map<String, Set<Endpoint>> clonedMethodEPMap = cloneMap(methodEPMap);
    for (Map.Entry<ClassOrInterfaceDeclaration, Set<Endpoint>> baseEPEntry : baseEPMap.entrySet()) {
      ClassOrInterfaceDeclaration baseEPClazz = baseEPEntry.getKey();
      Set<Endpoint> baseEPs = baseEPEntry.getValue();
      // Each base entry must hold at least one endpoint. That endpoint's file is parsed again to
      // resolve the class and its parents. If it cannot be parsed, cu is null and getFQCNOfType
      // below throws a NullPointerException.
      CompilationUnit cu = JavaProcessorUtil.parseJavaFile(baseEPs.iterator().next().getFile());
      String baseClassFqcn = JavaProcessorUtil.getFQCNOfType(baseEPClazz, cu);
      Set<Endpoint> methodEPs = clonedMethodEPMap.get(baseClassFqcn);
      if (!Util.isEmpty(methodEPs)) {
        newEndpoints.addAll(mergeEndpoints(baseEPs, methodEPs));
        processedEPKeys.add(baseClassFqcn);
      }
      for (ClassOrInterfaceType type : getParentTypes(baseEPClazz)) {
        String parentClassFQCN = getFQCNOfDataTypeName(type.asString(), cu);
        methodEPs = clonedMethodEPMap.get(parentClassFQCN);
        if (!Util.isEmpty(methodEPs)) {
          newEndpoints.addAll(mergeEndpoints(baseEPs, methodEPs));
          processedEPKeys.add(parentClassFQCN);
        }
      }
    }

    // Keys are removed only after the loop, so one set of method endpoints can merge with several
    // base classes that share a parent. Whatever remains had no matching base class and is
    // returned unchanged.
    processedEPKeys.forEach(k -> clonedMethodEPMap.remove(k));
    for (Set<Endpoint> methodEPs : clonedMethodEPMap.values()) {
      newEndpoints.addAll(methodEPs);
    }
    return newEndpoints;
  }

  private static List<ClassOrInterfaceType> getParentTypes(ClassOrInterfaceDeclaration clazz) {
    List<ClassOrInterfaceType> parentTypes = new NodeList<>();
    // Extended types come before implemented ones in the returned list.
    if (!Util.isEmpty(clazz.getExtendedTypes())) {
      parentTypes.addAll(clazz.getExtendedTypes());
    }

    if (!Util.isEmpty(clazz.getImplementedTypes())) {
      parentTypes.addAll(clazz.getImplementedTypes());
    }
    return parentTypes;
  }

  private static Map<String, Set<Endpoint>> cloneMap(Map<String, Set<Endpoint>> methodEPMap) {
    Map<String, Set<Endpoint>> cloneMethodEPMap = new HashMap<>();
    for (Map.Entry<String, Set<Endpoint>> endpointEntry : methodEPMap.entrySet()) {
      String endpointKey = endpointEntry.getKey();
      Set<Endpoint> endpoints = endpointEntry.getValue();
      cloneMethodEPMap.put(endpointKey, endpoints);
    }
    return cloneMethodEPMap;
  }

  private static Set<Endpoint> mergeEndpoints(Set<Endpoint> baseEPs, Set<Endpoint> methodEPs) {
    Set<Endpoint> newEndpoints = new HashSet<>();
    for (Endpoint baseEP : baseEPs) {
      String basePath = baseEP.getBasePath();
      HttpMethod httpMethod = baseEP.getHttpMethod();
      Set<String> consumes = baseEP.getConsumes();
      Set<String> produces = baseEP.getProduces();

      for (Endpoint methodEP : methodEPs) {
        // Method-level consumes and produces win. The base values are used only when the method's
        // are empty.
        Set<String> newConsumes = Util.isEmpty(methodEP.getConsumes()) ? consumes : methodEP.getConsumes();
        Set<String> newProduces = Util.isEmpty(methodEP.getProduces()) ? produces : methodEP.getProduces();
        Endpoint newEP = methodEP.clone();
        newEP.setBasePath(basePath);
        newEP.setConsumes(newConsumes);
        newEP.setProduces(newProduces);
        newEndpoints.add(newEP);

        // When the base declares an HTTP method, each pair yields two endpoints: one keeps the
        // method's own HTTP method and one takes the base's.
        if (httpMethod != null) {
          Endpoint newEP2 = methodEP.clone();
          newEP2.setBasePath(basePath);
          newEP2.setHttpMethod(httpMethod);
          newEP2.setConsumes(newConsumes);
          newEP2.setProduces(newProduces);
          newEndpoints.add(newEP2);
        }
      }
    }
    return newEndpoints;
  }
}
