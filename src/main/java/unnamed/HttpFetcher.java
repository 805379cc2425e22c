/*
 * Downloads a URL over HTTP with the MIDP Connector API and returns the whole body as bytes. It
 * returns null for a null URL, a null connection or any status other than 200, closing the
 * connection in the non-200 case.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.HttpConnection;
import javax.microedition.io.Connector;

public final class HttpFetcher {
    public final byte[] download(String url) throws IOException {
        if (url == null) {
            return null;
        }
        HttpConnection httpConnection = (HttpConnection)Connector.open(url);
        if (httpConnection == null) {
            return null;
        }
        if (httpConnection.getResponseCode() != 200) {
            httpConnection.close();
            return null;
        }
        // getLength gives -1 when the length is unknown, which makes the loop read until the end
        // of the stream.
        long length = httpConnection.getLength();
        InputStream inputStream = httpConnection.openInputStream();
        // Collect the body across as many reads as the stream needs,
        // up to the announced length or to the end of the stream
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[1024];
        long offset = 0;
        int read;
        while (length < 0 || offset < length) {
            int want = chunk.length;
            // No read asks for more than the announced length. With 1500 bytes announced and a
            // first read of 1024, the second read asks for 476.
            if (length >= 0 && length - offset < want) {
                want = (int)(length - offset);
            }
            if ((read = inputStream.read(chunk, 0, want)) == -1) {
                break;
            }
            buffer.write(chunk, 0, read);
            offset += read;
        }
        // The stream is closed before its connection.
        inputStream.close();
        httpConnection.close();
        return buffer.toByteArray();
    }
}
