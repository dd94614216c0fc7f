/*
 * Gson type token describing a string-keyed map of nullable values.
 */
package auto.bajadesigns

import com.google.gson.reflect.TypeToken

class ProductDataType : TypeToken<Map<String, Any?>>()
