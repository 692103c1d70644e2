/*
 * Runs once per request and, except for form and multipart content, replaces the request with a
 * wrapper that reads the whole body into memory before the chain continues. Each later
 * getInputStream call on the wrapper returns a fresh stream over the same bytes, so reading the
 * body in one place does not leave it empty for the next reader.
 */
package wang.ramboll.extend.request.limit.filter;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ReadListener;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

import org.springframework.http.MediaType;
import org.springframework.util.StreamUtils;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Keeps the request body so that it can be read twice: by the interceptor, then by the controller.
 * Form and multipart requests pass unwrapped, so their parameters stay with the controller.
 */
public class ServletRequestFilter extends OncePerRequestFilter {

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain) throws ServletException, IOException {
        String contentType = request.getContentType();
        // A null content type counts as non-form, so such a request is still wrapped; startsWith
        // lets parameters such as a charset follow the media type.
        boolean form = contentType != null && (contentType.startsWith(MediaType.APPLICATION_FORM_URLENCODED_VALUE) || contentType.startsWith("multipart/"));
        filterChain.doFilter(form ? request : new BodyCachingRequest(request), response);
    }

    private static class BodyCachingRequest extends HttpServletRequestWrapper {

        private final byte[] body;

        BodyCachingRequest(HttpServletRequest request) throws IOException {
            super(request);
            // The entire body is read here, at construction, so its size is bounded only by
            // available memory.
            body = StreamUtils.copyToByteArray(request.getInputStream());
        }

        @Override
        public ServletInputStream getInputStream() {
            // A new ByteArrayInputStream on each call starts every reader at the first byte.
            ByteArrayInputStream in = new ByteArrayInputStream(body);
            return new ServletInputStream() {
                @Override
                public boolean isFinished() {
                    // Finished once this stream's copy of the bytes is used up.
                    return in.available() == 0;
                }

                @Override
                public boolean isReady() {
                    return true;
                }

                @Override
                public void setReadListener(ReadListener readListener) {
                    // Non-blocking reading is not offered; registering a listener throws.
                    throw new UnsupportedOperationException();
                }

                @Override
                public int read() {
                    return in.read();
                }
            };
        }
    }
}
