/*
 * Stand-in for net.gotev:uploadservice 4.x (data.UploadInfo), not served by Maven Central.
 * The state of one upload as reported to observers.
 */
package net.gotev.uploadservice.data;

/**
 * Id and byte counts of one upload.
 */
public class UploadInfo {

    private final String mUploadId;
    private final long mUploadedBytes;
    private final long mTotalBytes;

    public UploadInfo(String uploadId, long uploadedBytes, long totalBytes) {
        mUploadId = uploadId;
        mUploadedBytes = uploadedBytes;
        mTotalBytes = totalBytes;
    }

    public String getUploadId() {
        return mUploadId;
    }

    /**
     * @return the uploaded share in percent, 0 while the total is unknown
     */
    public int getProgressPercent() {
        return mTotalBytes <= 0 ? 0 : (int) (mUploadedBytes * 100 / mTotalBytes);
    }
}
