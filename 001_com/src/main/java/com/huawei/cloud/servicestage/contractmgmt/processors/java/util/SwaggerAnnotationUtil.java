/*
 * Moves values between Swagger annotations (ApiParam, ApiOperation, ApiResponses/ApiResponse) in a
 * JavaParser AST and the contract model objects Parameter, Response and Endpoint, in both
 * directions. The read methods (updateParameterWithSwaggerAnnotations,
 * updateResponseWithSwaggerAnnotations, processSwaggerApiOperation) turn annotations into maps
 * with JavaProcessorUtil.parseAnnotation, which maps member names to sets of value strings, and
 * use the first value of each set. The write methods (the updateSwagger… ones) change the AST in
 * place. Only updateSwaggerParameterAnnotations may add an annotation; the response and operation
 * writers only change ApiResponses and ApiOperation annotations that already exist.
 */
package com.huawei.cloud.servicestage.contractmgmt.processors.java.util;

import com.github.javaparser.JavaParser;
import com.github.javaparser.ast.body.MethodDeclaration;
import com.github.javaparser.ast.body.Parameter;
import com.github.javaparser.ast.expr.AnnotationExpr;
import com.github.javaparser.ast.expr.ArrayInitializerExpr;
import com.github.javaparser.ast.expr.Expression;
import com.github.javaparser.ast.expr.IntegerLiteralExpr;
import com.github.javaparser.ast.expr.MemberValuePair;
import com.github.javaparser.ast.expr.NameExpr;
import com.github.javaparser.ast.expr.NormalAnnotationExpr;
import com.github.javaparser.ast.expr.SingleMemberAnnotationExpr;
import com.github.javaparser.ast.expr.StringLiteralExpr;
import com.huawei.cloud.servicestage.contractmgmt.common.Util;
import com.huawei.cloud.servicestage.contractmgmt.models.CollectionType;
import com.huawei.cloud.servicestage.contractmgmt.models.DataType;
import com.huawei.cloud.servicestage.contractmgmt.models.Endpoint;
import com.huawei.cloud.servicestage.contractmgmt.models.HttpMethod;
import com.huawei.cloud.servicestage.contractmgmt.models.Response;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * A utility class to help parsing the swagger annotations.
 */
public class SwaggerAnnotationUtil {
  /**
   * Update the parameter's required flag from the swagger ApiParam annotation.
   *
   * @param astParameter Method parameter AST
   * @param parameter    Parameter
   */
  public static void updateParameterWithSwaggerAnnotations(Parameter astParameter, com.huawei.cloud.servicestage.contractmgmt.models.Parameter parameter) {
    // Without an ApiParam annotation the parameter's required flag is left as it was.
    if (astParameter.getAnnotationByName("ApiParam").isPresent()) {
      AnnotationExpr swaggerAnnotation = astParameter.getAnnotationByName("ApiParam").get();
      Map<String, Set<String>> annMap = JavaProcessorUtil.parseAnnotation(swaggerAnnotation);

      if (annMap.containsKey("required")) {
        // Boolean(String) gives true only for the text "true", ignoring case; any other value,
        // such as "1", becomes false.
        parameter.setRequired(new Boolean(annMap.get("required").iterator().next()));
      }
    }
  }

