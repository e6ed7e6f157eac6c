package standin.jirahost;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * What the host reads from the plugin's atlassian-plugin.xml: its version and the modules it mounts.
 */
final class PluginDescriptor {

    record Servlet(String key, String className, String urlPattern) { }

    record ServletFilter(String key, String className, String location, int weight) { }

    record Rest(String key, String path, String version, List<String> packages) { }

    record Action(String className, String alias, Map<String, String> views) { }

    record WebItem(String key, String section, String label, String link, String conditionClass) { }

    String version;
    final List<Servlet> servlets = new ArrayList<>();
    final List<ServletFilter> filters = new ArrayList<>();
    final List<Rest> rests = new ArrayList<>();
    final List<Action> actions = new ArrayList<>();
    final List<WebItem> webItems = new ArrayList<>();

    static PluginDescriptor read(InputStream xml) throws Exception {
        Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xml);
        Element root = document.getDocumentElement();
        PluginDescriptor descriptor = new PluginDescriptor();
        descriptor.version = text(child(child(root, "plugin-info"), "version"));
        for (Element servlet : children(root, "servlet")) {
            // Only the first url-pattern of each servlet is kept here, while Atlassian servlet
            // modules accept several url-pattern elements.
            descriptor.servlets.add(new Servlet(servlet.getAttribute("key"), servlet.getAttribute("class"),
                    text(child(servlet, "url-pattern"))));
        }
        for (Element filter : children(root, "servlet-filter")) {
            descriptor.filters.add(new ServletFilter(filter.getAttribute("key"), filter.getAttribute("class"),
                    filter.getAttribute("location"), Integer.parseInt(filter.getAttribute("weight").isEmpty() ? "100" : filter.getAttribute("weight"))));
        }
        for (Element rest : children(root, "rest")) {
            List<String> packages = new ArrayList<>();
            children(rest, "package").forEach(pkg -> packages.add(text(pkg)));
            descriptor.rests.add(new Rest(rest.getAttribute("key"), rest.getAttribute("path"), rest.getAttribute("version"), packages));
        }
        for (Element webwork : children(root, "webwork1")) {
            for (Element action : children(child(webwork, "actions"), "action")) {
                Map<String, String> views = new LinkedHashMap<>();
                children(action, "view").forEach(view -> views.put(view.getAttribute("name"), text(view)));
                descriptor.actions.add(new Action(action.getAttribute("name"), action.getAttribute("alias"), views));
            }
        }
        for (Element item : children(root, "web-item")) {
            // Only one top-level condition is read, and its invert attribute and any nested
            // conditions element are ignored, unlike Atlassian web items, which combine conditions
            // and honour invert.
            Element condition = child(item, "condition");
            descriptor.webItems.add(new WebItem(item.getAttribute("key"), item.getAttribute("section"),
                    text(child(item, "label")), text(child(item, "link")),
                    condition == null ? null : condition.getAttribute("class")));
        }
        return descriptor;
    }

    private static List<Element> children(Element parent, String name) {
        List<Element> found = new ArrayList<>();
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            if (node instanceof Element && name.equals(node.getNodeName())) {
                found.add((Element) node);
            }
        }
        return found;
    }

    private static Element child(Element parent, String name) {
        List<Element> found = children(parent, name);
        return found.isEmpty() ? null : found.get(0);
    }

    private static String text(Element element) {
        return element == null ? null : element.getTextContent().trim();
    }
}
