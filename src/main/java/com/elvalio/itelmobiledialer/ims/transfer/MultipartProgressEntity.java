/*
 * Extends the multipart entity so that writing its body also reports progress: writeTo wraps the
 * destination in a counting stream, and each write adds to a byte count and hands a percentage of
 * the known total, tagged with the transfer key, to the upload callback. The no-argument
 * constructor leaves the listener null, so that entity writes without any reports.
 */
package com.elvalio.itelmobiledialer.ims.transfer;

import android.util.Log;

import com.elvalio.itelmobiledialer.profile.BitmapDecoder;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.entity.mime.MultipartEntity;

@SuppressWarnings("deprecation")
public final class MultipartProgressEntity extends MultipartEntity {
    private BitmapDecoder.UploadCallback listener = null;
    private ProgressOutputStream out;
    String key;
    long totalSize;
    String userName;
    String nonce;

    public MultipartProgressEntity() {
        super();
    }

    public MultipartProgressEntity(BitmapDecoder.UploadCallback listener, String key, long totalSize) {
        super();
        this.listener = listener;
        this.key = key;
        this.totalSize = totalSize;
    }

    @Override
    public final void writeTo(final OutputStream outstream) throws IOException {
        // A new wrapper is made on every writeTo, so the byte count restarts at 0 each time the
        // body is written.
        out = new ProgressOutputStream(outstream, listener, key,userName,nonce, totalSize);
        super.writeTo(out);
    }

    /** Output stream that reports the written share of the total size to the listener. */
    public final static class ProgressOutputStream extends FilterOutputStream {
        String key;
        long totalSize;
        String userName;
        String nonce;
        private long bytesWritten;
        private BitmapDecoder.UploadCallback listener = null;

        public ProgressOutputStream(OutputStream out, BitmapDecoder.UploadCallback listener, String key,String userName,String nonce, long totalSize) {
            super(out);
            this.listener = listener;
            bytesWritten = 0;
            this.key = key;
            this.userName = userName;
            this.nonce=nonce;
            this.totalSize = totalSize;
        }

        @Override
        public final void write(byte[] bytes, int offset, int length) throws IOException {
            // Passes the whole range straight to the wrapped stream; the inherited
            // FilterOutputStream version would send it one byte at a time through write(int).
            out.write(bytes, offset, length);
            bytesWritten += length;
            Log.e("transfer amount", " " + bytesWritten);
            if (listener != null)
                listener.onUploadProgress(key, percent(bytesWritten, totalSize));
        }

        @Override
        public final void write(int oneByte) throws IOException {
            out.write(oneByte);
            bytesWritten += 1;
            Log.e("transfer amounts", " " + bytesWritten);
            if (listener != null)
                listener.onUploadProgress(key, percent(bytesWritten, totalSize));
        }

        /**
         * Integer percentage of total, capped at 100, so 150 of 600 gives "25%"; a total of 0
         * gives "0" with no percent sign, which avoids dividing by zero.
         */
        private static String percent(long uploaded, long total) {
            if (total == 0)
                return "0";
            long percentage = (uploaded * 100) / total;
            if (percentage > 100)
                percentage = 100;
            return percentage + "%";
        }
    }
}
