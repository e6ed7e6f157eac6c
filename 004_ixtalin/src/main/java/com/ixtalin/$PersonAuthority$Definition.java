package com.ixtalin;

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
import java.util.Map;
import java.util.Optional;

/**
 * The bean definition for bean {@link com.ixtalin.PersonAuthority}.
 *
 */
@Generated
class $PersonAuthority$Definition extends AbstractInitializableBeanDefinition<PersonAuthority> implements BeanFactory<PersonAuthority> {

/**
 * Predefined field references by the Micronaut framework.
 *
 */
private static final AbstractInitializableBeanDefinition.MethodOrFieldReference $CONSTRUCTOR;
private static final AbstractInitializableBeanDefinition.MethodReference[] $INJECTION_METHODS = {
new AbstractInitializableBeanDefinition.MethodReference(
com.ixtalin.PersonAuthority.class, "setPropService", new Argument[]{
Argument.of(com.ixtalin.PropService.class, "propService", new DefaultAnnotationMetadata(
(java.util.Map) AnnotationUtil.mapOf("javax.inject.Inject", Collections.EMPTY_MAP),
        Collections.EMPTY_MAP,
        Collections.EMPTY_MAP,
        (java.util.Map) AnnotationUtil.mapOf("javax.inject.Inject", Collections.EMPTY_MAP),
        Collections.EMPTY_MAP, false, true), null)
                                                }, null, false)
};
private static final Map $TYPE_ARGUMENTS = AnnotationUtil.mapOf("com.ixtalin.PersonAuthority", null, "com.ixtalin.tenant.MultiTenant", new Argument[]{Argument.of(PersonAuthority.class, "")
                                }, "grails.gorm.Entity", new Argument[]{Argument.of(Object.class, "")
                                }, "grails.gorm.MultiTenant", new Argument[]{Argument.of(Object.class, "")
                                });

static {
$CONSTRUCTOR = new AbstractInitializableBeanDefinition.MethodReference(
com.ixtalin.PersonAuthority.class, "<init>", null, null, false);
}

public PersonAuthority build(BeanResolutionContext $resolutionContext, BeanContext $context, BeanDefinition<PersonAuthority> $definition) {
return (PersonAuthority) injectBean($resolutionContext, $context, new com.ixtalin.PersonAuthority());
}

@Override
protected Object injectBean(BeanResolutionContext $resolutionContext, BeanContext context, Object bean) {
((com.ixtalin.PersonAuthority) bean).setPropService(
(com.ixtalin.PropService) super.getBeanForMethodArgument($resolutionContext, context, 0, 0, null)
);

return super.injectBean($resolutionContext, context, bean);
}

/**
 * The default constructor.
 *
 */
public $PersonAuthority$Definition() {
this( com.ixtalin.PersonAuthority.class, $CONSTRUCTOR);
}

/**
 * Creates a new bean definition.
 *
 * @param beanType The bean type
 * @param constructor The constructor reference
 */
protected $PersonAuthority$Definition(Class beanType, MethodOrFieldReference constructor) {
super(beanType, constructor, $PersonAuthority$Definition$Reference.$ANNOTATION_METADATA, $INJECTION_METHODS, null, null, null, $TYPE_ARGUMENTS, Optional.empty(), false, false, false, false, false, false, false, false);
}

}
