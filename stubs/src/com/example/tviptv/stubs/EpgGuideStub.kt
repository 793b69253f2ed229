// Stand-in for the outside XMLTV guides (EpgSource: EPG Share, Globe TV, TV Profil, MojTV), as an
// okhttp3 MockWebServer Dispatcher:
//   MockWebServer().apply { dispatcher = EpgGuideStub() }.start()
//   System.setProperty("tviptv.epg.<id>.url", server.url("/epg/<id>.xml").toString())
// GET /epg/<id>.xml answers that source's XMLTV, computed from stubs/data/epg_guides.json (programmes
// run back to back from an hour before the current hour, as StubData.schedule does). A source marked
// "perChannel" (MojTV) lists only its channels, and gives one channel's programmes for ?channel=ID.
package com.example.tviptv.stubs

import java.io.File
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject

class EpgGuideStub : Dispatcher() {
    private val guides: JSONObject by lazy { JSONObject(File(StubData.dir, "epg_guides.json").readText()) }

    override fun dispatch(request: RecordedRequest): MockResponse {
        val url = request.requestUrl ?: return MockResponse().setResponseCode(400)
        val id = url.encodedPath.removePrefix("/epg/").removeSuffix(".xml")
        val guide = guides.optJSONObject(id) ?: return MockResponse().setResponseCode(404)
        val perChannel = guide.optBoolean("perChannel")
        val wanted = url.queryParameter("channel")
        val channels = StubData.objects(guide.getJSONArray("channels")).filter { wanted == null || it.getString("id") == wanted }
        if (wanted != null && channels.isEmpty()) return MockResponse().setResponseCode(404)
        val body = buildString {
            append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tv>\n")
            channels.forEach { append("<channel id=\"${esc(it.getString("id"))}\"><display-name>${esc(it.getString("name"))}</display-name></channel>\n") }
            // Unlike a real XMLTV guide, every source here serves a made-up schedule that starts
            // an hour before the current UTC hour, so the times move with the clock and are never
            // real listings.
            if (!perChannel || wanted != null) channels.forEach { c ->
                StubData.schedule(c).forEach { p ->
                    append("<programme start=\"${StubData.utc(p.startSec, "yyyyMMddHHmmss")} +0000\" stop=\"${StubData.utc(p.stopSec, "yyyyMMddHHmmss")} +0000\" channel=\"${esc(c.getString("id"))}\">")
                    append("<title>${esc(p.title)}</title><desc>${esc(p.description)}</desc></programme>\n")
                }
            }
            append("</tv>\n")
        }
        return MockResponse().setHeader("Content-Type", "application/xml").setBody(body)
    }

    private fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
}
