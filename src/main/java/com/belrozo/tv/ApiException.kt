package com.belrozo.tv

/** A non-2xx answer from the backend, with its HTTP status. */
class ApiException(val status: Int, message: String) : Exception(message)
