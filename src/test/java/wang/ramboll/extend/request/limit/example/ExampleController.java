/*
 * Example REST endpoints under /example, each echoing the posted body and each marked with a
 * request limit for the tests to exercise.
 */
package wang.ramboll.extend.request.limit.example;

import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import wang.ramboll.extend.request.limit.annotation.RequestFrequencyLimit;

@RestController
@RequestMapping("/example")
public class ExampleController {

    /**
     * With maxTimes 1 and a two-second delay, a second identical post inside that window gets the
     * limit response instead of the echo.
     */
    @RequestFrequencyLimit(delay = 2000, maxTimes = 1)
    @PostMapping("/once")
    public String once(@RequestBody String body) {
        return "received " + body;
    }

    /**
     * Takes a second, so that calls made at once overlap.
     */
    @RequestFrequencyLimit(delay = 10000, maxTimes = 2)
    @PostMapping("/slow")
    public String slow(@RequestBody String body) throws InterruptedException {
        Thread.sleep(1000);
        return "received " + body;
    }
}
