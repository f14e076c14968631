// Stand-in for the app's server (and Mapbox's geocoding and static map servers) for tests and the start command.
package stubs.server

import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.net.InetAddress
import java.security.MessageDigest
import java.util.Base64
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartReader
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer

/**
 * An in-memory server answering every endpoint of ApiService, plus Mapbox geocoding (reverse and by name) and
 * static maps, on one local port. Data lives in this object; tests read and fill it directly.
 */
class StubServer {

    class Profile(val id: Int) {
        var uuid = ""
        var name = ""
        var email: String? = null
        var emailVerified = false
        var password: String? = null
        var googleId: String? = null
        var gender: String? = null
        var birthYear: Int? = null
        var city: String? = null
        var countryCode = ""
        var date = System.currentTimeMillis() / 1000
        var ratioSurveyCompleted = false
    }

    class Detection(val slug: String, val percentage: Int, val styleIds: List<Int>)

    class Proportion(val id: Int, val imageId: Int, val aspectRatio: Int, val x: Int, val y: Int, val width: Int, val height: Int)

    class Picture(val id: Int, var createdBy: Int?, val image: ByteArray, val result: List<Detection>) {
        val date = System.currentTimeMillis() / 1000
        var userFeedback: Int? = null
        var userStyleIds: String? = null
        var place: String? = null
        var latitude: Double? = null
        var longitude: Double? = null
        val proportions = mutableListOf<Proportion>()
    }

    class NewsPost(val id: Int, val title: String, val intro: String, val content: String, val publishedAt: Long)

    class Note(val id: Int, val name: String, val title: String, val description: String, val link: String, val updatedAt: Long)

    class Place(val name: String, val latitude: Double, val longitude: Double, val address: String)

    private val server = MockWebServer()
    private val gson = GsonBuilder().disableHtmlEscaping().create()
    private val lastIds = mutableMapOf<String, Int>()
    private val profiles = mutableListOf<Profile>()
    private val pictureList = mutableListOf<Picture>()
    private val feedbackList = mutableListOf<JsonObject>()
    private val proportionList = mutableListOf<Proportion>()
    private val surveyList = mutableListOf<JsonObject>()
    private val mail = mutableMapOf<String, String>()
    private val newsList = mutableListOf<NewsPost>()
    private val noteList = mutableListOf<Note>()
    private val placeList = mutableListOf<Place>()
    private val files = mutableMapOf<String, ByteArray>()
    private val requestList = mutableListOf<String>()
    private var port = 0

    fun start(): StubServer {
        System.setProperty("java.awt.headless", "true")
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = handle(request)
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        port = server.port
        return this
    }

    fun shutdown() = server.shutdown()

    /**
     * Root URL with a trailing slash, for both monumai.server.url and monumai.mapbox.url. The port is
     * kept from start: MockWebServer.port waits on the lock its shutdown holds while requests finish.
     */
    fun url() = "http://127.0.0.1:$port/"

    val users: List<Profile> get() = synchronized(this) { profiles.toList() }
    val pictures: List<Picture> get() = synchronized(this) { pictureList.toList() }
    /** Feedback bodies received (PATCH image), each with the image's "image_id" added. */
    val feedback: List<JsonObject> get() = synchronized(this) { feedbackList.toList() }
    val proportions: List<Proportion> get() = synchronized(this) { proportionList.toList() }
    /** Ratio survey bodies received: created_by and result (a JSON string). */
    val surveys: List<JsonObject> get() = synchronized(this) { surveyList.toList() }
    /** "METHOD /path" of every request received, in order. */
    val requests: List<String> get() = synchronized(this) { requestList.toList() }

    fun user(id: Int) = synchronized(this) { profiles.find { it.id == id } }

    fun userByEmail(email: String) = synchronized(this) { profiles.find { it.email.equals(email, true) } }

    /** The last password mailed to this address, or null. */
    fun outbox(email: String) = synchronized(this) { mail[email.lowercase()] }

    fun addUser(name: String, email: String? = null, password: String? = null, verified: Boolean = true) = synchronized(this) {
        Profile(nextId("profile")).also {
            it.name = name
            it.email = email
            it.password = password
            it.emailVerified = verified
            profiles.add(it)
        }
    }

