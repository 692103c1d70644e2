package wang.ramboll.extend.request.limit.interceptor;

public interface RequestFrequencyLimitWork {

    /**
     * @return false when the request is limited
     */
    boolean work(String unionContent, long delay, long maxTimes);

    /**
     * Called after a request that work let through has completed.
     */
    void cancelLimit(String unionContent, long maxTimes);
}
