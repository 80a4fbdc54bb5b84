/*
 * Turns source-channel method calls into engine calls. handle switches on call.method on the IO
 * dispatcher and returns a string, list or map, and it throws for an unknown method or a missing
 * required argument. Venera keys are matched as "venera:" plus an installed item's key, while
 * MyACG keys are resolved by SourceRegistry.findSource. The companion holds a three-permit
 * semaphore and a compareAndSet guard that delivers only one outcome per call; the top-level
 * helpers shape the error replies.
 */
package unnamed

import android.content.Context
import com.welrarex.sevennovel.data.SourceScriptEngine
import com.welrarex.sevennovel.data.VeneraJsEngine
import com.welrarex.sevennovel.data.myacg.MyAcgEngine
import com.welrarex.sevennovel.data.myacg.MyAcgSources
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.io.IOException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/**
 * The source bridge's calls: managing the installed sources (Venera index and MyACG repository),
 * reading through a source's script, the built-in JM source's recommendations, image caching and
 * network diagnosis. Each method name hands on to one call of the engines; a "venera:" key names
 * an installed Venera source and a "myacg:"/"myacgm:" key a MyACG source.
 */
open class RequestDispatcher(context: Context) {
    /**
     * Only the application context is kept, so the dispatcher holds no activity.
     */
    val appContext: Context = context.applicationContext
    /**
     * Built on the first call that manages sources, not when the dispatcher is constructed.
     */
    private val installer by lazy { SourceInstaller(appContext) }

    /**
     * Every branch runs on IO, including the engines' blocking network and file work; an exception
     * from any branch propagates to the caller of handle.
     */
    suspend fun handle(call: MethodCall): Any? = withContext(Dispatchers.IO) {
        val context = appContext
        when (call.method) {
            "sources" -> SourceManager.toJsonArray(SourceManager.installedItems(context)).toString()
            "managedSources" -> installer.listSourcesJson()
            "sourceRepository" -> MyAcgSources.fetchText(call.argument<String>("path")!!)
            "stageSources" -> installer.importSourceIndex(call.argument<String>("url")!!)
            "commitSources" -> installer.installSources(call.argument<List<String>>("keys")!!)
            "installSource" -> installer.installRepository(call.argument<String>("repoName")!!)
            "updateSource" -> installer.updateSource(call.argument<String>("id")!!)
            "removeSource" -> installer.removeSource(call.argument<String>("id")!!)
            "setSourceEnabled" -> setSourceEnabled(context, call.argument<String>("id")!!, call.argument<Boolean>("enabled")!!)
            "sourceSettings" -> SourceScriptEngine.loadSourceSettings(context, veneraSource(call), false)
            "saveSourceSetting" -> veneraSource(call).let { source ->
                SourceScriptEngine.appContexts[source.key] = context
                // The context is stored under the source key first, and then the bridge, built
                // from the key alone, saves the value.
                VeneraJsEngine.NativeBridgeImpl(source.key)
                    .saveData(source.key, call.argument<String>("key")!!, call.argument<String>("value")!!)
            }
            "sourceBrowse" -> SourceScriptEngine.browse(
                context, veneraSource(call), call.argument<String>("action")!!, call.argument<Int>("index") ?: 0,
                call.argument<Int>("page") ?: 1, call.argument<String>("next"), JSONObject(call.argument<Map<String, Any?>>("args") ?: emptyMap<String, Any?>()),
            )
            "search" -> if (isMyAcg(call)) {
                // isMyAcg checks only the prefix "myacg", which covers both "myacg:" and "myacgm:"
                // keys; any other key takes the Venera path and must match an installed source.
                myAcgCall(context, call, "search", listOf(call.argument<String>("query")!!))
            } else {
                SourceScriptEngine.search(context, veneraSource(call), call.argument<String>("query")!!).map { comic ->
                    mapOf("id" to comic.id, "title" to comic.title, "subTitle" to comic.subTitle, "cover" to comic.cover, "description" to comic.description)
                }
            }
            "detail" -> if (isMyAcg(call)) {
                // MyACG and Venera details use different field names (name, summary and
                // lastUpdateTime against title, intro and updateTime), so Dart receives two map
                // shapes.
                val book = myAcgDetail(context, call).book
                mapOf("id" to book.id, "name" to book.name, "author" to book.author, "summary" to book.summary, "lastUpdateTime" to book.lastUpdateTime, "cover" to book.cover)
            } else {
                val comic = SourceScriptEngine.loadComicDetails(context, veneraSource(call), call.argument<String>("id")!!)
                mapOf("id" to comic.id, "title" to comic.title, "author" to comic.author, "intro" to comic.intro, "chapterCount" to comic.chapterCount, "updateTime" to comic.updateTime, "cover" to comic.cover)
            }
            "chapters" -> if (isMyAcg(call)) {
                // Each MyACG chapter is cast to ContentInfo, so both branches share chapterMaps.
                chapterMaps(myAcgDetail(context, call).chapters.map { it as ContentInfo })
            } else {
                chapterMaps(SourceScriptEngine.loadChapterList(context, veneraSource(call), call.argument<String>("id")!!))
            }
            "pages" -> SourceScriptEngine.loadChapterPages(context, veneraSource(call), call.argument<String>("id")!!, call.argument<String>("chapter")!!)
            "content" -> myAcgCall(context, call, "content", listOf(call.argument<String>("chapter")!!))
            "sourceAccount" -> account(context, call, "status")
            "sourceLogin" -> account(context, call, "login")
            "sourceLogout" -> account(context, call, "logout")
            "sourceCookieLogin" -> account(context, call, "cookies")
            "jmRecommend" -> SourceScriptEngine.browse(
                context, SourceManager.installedItems(context).first { it.key == "jm" }, "explore", 0, call.argument<Int>("page") ?: 1, null, JSONObject(),
            )
            "cacheImage" -> cacheImage(call.argument<String>("source"), call.argument<String>("image"), call.argument<String>("chapter"), File(call.argument<String>("path")!!))
            "networkDiagnosis" -> JSONArray().also { NetworkDiagnosisJob(context, it).invoke() }.toString()
            else -> throw IllegalArgumentException("未知的源方法：${call.method}")
        }
    }

