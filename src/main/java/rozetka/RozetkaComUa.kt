/*
 * Scrapes product data from an online store's pages. gget fetches HTML through one shared
 * PythonPipe and parses it into Jsoup documents, which the collect functions read with CSS
 * selectors. The link collectors walk a paginated listing in parallel and return product URLs.
 * collectSingle turns a product page and its characteristics page into a Product, and
 * collectCategory recurses into slash-joined category paths. search and collectNames feed
 * spreadsheet rows through these functions and write the results, and the pipe must be closed
 * after the last fetch, as main does.
 */
package rozetka

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import org.apache.poi.ss.usermodel.IndexedColors
import org.jsoup.nodes.Document
import org.openqa.selenium.By
import org.openqa.selenium.WebElement
import org.openqa.selenium.chrome.ChromeDriver
import util.PythonPipe
import util.Util
import util.Util.connect
import util.Util.containsAny
import util.Util.exists
import util.Util.existsCss
import util.Util.forEachAsync
import util.Util.href
import util.Util.htmlFirst
import util.Util.mapAsync
import util.Util.parseHtml
import util.Util.print
import util.Util.remove
import util.Util.replaceLast
import util.Util.str
import util.Util.textFirst
import util.Util.toMutableMap
import util.Util.writeFile
import util.parser.Collector
import util.parser.Product
import util.parser.Writer
import java.net.URLEncoder
import java.util.Collections
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.regex.Matcher
import java.util.regex.Pattern
import kotlin.random.Random
import kotlin.system.exitProcess

object RozetkaComUa {
  /**
   * The lambda maps one link to collectProduct's one-element product list.
   */
  private val collector: Collector<String> = Collector.new { link: String -> collectProduct(link) }

  /**
   * Worker count for the parallel page loops in collectLinksSeller and collectLinksCategory, also
   * printed in their progress lines.
   */
  private var threads = 1
  /**
   * The only fetcher behind gget, so every page load in this object goes through it.
   */
  private val pipe: PythonPipe = PythonPipe()

  /**
   * функция заменяет сокращённые html escape - символы(&a; &q; &s; &l; &g;) на эквивалентные символы( &, ", ', <, > ),
   * остальные последовательности вида &...; остаются без изменений
   */
  private fun unescapeHtml(text:String):String{
    //TODO добавить все html escape symbols
    val unescapedText = hashMapOf("&a;" to "&", "&q;" to "\"", "&s;" to "'", "&l;" to "<", "&g;" to ">")

    // Any run of non-';' characters between '&' and ';' is a candidate, but only the five keys
    // above are replaced, e.g. 'a &q;b&q; &amp;' becomes 'a "b" &amp;'.
    val pattern = Pattern.compile("&[^;]+;")
    val matcher = pattern.matcher(text)
    val result = StringBuffer()
    while(matcher.find()){
      val match = matcher.group(0)
      if(unescapedText.containsKey(match)){
        // quoteReplacement stops '$' or '\' in a replacement from being read as a group reference.
        // Unmatched entities are not appended here, so the next appendReplacement or appendTail
        // copies them unchanged.
        matcher.appendReplacement(result, Matcher.quoteReplacement(unescapedText[match]))
      }
      //TODO надо добавить парсинг hexadecimal escape symbols
    }
    matcher.appendTail(result)
    return result.toString()
  }

  internal fun gget(url: String): Document {
    return pipe.passURL(url).parseHtml()
  }

  @JvmStatic
  fun main(args: Array<String>) {
    // Loads two product pages with another page fetched in between, then closes the pipe and ends
    // the process with status 2.
    collectSingle("https://rozetka.com.ua/ua/samsung-sm-a245fzkvsek/p375225780/")
    pipe.passURL("https://google.com")
    collectSingle("https://rozetka.com.ua/ua/samsung-sm-s901blvgsek/p355371264/")
    pipe.close()
    exitProcess(2)
  }

  private fun collectCategoryTree(): Collection<String> {
    val categories = gget("https://rozetka.com.ua")
            .select("body > app-root > div > div > rz-main-page > div > aside > " +
                    "rz-main-page-sidebar > div.fat-wrap > rz-sidebar-fat-menu > div > ul > li > a").href()
    // Each top category is expanded in parallel, and a path found under several parents is kept
    // once.
    return categories.mapAsync(transform = ::collectCategory).flatten().distinct()
  }

