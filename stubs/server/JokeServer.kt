// Stand-in for the app's HTTP server, which can't be had here: a small working replacement that
// serves every call the app makes, answering from its own store. The store starts from data.json
// and the pictures in img/ beside this file; posts, comments, votes, users and uploads change it
// in memory. Every answer is JSON {"status", "msg", "data"}; pictures are served under img/.
package com.leo.server

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import fi.iki.elonen.NanoHTTPD
import java.io.File
import java.nio.file.Files
import java.text.SimpleDateFormat
import java.util.Date

/**
 * Each request runs through serve, which is synchronized, so one handler at a time reads or
 * changes the arrays parsed from data.json. answer parses a POST body and merges its uploaded
 * parts into the parameters, then routes on the path. Paths under img/ go to image; other known
 * paths go to a handler that reads or changes users, jokes, comments or history and returns its
 * result. A null or empty result becomes status 1 with a path-specific message, anything else
 * status 0 with msg ok, and unknown paths get a plain 404.
 */
class JokeServer(port: Int, private val dir: File = File("stubs/server")) : NanoHTTPD("127.0.0.1", port) {
    private val store = JSON.parseObject(File(dir, "data.json").readText())
    private val users = store.getJSONArray("users")
    private val jokes = store.getJSONArray("jokes")
    private val comments = store.getJSONArray("comments")
    private val history = store.getJSONArray("history")
    /** Uploaded pictures and avatars, served like the shipped ones. */
    val uploads: File = Files.createTempDirectory("joke-uploads").toFile()

    /** Each answer closes its connection, so no client keeps one to a server since stopped. */
    @Synchronized
    override fun serve(session: IHTTPSession): Response = answer(session).apply { closeConnection(true) }

