/*
 * Error categories that ApiException carries as its kind.
 */
package com.ralreza.app.net

/** 错误分类。 */
enum class ErrKind {
    CONNECTION,
    TLS,
    AUTH,
    FORBIDDEN,
    SERVER,
    NOT_FOUND,
    OTHER
}