    /** Stores a picture as an upload would, classifying its bytes. */
    fun addPicture(image: ByteArray, createdBy: Int?, place: String? = null, latitude: Double? = null, longitude: Double? = null) =
        synchronized(this) {
            Picture(nextId("picture"), createdBy, image, classify(image)).also {
                it.place = place
                it.latitude = latitude
                it.longitude = longitude
                pictureList.add(it)
                files["image-${it.id}.jpg"] = image
            }
        }

    /** A news post; without an image a plain generated one is served. */
    fun addNews(title: String, intro: String, content: String, image: ByteArray? = null,
                publishedAt: Long = System.currentTimeMillis() / 1000) = synchronized(this) {
        NewsPost(nextId("news"), title, intro, content, publishedAt).also {
            newsList.add(it)
            files["news-${it.id}.img"] = image ?: MapboxStandIn.sample(it.id, 640, 360)
        }
    }

    fun addNotification(title: String, description: String, link: String = "", name: String = title,
                        updatedAt: Long = System.currentTimeMillis() / 1000) = synchronized(this) {
        Note(nextId("note"), name, title, description, link, updatedAt).also { noteList.add(it) }
    }

    fun addPlace(name: String, latitude: Double, longitude: Double, address: String = "") = synchronized(this) {
        Place(name, latitude, longitude, address).also { placeList.add(it) }
    }

    private fun handle(request: RecordedRequest): MockResponse = synchronized(this) {
        val url = request.requestUrl ?: return error(400, "Petición no válida")
        val method = request.method ?: "GET"
        requestList.add("$method ${url.encodedPath}")
        val body = request.body.readByteArray()
        val segments = url.pathSegments
        try {
            when {
                segments.size >= 2 && segments[0] == "api" && segments[1] == "v1" -> api(method, segments.drop(2), url.queryParameter("created_by"), body, request)
                segments.size == 2 && segments[0] == "files" -> files[segments[1]]?.let { image(it) } ?: error(404, "No encontrado")
                segments.size == 4 && segments[0] == "geocoding" -> json(200, MapboxStandIn.geocode(placeList, segments[3].removeSuffix(".json"),
                    url.queryParameter("limit")?.toIntOrNull() ?: 5))
                segments.size > 2 && segments[0] == "styles" && "static" in segments -> image(MapboxStandIn.staticMap(segments))
                else -> error(404, "No encontrado")
            }
        } catch (e: Exception) {
            error(400, "Petición no válida: ${e.message}")
        }
    }

    private fun api(method: String, segments: List<String>, createdBy: String?, body: ByteArray, request: RecordedRequest): MockResponse {
        val route = "$method ${segments.getOrNull(0)}/${segments.getOrNull(1)?.let { if (it.toIntOrNull() != null) "#" else it }}/${if (segments.size > 2) "#" else ""}"
        val id = segments.lastOrNull()?.toIntOrNull() ?: 0
        return when (route) {
            "POST profile/null/" -> createProfile(obj(body))
            "GET profile/#/" -> user(id)?.let { ok(profileJson(it)) } ?: error(404, "Usuario no encontrado")
            "PATCH profile/#/" -> patchProfile(id, obj(body))
            "POST profile/login/" -> login(obj(body))
            "POST profile/reset-password/" -> resetPassword(obj(body))
            "POST profile/upgrade/#" -> upgrade(id, obj(body))
            "POST profile/social-sign-up/", "POST profile/social-login/", "POST profile/social-upgrade/#" -> social(segments[1], id, obj(body))
            "GET image/null/" -> ok(pictureList.filter { createdBy == null || it.createdBy.toString() == createdBy }
                .sortedByDescending { it.id }.map(::pictureJson))
            "POST image/null/" -> upload(body, request.getHeader("Content-Type"))
            "GET image/#/" -> pictureList.find { it.id == id }?.let { ok(pictureJson(it)) } ?: error(404, "Imagen no encontrada")
            "DELETE image/#/" -> pictureList.find { it.id == id }?.let { pictureList.remove(it); ok(pictureJson(it)) }
                ?: error(404, "Imagen no encontrada")
            "PATCH image/#/" -> applyFeedback(id, obj(body))
            "POST proportion/null/" -> proportion(obj(body))
            "POST ratio-survey/null/" -> survey(obj(body))
            "GET notification/null/" -> ok(noteList.sortedByDescending { it.id }.map {
                mapOf("id" to it.id, "name" to it.name, "title" to it.title, "description" to it.description,
                    "link" to it.link, "updated_at" to it.updatedAt)
            })
            "GET blog-post/null/" -> ok(newsList.sortedByDescending { it.publishedAt }.map {
                val href = mapOf("href" to "${url()}files/news-${it.id}.img")
                mapOf("id" to it.id, "category_id" to 1, "title" to it.title,
                    "slug" to it.title.lowercase().replace(Regex("[^a-z0-9]+"), "-").trim('-'), "intro" to it.intro,
                    "content" to it.content, "published_at" to it.publishedAt,
                    "_links" to mapOf("image" to href, "image_thumbnail" to href))
            })
            else -> error(404, "No encontrado")
        }
    }

