package auto.bajadesigns

import com.google.gson.reflect.TypeToken

class BajaDesignsProductInlinedFromJsonClosure : TypeToken<Map<String, Any?>>()
