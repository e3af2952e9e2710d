package jp.calvanor.photolibrary.controller.command;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.Flushable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.zip.GZIPInputStream;

/**
 * Simple API for HTTP connections
 */
public class HttpRequest {

    /**
     * Unchecked wrapper so IOExceptions can pass through the fluent methods. getCause is narrowed
     * to the wrapped IOException.
     */
    public static class HttpRequestException extends RuntimeException {

        public HttpRequestException(final IOException cause) {
            super(cause);
        }

        public IOException getIOCause() {
            return (IOException) super.getCause();
        }

        @Override
        public Throwable getCause() {
            return getIOCause();
        }
    }

    public static class CharsetWriter extends BufferedOutputStream {

        private final CharsetEncoder encoder;

        public CharsetWriter(OutputStream output, String charset, int size) {
            super(output, size);
            // A null or empty charset means UTF-8.
            encoder = Charset.forName(charsetOrDefault(charset)).newEncoder();
        }

        public CharsetWriter writeString(String text) throws IOException {
            // The encoder's backing array can be longer than the encoded text, so only bytes up to
            // limit() are written.
            final ByteBuffer bytes = encoder.encode(CharBuffer.wrap(text));
            super.write(bytes.array(), 0, bytes.limit());
            return this;
        }
    }

    /**
     * Flushes the resource if it is Flushable, then closes it. When closeOnCompletion is true, a
     * close failure is swallowed; otherwise it propagates.
     */
    protected static abstract class CloseableCallable<V> extends CallableTask<V> {

        private final Closeable resource;

        private final boolean closeOnCompletion;

        protected CloseableCallable(final Closeable resource, boolean closeOnCompletion) {
            this.resource = resource;
            this.closeOnCompletion = closeOnCompletion;
        }

        @Override
        protected void cleanup() throws IOException {
            if (resource instanceof Flushable) {
                ((Flushable) resource).flush();
            }
            if (closeOnCompletion)
                try {
                    resource.close();
                } catch (IOException ignored) {
                    // ignored
                }
            else
                resource.close();
        }
    }

    /**
     * IOExceptions are wrapped, HttpRequestException is rethrown, and any other throwable is
     * rethrown unchanged. cleanup always runs. Its IOException is thrown only if compute did not
     * throw an IO error, and in that case it replaces any other throwable.
     */
    protected static abstract class CallableTask<V> implements Callable<V> {

        protected abstract V compute() throws IOException;

        protected abstract void cleanup() throws IOException;

        @Override
        public V call() {
            boolean errorThrown = false;
            try {
                return compute();
            } catch (HttpRequestException e) {
                errorThrown = true;
                throw e;
            } catch (IOException e) {
                errorThrown = true;
                throw new HttpRequestException(e);
            } catch (Throwable t) {
                throw sneakyThrow(t);
            } finally {
                try {
                    cleanup();
                } catch (IOException e) {
                    if (!errorThrown) {
                        throw new HttpRequestException(e);
                    }
                }
            }
        }

