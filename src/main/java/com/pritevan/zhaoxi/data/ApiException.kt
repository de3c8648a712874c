package com.pritevan.zhaoxi.data

/** A reply from the backend whose code is not 0; message is the backend's msg. */
class ApiException(message: String) : Exception(message)
