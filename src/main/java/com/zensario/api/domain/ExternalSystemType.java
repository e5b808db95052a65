/*
 * Two kinds of external system: DB uses JDBC settings, API uses URLs.
 */
package com.zensario.api.domain;

public enum ExternalSystemType {
    DB,
    API
}
