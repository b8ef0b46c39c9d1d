package com.ralreza.app.net

/**
 * 携带错误分类 [kind] 的异常；[message] 为错误描述。
 */
class ApiException(val kind: ErrKind, message: String) : Exception(message)
