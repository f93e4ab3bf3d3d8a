/*
 * Opens an HTTP connection and rejects error statuses and listed MIME types before reading. It
 * then copies the body in 16 KiB reads to a .part file beside the target. The listener is told the
 * total length, then polled with the running byte count at chunk intervals and once at the end. A
 * true answer ends the copy and deletes the part file, and only a complete body is renamed to the
 * target.
 */
package com.caldedex.lagukeroncong;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Downloads a URL to a file over HTTP, reporting progress to a listener that can stop it.
 */
public final class StreamDownloader {

    public interface DownloadListener {
        /** How many more bytes come between two progress reports. */
        int getChunkSize();

        /** Returns true to stop the download. */
        boolean onProgress(long currentBytes);

        void setTotalBytes(long totalBytes);
    }

    private StreamDownloader() {
    }

    /**
     * The body is written beside the file and renamed to it once whole, so the file stands at its
     * path only when complete. A stopped download leaves nothing behind. An HTTP error status or an
     * unacceptable MIME type throws IOException.
     */
    public static void download(final String fromUri, final File file, final String acceptHeader,
                                final Collection<String> unacceptableMimeTypes,
                                final DownloadListener listener) throws IOException {
        // The outer finally disconnects the connection on every path, including the early returns
        // for a stopped download.
        final HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            connection.setInstanceFollowRedirects(true);
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            final int status = connection.getResponseCode();
            // Any status from 400 up, client or server error, throws before the body is read.
            if (status >= HttpURLConnection.HTTP_BAD_REQUEST) {
                throw new IOException("HTTP " + status + " for " + fromUri);
            }
            final String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // Parameters and case are dropped, so "Text/HTML; charset=UTF-8" is checked as
                // "text/html".
                final String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.ROOT);
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Unacceptable MIME type " + mimeType + " for " + fromUri);
                }
            }
            // getContentLengthLong gives -1 when the server sends no length.
            listener.setTotalBytes(connection.getContentLengthLong());

            final File partFile = new File(file.getPath() + ".part");
            boolean whole = false;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(partFile)) {
                final byte[] buffer = new byte[16384];
                long currentBytes = 0;
                // The first report comes once at least one chunk has arrived. With a 65536-byte
                // chunk and full 16384-byte reads, that is after the fourth read, and the next
                // threshold becomes 131072.
                long nextReport = listener.getChunkSize();
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    currentBytes += count;
                    if (currentBytes >= nextReport) {
                        if (listener.onProgress(currentBytes)) {
                            return;
                        }
                        nextReport = currentBytes + listener.getChunkSize();
                    }
                }
                // After the last read the listener is asked once more with the full count, so it
                // can still refuse the file before it is renamed.
                if (listener.onProgress(currentBytes)) {
                    return;
                }
                whole = true;
            } finally {
                // Runs after the streams are closed, so the part file is deleted both on a stop
                // and on an exception during the copy.
                if (!whole) {
                    partFile.delete();
                }
            }
            if (!partFile.renameTo(file)) {
                partFile.delete();
                throw new IOException("Unable to write " + file);
            }
        } finally {
            connection.disconnect();
        }
    }
}
