/*
 * Multipart upload body that reports write progress as a percentage of a length set by the caller.
 * writeTo wraps the target stream, and after each array write the wrapper computes the percentage
 * and passes it to the reporter.
 */
package com.velrodex.sms;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;

public class ProgressMultipartEntity extends MultipartEntity {

    private static final String TAG = "dd";
    private OutputStream outputStream;
    private ProgressOutputStream outputWrapper;
    private long totalLength;
    private ProgressReporter progressListener;

    public ProgressMultipartEntity(ProgressReporter progressListener) {
        super(HttpMultipartMode.BROWSER_COMPATIBLE);
        this.progressListener = progressListener;

    }

    /**
     * Reports the content length given to setLength. That length must be set to a nonzero total
     * before writeTo, because a zero total makes the percentage division throw.
     */
    public long getLength() {
        return totalLength;
    }

    public void setLength(long totalLength) {
        this.totalLength = totalLength;
    }

    @Override
    public void writeTo(OutputStream outstream) throws IOException {
        super.writeTo(new ProgressOutputStream(outstream));
    }

    class ProgressOutputStream extends FilterOutputStream {

        OutputStream wrappedStream;
        private final int minStepPercent = 3;
        private long lastReportedPercent = 0L;
        private long bytesWritten = 0;

        public ProgressOutputStream(OutputStream out) {
            super(out);
            wrappedStream = out;
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            wrappedStream.write(b, off, len);

            bytesWritten += len;
            int percent = (int) ((100 * bytesWritten) / totalLength);
            // Reports only when progress has moved more than 3 points since the last report, or
            // once it passes 96. With a total of 1000, 50 bytes give 5, which is reported; 30 more
            // bytes give 8, only 3 ahead, which is skipped. Values above 100 are capped, and
            // nothing is reported after 100.
            if ((percent - lastReportedPercent) > minStepPercent || percent > 96) {
                if (percent > 100) {
                    percent = 100;
                }
                if (lastReportedPercent < 100 && progressListener != null) {
                    progressListener.reportProgress(percent);

                }
                lastReportedPercent = percent;
            }
        }

        /**
         * Single-byte writes count the byte but report no progress.
         */
        @Override
        public void write(int oneByte) throws IOException {
            super.write(oneByte);
            bytesWritten++;
        }
    }

}