  /**
   * Writes the model's required flag back into the parameter's ApiParam annotation. It does
   * nothing when the flag is null or when the method carries neither ApiOperation nor
   * ApiResponses. There are three cases: no annotation (one is added), the single-member form
   * (rewritten as the normal form), or the normal form (its required pair is replaced).
   */
  public static void updateSwaggerParameterAnnotations(MethodDeclaration method, Parameter astParameter, com.huawei.cloud.servicestage.contractmgmt.models.Parameter parameter) {
    if (parameter.isRequired() == null || !isSwaggerAnnotationUsed(method)) {
      return;
    }

    Optional<AnnotationExpr> optionalAnnoExpr = astParameter.getAnnotationByName("ApiParam");
    if (!optionalAnnoExpr.isPresent()) {
      NormalAnnotationExpr newAnnotationExpr = new NormalAnnotationExpr();
      newAnnotationExpr.setName("ApiParam");
      // A NameExpr holding "true" or "false" prints as a bare boolean literal, not as a quoted
      // string.
      newAnnotationExpr.addPair("required", new NameExpr(parameter.isRequired().toString()));
      astParameter.addAnnotation(newAnnotationExpr);
    }
    else {
      AnnotationExpr originalAnnotationExpr = optionalAnnoExpr.get();
      // Example: @ApiParam("id") with required true becomes @ApiParam(value = "id", required =
      // true), so the original description survives the rewrite.
      if (originalAnnotationExpr instanceof SingleMemberAnnotationExpr) {
        SingleMemberAnnotationExpr singleAnn = (SingleMemberAnnotationExpr) originalAnnotationExpr;
        NormalAnnotationExpr newAnnotationExpr = new NormalAnnotationExpr();
        newAnnotationExpr.setName("ApiParam");
        newAnnotationExpr.addPair("value", singleAnn.getMemberValue());
        newAnnotationExpr.addPair("required", new NameExpr(parameter.isRequired().toString()));
        astParameter.replace(originalAnnotationExpr, newAnnotationExpr);
      }
      else {
        // Any other form is cast to the normal form with named pairs.
        NormalAnnotationExpr normalAnnotationExpr = ((NormalAnnotationExpr) originalAnnotationExpr);
        // Only the first matching required pair is removed. The new pair is then appended, so
        // required moves to the end of the member list.
        Set<MemberValuePair> requiredFields = normalAnnotationExpr.getPairs().stream().filter(valuePair -> valuePair.getNameAsString().equals("required")).collect(Collectors.toSet());
        if (!Util.isEmpty(requiredFields)) {
          normalAnnotationExpr.getPairs().remove(requiredFields.iterator().next());
        }
        ((NormalAnnotationExpr) originalAnnotationExpr).addPair("required", new NameExpr(parameter.isRequired().toString()));
      }
    }
  }

  /**
   * Merges the method's ApiResponses entries into the response set. The set must hold exactly the
   * method's own response on entry, because its first element is taken as the template for success
   * codes; an empty set makes iterator().next() throw NoSuchElementException.
   */
  public static void updateResponseWithSwaggerAnnotations(MethodDeclaration method, String dataTypeName, Set<Response> responses) {
    Optional<AnnotationExpr> apiResponsesAnnOpt = method.getAnnotationByName("ApiResponses");

    if(!apiResponsesAnnOpt.isPresent()){
      return;
    }

    Map<String, Set<String>> apiResponsesAnnMap = JavaProcessorUtil.parseAnnotation(apiResponsesAnnOpt.get());

    if(!apiResponsesAnnMap.containsKey("value")){
      return;
    }

    Response methodResp = responses.iterator().next(); // initially, responses contains the response in method def

    apiResponsesAnnMap.get("value").forEach(annStr -> {
      // Each array element comes back from parseAnnotation as source text, so it is parsed again.
      // Elements that are not ApiResponse annotations are skipped.
      AnnotationExpr ann = JavaParser.parseAnnotation(annStr);
      if (!ann.getNameAsString().equals("ApiResponse")) {
        return;
      }

      Map<String, Set<String>> apiResponseAnnMap = JavaProcessorUtil.parseAnnotation(ann);

      String code = Util.isEmpty(apiResponseAnnMap.get("code")) ? null : apiResponseAnnMap.get("code").iterator().next();
      String message = Util.isEmpty(apiResponseAnnMap.get("message")) ? null : apiResponseAnnMap.get("message").iterator().next();

      String strDataType = null;
      com.huawei.cloud.servicestage.contractmgmt.models.Parameter parameter = null;
      CollectionType collectionType = null;

      if(!Util.isEmpty(apiResponseAnnMap.get("responseContainer"))){
        String respContainer = apiResponseAnnMap.get("responseContainer").iterator().next();

        // "List" and "Set" both map to LIST and "Map" maps to MAP. Any other container name, or
        // none, leaves the collection type null.
        collectionType = (respContainer.equals("List") || respContainer.equals("Set")) ? CollectionType.LIST : (respContainer.equals("Map") ? CollectionType.MAP : null);
      }

      if(!Util.isEmpty(apiResponseAnnMap.get("response"))){
        strDataType = apiResponseAnnMap.get("response").iterator().next();

        // A class literal such as "User.class" is cut to "User" before it is handed to
        // DataTypeUtil.parseDataType.
        if(strDataType.endsWith(".class")){
          strDataType = strDataType.substring(0, strDataType.lastIndexOf(".class"));
        }

        parameter = DataTypeUtil.parseDataType(strDataType);
      }

      // The code must be numeric or parseInt throws NumberFormatException. For example, "201"
      // takes the success branch and "404" the error branch. Entries without a code are ignored
      // entirely.
      if (code != null && Integer.parseInt(code) >= 200 && Integer.parseInt(code) < 300) {
        // this is success response

        Response successResp = methodResp.clone();
        successResp.setCode(code);
        successResp.setDescription(message);
        successResp.setCollectionType(collectionType);

        if(parameter != null){
          successResp.setDataType(parameter.getDataType());
          successResp.setDataTypeName(parameter.getDataTypeName());
        }

        responses.remove(methodResp);
        responses.add(successResp);
      }
      else if (code != null) {
        // this is error response

        Response response = new Response(code, null, null, null, message);
        response.setCollectionType(collectionType);

        if(parameter != null){
          response.setDataType(parameter.getDataType());
          response.setDataTypeName(parameter.getDataTypeName());
        }

        responses.add(response);
      }
    });
  }