    private fun answer(session: IHTTPSession): Response {
        val files = HashMap<String, String>()
        if (session.method == Method.POST) {
            // text parts are UTF-8 where the request names no charset
            session.headers["content-type"]?.let { if (!it.contains("charset")) session.headers["content-type"] = "$it; charset=UTF-8" }
            session.parseBody(files)
        }
        val p = HashMap(session.parms)
        // a multipart text part that carries its own content type arrives as a file
        // (an empty one as no file at all)
        files.forEach { (key, temp) -> if (p[key] == null) p[key] = if (temp.isEmpty()) "" else File(temp).readText() }
        val path = session.uri.trimStart('/')
        if (path.startsWith("img/")) return image(path.removePrefix("img/"))
        val data: Any? = when (path) {
            "joke/list" -> page(jokeList(p["pos"]?.toInt() ?: 0), p).map { withUser(it) }
            "joke/get" -> joke(p)?.let { withUser(it).fluentPut("comments", page(commentsOf(it), mapOf("limit" to "10"))) }
            "joke/getComments" -> page(commentsOf(joke(p, "jid")), p)
            "joke/comment" -> comment(p)
            "joke/like", "joke/low", "joke/share" -> count(joke(p), path.removePrefix("joke/"))
            "joke/commentDing" -> count(find(comments, p["id"]), "like")
            "joke/save" -> save(p, files)
            "joke/user" -> page(byId(jokes).filter { it.getIntValue("uid") == p["uid"]?.toInt() }, p).map { withUser(it) }
            "joke/getCommentedJoke" -> page(commented(p["uid"]?.toInt()), p).map { withUser(it) }
            "user/login" -> login(p)
            "user/register" -> register(p)
            "user/avatar" -> avatar(p, files)
            "history/list" -> page(history.map { it as JSONObject }.filter { it["m"].toString() == p["m"] && it["d"].toString() == p["d"] }
                    .sortedBy { it.getIntValue("y") }, p)
            "history/get" -> historyEntry(p["id"]?.toInt())
            else -> return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "not found")
        }
        val msg = when {
            data != null && data != "" -> "ok"
            path == "user/login" -> "帐号或密码错误"
            path == "user/register" -> "帐号已被注册"
            else -> "not found"
        }
        return newFixedLengthResponse(Response.Status.OK, "application/json; charset=UTF-8",
                JSONObject().fluentPut("status", if (msg == "ok") 0 else 1).fluentPut("msg", msg).fluentPut("data", data ?: "").toJSONString())
    }

    private fun page(list: List<JSONObject>, p: Map<String, String>): List<JSONObject> =
            list.drop(p["offset"]?.toInt() ?: 0).take(p["limit"]?.toInt() ?: 10)

    private fun find(array: JSONArray, id: String?): JSONObject? = array.map { it as JSONObject }.find { it["id"].toString() == id }

    private fun joke(p: Map<String, String>, key: String = "id") = find(jokes, p[key])

    /** Newest first. */
    private fun byId(array: JSONArray) = array.map { it as JSONObject }.sortedByDescending { it.getIntValue("id") }

    /** pos 0: random, 1: most liked, 2: only those with a picture, 3: newest. */
    private fun jokeList(pos: Int): List<JSONObject> = when (pos) {
        0 -> byId(jokes).shuffled()
        1 -> byId(jokes).sortedByDescending { it.getIntValue("like") }
        2 -> byId(jokes).filter { !it.getString("pic").isNullOrEmpty() }
        else -> byId(jokes)
    }

    private fun withUser(row: JSONObject): JSONObject {
        val user = find(users, row["uid"].toString())
        return JSONObject(LinkedHashMap(row)).fluentPut("nickname", user?.get("nickname")).fluentPut("avatar", user?.get("avatar"))
    }

    private fun commentsOf(joke: JSONObject?) = byId(comments).filter { it["jid"] == joke?.get("id") }.map { withUser(it) }

    private fun commented(uid: Int?): List<JSONObject> {
        val ids = comments.map { it as JSONObject }.filter { it.getIntValue("uid") == uid }.map { it.getIntValue("jid") }.toSet()
        return byId(jokes).filter { it.getIntValue("id") in ids }
    }

    private fun count(row: JSONObject?, field: String): Any? {
        row ?: return null
        row[field] = row.getIntValue(field) + 1
        return row[field]
    }

    private fun now() = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date())

    private fun nextId(array: JSONArray) = (array.map { (it as JSONObject).getIntValue("id") }.maxOrNull() ?: 0) + 1

    private fun comment(p: Map<String, String>): Any? {
        val joke = joke(p, "jid") ?: return null
        val row = JSONObject().fluentPut("id", nextId(comments)).fluentPut("jid", joke["id"]).fluentPut("uid", p["uid"]?.toInt())
                .fluentPut("content", p["content"]).fluentPut("like", 0).fluentPut("created", now())
        comments.add(row)
        count(joke, "comment")
        return row
    }

    /** Keeps an uploaded part under a new name in uploads and returns that name. */
    private fun keep(p: Map<String, String>, files: Map<String, String>, prefix: String): String? {
        val temp = files["file"] ?: return null
        val name = prefix + System.nanoTime() + "." + (p["file"] ?: "").substringAfterLast('.', "jpg")
        File(temp).copyTo(File(uploads, name))
        return name
    }

    private fun save(p: Map<String, String>, files: Map<String, String>): Any {
        val row = JSONObject().fluentPut("id", nextId(jokes)).fluentPut("uid", p["uid"]?.toInt()).fluentPut("content", p["content"] ?: "")
                .fluentPut("pic", keep(p, files, "joke_") ?: "").fluentPut("type", p["type"]?.toInt() ?: 0)
                .fluentPut("like", 0).fluentPut("low", 0).fluentPut("share", 0).fluentPut("comment", 0).fluentPut("created", now())
        jokes.add(row)
        return row
    }

    private fun withoutPassword(user: JSONObject) = JSONObject(LinkedHashMap(user)).apply { remove("passwd") }

    private fun login(p: Map<String, String>): Any {
        val user = users.map { it as JSONObject }.find { it["username"] == p["username"] && it["passwd"] == p["passwd"] }
        return user?.let { withoutPassword(it) } ?: ""
    }

    private fun register(p: Map<String, String>): Any {
        if (p["username"].isNullOrEmpty() || users.any { (it as JSONObject)["username"] == p["username"] }) return ""
        val user = JSONObject().fluentPut("id", nextId(users)).fluentPut("username", p["username"]).fluentPut("passwd", p["passwd"])
                .fluentPut("nickname", p["nickname"]).fluentPut("created", now())
        users.add(user)
        return withoutPassword(user)
    }

    private fun avatar(p: Map<String, String>, files: Map<String, String>): Any? {
        val user = find(users, p["id"]) ?: return null
        user["avatar"] = keep(p, files, "avatar_") ?: return null
        return user["avatar"]
    }

    /** An entry with the titles and ids of the entries before and after it. */
    private fun historyEntry(id: Int?): Any? {
        val list = history.map { it as JSONObject }.sortedBy { it.getIntValue("id") }
        val i = list.indexOfFirst { it.getIntValue("id") == id }
        if (i < 0) return null
        val entry = JSONObject(LinkedHashMap(list[i]))
        list.getOrNull(i - 1)?.let { entry.fluentPut("pre_id", it["id"]).fluentPut("pre_title", it["title"]) }
        list.getOrNull(i + 1)?.let { entry.fluentPut("next_id", it["id"]).fluentPut("next_title", it["title"]) }
        return entry
    }

    private fun image(name: String): Response {
        val file = listOf(File(uploads, name), File(dir, "img/$name")).find { it.isFile && !name.contains("..") }
                ?: return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "not found")
        val type = when (file.extension.lowercase()) {
            "png" -> "image/png"
            "gif" -> "image/gif"
            else -> "image/jpeg"
        }
        return newFixedLengthResponse(Response.Status.OK, type, file.inputStream(), file.length())
    }
}
