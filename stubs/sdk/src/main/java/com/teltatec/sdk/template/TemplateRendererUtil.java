/*
 * Stand-in for the host server's SDK, written for local runs and tests: only what the adapter calls.
 */
package com.teltatec.sdk.template;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;

/** Renders a Velocity template found on the class path into the response. */
public final class TemplateRendererUtil {
    private static final VelocityEngine ENGINE = new VelocityEngine();

    static {
        ENGINE.setProperty("resource.loaders", "class");
        ENGINE.setProperty("resource.loader.class.class", ClasspathResourceLoader.class.getName());
        ENGINE.init();
    }

    private TemplateRendererUtil() {
    }

    public static void render(HttpServletRequest req, HttpServletResponse resp, String templateName,
                              Map<String, Object> params) throws TemplateRendererUtilException {
        try {
            resp.setContentType("text/html;charset=UTF-8");
            ENGINE.getTemplate(templateName, "UTF-8").merge(new VelocityContext(params), resp.getWriter());
        } catch (Exception e) {
            throw new TemplateRendererUtilException(e);
        }
    }
}
