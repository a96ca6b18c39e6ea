package com.valnelia.app;

import java.nio.file.Path;

import javax.net.ssl.SSLContext;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

import server.ContentServer;

/**
 * Robolectric as the app's host, for the start and the tests: before any Application is made, it
 * starts the content server's replacement (stubs/server) once per JVM and points the SDK (the
 * daram.baseUrl property) and the JVM's trust store at it. This class and the server's package
 * are shared with the sandbox, so code in it reaches the same server through SERVER.
 */
public class HostRunner extends RobolectricTestRunner {
    public static final ContentServer SERVER = startServer();

    public HostRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquireClass(HostRunner.class)
                .doNotAcquirePackage("server.")
                .build();
    }

    private static ContentServer startServer() {
        try {
            ContentServer server = ContentServer.start(0, Path.of("stubs/server/data"));
            Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
            System.setProperty("daram.baseUrl", server.baseUrl());
            System.setProperty("javax.net.ssl.trustStore", server.trustStore().toString());
            System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
            // The JDK's TLS sets up its key-exchange groups once: here, before Robolectric puts
            // Conscrypt first among the providers, whose EC parameters the JDK can't use.
            SSLContext.getDefault().createSSLEngine();
            return server;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
