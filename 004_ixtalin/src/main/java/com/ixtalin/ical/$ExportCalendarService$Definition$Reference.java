package com.ixtalin.ical;

import io.micronaut.context.AbstractInitializableBeanDefinitionReference;
import io.micronaut.core.annotation.AnnotationClassValue;
import io.micronaut.core.annotation.AnnotationMetadata;
import io.micronaut.core.annotation.AnnotationUtil;
import io.micronaut.core.annotation.Generated;
import io.micronaut.inject.BeanDefinition;
import io.micronaut.inject.annotation.DefaultAnnotationMetadata;

import java.util.Collections;

import javax.inject.Inject;

import org.codehaus.groovy.transform.GroovyASTTransformationClass;

@Generated(
   service = "io.micronaut.inject.BeanDefinitionReference"
)
public final class $ExportCalendarService$Definition$Reference extends AbstractInitializableBeanDefinitionReference {
   public static final AnnotationMetadata $ANNOTATION_METADATA;

   static AnnotationClassValue $micronaut_load_class_value_0() {
      try {
         return new AnnotationClassValue(GroovyASTTransformationClass.class);
      } catch (Throwable e) {
         return new AnnotationClassValue("org.codehaus.groovy.transform.GroovyASTTransformationClass");
      }
   }

   static AnnotationClassValue $micronaut_load_class_value_1() {
      try {
         return new AnnotationClassValue(Inject.class);
      } catch (Throwable e) {
         return new AnnotationClassValue("javax.inject.Inject");
      }
   }

   public $ExportCalendarService$Definition$Reference() {
      super("com.ixtalin.ical.ExportCalendarService", "com.ixtalin.ical.$ExportCalendarService$Definition", $ANNOTATION_METADATA, false, false, false, false, false, false, false, false);
   }

   public BeanDefinition load() {
      return new $ExportCalendarService$Definition();
   }

   public Class getBeanDefinitionType() {
      return $ExportCalendarService$Definition.class;
   }

   public Class getBeanType() {
      return ExportCalendarService.class;
   }

   static {
      DefaultAnnotationMetadata.registerAnnotationDefaults($micronaut_load_class_value_0(), AnnotationUtil.mapOf("classes", new Class[0], "value", new String[0]));
      DefaultAnnotationMetadata.registerAnnotationType($micronaut_load_class_value_1());
      $ANNOTATION_METADATA = new DefaultAnnotationMetadata(Collections.EMPTY_MAP, (java.util.Map) AnnotationUtil.mapOf("org.codehaus.groovy.transform.GroovyASTTransformationClass", AnnotationUtil.mapOf("value", new String[]{"org.codehaus.groovy.transform.sc.StaticCompileTransformation"})), (java.util.Map) AnnotationUtil.mapOf("org.codehaus.groovy.transform.GroovyASTTransformationClass", AnnotationUtil.mapOf("value", new String[]{"org.codehaus.groovy.transform.sc.StaticCompileTransformation"})), Collections.EMPTY_MAP, (java.util.Map) AnnotationUtil.mapOf("org.codehaus.groovy.transform.GroovyASTTransformationClass", AnnotationUtil.internListOf(new Object[]{"groovy.transform.CompileStatic"})), false, true);
   }
}