    // Profiles

    private fun createProfile(body: JsonObject): MockResponse {
        val email = body.str("email")?.takeIf { it.isNotEmpty() }
        if (email != null && userByEmail(email) != null) return error(422, "El email ya está registrado")
        val user = Profile(nextId("profile"))
        fill(user, body)
        if (email != null) {
            user.email = email
            user.password = mailPassword(email)
        }
        profiles.add(user)
        return ok(profileJson(user))
    }

    private fun patchProfile(id: Int, body: JsonObject): MockResponse {
        val user = user(id) ?: return error(404, "Usuario no encontrado")
        val email = body.str("email")?.takeIf { it.isNotEmpty() }
        if (email != null && !email.equals(user.email, true)) {
            if (userByEmail(email) != null) return error(422, "El email ya está registrado")
            user.email = email
            user.emailVerified = false
        }
        fill(user, body)
        return ok(profileJson(user))
    }

    private fun upgrade(id: Int, body: JsonObject): MockResponse {
        val user = user(id) ?: return error(404, "Usuario no encontrado")
        val email = body.str("email")?.takeIf { it.isNotEmpty() } ?: return error(422, "El email es obligatorio")
        userByEmail(email)?.let { if (it !== user) return error(422, "El email ya está registrado") }
        user.email = email
        user.emailVerified = false
        user.password = mailPassword(email)
        return ok(profileJson(user))
    }

    private fun login(body: JsonObject): MockResponse {
        val user = userByEmail(body.str("email") ?: "")
        if (user?.password == null || user.password != body.str("password")) return error(401, "Email o contraseña incorrectos")
        user.emailVerified = true
        return ok(profileJson(user))
    }

    private fun resetPassword(body: JsonObject): MockResponse {
        val user = userByEmail(body.str("email") ?: "") ?: return error(404, "No hay ningún usuario con ese email")
        user.password = mailPassword(user.email!!)
        return ok(profileJson(user))
    }

    private fun social(action: String, id: Int, body: JsonObject): MockResponse {
        val claims = claims(body.str("token") ?: "") ?: return error(401, "Token de Google no válido")
        val sub = claims.str("sub") ?: return error(401, "Token de Google no válido")
        val email = claims.str("email")
        val known = profiles.find { it.googleId == sub }
        return when (action) {
            "social-sign-up" -> {
                if (known != null) return error(422, "Esta cuenta de Google ya está registrada")
                if (email != null && userByEmail(email) != null) return error(422, "El email ya está registrado")
                val user = Profile(nextId("profile"))
                fill(user, body)
                user.name = email?.substringBefore('@') ?: "user$sub"
                link(user, sub, email)
                profiles.add(user)
                ok(profileJson(user))
            }
            "social-login" -> known?.let { ok(profileJson(it)) } ?: error(404, "Esta cuenta de Google no está registrada")
            else -> {
                val user = user(id) ?: return error(404, "Usuario no encontrado")
                if (known != null && known !== user) return error(422, "Esta cuenta de Google ya está registrada")
                userByEmail(email ?: "")?.let { if (it !== user) return error(422, "El email ya está registrado") }
                link(user, sub, email)
                ok(profileJson(user))
            }
        }
    }

    private fun link(user: Profile, sub: String, email: String?) {
        user.googleId = sub
        if (email != null) {
            user.email = email
            user.emailVerified = true
        }
    }

    /** The payload of a JWT (base64url JSON), unverified. */
    private fun claims(token: String) = try {
        obj(Base64.getUrlDecoder().decode(token.split('.')[1].trimEnd('=')))
    } catch (e: Exception) {
        null
    }

