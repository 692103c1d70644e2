package wang.ramboll.extend.request.limit.example;

/**
 * The limit response when default-limit-return-class names this class.
 */
public class ExampleLimitReturn {

    public String getReason() {
        return "Too many requests, try again later.";
    }
}