  /**
   * читает страницу категории и рекурсивно возвращает названия её подкатегорий
   * в виде {родительская категория}/{текущая категория}
   * */
  internal fun collectCategory(link:String):Collection<String>{
    val all = gget(link)
    link.print()
    // The last breadcrumb is the current category's name; the '!!' throws if the page has none.
    val name = all.select("li.breadcrumbs__item").last()!!.text()
    // A page with a widget list has subcategories and recurses into each. A page without one is a
    // leaf and yields only its own name.
    if(all.exists("rz-widget-list")) {
      // Promo, search and info pages are skipped. A child that throws is logged and adds nothing,
      // so its siblings are still collected. Each child path gets this name prefixed, e.g.
      // 'Phones' under 'Electronics' becomes 'Electronics/Phones'.
      return all.select("rz-widget-list a")
          .href()
          .filter{!it.containsAny("/promo/", "/search/", "/pages/")}
          .map {l -> try { collectCategory(l) } catch (e: Exception) { e.printStackTrace(System.err); listOf<String>() } }
          .flatten().map { "$name/$it" }.print()
    }
      return listOf(name).print()
  }

  private fun search(){
    // Selenium reads the driver location from this property, so it must be set before the
    // ChromeDriver below is created.
    System.setProperty("webdriver.chrome.driver", "/Users/jdoe/Downloads/chromedriver")
    // The header row is dropped, and columns 0, 2, 4 and 5 become the keys later merged into each
    // found product's specs.
    val ss = Util.readExcel("f.xlsx").getSheetAt(0).rowIterator().asSequence().drop(1).map{
      val row = it.map{cell -> cell.str()}
      mapOf("name" to row[0], "file name" to row[2], "file price" to row[4], "file old price" to row[5])
    }
    val notFound = mutableSetOf<String>()
    val cd = ChromeDriver()
    val pr = mutableListOf<Product>()
    try {
      ss.forEach{
        Thread.sleep(Random.nextLong(500, 1500))
        cd.get("https://google.com/")
        val name = it["file name"]!!.remove("\u0432\u0441\u0442\u0440. \u0434\u0443\u0445\u043e\u0432\u043a\u0430 ",
          "\u0432\u0441\u0442\u0440. \u043f\u043e\u0432\u0435\u0440\u0445\u043d\u043e\u0441\u0442\u044c ")
        cd.get("https://rozetka.com.ua/search/?text=${URLEncoder.encode(name, "utf8")}")
        val timeout = 100L
        // Polls every 100 ms until a result tile, a product page or the empty-results block
        // appears.
        while (true){
          if(cd.existsCss("a.goods-tile__heading")){
            break
          }
          if(cd.existsCss("h1.product__title")){
            break
          }
          if(cd.existsCss("div.catalog-empty")){
            break
          }
          Thread.sleep(timeout)
        }
        // The outcomes are checked in this order. No results records the file name, a direct
        // product page yields one product, and a result list yields every tile's product.
        if(cd.existsCss("div.catalog-empty")){
          notFound.add(it["file name"]!!)
        }else if(cd.existsCss("h1.product__title")){
          // The og:url meta tag supplies the product link. With no document passed, collectSingle
          // fetches the page itself through the pipe instead of reading the browser.
          pr.add(collectSingle(cd.selectFirst("meta[property=\"og:url\"]")!!.getAttribute("content"), null).also{t->
            if(t.specs["ПРОДАВЕЦ"]!!.equals("Rozetka", true)){
              t.highlightColor = IndexedColors.GREEN.index
            }
            // The row's values are merged last, so they overwrite the empty file fields that
            // collectSingle seeds.
            t.specs.putAll(it)
          })
        }else if(cd.existsCss("a.goods-tile__heading")){
          val es = cd.select("a.goods-tile__heading").map{el ->
            collectSingle(el.getAttribute("href")).also{t->
              if(t.specs["ПРОДАВЕЦ"]!!.equals("Rozetka", true)){
                t.highlightColor = IndexedColors.GREEN.index
              }
              t.specs.putAll(it)
            }
          }
          // If any tile's seller matches that name, only that product is kept; otherwise all
          // tiles' products are.
          val rz = es.firstOrNull{it.specs["ПРОДАВЕЦ"]!!.equals("Rozetka", true)}
          pr.addAll(if(rz != null) listOf(rz) else es)
        }
      }
    } finally {
      // The browser is quit even when a search throws, but results gathered so far are then not
      // written.
      cd.quit()
    }
    Writer().writeXlsx(pr, "rozetka-search.txt")
    notFound.writeFile("not-found.txt")
  }

