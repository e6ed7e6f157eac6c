package com.ixtalin.ical;

import io.micronaut.context.AbstractInitializableBeanDefinition;
import io.micronaut.context.BeanContext;
import io.micronaut.context.BeanResolutionContext;
import io.micronaut.core.annotation.AnnotationUtil;
import io.micronaut.core.annotation.Generated;
import io.micronaut.core.type.Argument;
import io.micronaut.inject.BeanDefinition;
import io.micronaut.inject.BeanFactory;
import io.micronaut.inject.annotation.DefaultAnnotationMetadata;

import java.util.Collections;
import java.util.Optional;

@Generated
class $ExportCalendarService$Definition extends AbstractInitializableBeanDefinition<ExportCalendarService> implements BeanFactory<ExportCalendarService> {
   private static final AbstractInitializableBeanDefinition.MethodOrFieldReference $CONSTRUCTOR;
   private static final AbstractInitializableBeanDefinition.MethodReference[] $INJECTION_METHODS;

   public ExportCalendarService build(BeanResolutionContext resolutionContext, BeanContext context, BeanDefinition<ExportCalendarService> definition) {
      ExportCalendarService bean = new ExportCalendarService();
      return (ExportCalendarService)this.injectBean(resolutionContext, context, bean);
   }

   protected Object injectBean(BeanResolutionContext resolutionContext, BeanContext context, Object bean) {
      ((ExportCalendarService)bean).setIcalBuilder((ICALBuilderService)super.getBeanForMethodArgument(resolutionContext, context, 0, 0, null));
      return super.injectBean(resolutionContext, context, bean);
   }

   public $ExportCalendarService$Definition() {
      this(ExportCalendarService.class, $CONSTRUCTOR);
   }

   protected $ExportCalendarService$Definition(Class beanType, AbstractInitializableBeanDefinition.MethodOrFieldReference constructor) {
      super(beanType, constructor, $ExportCalendarService$Definition$Reference.$ANNOTATION_METADATA, $INJECTION_METHODS, null, null, null, Optional.empty(), false, false, false, false, false, false, false, false);
   }

   static {
      $CONSTRUCTOR = new AbstractInitializableBeanDefinition.MethodReference(ExportCalendarService.class, "<init>", null, null, false);
      $INJECTION_METHODS = new AbstractInitializableBeanDefinition.MethodReference[]{new AbstractInitializableBeanDefinition.MethodReference(ExportCalendarService.class, "setIcalBuilder", new Argument[]{Argument.of(ICALBuilderService.class, "icalBuilder", new DefaultAnnotationMetadata((java.util.Map) AnnotationUtil.mapOf("javax.inject.Inject", Collections.EMPTY_MAP), Collections.EMPTY_MAP, Collections.EMPTY_MAP, (java.util.Map) AnnotationUtil.mapOf("javax.inject.Inject", Collections.EMPTY_MAP), Collections.EMPTY_MAP, false, true), null)}, null, false)};
   }
}
