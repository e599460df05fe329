/*
 * Stands in for the host identity server that loads the adapter: one short example that does the
 * host's part (admin configuration, logins, authentication API requests, the end of the
 * transaction, the Test Connection button) with the real adapter classes, and no more.
 */
package com.teltatec.stubs.host;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.teltatec.adapters.iddataweb.IDDataWebIdpAdapter;
import com.teltatec.adapters.iddataweb.configuration.IdwAdapterConfiguration.ApiKeyField;
import com.teltatec.adapters.iddataweb.configuration.IdwAdapterConfiguration.ClientIDField;
import com.teltatec.adapters.iddataweb.configuration.IdwAdapterConfiguration.ClientSecretField;
import com.teltatec.adapters.iddataweb.configuration.IdwAdapterConfiguration.IdwBaseUrlField;
import com.teltatec.sdk.AuthnAdapterResponse;
import com.teltatec.stubs.idwapi.IdwApiServer;

import java.io.IOException;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.sourceid.saml20.adapter.AuthnAdapterException;
import org.sourceid.saml20.adapter.conf.Configuration;
import org.sourceid.saml20.adapter.gui.AdapterConfigurationGuiDescriptor;
import org.sourceid.saml20.adapter.gui.FieldDescriptor;
import org.sourceid.saml20.adapter.gui.TableDescriptor;
import org.sourceid.saml20.adapter.gui.validation.ValidationException;
import org.sourceid.saml20.adapter.idp.authn.IdpAuthnAdapterDescriptor;
import org.sourceid.util.log.AttributeMap;

public class Host {
    private static final String IN_PARAMETER = "com.teltatec.adapter.input.parameter.";
    private static final ObjectMapper JSON = new ObjectMapper();

    private final IDDataWebIdpAdapter adapter = new IDDataWebIdpAdapter();
    private final IdpAuthnAdapterDescriptor descriptor = adapter.getAdapterDescriptor();
    private final Configuration configuration = new Configuration();
    private Server server;

    public static void main(String[] args) throws Exception {
        Properties properties = new Properties();
        try (Reader reader = Files.newBufferedReader(Path.of(args.length > 0 ? args[0] : "stubs/host/example.properties"))) {
            properties.load(reader);
        }
        Host host = new Host();
        System.out.println("Adapter: " + host.descriptor.getName() + ", attribute contract "
                           + host.descriptor.getAttributeContract());
        host.adapter.getApiSpec().getStates()
            .forEach(state -> System.out.println("API state: " + state.getStatus() + " " + state.getActionIds()));

        List<String> problems = host.configure(properties);
        if (!problems.isEmpty()) {
            problems.forEach(problem -> System.err.println("Not configured: " + problem));
            System.exit(1);
        }
        String idwBaseUrl = IdwBaseUrlField.getIdwBaseUrl(host.configuration);
        new IdwApiServer(ClientIDField.getClientID(host.configuration), ClientSecretField.getClientSecret(host.configuration),
                         ApiKeyField.getApiKey(host.configuration)).start(URI.create(idwBaseUrl).getPort());
        String url = "http://127.0.0.1:" + host.start(Integer.parseInt(properties.getProperty("host.port", "8080")));
        System.out.println("IDW API replacement: " + idwBaseUrl);
        System.out.println("Login:            " + url + "/login?user=alice");
        System.out.println("Test Connection:  " + url + "/admin/test-connection");
        System.out.println("Logout:           " + url + "/logout");
    }

    /**
     * Fills the configuration from the properties as the admin screen would: a blank value takes
     * the field's default, then the field's checks run. Table rows are read from keys
     * "table.row.column". The adapter is configured only where no check failed.
     *
     * @return the failed checks, each by the field's name
     */
    public List<String> configure(Properties properties) {
        List<String> problems = new ArrayList<>();
        AdapterConfigurationGuiDescriptor gui = descriptor.getGuiDescriptor();
        for (FieldDescriptor field : gui.getFields()) {
            configuration.setFieldValue(field.getName(), valueOf(field, properties.getProperty(field.getName()), problems));
        }
        for (TableDescriptor table : gui.getTables()) {
            TreeSet<String> rowNumbers = new TreeSet<>();
            properties.stringPropertyNames().stream().filter(key -> key.startsWith(table.getName() + "."))
                .forEach(key -> rowNumbers.add(key.split("\\.")[1]));
            for (String rowNumber : rowNumbers) {
                Configuration.Row row = configuration.getTable(table.getName()).addRow();
                for (FieldDescriptor field : table.getRowFields()) {
                    String key = table.getName() + "." + rowNumber + "." + field.getName();
                    row.setFieldValue(field.getName(), valueOf(field, properties.getProperty(key), problems));
                }
            }
        }
        if (problems.isEmpty()) {
            adapter.configure(configuration);
        }
        return problems;
    }