        /**
         * The cast to T is erased, so a checked throwable is rethrown without being declared. The
         * return type only lets callers write "throw".
         */
        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
            // noinspection unchecked
            throw (T) t;
        }
    }

    public interface ProgressListener {

        /**
         * Default listener, so copyStream can report progress without null checks.
         */
        ProgressListener NO_OP = new ProgressListener() {
            public void onProgress(long transferred, long total) {
            }
        };

        void onProgress(long transferred, long total);
    }

    public interface ConnectionFactory {

        HttpURLConnection open(final URL url) throws IOException;

        HttpURLConnection openWithProxy(final URL url, Proxy proxy) throws IOException;

        ConnectionFactory DEFAULT = new ConnectionFactory() {
            public HttpURLConnection open(URL url) throws IOException {
                return (HttpURLConnection) url.openConnection();
            }

            public HttpURLConnection openWithProxy(URL url, Proxy proxy) throws IOException {
                return (HttpURLConnection) url.openConnection(proxy);
            }
        };

    }

    public static HttpRequest post(final CharSequence url) {
        return new HttpRequest(url, "POST");
    }

    private static String charsetOrDefault(String charset) {
        if (charset == null || charset.length() == 0) {
            charset = "UTF-8";
        }
        return charset;
    }

    private static final String[] EMPTY_HEADERS = new String[0];

    /**
     * Static, so it is shared by every request.
     */
    private static ConnectionFactory connectionFactory = ConnectionFactory.DEFAULT;

    private HttpURLConnection connection = null;

    private boolean closeQuietly = true;
    private boolean uncompress = false;

    private int bufferSize = 8192;

    /**
     * Passed to listeners as the total. It is never assigned in this class, so listeners receive
     * -1.
     */
    private long contentLength = -1;

    private long transferred = 0;

    private Proxy createProxy() {
        return new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, proxyPort));
    }

    /**
     * Also resets the progress listener to NO_OP. Setting writer to null makes repeated calls
     * return at once.
     */
    protected HttpRequest closeOutput() throws IOException {
        setProgressListener(null);
        if (writer == null) {
            return this;
        }
        if (multipart) {
            writer.writeString("\r\n--00content0boundary00--\r\n");
        }
        if (closeQuietly) {
            try {
                writer.close();
            } catch (IOException ignored) {
                // Ignored
            }
        } else {
            writer.close();
        }
        writer = null;
        return this;
    }

    /**
     * Uses the proxy only when proxyHost is set. Open failures are wrapped as
     * HttpRequestException.
     */
    private HttpURLConnection openConnection() {
        try {
            final HttpURLConnection connection;
            if (proxyHost != null) {
                connection = connectionFactory.openWithProxy(url, createProxy());
            } else {
                connection = connectionFactory.open(url);
            }
            connection.setRequestMethod(method);
            return connection;
        } catch (IOException e) {
            throw new HttpRequestException(e);
        }
    }


    /**
     * Reuses an open writer. The charset is read from the request's Content-Type, so that header
     * must be set before the first write; addFormField does this.
     */
    protected HttpRequest openOutput() throws IOException {

        if (writer != null) {
            return this;
        }
        getConnection().setDoOutput(true);
        final String charset =
                parseParameter(getConnection().getRequestProperty("Content-Type"), "charset");
        writer = new CharsetWriter(getConnection().getOutputStream(), charset, bufferSize);
        return this;
    }

    /**
     * A malformed URL is thrown as HttpRequestException at construction.
     */
    public HttpRequest(CharSequence url, String method){
        try {
            this.url = new URL(url.toString());
        } catch (MalformedURLException e) {
            throw new HttpRequestException(e);
        }
        this.method = method;
    }

    private CharsetWriter writer;
    private boolean multipart;

    private boolean formStarted;

    private String proxyHost;
    private int proxyPort;

    /**
     * Base URL for requests.
     */
    private final URL url;

    /**
     * Method for the request.
     */
    private final String method;

    /**
     * Get the 'charset' parameter of the &quot;Content-Type&quot; header from the HTTP response
     *
     * @return charset
     */
    public String getCharset()
    {
        return getHeaderParameter(CONTENT_TYPE, CHARSET);
    }

    /**
     * Get the &quot;Content-Encoding&quot; header from the HTTP response
     *
     * @return response encoding
     */
    public String getEncoding()
    {
        return getHeader(CONTENT_ENCODING);
    }

    /**
     * Get the {@link URL} of this request's {@link HttpURLConnection}
     *
     * @return request URL
     */
    public URL getUrl()
    {
        return getConnection().getURL();
    }


    /**
     * Get the method of this request
     *
     * @return method
     */
    public String getMethod() {
        return getConnection().getRequestMethod();
    }

    /**
     * Get the {@link HttpURLConnection} object used to generate the response.
     *
     * @return The response connection.
     */
    public HttpURLConnection getConnection() {
        // The connection object is created on first use. Creating it does not connect.
        if (connection == null)
            connection = openConnection();
        return connection;
    }

    /**
     * Closes the request body first, because reading a response header sends the request.
     */
    public int getHeaderIntOr(String name, int defaultValue) {
        closeOutputUnchecked();
        return getConnection().getHeaderFieldInt(name, defaultValue);
    }

    /**
     * Get a response header.
     *
     * @param name The name of the response header. Case-sensitivity depends on the server.
     * @return The value of the header or null.
     */
    public String getHeader(final String name) {
        closeOutputUnchecked();
        return getConnection().getHeaderField(name);
    }

    public String getHeaderParameter(final String headerName, final String paramName) {
        return parseParameter(getHeader(headerName), paramName);
    }

    /**
     * Set the connect timeout value for this request.
     *
     * <p>
     * This may only be called just prior to opening a connection.
     * </p>
     *
     * @param milliseconds The timeout value to be used in milliseconds.
     */
    public HttpRequest setConnectTimeout(final int milliseconds) {
        // Has an effect only before the request is sent, since it changes the already created
        // connection.
        getConnection().setConnectTimeout(milliseconds);
        return this;
    }

    /**
     * Set the read timeout value for this request.
     *
     * <p>
     * This may only be called just prior to opening a connection.
     * </p>
     *
     * @param milliseconds The timeout value to be used in milliseconds.
     */
    public HttpRequest setReadTimeout(final int milliseconds) {
        getConnection().setReadTimeout(milliseconds);
        return this;
    }

    /**
     * Closes input but not output. transferred accumulates across every copy made by this request.
     */
    protected HttpRequest copyStream(InputStream input, OutputStream output) {
        return new CloseableCallable<HttpRequest>(input, closeQuietly) {
            @Override
            protected HttpRequest compute() throws IOException {
                final byte[] buffer = new byte[bufferSize];

                int read;
                while ((read = input.read(buffer)) != -1) {
                    output.write(buffer, 0, read);
                    transferred += read;
                    progressListener.onProgress(transferred, contentLength);
                }
                return HttpRequest.this;
            }
        }.call();
    }

    public static final String CONTENT_TYPE = "Content-Type";

    public static final String CHARSET = "charset";
    public static final String CHARSET_UTF8 = "UTF-8";

    protected static final String CONTENT_ENCODING = "Content-Encoding";

    /**
     * Set request header field to given value
     * <p>
     * Where the header being modified already exists, this method will
     * replace the current value with the given one.
     *
     * @param name
     * @param value
     * @return this request
     */
    public HttpRequest setHeader(final String name, final String value) {
        getConnection().setRequestProperty(name, value);
        return this;
    }

    /**
     * Set the 'Content-Type' header to the given value
     *
     * @param value
     * @param charset
     * @return this request
     */
    public HttpRequest contentType(final String value, final String charset) {
        // For example, ("text/plain", "UTF-8") gives "text/plain; charset=UTF-8". A null or empty
        // charset sets value alone.
        if (charset != null && charset.length() > 0) {
            final String separator = "; " + CHARSET + '=';
            return setHeader(CONTENT_TYPE, value + separator + charset);
        } else {
            return setHeader(CONTENT_TYPE, value);
        }
    }

    /**
     * Add the given entry to the output form data
     *
     * @param data
     * @param charset
     * @return this request
     */
    public HttpRequest addFormEntry(final Map.Entry<?, ?> data, final String charset) {
        return addFormField(data.getKey(), data.getValue(), charset);
    }

    /**
     * Add the UTF-8 encoded form data to request body
     *
     * @param values
     * @return this request
     */
    public HttpRequest form(Map<?, ?> values) {
        return addFormFields(values, CHARSET_UTF8);
    }

    /**
     * Add all of the form fields supplied to the form data being built
     *
     * @param values
     * @param charset
     * @return this request
     */
    public HttpRequest addFormFields(final Map<?, ?> values, final String charset) {
        if (!values.isEmpty())
            for (Map.Entry<?, ?> entry : values.entrySet())
                addFormEntry(entry, charset);
        return this;
    }

    /**
     * Add the name/value pair to the form data being built
     *
     * @param name
     * @param value
     * @param charset
     * @return this request
     */
    public HttpRequest addFormField(final Object name, final Object value, final String charset) {
        // The first field sets Content-Type and writes no '&'. Later fields are prefixed with '&',
        // so a=1 then b=2 gives "a=1&b=2". A null value writes "name=". Only the first call's
        // charset reaches the header.
        final boolean first = !formStarted;
        if (first) {
            contentType(CONTENT_TYPE_FORM, charset);
            formStarted = true;
        }
        final String encoding = charsetOrDefault(charset);
        try {
            openOutput();
            if (!first)
                writer.write('&');
            writer.writeString(URLEncoder.encode(name.toString(), encoding));
            writer.write('=');
            if (value != null)
                writer.writeString(URLEncoder.encode(value.toString(), encoding));
            return this;
        } catch (IOException e) {
            throw new HttpRequestException(e);
        }
    }

    private static final String CONTENT_TYPE_FORM = "application/x-www-form-urlencoded";

    /**
     * Get the integer response header value.
     *
     * @return response header value
     */
    public int getHeaderInt(final String name)
    {
        return getHeaderIntOr(name, -1);
    }

    /**
     * Get value of given parameter in the named header field.
     *
     * <p>
     * This will return null if given name is not part of the header.
     * </p>
     *
     * @param value
     * @param paramName
     * @return parameter value or null if missing
     */
    protected String parseParameter(final String value, final String paramName) {
        // Skips the media type before the first ';' and scans each "name=value" segment. For
        // example, 'text/html; charset="UTF-8"' gives UTF-8. Quotes are stripped only when the
        // value is longer than 2 chars. An empty value keeps the search going. No ';', or a
        // trailing ';', gives null.
        if (value == null || value.length() == 0) {
            return null;
        }

        final int length = value.length();
        int start = value.indexOf(';') + 1;
        if (start == 0 || start == length) {
            return null;
        }

        int end = value.indexOf(';', start);
        if (end == -1) {
            end = length;
        }

        while (start < end) {
            int nameEnd = value.indexOf('=', start);
            if (nameEnd != -1 && nameEnd < end && paramName.equals(value.substring(start, nameEnd).trim())) {
                String paramValue = value.substring(nameEnd + 1, end).trim();
                int valueLength = paramValue.length();
                if (valueLength != 0) {
                    if (valueLength > 2 && '"' == paramValue.charAt(0)
                            && '"' == paramValue.charAt(valueLength - 1)) {
                        paramValue = paramValue.substring(1, valueLength - 1);
                    }
                    return paramValue;
                }
            }

            start = end + 1;
            end = value.indexOf(';', start);
            if (end == -1)
                end = length;
        }
        return null;
    }

    /**
     * Is the response code a 200 OK?
     *
     * @return true if 200, false otherwise
     */
    public boolean isOk() {
        return HTTP_OK == getResponseCode();
    }

    /**
     * Create byte array output stream
     *
     * @return stream
     */
    protected ByteArrayOutputStream createBuffer() {
        // Presized only for a positive Content-Length. A missing header yields -1.
        final int size = getContentLength();
        if (size > 0) {
            return new ByteArrayOutputStream(size);
        } else {
            return new ByteArrayOutputStream();
        }
    }

    /**
     * Finishes the request body before asking for the status.
     */
    public int getResponseCode() {
        try {
            closeOutput();
            return getConnection().getResponseCode();
        } catch (IOException e) {
            throw new HttpRequestException(e);
        }
    }

    /**
     * Get response as String given a character set name
     *
     * @param charsetName
     * @return string
     */
    public String getBody(final String charsetName)
    {
        final ByteArrayOutputStream output = createBuffer();
        try {
            copyStream(bufferedStream(), output);
            // Without a charset parameter in the response, the body is decoded as UTF-8.
            return output.toString(charsetOrDefault(charsetName));
        } catch (IOException e) {
            throw new HttpRequestException(e);
        }
    }

    public String getBodyText()
    {
        return getBody(getCharset());
    }

    public BufferedInputStream bufferedStream() {
        return new BufferedInputStream(getStream(), bufferSize);
    }

    /**
     * Status below 400 reads the input stream. Otherwise it reads the error stream, then the input
     * stream. If that fails and there is no positive Content-Length, an empty stream is used. gzip
     * is unwrapped only when uncompress is set.
     */
    public InputStream getStream() {
        InputStream stream;
        if (getResponseCode() < 400) {
            try {
                stream = getConnection().getInputStream();
            } catch (IOException e) {
                throw new HttpRequestException(e);
            }
        } else {
            stream = getConnection().getErrorStream();
            if (stream == null) {
                try {
                    stream = getConnection().getInputStream();
                } catch (IOException e) {
                    if (getContentLength() > 0)
                        throw new HttpRequestException(e);
                    else
                        stream = new ByteArrayInputStream(new byte[0]);
                }
            }
        }

        if (!uncompress || !"gzip".equals(getEncoding())) {
            return stream;
        }

        try {
            return new GZIPInputStream(stream);
        } catch (IOException e) {
            throw new HttpRequestException(e);
        }
    }

    public int getContentLength() {
        return getHeaderInt(CONTENT_LENGTH);
    }

    protected HttpRequest closeOutputUnchecked() {
        try {
            return closeOutput();
        } catch (IOException e) {
            throw new HttpRequestException(e);
        }
    }

    public static final String CONTENT_LENGTH = "Content-Length";

    /**
     * The progress listener to notify of transfer progress.
     */
    private ProgressListener progressListener = ProgressListener.NO_OP;

    /**
     * The progress listener to notify of byte progress.
     *
     * @param listener
     *            The progress listener.
     * @return The request;
     */
    public HttpRequest setProgressListener(final ProgressListener listener) {
            // null restores NO_OP.
            this.progressListener = listener != null ? listener : ProgressListener.NO_OP;
        return this;
    }

    public static final int HTTP_OK = 200;

    @Override
    public String toString()
    {
        // Opens the connection if it is not open yet.
        return getMethod() + ' ' + getUrl();
    }
}
