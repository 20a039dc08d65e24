package net.gotev.uploadservice.okhttp;

import net.gotev.uploadservice.NameValue;
import net.gotev.uploadservice.ServerResponse;
import net.gotev.uploadservice.http.BodyWriter;
import net.gotev.uploadservice.http.HttpConnection;
import net.gotev.uploadservice.http.HttpStack;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.BufferedSink;

/**
 * Stand-in for uploadservice-okhttp, which no registry serves: uploadservice's HttpStack on an
 * OkHttpClient. The body that uploadservice writes streams into the request.
 */
public class OkHttpStack implements HttpStack {

    private final OkHttpClient client;

    public OkHttpStack(OkHttpClient client) {
        this.client = client;
    }

    @Override
    public HttpConnection createNewConnection(final String method, String url) {
        final Request.Builder request = new Request.Builder().url(url);
        return new HttpConnection() {
            private long bodyLength;

            @Override
            public HttpConnection setHeaders(List<NameValue> headers) {
                for (NameValue header : headers) {
                    request.header(header.getName(), header.getValue());
                }
                return this;
            }

            @Override
            public HttpConnection setTotalBodyBytes(long totalBodyBytes, boolean isFixedLengthStreamingMode) {
                bodyLength = isFixedLengthStreamingMode ? totalBodyBytes : -1;
                return this;
            }

            @Override
            public ServerResponse getResponse(final RequestBodyDelegate delegate) throws IOException {
                RequestBody body = new RequestBody() {
                    @Override
                    public MediaType contentType() {
                        return null; // the Content-Type header, where uploadservice sets one, stays
                    }

                    @Override
                    public long contentLength() {
                        return bodyLength;
                    }

                    @Override
                    public void writeTo(final BufferedSink sink) throws IOException {
                        delegate.onBodyReady(new BodyWriter() {
                            @Override
                            public void write(byte[] bytes) throws IOException {
                                sink.write(bytes);
                            }

                            @Override
                            public void write(byte[] bytes, int lengthToWriteFromStart) throws IOException {
                                sink.write(bytes, 0, lengthToWriteFromStart);
                            }

                            @Override
                            public void flush() throws IOException {
                                sink.flush();
                            }
                        });
                    }
                };
                try (Response response = client.newCall(request.method(method, body).build()).execute()) {
                    LinkedHashMap<String, String> headers = new LinkedHashMap<>();
                    for (String name : response.headers().names()) {
                        headers.put(name, response.header(name));
                    }
                    return new ServerResponse(response.code(), response.body().bytes(), headers);
                }
            }

            @Override
            public void close() {
                // getResponse has closed the response already
            }
        };
    }
}
