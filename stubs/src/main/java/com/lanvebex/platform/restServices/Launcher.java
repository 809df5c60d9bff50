// Stand-in for the platform's web container: starts embedded Jetty on localhost and deploys each
// modeler application that is in the build at its @ApplicationPath with Jersey's servlet container,
// after loading the kernel stand-in's seed data (system property "seed", default stubs/seed-data.txt).
// As on the platform, a listed service class without its own @Path serves at the application's root.
package com.lanvebex.platform.restServices;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.server.model.Resource;
import org.glassfish.jersey.servlet.ServletContainer;

import jakarta.ws.rs.ApplicationPath;
import jakarta.ws.rs.Path;

public class Launcher
{
    static final String[] APPLICATIONS = {
        "com.lanvebex.plm.config.as_stream.webservices.impl.services.ConfigAsStreamWebServices",
        "com.lanvebex.plm.config.checkers.webservices.impl.ConfigCheckerWebServicesModeler",
        "com.lanvebex.plm.config.webservices.ConfigWebServicesModeler",
        "com.lanvebex.plm.configrevision.webservices.ConfigRevisionWebServicesModeler",
        "com.lanvebex.plm.configxrevision.webservices.ConfigXRevisionWebServicesModeler" };

    public static void main(String[] args) throws Exception {
        matrix.db.Database.load(java.nio.file.Path.of(System.getProperty("seed", "stubs/seed-data.txt")));
        Server server = start(Integer.getInteger("port", 8080));
        server.join();
    }

    public static Server start(int port) throws Exception {
        Server server = new Server(new java.net.InetSocketAddress("localhost", port));
        ServletContextHandler handler = new ServletContextHandler();
        for (String name : APPLICATIONS) {
            Class<?> application;
            try {
                application = Class.forName(name);
            } catch (ClassNotFoundException e) {
                System.out.println("not in the build: " + name);
                continue;
            }
            ResourceConfig config = new ResourceConfig();
            for (Class<?> service : ((ModelerBase) application.getDeclaredConstructor().newInstance()).getServices()) {
                if (service.isAnnotationPresent(Path.class))
                    config.register(service);
                else
                    config.registerResources(Resource.builder(service).path("/").build());
            }
            String path = application.getAnnotation(ApplicationPath.class).value();
            handler.addServlet(new ServletHolder(new ServletContainer(config)), path + "/*");
            System.out.println("deployed " + name + " at " + path);
        }
        server.setHandler(handler);
        server.start();
        return server;
    }
}