    private fun fill(user: Profile, body: JsonObject) {
        body.str("user_uuid")?.let { user.uuid = it }
        body.str("user_name")?.let { user.name = it }
        body.str("gender")?.let { user.gender = it }
        if (body.has("year_of_date")) user.birthYear = body.str("year_of_date")?.toDoubleOrNull()?.toInt()
        body.str("city_name")?.let { user.city = it }
        body.str("country_code")?.let { user.countryCode = it }
        body.str("date")?.toDoubleOrNull()?.let { user.date = it.toLong() }
    }

    private fun nextId(kind: String) = (lastIds[kind] ?: 0).plus(1).also { lastIds[kind] = it }

    private fun mailPassword(email: String): String {
        val chars = "abcdefghijkmnpqrstuvwxyz23456789"
        return (1..8).map { chars.random() }.joinToString("").also { mail[email.lowercase()] = it }
    }

    private fun profileJson(u: Profile) = mapOf("id" to u.id, "user_uuid" to u.uuid, "country_code" to u.countryCode,
        "date" to u.date, "user_name" to u.name, "gender" to u.gender, "year_of_date" to u.birthYear, "city_name" to u.city,
        "email" to u.email, "email_verified" to u.emailVerified, "ratio_survey_completed" to u.ratioSurveyCompleted)

    // Images

    private fun upload(body: ByteArray, contentType: String?): MockResponse {
        val boundary = contentType?.toMediaTypeOrNull()?.parameter("boundary") ?: return error(400, "Se esperaba multipart")
        val parts = mutableMapOf<String, ByteArray>()
        MultipartReader(Buffer().write(body), boundary).use { reader ->
            while (true) {
                val part = reader.nextPart() ?: break
                val name = Regex("(?:^|;)\\s*name=\"([^\"]*)\"").find(part.headers["Content-Disposition"] ?: "")?.groupValues?.get(1)
                part.use { if (name != null) parts[name] = it.body.readByteArray() }
            }
        }
        val image = parts["file"]?.takeIf { it.isNotEmpty() } ?: return error(422, "No se ha recibido ninguna imagen")
        return ok(pictureJson(addPicture(image, parts["created_by"]?.toString(Charsets.UTF_8)?.trim()?.toIntOrNull())))
    }

    private fun applyFeedback(id: Int, body: JsonObject): MockResponse {
        val picture = pictureList.find { it.id == id } ?: return error(404, "Imagen no encontrada")
        feedbackList.add(body.deepCopy().apply { addProperty("image_id", id) })
        body.str("user_feedback")?.toDoubleOrNull()?.let { picture.userFeedback = it.toInt() }
        body.str("user_style_ids")?.let { picture.userStyleIds = it }
        body.str("created_by")?.toDoubleOrNull()?.let { picture.createdBy = it.toInt() }
        body.str("place")?.let { picture.place = it }
        body.str("latitude")?.toDoubleOrNull()?.let { picture.latitude = it }
        body.str("longitude")?.toDoubleOrNull()?.let { picture.longitude = it }
        return ok(pictureJson(picture))
    }

    private fun proportion(body: JsonObject): MockResponse {
        fun int(k: String) = body.str(k)?.toDoubleOrNull()?.toInt() ?: 0
        val picture = pictureList.find { it.id == int("image_id") } ?: return error(404, "Imagen no encontrada")
        val p = Proportion(nextId("proportion"), picture.id, int("aspect_ratio"), int("x"), int("y"), int("width"), int("height"))
        picture.proportions.add(p)
        proportionList.add(p)
        return ok(proportionJson(p))
    }

    private fun survey(body: JsonObject): MockResponse {
        val user = user(body.str("created_by")?.toDoubleOrNull()?.toInt() ?: 0) ?: return error(404, "Usuario no encontrado")
        surveyList.add(body.deepCopy())
        user.ratioSurveyCompleted = true
        return json(200, mapOf("success" to true, "id" to surveyList.size))
    }

    private fun pictureJson(p: Picture): Map<String, Any?> {
        val href = mapOf("href" to "${url()}files/image-${p.id}.jpg")
        return mapOf("id" to p.id, "created_by" to p.createdBy, "username" to p.createdBy?.let { user(it)?.name },
            "created_at" to p.date, "latitude" to p.latitude, "longitude" to p.longitude, "place" to p.place,
            "user_feedback" to p.userFeedback, "user_style_ids" to p.userStyleIds,
            "_links" to mapOf("input" to href, "input_thumbnail" to href, "output" to href,
                "output_json" to mapOf("href" to "${url()}api/v1/image/${p.id}")),
            "result" to p.result.map {
                mapOf("percentage" to it.percentage.toString(), "element" to mapOf("slug" to it.slug,
                    "name" to ELEMENTS[it.slug]!!.first, "type" to mapOf("name" to it.slug.substringBefore('-')),
                    "styles" to it.styleIds.map { id -> mapOf("id" to id) }))
            },
            "proportions" to p.proportions.map(::proportionJson))
    }

