/*
 * Immutable pair of a numeric code and a message sent to a limited client; JSON serialization
 * reads its two getters.
 */
package wang.ramboll.extend.request.limit.autoconfigure;

/**
 * 默认限流返回实体, written as {"code":…,"message":…}.
 */
public class DefaultLimitReturn {

    private final int code;

    private final String message;

    public DefaultLimitReturn(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
