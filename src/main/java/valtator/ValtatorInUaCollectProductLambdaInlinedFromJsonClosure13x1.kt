package valtator

import com.google.gson.reflect.TypeToken

class ValtatorInUaCollectProductLambdaInlinedFromJsonClosure13x1 : TypeToken<Map<*, *>>()
