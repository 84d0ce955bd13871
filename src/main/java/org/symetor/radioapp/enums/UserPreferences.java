package org.symetor.radioapp.enums;

/**
 * Keys of the signed-in user's values kept by PrefUtil.
 */
public enum UserPreferences {
    Token,
    UserId,
    LastLikeDate
}
