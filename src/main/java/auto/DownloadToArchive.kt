/*
 * Downloads the fixed url by GET with browser-style headers into a numbered arc/ file, ignoring
 * the argument and returning the saved path.
 */
package auto

import org.jsoup.Connection
import util.Util

internal class DownloadToArchive(private val url: String) : Function1<String, String> {
  override fun invoke(it: String): String {
    // The id is incremented before use, so id 4 with a url ending .jpg gives arc/5.jpg.
    val filename = "arc/" + ++Namer.id + "." + url.substringAfterLast('.')
    with(Util) {
      download(
          (
              url.connect().header(
                  "accept",
                  "text/html,application/xhtml+xml,application/xml;q=0.9,image/avif,image/webp,image/apng,*/*;q=0.8,application/signed-exchange;v=b3;q=0.7",
              ).method(Connection.Method.GET)
          ).defaultUserAgent(),
          filename
      )
    }
    return filename
  }
}
