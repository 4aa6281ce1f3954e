package com.velrodex.sms;

/**
 * ContentRestriction contains the restricted content types and the restricted size and dimensions of the content that we can send.
 */
public interface ContentRestriction {
    /**
     * Check increase size is allowed to add into the message.
     *
     * @param currentSize
     *            Current size of the message.
     * @param increaseSize
     *            Size to be increased.
     * @throws FatalHcException if the increaseSize is not allowed to add.
     * @throw HcRuntimeException if invalid parameter
     */
    void checkMessageSize(int currentSize, int increaseSize);

    /**
     * Check whether the width and height is within restriction range.
     *
     * @param widthPixels
     *            the width of the picture
     * @param heightPixels
     *            the height of the picture
     */
    void checkDimensions(int widthPixels, int heightPixels);

    /**
     * Check the content type to see if it is a supported image type.
     *
     * @param contentType
     *            the content type to be check
     * @throws AbortHcException if the type is not allowed
     * @throw HcRuntimeException if invalid parameter
     */
    void checkImageContentType(String contentType);

    /**
     * Check the content type to see if it is a supported audio type.
     *
     * @param contentType
     *            the content type to be check
     * @throws AbortHcException if the type is not allowed
     * @throw HcRuntimeException if invalid parameter
     */
    void checkAudioContentType(String contentType);

    /**
     * Check the content type to see if it is a supported video type.
     *
     * @param contentType
     *            the content type to be check
     * @throws AbortHcException if the type is not allowed
     * @throw HcRuntimeException if invalid parameter
     */
    void checkVideoContentType(String contentType);

    /**
     * Check whether a slide of increaseDuration ms may be added to a slideshow of currentDuration ms.
     */
    void checkDurationLimit(int currentDuration, int increaseDuration);
}
