package dev.britetec.framework.gradle.documentation;

import java.util.ArrayList;
import java.util.List;

import org.gradle.api.DefaultTask;

import spoon.Launcher;
import spoon.reflect.CtModel;
import spoon.reflect.declaration.CtClass;
import spoon.reflect.reference.CtTypeReference;
import spoon.reflect.visitor.filter.TypeFilter;

/**
 * Gathers base information for documentation generation.
 */
public abstract class GatherDocumentationBaseInfoTask extends DefaultTask {

    public static final String TASK_NAME = "gatherDocumentationBaseInfo";
    public static final String TASK_DESCRIPTION = "Gathers base information for documentation generation.";
    public static final String TASK_GROUP = "klokDocs";

    List<String> klokOnrampClasses = new ArrayList<>();
    List<String> klokOfframpClasses = new ArrayList<>();
    List<String> plainCamelRoutebuilder = new ArrayList<>();

    public GatherDocumentationBaseInfoTask() {
        setDescription(TASK_DESCRIPTION);
        setGroup(TASK_GROUP);
    }

    /**
     * Scans src/main/java of the project's folder, whatever the working directory. Each class
     * is checked against both its interfaces and its superclass, so one class can be recorded more
     * than once.
     */
    public void scanCode() {
        Launcher launcher = new Launcher();
        launcher.addInputResource(getProject().file("src/main/java").getAbsolutePath());

        // Process the source code
        launcher.buildModel();
        launcher.getFactory();

        CtModel model = launcher.getModel();


        // Categorize each class by its superinterfaces and superclass
        model.getElements(new TypeFilter<CtClass<?>>(CtClass.class)).forEach(cls -> {
            // Check superinterfaces
            cls.getSuperInterfaces().forEach(si -> categorizeClass(si, cls));

            // Check superclass
            CtTypeReference<?> superclass = cls.getSuperclass();
            // Spoon gives null here when a class has no explicit superclass.
            if (superclass != null ) {
                categorizeClass(superclass, cls);
            }

        });
    }

    /**
     * Matches on the exact qualified name only, so classes that extend a matching base indirectly
     * are not caught. On a match, the child and every generic type argument of the parent are
     * appended, and duplicates are kept.
     */
    void categorizeClass(CtTypeReference<?> parent, CtClass<?> child) {

        List<String> targetBases = List.of(
                "dev.britetec.framework.patterns",
                "com.example.MyBaseB");

        if (targetBases.contains(parent.getQualifiedName())) {
            klokOfframpClasses.add(child.getQualifiedName());
            parent.getActualTypeArguments().forEach(arg -> klokOfframpClasses.add(arg.getQualifiedName()));
        }

    }

}