  private fun collectNames(){
    // The first five sheets are skipped, and each remaining sheet's name becomes its output file
    // name.
    Util.readExcel("rz.xlsx").drop(5).forEach{ sheet ->
      val name = sheet.sheetName.also { it.print() }
      val links = sheet.rowIterator().asSequence().map{it.first()}.map{it.str(ifNaEmpty = "")}
          .map { collectLinksCategory(it) }
          .flatten().distinct().toList()
      "Collected ${links.size} links for $name".print()
      val i = AtomicInteger()
      // Two workers fetch pages at once, and the atomic counter keeps the progress number correct
      // across threads.
      val ss = links.mapAsync(2){
        (i.incrementAndGet() to links.size).print()
        collectNameCategory(it)
      }.toMutableList()
      if(ss.size > 1){
        Collections.sort(ss){o1, o2 -> o1["category"]!!.compareTo(o2["category"]!!)}
      }
      Util.writeRowsXlsx(ss, "$name.xlsx")
    }
  }

  // при ошибке ждёт 10 секунд и повторяет попытку
  internal fun collectNameCategory(link: String): Map<String, String> {
   // There is no retry cap, and each retry is a nested call rather than a loop iteration.
   return try {
     val all = gget(link)
     val name = all.textFirst("h1.product__title")
     val category = all.select("li.breadcrumbs__item > a > span").joinToString("/") {
       it.text()
     }
     mapOf("category" to category, "name" to name)
    } catch (e: Exception) {
      e.printStackTrace(System.err)
      Thread.sleep(TimeUnit.SECONDS.toMillis(10))
     collectNameCategory(link)
    }
  }

  /**
   * doc lets a caller pass an already loaded page. vars, when given, is filled in place with the
   * hrefs of the product's variants.
   */
  fun collectSingle(link: String, doc: Document? = null, vars: MutableSet<String>? = null): Product {
    link.print()
    val all = doc ?: gget(link)

    // The id is the last path segment with every 'p' removed, e.g. '/p123/' gives '123'.
    val id = link.trim('/').substringAfterLast('/').remove('p')

    var vars = vars
    if(vars != null){
      vars = vars.apply{
        val j = "https://product-api.rozetka.com.ua/v4/goods/get-variables-block?front-type=xl&country=UA&lang=ru&id=$id".connect()
            .ignoreContentType(true).cookie("slang", if(".ua/ua/" in link)"ua" else "ru").execute().body()
        val data = Gson().fromJson<Map<*, *>>(j, object:TypeToken<Map<*, *>>(){}.type)["data"]
        // When data is a list, nothing is added. Otherwise every option's values are flattened to
        // product hrefs and added without repeats.
        if(data !is List<*>){
          val map = data as Map<*, *>
          addAll((map["options"] as List<Map<*, *>>).map{
            (it["values"] as List<Map<*, *>>)
                .map {value -> (value["product"] as Map<*, *>)["href"] as String} }
              .flatten().distinct())
        }
      }
    }
    // The client-state JSON is cut from the page text between its script tag and the next closing
    // tag. Its shortened entities are unescaped before Gson parses it.
    val j = Gson().fromJson<Map<*, *>>(unescapeHtml(all.html().substringAfter("<script id=\"rz-client-state\" type=\"application/json\">")
    .substringBefore("</script>")), object:TypeToken<Map<*, *>>(){}.type)

    // данные товара лежат в записи состояния клиента, ключ которой содержит "get-main"
    val entry = j.entries.first { "get-main" in it.key as String }
    val data = Util.castTo<Map<*, *>>(Util.castTo<Map<*, *>>(entry.value)["body"])
    val v = Util.castTo<List<Map<*, *>>>(Util.castTo<Map<*, *>>(data["data"])["images"])
    // Only images whose original entry has a string url are kept, and those urls are later joined
    // with ';'.
    val images = v.filter{image -> image.containsKey("original") &&
          Util.castTo<Map<*, *>>(image["original"]).containsKey("url") &&
          Util.castTo<Map<*, *>>(image["original"])["url"] is String}
          .map{ image -> Util.castTo<String>(Util.castTo<Map<*, *>>(image["original"])["url"]) }

    // The characteristics page is loaded only when the product page links to it. Its URL appends
    // 'characteristics/' to link, so link must end with '/'.
    val d = if(all.exists("a.product-about__all-link[href*=\"characteristics\"]"))
      gget("${link}characteristics/") else null
    val specs = mutableMapOf<String, String>("file name" to "", "file price" to "", "file old price" to "")
    if(d != null){
      // Each item's first child is the spec name and its second child the value; a repeated name
      // keeps the last value.
      specs.putAll(d.select("div.characteristics-full__item").map
      { it1 -> it1.child(0).text() to it1.child(1).text() }.toMutableMap())
    }
    // Values are passed in this order: title, breadcrumb path, image urls, description HTML,
    // price, an empty string, code, an empty string, a flag true when no gray status line is
    // shown, specs and link. The price is the first quoted "price" value in the page with '.'
    // changed to ',', e.g. 1234.50 becomes 1234,50.
    return Product(
        all.textFirst("h1[class^=\"product__title\"]"),
        all.select("li.breadcrumbs__item > a > span").joinToString("/") {
          it.text() }, images.joinToString(";"),
        all.htmlFirst("div.product-about__description-content", ""),
        all.html().substringAfter("\"price\":\"").substringBefore("\",").replace('.', ','), "",
        all.selectFirst("p.product__code.detail-code > span")!!.ownText().let{ it.substringAfter(':').trim()},"",
        all.selectFirst("p.product__status.product__status_color_gray") == null,
        specs, link
    )
  }

