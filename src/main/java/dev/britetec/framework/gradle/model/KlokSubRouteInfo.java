package dev.britetec.framework.gradle.model;

/**
 * Plain data holder for one nested sub-route class.
 */
public class KlokSubRouteInfo {

    public String fullyQualifiedClassName; // e.g., com.example.MyRouteDefinition$MySubRoute
    public String packageName;
    public String className; // e.g., MySubRoute
    public String classSourceCode; // The actual source code for this sub-route class
}
