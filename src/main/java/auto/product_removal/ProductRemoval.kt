/*
 * Reads search queries from the "delete" lines, searches the shop's product table for each one and
 * keeps only products whose name contains "Baja" in any case. It then deletes all of them in one
 * POST. Every request passes through prepare, which applies xhr, adds the cookies.json cookies and
 * ignores the content type.
 */
package auto.product_removal

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.net.URLEncoder
import org.jsoup.Connection
import util.Util
import util.Util.addCookies
import util.Util.connect
import util.Util.contentType
import util.Util.valueFirst
import util.Util.xhr

object ProductRemoval {

  @JvmStatic
  fun main(args: Array<String>) {
    val ids = Util.readLines("delete")
        .flatMap { find(it) }
        .filter { it.name.contains("Baja", ignoreCase = true) }
        .map { it.id }

    delete(ids)
  }

  /**
   * CSRF token, empty until getCsrf runs and then reused by later deletes.
   */
  private var lastCsrf = ""

  private fun <T : Connection> prepare(connection: T): T {
    connection.xhr()
    connection.addCookies("cookies.json")
    connection.ignoreContentType(true)
    return connection
  }

  private fun delete(ids: Collection<String>) {
    if (lastCsrf.isBlank()) getCsrf()
    val request = prepare(
        "https://shop.example/webasyst/shop/?module=products&action=deleteList".connect()
    )
        .method(Connection.Method.POST)
        .contentType("application/x-www-form-urlencoded; charset=UTF-8")
        .data("get_lists", "true")
        .data("_csrf", lastCsrf)
    // Each id is sent as a repeated product_id[] field, so one request covers every match, and an
    // empty list still sends the request.
    ids.forEach { request.data("product_id[]", it) }
    request.execute()
  }

  private fun getCsrf() {
    lastCsrf = prepare(
        "https://shop.example/webasyst/shop/?action=products#/products/view=table&sort=count&order=desc".connect()
    )
        .get()
        .valueFirst("input[name=\"_csrf\"]")
  }

  private fun find(query: String): List<SearchResult> {
    val response = prepare(
        (
            "https://shop.example/webasyst/shop/?module=products"
                + "&view=table"
                + "&text=" + URLEncoder.encode(query, "utf8")
                + "&_=1696949119366"
        ).connect()
    ).execute().body()

    // The product list is the JSON array that follows "products: " in the response
    val body = response.substringAfter("products: ").substringBefore("],")
    // substringBefore strips the closing bracket, so it is added back before Gson parses the
    // array.
    return Gson().fromJson("$body]", object : TypeToken<List<SearchResult>>() {}.type)
  }
}