    /** Downloads one image of a Venera source (a chapter image or a thumbnail) into file. */
    suspend fun cacheImage(sourceKey: String?, imageKey: String?, chapterId: String?, file: File?): Any? {
        // Throws IllegalArgumentException for an unknown source and NullPointerException when
        // sourceKey, imageKey or file is null; a null chapter becomes "".
        val source = veneraSource(sourceKey!!)
        // loadImage works out the URL and headers through the source script and calls fetch with
        // them; fetch writes the body straight into file.
        SourceScriptEngine.loadImage(appContext, source, imageKey!!, chapterId ?: "", file!!, object : ImageFetcher {
            override suspend fun fetch(url: String, headers: Map<String, String>) {
                // Each header from the script is set with header(), which replaces any earlier
                // value of the same name.
                val request = Request.Builder().url(url).apply { headers.forEach { (name, value) -> header(name, value) } }.build()
                // use closes the response. A non-2xx status throws IOException with the code, such
                // as "HTTP 404", before the file is opened for writing.
                SourceScriptEngine.httpClient.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) throw IOException("HTTP ${response.code}")
                    response.body!!.byteStream().use { input -> file.outputStream().use { input.copyTo(it) } }
                }
            }
        })
        // Returns the same path that was passed in, once the file is written.
        return file.path
    }

    /**
     * Throws NullPointerException when the call has no source argument.
     */
    private fun isMyAcg(call: MethodCall) = call.argument<String>("source")!!.startsWith("myacg")

    private fun veneraSource(call: MethodCall) = veneraSource(call.argument<String>("source")!!)

    /** An installed Venera source with its script read in (the settings and account calls read it from there). */
    private fun veneraSource(key: String): SourceConfig =
        SourceManager.installedItems(appContext).firstOrNull { "venera:" + it.key == key }?.let { SourceManager.refreshSourceScript(appContext, it) }
            ?: throw IllegalArgumentException("源不存在")

    /**
     * SourceRegistry resolves the MyACG key, and loadDetail returns the book and its chapters,
     * which both the detail and the chapters methods use.
     */
    private fun myAcgDetail(context: Context, call: MethodCall): BookDetail {
        val source = SourceRegistry.instance.findSource(context, call.argument<String>("source")!!)
        return MyAcgEngine.loadDetail(context, source, call.argument<String>("id")!!)
    }

    /**
     * The source's script text is loaded again on each call and passed along with the function
     * name and its arguments.
     */
    private fun myAcgCall(context: Context, call: MethodCall, function: String, args: List<String>): String? {
        val source = SourceRegistry.instance.findSource(context, call.argument<String>("source")!!)
        return MyAcgEngine.callSourceFunction(context, source, function, args, SourceRegistry.instance.loadScriptContent(source, context))
    }

    /**
     * Reduces each chapter to its id, order and title for the channel.
     */
    private fun chapterMaps(chapters: List<ContentInfo>) = chapters.map { mapOf("id" to it.id, "order" to it.order, "title" to it.title) }

    /**
     * A missing user or password becomes an empty string and missing cookies an empty list, so
     * every action gets the same argument shape.
     */
    private fun account(context: Context, call: MethodCall, action: String): String =
        SourceScriptEngine.handleAccountAction(
            context, veneraSource(call), action, call.argument<String>("user") ?: "", call.argument<String>("password") ?: "",
            call.argument<List<String>>("cookies") ?: emptyList(),
        )

    /** A Venera source is switched in the index; a MyACG source keeps its switch in preferences. */
    private fun setSourceEnabled(context: Context, id: String, enabled: Boolean): String {
        // Locking on SourceManager keeps two concurrent calls of this method from reading the same
        // index, where one write would overwrite the other.
        if (id.startsWith("venera:")) {
            synchronized(SourceManager) {
                val items = SourceManager.installedItems(context)
                // An unknown id fails with IllegalArgumentException before the index is read.
                require(items.any { "venera:" + it.key == id }) { "源不存在" }
                val index = SourceIndexStore.readIndex(context)
                // Only the items list is replaced, and the other index fields stay. The matching
                // item is copied with the new flag, so "venera:jm" with enabled false changes only
                // the item whose key is jm.
                index.put("items", SourceManager.toJsonArray(items.map { if ("venera:" + it.key == id) it.copy(enabled = enabled) else it }))
                SourceIndexStore.writeIndex(context, index)
            }
        } else {
            // The result is not kept; the call resolves the id before the preference is written.
            SourceRegistry.instance.findSource(context, id)
            // commit writes synchronously on this IO thread and returns before the listing below
            // is built.
            context.getSharedPreferences("myacg_sources", Context.MODE_PRIVATE).edit().putBoolean(id, enabled).commit()
        }
        // Both branches answer with the refreshed managed-source list.
        return installer.listSourcesJson()
    }

    companion object {
        /** Source calls run at most this many at a time. */
        @JvmField
        val sourcePermits = Semaphore(3)

        /** Runs block only for the first outcome of a call; later ones are dropped. */
        @JvmStatic
        fun deliver(finished: AtomicBoolean, dispatcher: RequestDispatcher, block: () -> Unit) {
            // Only the first caller can flip finished from false to true, so a second outcome for
            // the same call runs nothing.
            if (finished.compareAndSet(false, true)) block()
        }
    }
}

/** The text shown for a failed call. No rewording rules are part of this code. */
fun friendlyErrorMessage(message: String): String = ErrorText.describe(message)

/** A call stopped by "cancel" (or by the page closing). */
fun MethodChannel.Result.cancelled() = error("cancelled", "已取消", null)

/** A call that failed, with the message shown to the user. */
fun MethodChannel.Result.failure(message: String) = error("source", message, null)
