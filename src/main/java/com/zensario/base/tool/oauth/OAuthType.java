/*
 * Enumerates the OAuth login kinds the code distinguishes, one constant each.
 */
package com.zensario.base.tool.oauth;

public enum OAuthType {
    RABBITZ, GOOGLE, FACEBOOK, NAVER;
}
