/*
 * Templates see only the caller's entries, while Atlassian's renderer also adds its own default
 * context objects.
 */
package standin.atlassian;

import com.atlassian.templaterenderer.TemplateRenderer;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;
import java.util.Properties;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.RuntimeConstants;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;

/**
 * Stand-in for Atlassian's template renderer: renders the plugin's Velocity views from the class path.
 */
public class VelocityTemplateRenderer implements TemplateRenderer {

    private final VelocityEngine engine;

    public VelocityTemplateRenderer() {
        Properties properties = new Properties();
        properties.setProperty(RuntimeConstants.RESOURCE_LOADERS, "classpath");
        properties.setProperty("resource.loader.classpath.class", ClasspathResourceLoader.class.getName());
        engine = new VelocityEngine(properties);
        engine.init();
    }

    @Override
    public void render(String templateName, Map<String, Object> context, Writer writer) throws IOException {
        Template template = engine.getTemplate(templateName, "UTF-8");
        template.merge(new VelocityContext(context), writer);
        writer.flush();
    }
}
