/*
 * Integration tests that start the example application on a free port with chosen limit
 * properties, then check responses to real HTTP posts. Each test opens its own context in
 * try-with-resources, so every test starts from fresh limit counts. The expected strings cover the
 * default limit body, a configured code and message, a custom class, a bean, package-scanning
 * choices and a failed start-up.
 */
package wang.ramboll.extend.request.limit.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.junit.jupiter.api.Test;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.web.context.WebServerApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.web.client.RestTemplate;

import wang.ramboll.extend.basic.exception.ExtendRuntimeException;

/**
 * Boots the example application, then sends requests over HTTP.
 */
class RequestLimitTest {

    /**
     * Default limit body expected when no return property is set.
     */
    private static final String LIMITED = "{\"code\":-1,\"message\":\"Request frequency limited.\"}";

    /**
     * Prefix for the starter's properties, passed to start as command-line arguments.
     */
    private static final String PREFIX = "--wang.ramboll.request.limit.";

    private final RestTemplate restTemplate = new RestTemplate();

    private ConfigurableApplicationContext start(String... args) {
        // Port 0 makes the embedded server bind any free port, which post reads back from the
        // running server.
        return new SpringApplicationBuilder(ExampleApplication.class).properties("server.port=0").run(args);
    }

    private String post(ConfigurableApplicationContext context, String path, String body) {
        int port = ((WebServerApplicationContext) context).getWebServer().getPort();
        // The posted String is the raw body, so it also becomes part of the interceptor's key.
        return restTemplate.postForObject("http://localhost:" + port + "/example/" + path, body, String.class);
    }

    @Test
    void repeatedRequestGetsConfiguredCodeAndMessage() {
        try (ConfigurableApplicationContext context = start(PREFIX + "default-limit-return-code=429", PREFIX + "default-limit-return-message=Slow down")) {
            assertEquals("received a", post(context, "once", "a"));
            // Same address, path and body give the same key, so the second post receives the
            // configured code and message.
            assertEquals("{\"code\":429,\"message\":\"Slow down\"}", post(context, "once", "a"));
        }
    }

    @Test
    void differentBodyIsAnotherKeyAndReachesController() {
        try (ConfigurableApplicationContext context = start()) {
            assertEquals("received a", post(context, "once", "a"));
            // The bodies differ, so each post has its own key and both reach the controller.
            assertEquals("received b", post(context, "once", "b"));
        }
    }

    @Test
    void requestPassesAgainAfterDelay() throws InterruptedException {
        try (ConfigurableApplicationContext context = start()) {
            assertEquals("received a", post(context, "once", "a"));
            assertEquals(LIMITED, post(context, "once", "a"));
            // Waits just past the two-second delay of /once, so the key's window has ended before
            // the third post.
            Thread.sleep(2100);
            assertEquals("received a", post(context, "once", "a"));
        }
    }

    @Test
    void callsInFlightBeyondMaxTimesAreRefusedUntilOneCompletes() throws Exception {
        try (ConfigurableApplicationContext context = start()) {
            // Posts once with a body the later calls do not use, so it does not count against
            // their key.
            post(context, "once", "warm-up");
            List<Callable<String>> calls = Collections.nCopies(3, () -> post(context, "slow", "x"));
            long refused = 0;
            for (Future<String> call : Executors.newFixedThreadPool(3).invokeAll(calls)) {
                refused += LIMITED.equals(call.get()) ? 1 : 0;
            }
            // Three overlapping calls against maxTimes 2: exactly one is expected to get the limit
            // body.
            assertEquals(1, refused);
            // Once the concurrent calls have finished, a fresh call is expected to pass again,
            // well inside the ten-second delay.
            assertEquals("received x", post(context, "slow", "x"));
        }
    }

    @Test
    void returnClassInstanceIsTheResponse() {
        try (ConfigurableApplicationContext context = start(PREFIX + "default-limit-return-class=" + ExampleLimitReturn.class.getName())) {
            post(context, "once", "a");
            // The named class's single getter becomes the only JSON property of the limit body.
            assertEquals("{\"reason\":\"Too many requests, try again later.\"}", post(context, "once", "a"));
        }
    }

    @Test
    void returnBeanIsTheResponse() {
        try (ConfigurableApplicationContext context = start(PREFIX + "use-fail-return-bean=true")) {
            post(context, "once", "a");
            // The bean declared in ExampleApplication is written instead of the default body.
            assertEquals("{\"message\":\"Limited by the example bean.\"}", post(context, "once", "a"));
        }
    }

    @Test
    void blankControllerPackagesLimitsNothing() {
        try (ConfigurableApplicationContext context = start(PREFIX + "controller-packages=")) {
            assertEquals("received a", post(context, "once", "a"));
            // With an empty package list no endpoint is limited, so identical posts both pass.
            assertEquals("received a", post(context, "once", "a"));
        }
    }

    @Test
    void commaAndSpaceListScansEveryPackage() {
        // The list joins a package with no controllers and the example package by comma and space,
        // and the example's limit still applies.
        try (ConfigurableApplicationContext context = start(PREFIX + "controller-packages=wang.ramboll.extend.data, wang.ramboll.extend.request.limit.example")) {
            post(context, "once", "a");
            assertEquals(LIMITED, post(context, "once", "a"));
        }
    }

    @Test
    void returnClassWithoutNoArgConstructorFailsStartUp() {
        Exception e = assertThrows(Exception.class, () -> start(PREFIX + "default-limit-return-class=java.lang.Integer"));
        // Integer has no no-arg constructor, so start-up fails, and an ExtendRuntimeException must
        // appear somewhere in the cause chain.
        assertTrue(ExceptionUtils.indexOfType(e, ExtendRuntimeException.class) >= 0);
    }
}