  public static void updateSwaggerResponseAnnotations(MethodDeclaration method, Set<Response> responses) {
    if (Util.isEmpty(responses)) {
      // no response available, skip it
      return;
    }

    Optional<AnnotationExpr> optionalAnnoExpr = method.getAnnotationByName("ApiResponses");
    if (!optionalAnnoExpr.isPresent()) {
      return;
    }

    AnnotationExpr apiResponsesAnnoExpr = optionalAnnoExpr.get();
    ArrayInitializerExpr apiResponseExpr = null;

    if (apiResponsesAnnoExpr instanceof SingleMemberAnnotationExpr) {
      apiResponseExpr = (ArrayInitializerExpr) ((SingleMemberAnnotationExpr) apiResponsesAnnoExpr).getMemberValue();
    }
    else {
      NormalAnnotationExpr apiResponsesAnnotation = (NormalAnnotationExpr) apiResponsesAnnoExpr;

      for (MemberValuePair valuePair : apiResponsesAnnotation.getPairs()) {
        if ("value".equals(valuePair.getNameAsString())) {
          apiResponseExpr = (ArrayInitializerExpr) valuePair.getValue();
          break;
        }
      }
    }

    updateSwaggerApiResponse(apiResponseExpr, responses);
  }

  /**
   * Limits writing ApiParam to methods that already use Swagger operation annotations.
   */
  private static boolean isSwaggerAnnotationUsed(MethodDeclaration method) {
    return method.isAnnotationPresent("ApiOperation") || method.isAnnotationPresent("ApiResponses");
  }

