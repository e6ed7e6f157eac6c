package com.ixtalin;

import io.micronaut.context.AbstractInitializableBeanDefinitionReference;
import io.micronaut.core.annotation.AnnotationClassValue;
import io.micronaut.core.annotation.AnnotationMetadata;
import io.micronaut.core.annotation.AnnotationUtil;
import io.micronaut.core.annotation.Generated;
import io.micronaut.inject.BeanDefinition;
import io.micronaut.inject.annotation.DefaultAnnotationMetadata;

import java.util.Collections;

/**
 * Reference for {@link com.ixtalin.PersonAuthority}.
 *
 * @see com.ixtalin.PersonAuthority
 */
@Generated(
        service = "io.micronaut.inject.BeanDefinitionReference"
)
public final class $PersonAuthority$Definition$Reference extends AbstractInitializableBeanDefinitionReference {
    public static final AnnotationMetadata $ANNOTATION_METADATA;

    static AnnotationClassValue loadEntityClassValue() {
        try {
            return new AnnotationClassValue(grails.gorm.annotation.Entity.class);
        } catch (Throwable e) {
            return new AnnotationClassValue("grails.gorm.annotation.Entity");
        }
    }

    static AnnotationClassValue loadGroovyASTTransformationClassValue() {
        try {
            return new AnnotationClassValue(org.codehaus.groovy.transform.GroovyASTTransformationClass.class);
        } catch (Throwable e) {
            return new AnnotationClassValue("org.codehaus.groovy.transform.GroovyASTTransformationClass");
        }
    }

    static AnnotationClassValue loadTraitClassValue() {
        try {
            return new AnnotationClassValue(groovy.transform.Trait.class);
        } catch (Throwable e) {
            return new AnnotationClassValue("groovy.transform.Trait");
        }
    }

    static AnnotationClassValue loadInjectClassValue() {
        try {
            return new AnnotationClassValue(javax.inject.Inject.class);
        } catch (Throwable e) {
            return new AnnotationClassValue("javax.inject.Inject");
        }
    }

    public $PersonAuthority$Definition$Reference() {
        super("com.ixtalin.PersonAuthority", "com.ixtalin.$PersonAuthority$Definition", $ANNOTATION_METADATA, false, false, false, false, false, false, false, false);
    }

    public BeanDefinition load() {
        return new $PersonAuthority$Definition();
    }

    public Class getBeanDefinitionType() {
        return $PersonAuthority$Definition.class;
    }

    public Class getBeanType() {
        return PersonAuthority.class;
    }

    static {
        DefaultAnnotationMetadata.registerAnnotationType(loadEntityClassValue());
        DefaultAnnotationMetadata.registerAnnotationDefaults(loadGroovyASTTransformationClassValue(), AnnotationUtil.mapOf(new Object[]{"classes", new Class[0], "value", new String[0]}));
        DefaultAnnotationMetadata.registerAnnotationType(loadTraitClassValue());
        DefaultAnnotationMetadata.registerAnnotationType(loadInjectClassValue());
        $ANNOTATION_METADATA = new DefaultAnnotationMetadata(
            (java.util.Map) AnnotationUtil.mapOf("grails.gorm.annotation.Entity", Collections.EMPTY_MAP),
                (java.util.Map) AnnotationUtil.mapOf("org.codehaus.groovy.transform.GroovyASTTransformationClass", AnnotationUtil.mapOf("value", new String[]{"org.grails.compiler.gorm.GormEntityTransformation"})),
                (java.util.Map) AnnotationUtil.mapOf("org.codehaus.groovy.transform.GroovyASTTransformationClass", AnnotationUtil.mapOf("value", new String[]{"org.grails.compiler.gorm.GormEntityTransformation"})), (java.util.Map) AnnotationUtil.mapOf("grails.gorm.annotation.Entity", Collections.EMPTY_MAP),
                (java.util.Map) AnnotationUtil.mapOf("org.codehaus.groovy.transform.GroovyASTTransformationClass", AnnotationUtil.internListOf("grails.gorm.annotation.Entity")), false, true
        );
    }
}
