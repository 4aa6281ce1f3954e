package com.velrodex.sms;

/**
 * Source of the emotion pages of EmotionKeyboardView (its mPageAdapter).
 */
public interface EmojiSource {
}
