/*
 * Gson serializer that writes a Rule as a JSON object holding type, plus comment and example only
 * when they are non-null.
 */
package unnamed

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type

class RuleSerializer : JsonSerializer<Rule> {
    override fun serialize(
        src: Rule,
        typeOfSrc: Type?,
        context: JsonSerializationContext?
    ): JsonElement = JsonObject()
        .apply {
            // With only type and example set, the object has just those two keys, in that order.
            addProperty("type", src.type)
            if (src.comment != null) addProperty("comment", src.comment)
            if (src.example != null) addProperty("example", src.example)
        }
}
