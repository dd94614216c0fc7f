/*
 * Gson type token for a map with wildcard key and value types.
 */
package valtator

import com.google.gson.reflect.TypeToken

class JsonMapType : TypeToken<Map<*, *>>()