    private fun proportionJson(p: Proportion) = mapOf("id" to p.id, "image_id" to p.imageId, "aspect_ratio" to p.aspectRatio,
        "x" to p.x, "y" to p.y, "width" to p.width, "height" to p.height)

    /** Stand-in classifier: one to three known elements picked from a hash of the bytes, the first above 80%. */
    private fun classify(image: ByteArray): List<Detection> {
        val hash = MessageDigest.getInstance("SHA-256").digest(image).map { it.toInt() and 0xff }
        val slugs = ELEMENTS.keys.toList()
        val picked = LinkedHashSet<String>()
        for (i in 1 until 20) if (picked.size < 1 + hash[0] % 3) picked.add(slugs[hash[i] % slugs.size])
        return picked.mapIndexed { n, slug ->
            Detection(slug, if (n == 0) 81 + hash[20] % 19 else 30 + hash[20 + n] % 50, ELEMENTS[slug]!!.second)
        }
    }

    // Responses

    private fun obj(body: ByteArray): JsonObject =
        JsonParser.parseString(body.toString(Charsets.UTF_8).ifBlank { "{}" }).asJsonObject

    private fun JsonObject.str(key: String) = get(key)?.takeIf { it.isJsonPrimitive }?.asString

    private fun json(code: Int, body: Any) = MockResponse().setResponseCode(code)
        .setHeader("Content-Type", "application/json; charset=utf-8").setBody(gson.toJson(body))

    private fun ok(data: Any) = json(200, mapOf("success" to true, "data" to data))

    /** The error shape showErrorMessage reads: {"data": ["{\"message\": \"...\"}"]}. */
    private fun error(code: Int, message: String) =
        json(code, mapOf("success" to false, "data" to listOf(gson.toJson(mapOf("message" to message)))))

    private fun image(bytes: ByteArray) = MockResponse().setResponseCode(200)
        .setHeader("Content-Type", if (bytes.size > 3 && bytes[1] == 'P'.code.toByte()) "image/png" else "image/jpeg")
        .setBody(Buffer().write(bytes))

    companion object {
        /** An unsigned Google ID token whose payload carries sub and email, as social sign-up, login and upgrade read it. */
        fun idToken(sub: String, email: String?): String {
            val encoder = Base64.getUrlEncoder().withoutPadding()
            val claims = GsonBuilder().create().toJson(mapOf("iss" to "accounts.google.com", "sub" to sub, "email" to email))
            return encoder.encodeToString("{\"alg\":\"none\"}".toByteArray()) + "." + encoder.encodeToString(claims.toByteArray()) + ".sig"
        }

        /** A plain JPEG (different per seed) for tests to upload or seed pictures with. */
        fun sampleImage(seed: Int, width: Int = 640, height: Int = 480) = MapboxStandIn.sample(seed, width, height)

        /** Element slugs the app knows, with a display name and the ids of the styles they belong to. */
        val ELEMENTS = linkedMapOf(
            "ojo-de-buey" to ("Ojo de buey" to listOf(4, 6)),
            "vano-adintelado" to ("Vano adintelado" to listOf(3, 6)),
            "arco-apuntado" to ("Arco apuntado" to listOf(2, 5)),
            "arco-lobulado" to ("Arco lobulado" to listOf(1)),
            "arco-herradura" to ("Arco de herradura" to listOf(1, 5)),
            "fronton" to ("Frontón" to listOf(3, 6)),
            "arco-trilobulado" to ("Arco trilobulado" to listOf(2)),
            "arco-medio-punto" to ("Arco de medio punto" to listOf(3)),
            "arco-conopial" to ("Arco conopial" to listOf(2)),
            "fronton-curvo" to ("Frontón curvo" to listOf(3, 4)),
            "fronton-partido" to ("Frontón partido" to listOf(4)),
            "serliana" to ("Serliana" to listOf(3)),
            "dintel-adovelado" to ("Dintel adovelado" to listOf(4)),
            "columna-salomonica" to ("Columna salomónica" to listOf(4))
        )
    }
}