  /**
   * Builds one ApiResponse per response that has a non-negative numeric code and a description,
   * and skips all others. Each generated entry has code and message, plus response and
   * responseContainer when the model has them.
   */
  private static void updateSwaggerApiResponse(ArrayInitializerExpr apiResponse, Set<Response> responses) {
    for (Response response : responses) {
      if (response.getCodeAsNumber() >= 0 && response.getDescription() != null) {
        NormalAnnotationExpr apiResponseAnnotation = new NormalAnnotationExpr();
        apiResponseAnnotation.setName("ApiResponse");
        apiResponseAnnotation.addPair("code", new IntegerLiteralExpr(response.getCodeAsNumber()));
        apiResponseAnnotation.addPair("message", new StringLiteralExpr(response.getDescription()));

        String dataTypeName = response.getDataTypeName();
        DataType dataType = response.getDataType();
        if (!Util.isEmpty(dataTypeName)) {
          String respClass = DataTypeUtil.getSwaggerResponseString(dataTypeName, dataType);

          // NameExpr keeps the generated response type unquoted, as a class reference rather than
          // a string.
          apiResponseAnnotation.addPair("response", new NameExpr(respClass));
        }

        if (CollectionType.LIST.equals(response.getCollectionType())) {
          apiResponseAnnotation.addPair("responseContainer", new StringLiteralExpr("List"));
        }

        // When the collection type is neither LIST nor MAP, no responseContainer pair is written.
        if (CollectionType.MAP.equals(response.getCollectionType())) {
          apiResponseAnnotation.addPair("responseContainer", new StringLiteralExpr("Map"));
        }

        Expression foundApiResponseAnnotation = null;
        // An existing entry is matched by its whitespace-free source text. For example, code "200"
        // matches @ApiResponse(code = 200, message = "OK") because "code=200" appears once spaces
        // are removed.
        for (Expression expr2 : apiResponse.getValues()) {
          if (expr2.toString().replaceAll("\\s", "").contains("code=" + response.getCode())) {
            foundApiResponseAnnotation = expr2;
            break;
          }
        }

        if (foundApiResponseAnnotation == null) {
          apiResponse.getValues().add(apiResponseAnnotation);
        }
        else {
          // A matched entry is replaced whole, so any of its members not generated above are not
          // kept; an unmatched response is appended to the array.
          apiResponse.getValues().replace(foundApiResponseAnnotation, apiResponseAnnotation);
        }
      }
    }
  }

  /**
   * Reads ApiOperation into the endpoint. httpMethod must equal an HttpMethod constant name
   * exactly (for example "GET"), or valueOf throws IllegalArgumentException. produces and consumes
   * are comma-separated lists. code, response and responseContainer are applied to a clone of the
   * success response, and only when the endpoint already has one.
   */
  public static void processSwaggerApiOperation(MethodDeclaration method, Endpoint endpoint) {
    if (method == null || !method.getAnnotationByName("ApiOperation").isPresent()) {
      return;
    }

    AnnotationExpr swaggerAnnotation = method.getAnnotationByName("ApiOperation").get();
    Map<String, Set<String>> annMap = JavaProcessorUtil.parseAnnotation(swaggerAnnotation);

    if(annMap.containsKey("httpMethod")) {
      String httpMethod = annMap.get("httpMethod").iterator().next();

      endpoint.setHttpMethod(HttpMethod.valueOf(httpMethod));
    }

    if(annMap.containsKey("produces")){
      String strProduces = annMap.get("produces").iterator().next();
      // An empty result leaves the endpoint's existing produces set in place.
      Set<String> produces = getProducersConsumers(strProduces);

      if(!Util.isEmpty(produces)){
        endpoint.setProduces(produces);
      }
    }

    if(annMap.containsKey("consumes")){
      String strConsumes = annMap.get("consumes").iterator().next();
      Set<String> consumes = getProducersConsumers(strConsumes);

      if(!Util.isEmpty(consumes)){
        endpoint.setConsumes(consumes);
      }
    }

    Response successResponse = endpoint.getSuccessResponse();
    // The overrides go to a clone, so the Response object originally held by the endpoint is not
    // modified.
    Response cloneResponse = successResponse == null ? null : successResponse.clone();
    if(cloneResponse == null){
      return;
    }

    if(annMap.containsKey("code")){
      String code = annMap.get("code").iterator().next();

      cloneResponse.setCode(code);
    }

    if(annMap.containsKey("response")){
      String response = annMap.get("response").iterator().next();
      com.huawei.cloud.servicestage.contractmgmt.models.Parameter parameter = getParameter(response);

      if (parameter != null) {
        cloneResponse.setDataTypeName(parameter.getDataTypeName());
        cloneResponse.setDataType(parameter.getDataType());
      }
    }

    if(annMap.containsKey("responseContainer")){
      String responseContainer = annMap.get("responseContainer").iterator().next();
      CollectionType collectionType = getCollectionType(responseContainer);

      // Unknown container names keep the cloned response's existing collection type instead of
      // clearing it, unlike the ApiResponse reader above.
      if(collectionType != null){
        cloneResponse.setCollectionType(collectionType);
      }
    }

    // The clone takes the original's place in the endpoint's response set.
    endpoint.getResponses().remove(successResponse);
    endpoint.getResponses().add(cloneResponse);
  }

