package wang.ramboll.extend.request.limit.example;

import java.util.Collections;
import java.util.Map;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;

/**
 * Example application: the user's part of the request-limit starter.
 */
@SpringBootApplication
public class ExampleApplication {

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    /**
     * The limit response when use-fail-return-bean is true.
     */
    @Bean(name = "wang.ramboll.request.limit.defaultLimitReturnBean")
    public Map<String, String> defaultLimitReturnBean() {
        return Collections.singletonMap("message", "Limited by the example bean.");
    }
}
