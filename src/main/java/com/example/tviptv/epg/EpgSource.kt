package com.example.tviptv.epg

/**
 * The outside guides, each an XMLTV document at its address. MojTV lists its channels at its address
 * and gives one channel's programmes with `?channel=ID` (EpgImporter.refreshMojTvChannel).
 * The system property `tviptv.epg.<id>.url` points a source at another address (the stand-in).
 */
enum class EpgSource(val id: String, val label: String, private val defaultUrl: String) {
    EPG_SHARE("epgshare", "EPG Share", "https://epgshare01.online/epgshare01/epg_ripper_ALL_SOURCES1.xml.gz"),
    GLOBE_TV("globetv", "Globe TV", "https://globetv.example/epg/xmltv.xml.gz"),
    TV_PROFIL("tvprofil", "TV Profil", "https://tvprofil.example/xmltv/epg.xml.gz"),
    MOJTV("mojtv", "MojTV", "https://mojtv.example/xmltv/service.xml"),
    ;

    val url: String get() = System.getProperty("tviptv.epg.$id.url", defaultUrl).trim()
}
