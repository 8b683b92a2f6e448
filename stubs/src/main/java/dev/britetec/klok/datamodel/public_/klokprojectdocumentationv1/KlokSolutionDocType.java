package dev.britetec.klok.datamodel.public_.klokprojectdocumentationv1;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import java.util.List;

/**
 * Stand-in for the solution document of the generated Klok data model (the maker's
 * library, which can't be had here): a plain bean with the members the plugin calls; Jackson
 * writes its fields.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class KlokSolutionDocType {

    private String solutionKey;
    private Integer solutionNumber;
    private String tenantShortCode;
    private String name;
    private String slug;
    private String informationDomain;
    private String businessContext;
    private String serviceLevelRequirements;
    private String dataModelContext;
    private String hldPath;
    private String hldMarkdown;
    private List<String> routeIds;
    private KlokSolutionDeclaredInType declaredIn;

    public void setSolutionKey(String solutionKey) {
        this.solutionKey = solutionKey;
    }

    public void setSolutionNumber(Integer solutionNumber) {
        this.solutionNumber = solutionNumber;
    }

    public void setTenantShortCode(String tenantShortCode) {
        this.tenantShortCode = tenantShortCode;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSlug(String slug) {
        this.slug = slug;
    }

    public void setInformationDomain(String informationDomain) {
        this.informationDomain = informationDomain;
    }

    public void setBusinessContext(String businessContext) {
        this.businessContext = businessContext;
    }

    public void setServiceLevelRequirements(String serviceLevelRequirements) {
        this.serviceLevelRequirements = serviceLevelRequirements;
    }

    public void setDataModelContext(String dataModelContext) {
        this.dataModelContext = dataModelContext;
    }

    public void setHldPath(String hldPath) {
        this.hldPath = hldPath;
    }

    public void setHldMarkdown(String hldMarkdown) {
        this.hldMarkdown = hldMarkdown;
    }

    public void setRouteIds(List<String> routeIds) {
        this.routeIds = routeIds;
    }

    public void setDeclaredIn(KlokSolutionDeclaredInType declaredIn) {
        this.declaredIn = declaredIn;
    }
}