    private static String valueOf(FieldDescriptor field, String value, List<String> problems) {
        String filled = value == null || value.isBlank() ? field.getDefaultValue() : value.trim();
        try {
            field.validate(filled);
        } catch (ValidationException e) {
            problems.add(field.getName() + ": " + e.getMessage());
        }
        return filled;
    }

    /** Serves the host on 127.0.0.1 (port 0 takes a free one) and returns the port. */
    public int start(int port) throws Exception {
        server = new Server(new InetSocketAddress("127.0.0.1", port));
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        context.addServlet(new ServletHolder(new HostServlet()), "/*");
        server.setHandler(context);
        server.start();
        return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    public void stop() throws Exception {
        server.stop();
    }

    private class HostServlet extends HttpServlet {
        @Override
        protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            try {
                switch (req.getPathInfo()) {
                    case "/login" -> login(req, resp);
                    case "/admin/test-connection" -> testConnection(req, resp);
                    case "/logout" -> resp.getWriter().println("Logged out: " + adapter.logoutAuthN(Map.of(), req, resp, null));
                    default -> resp.sendError(HttpServletResponse.SC_NOT_FOUND);
                }
            } catch (AuthnAdapterException e) {
                throw new IOException(e);
            }
        }

        /**
         * The user id comes as an earlier adapter in the chain would hand it, here the "user"
         * parameter; "chained.NAME" parameters are its chained attributes.
         */
        private void login(HttpServletRequest req, HttpServletResponse resp) throws IOException, AuthnAdapterException {
            Map<String, Object> chainedAttributes = new HashMap<>();
            req.getParameterMap().forEach((name, values) -> {
                if (name.startsWith("chained.")) {
                    chainedAttributes.put(name.substring("chained.".length()), values[0]);
                }
            });
            Map<String, Object> inParameters = new HashMap<>();
            inParameters.put(IN_PARAMETER + "userid", req.getParameter("user"));
            inParameters.put(IN_PARAMETER + "chained.attributes", chainedAttributes);
            inParameters.put(IN_PARAMETER + "resume.path",
                             req.getRequestURI() + (req.getQueryString() == null ? "" : "?" + req.getQueryString()));

            AuthnAdapterResponse response = adapter.lookupAuthN(req, resp, inParameters);
            if (response.getAuthnStatus() == AuthnAdapterResponse.AUTHN_STATUS.IN_PROGRESS) {
                return;
            }
            Map<String, Object> result = new HashMap<>();
            result.put("status", response.getAuthnStatus());
            if (response.getAuthnStatus() == AuthnAdapterResponse.AUTHN_STATUS.SUCCESS) {
                result.put("attributes", response.getAttributeMap());
            } else {
                resp.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
            }
            resp.setContentType("application/json");
            resp.getWriter().write(JSON.writeValueAsString(result));
            if (response.getAuthnStatus() == AuthnAdapterResponse.AUTHN_STATUS.SUCCESS) {
                adapter.onTransactionComplete(req, resp, response.getAttributeMap(), new AttributeMap());
            }
        }

        /** Runs the descriptor's action as the admin screen's button does; parameters stand for edited fields. */
        private void testConnection(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            Configuration edited = new Configuration();
            for (FieldDescriptor field : descriptor.getGuiDescriptor().getFields()) {
                String value = req.getParameter(field.getName());
                edited.setFieldValue(field.getName(), value != null ? value : configuration.getFieldValue(field.getName()));
            }
            resp.setContentType("text/plain");
            resp.getWriter().println(descriptor.getGuiDescriptor().getActions().get(0).getAction().actionInvoked(edited));
        }
    }
}