  /**
   * Writes endpoint values back into the existing normal-form ApiOperation. Only pairs already
   * present are rewritten and none are added; single-member or marker forms are left unchanged.
   */
  public static void updateSwaggerApiOperation(MethodDeclaration method, Endpoint endpoint) {
    if (method == null || !method.getAnnotationByName("ApiOperation").isPresent()) {
      return;
    }

    AnnotationExpr operationAnnotation = method.getAnnotationByName("ApiOperation").get();
    if (!(operationAnnotation instanceof NormalAnnotationExpr)) {
      return;
    }

    NormalAnnotationExpr swaggerAnnotation = (NormalAnnotationExpr) operationAnnotation;

    for (MemberValuePair valuePair : swaggerAnnotation.getPairs()) {
      if (valuePair.getNameAsString().equals("httpMethod")) {
        valuePair.setValue(new StringLiteralExpr(endpoint.getHttpMethod().name()));
      }
      else if (valuePair.getNameAsString().equals("produces")) {
        valuePair.setValue(new StringLiteralExpr(getString(endpoint.getProduces())));
      }
      else if (valuePair.getNameAsString().equals("consumes")) {
        valuePair.setValue(new StringLiteralExpr(getString(endpoint.getConsumes())));
      }

      // This lookup runs for every pair. Without a success response, the code, response and
      // responseContainer pairs keep their old values, while httpMethod, produces and consumes are
      // still rewritten.
      Response response = endpoint.getSuccessResponse();
      if(response == null){
        continue;
      }

      if (valuePair.getNameAsString().equals("code")) {
        // A response with no code is written as 200.
        String code = response.getCode() == null ? "200" : response.getCode();
        valuePair.setValue(new NameExpr(code));
      }
      else if (valuePair.getNameAsString().equals("response")) {
        String dataTypeName = response.getDataTypeName();
        DataType dataType = response.getDataType();

        String nameExpr = DataTypeUtil.getSwaggerResponseString(dataTypeName, dataType);

        valuePair.setValue(new NameExpr(nameExpr));
      }
      else if (valuePair.getNameAsString().equals("responseContainer")) {
        // A response with no LIST or MAP collection writes responseContainer as an empty string.
        valuePair.setValue(new StringLiteralExpr(getResponseContainer(response.getCollectionType())));
      }
    }
  }


  private static Set<String> getProducersConsumers(String expr){
    if(expr == null){
      return null;
    }

    // All whitespace is removed before splitting, so "text/plain, application/json" yields
    // {"text/plain", "application/json"}. Duplicate entries collapse in the set.
    String[] arrStr = expr.replaceAll("\\s", "").split(",");

    return new HashSet<>(Arrays.asList(arrStr));
  }

  private static com.huawei.cloud.servicestage.contractmgmt.models.Parameter getParameter(String response){
    if(response == null){
      return null;
    }

    // Applies the same ".class" stripping as the ApiResponse reader, so "Order.class" is parsed as
    // "Order".
    if(response.endsWith(".class")){
      response = response.substring(0, response.lastIndexOf(".class"));
    }

    return DataTypeUtil.parseDataType(response);
  }

  private static CollectionType getCollectionType(String responseContainer){
    if("Map".equals(responseContainer)){
      return CollectionType.MAP;
    }
    else if("List".equals(responseContainer) || "Set".equals(responseContainer)){
      // Set is folded into LIST, so a container written back by getResponseContainer reads "List"
      // even when the source said "Set".
      return CollectionType.LIST;
    }

    return null;
  }

  private static String getResponseContainer(CollectionType collectionType){
    if(CollectionType.MAP.equals(collectionType)){
      return "Map";
    }
    else if(CollectionType.LIST.equals(collectionType)){
      return "List";
    }

    return "";
  }

  /**
   * Joins with ", " in the set's iteration order, which need not match the order in the source
   * annotation. A null or empty set gives "".
   */
  private static String getString(Set<String> strings) {
    return Util.isEmpty(strings) ? "" : String.join(", ", strings);
  }
}
