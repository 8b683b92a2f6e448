package dev.britetec.framework.gradle.model;

import java.util.List;

/**
 * Plain data holder for one route definition class. Fields are public and unchecked, so any of
 * them may stay null until something fills it in.
 */
public class KlokRouteInfo {

    public String fullyQualifiedClassName; // e.g., com.example.MyRouteDefinition
    public String packageName;
    public String className; // e.g., MyRouteDefinition
    public String classSourceCode; // The actual source code

    // Parsed information
    public List<KlokSubRouteInfo> subRoutes;
    public String incomingModel; // Fully qualified name of the class, e.g., com.example.MyIncomingModel
    public String incomingReplyModel; // Fully qualified name of the class, can be null
    public String outgoingModel; // Fully qualified name of the class, can be null
    public String outgoingReplyModel; // Fully qualified name of the class, can be null
    public List<String> emittedModels; // List of fully qualified class names
}