  fun collectProduct(link: String): List<Product> {
    return listOf(collectSingle(link))
  }

  private fun collectLinksSeller(start:String):Collection<String>{
    val started = System.currentTimeMillis()
    // The page count is the text of the last pagination link; the '!!' throws when the page has no
    // pagination.
    val max = gget(start).select("a.pagination__link").last()!!.text().toInt()
    println("Collecting items list for seller $start")
    println("Found $max pages. Thread count: $threads")
    // A concurrent set lets page workers add links at the same time and drops links repeated
    // across pages.
    val list = CopyOnWriteArraySet<String>()
    (1..max).forEachAsync(threads){
      // abs:href resolves each tile's link against the page URL.
      list.addAll(gget("$start?page=$it").select("a.goods-tile__picture[href]").map{el -> el.attr("abs:href")}.toList())
    }
    val total = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - started)
    println("Found ${list.size} items(not including variations) for seller $start. Total pages: $max. Total time: $total seconds. Threads: $threads")
    return list
  }

  /**
   * @param start ссылка на категорию
   * @return возвращает все URL ссылки продуктов с категории без учёта вариации
   * */
  internal fun collectLinksCategory(start: String):Collection<String>{
    val started = System.currentTimeMillis()
    val list = CopyOnWriteArraySet<String>()
    // последний сегмент вида c<число> означает корень категории, иначе страница подставляется вместо последнего сегмента
    val template = start.trim('/').substringAfterLast('/').let{
      // E.g. a last segment 'c123' gives '.../c123/page=@page/', while '.../c123/filter=x' becomes
      // '.../c123/page=@page;filter=x'. An empty segment defaults to 's' and takes the second
      // form.
      if(it.getOrElse(0) { 's' } == 'c' && it.remove('c').toIntOrNull() != null) "${start}page=@page/"
      else start.trim('/').replaceLast("/", "/page=@page;")
    }
    val max = gget(start.print())
        .select("a.pagination__link").lastOrNull()?.text()?.toInt() ?: 1
    println("Collecting items list for category $start")
    println("Found $max pages. Thread count: $threads")
    (1..max).forEachAsync(threads){
      // Page 1 is fetched again through the template, even though start was already loaded to read
      // the page count.
      list.addAll(gget(template.replace("@page", "$it"))
          .select("a.goods-tile__picture[href]").map{el -> el.attr("abs:href")}.toList())
    }
    val total = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - started)
    println("Found ${list.size} items(not including variations) for category $start. " +
        "Total pages: $max. Total time: $total seconds. Threads: $threads")
    return list
  }

  /**
   * Lets the browser be queried with CSS selectors in the same style as the Jsoup calls; an empty
   * list means no match.
   */
  fun ChromeDriver.select(selector: String): MutableList<WebElement> {
    return findElements(By.cssSelector(selector));
  }

  /**
   * Returns null instead of throwing when nothing matches.
   */
  fun ChromeDriver.selectFirst(selector: String): WebElement? {
    val elements = findElements(By.cssSelector(selector));
    return elements.firstOrNull();
  }
}
