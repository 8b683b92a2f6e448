package dev.britetec.klok.datamodel.public_.klokprojectdocumentationv1;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import java.util.List;

/**
 * Stand-in for the route document of the generated Klok data model (the maker's
 * library, which can't be had here): a plain bean with the members the plugin calls; Jackson
 * writes its fields.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class KlokRouteDocType {

    private String id;
    private String name;
    private String packageName;
    private String klokRouteBuilderType;
    private String klokRouteBuilderSimpleName;
    private String legId;
    private KlokLegTypeType legType;
    private String solutionKey;
    private String sourceRef;
    private String superClassRef;
    private List<String> processingPatternRefs;
    private List<String> subRouteRefs;
    private List<String> dataModelRefs;
    private List<KlokRelatedTypeDocType> relatedTypes;

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setKlokRouteBuilderType(String klokRouteBuilderType) {
        this.klokRouteBuilderType = klokRouteBuilderType;
    }

    public void setKlokRouteBuilderSimpleName(String klokRouteBuilderSimpleName) {
        this.klokRouteBuilderSimpleName = klokRouteBuilderSimpleName;
    }

    public void setLegId(String legId) {
        this.legId = legId;
    }

    public void setLegType(KlokLegTypeType legType) {
        this.legType = legType;
    }

    public void setSolutionKey(String solutionKey) {
        this.solutionKey = solutionKey;
    }

    public void setSourceRef(String sourceRef) {
        this.sourceRef = sourceRef;
    }

    public void setSuperClassRef(String superClassRef) {
        this.superClassRef = superClassRef;
    }

    public void setProcessingPatternRefs(List<String> processingPatternRefs) {
        this.processingPatternRefs = processingPatternRefs;
    }

    public void setSubRouteRefs(List<String> subRouteRefs) {
        this.subRouteRefs = subRouteRefs;
    }

    public void setDataModelRefs(List<String> dataModelRefs) {
        this.dataModelRefs = dataModelRefs;
    }

    public void setRelatedTypes(List<KlokRelatedTypeDocType> relatedTypes) {
        this.relatedTypes = relatedTypes;
    }
}
