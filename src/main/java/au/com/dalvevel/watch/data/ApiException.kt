package au.com.dalvevel.watch.data

/** API failure carrying a numeric [code]. */
class ApiException(val code: Int, message: String) : Exception(message)
