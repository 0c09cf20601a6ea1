/*
 * Builds, once and on first use, a map from Spanish interface texts to their English texts, keyed
 * by the exact Spanish string. The lazy initializer creates one HashMap and passes it in turn to
 * four private filler functions, each of which only adds a block of pairs. That same map then
 * becomes the value of EN. Nothing else shown here touches the map, so its content is fixed when
 * EN is first read. Each value repeats its key's format placeholders, so one set of arguments
 * formats either language.
 */
package com.zalralio.track

// === Diccionario "ingl\u00e9s" de RM Track ===
// Claves: los textos en espa\u00f1ol; valores: su traducci\u00f3n al ingl\u00e9s. Los %s y %1$s se mantienen.
val EN: Map<String, String> by lazy {
    // HashMap rounds the requested capacity 560 up to a power of two, 1024 buckets. With the
    // default load factor of 0.75 the table only grows after 768 entries, and the few hundred
    // pairs added below stay under that, so filling never rehashes.
    val m = HashMap<String, String>(560)
    // The fillers run in this order on the one shared map. HashMap.put replaces the value when a
    // key is already present, so if two fillers held the same Spanish key, the one that runs later
    // would decide the English text.
    en1(m)
    en2(m)
    en3(m)
    enGroup(m)
    // A lambda's last expression is its result, so the filled HashMap itself becomes EN. With its
    // default mode, by lazy computes the value under a lock on the first read and returns that
    // same instance from then on.
    m
}

/**
 * Adds sign-in, account sync, map-button, storage-space, GPS and track-status texts. It is private
 * to this file and is called only from EN's initializer, before the other fillers.
 */
private fun en1(m: HashMap<String, String>) {
    m.put("No se pudo entrar", "Couldn't sign in")
    m.put("Mi cuenta \u00b7 Mis rutas", "My account \u00b7 My routes")
    m.put("Entra con tu cuenta de Roadbook Maker", "Sign in to your Trail Planner account")
    // The English text keeps the web button's label in Spanish, inside the same guillemets, and
    // adds an English gloss after it. Only the key has to match the caller's string exactly; the
    // value is free text.
    m.put(
        "Tendr\u00e1s aqu\u00ed las rutas que guardas en la web (roadbookmaker.com \u2192 \u00abGuardar en mi cuenta\u00bb), tambi\u00e9n sin conexi\u00f3n una vez descargadas. Sin contrase\u00f1a: te enviamos un c\u00f3digo por email.",
        "You'll have here the routes you save on the web (trailplanner.example \u2192 \u00abGuardar en mi cuenta\u00bb, save to my account), also offline once downloaded. No password: we email you a code."
    )
    // Even hint text is keyed by its exact Spanish form, so a caller gets the English hint only by
    // passing this string unchanged.
    m.put("tu@email.com", "you@email.com")
    m.put("C\u00f3digo de 6 cifras", "6-digit code")
    // The key holds HTML anchor markup with a %s in front of each href path, and the value keeps
    // both %s in the same order. One format call with two arguments therefore fills either
    // language. Only the visible words and the path after each %s differ.
    m.put(
        "Acepto los <a href=\"%s/legal/terminos\">t\u00e9rminos</a> y la <a href=\"%s/legal/privacidad\">pol\u00edtica de privacidad</a> y tengo 14 a\u00f1os o m\u00e1s",
        "I accept the <a href=\"%s/en/legal/terms\">terms</a> and the <a href=\"%s/en/legal/privacy\">privacy policy</a> and I am 14 or older"
    )
    m.put("Enviarme el c\u00f3digo", "Send me the code")
    m.put("Escribe tu email", "Enter your email")
    m.put("Entrar", "Sign in")
    // Both texts have a single %s, so String.format with one argument, the entered address, gives
    // "We've sent a code to" followed by that address and the spam note.
    m.put(
        "Te hemos enviado un c\u00f3digo a %s (mira tambi\u00e9n en spam)",
        "We've sent a code to %s (check your spam folder too)"
    )
    m.put(
        "Tienes que aceptar los t\u00e9rminos para crear la cuenta",
        "You have to accept the terms to create the account"
    )
    m.put(
        "Es tu primera vez: acepta los t\u00e9rminos para crear la cuenta",
        "It's your first time: accept the terms to create the account"
    )
    m.put(
        "Sin cuenta la app funciona igual: carga un GPX con el bot\u00f3n GPX del mapa.",
        "Without an account the app works just the same: load a GPX with the GPX button on the map."
    )
    // The lookup compares whole strings for equality. Trailing words, punctuation, case and
    // spacing in the caller's text must match the key exactly, even when the value is a much
    // shorter phrase.
    m.put("Has entrado como", "Signed in as")
    m.put("tu cuenta", "your account")
    m.put("Mis rutas", "My routes")
    m.put("Buscando tus rutas\u2026", "Looking for your routes\u2026")
    m.put(
        "Todav\u00eda no tienes rutas guardadas. En la web (roadbookmaker.com), genera un roadbook y pulsa \u00abGuardar en mi cuenta\u00bb: aparecer\u00e1 aqu\u00ed.",
        "You have no saved routes yet. On the web (trailplanner.example), generate a roadbook and press \u00abGuardar en mi cuenta\u00bb (save to my account): it will appear here."
    )
    m.put("Sincronizando\u2026", "Syncing\u2026")
    m.put("Sincronizar ahora", "Sync now")
    m.put("Tu cuenta", "Your account")
    m.put("Cerrar sesi\u00f3n", "Sign out")
    m.put(
        "En este m\u00f3vil; las rutas de la cuenta se quitan de \u00e9l",
        "On this phone; the account's routes are removed from it"
    )
    m.put("Sincronizando con tu cuenta\u2026", "Syncing with your account\u2026")
    m.put(
        "Sin conexi\u00f3n con Roadbook Maker: se ven las rutas ya descargadas.",
        "No connection to Trail Planner: showing the routes already downloaded."
    )
    m.put("No se pudieron descargar todas las rutas: %s", "Not all routes could be downloaded: %s")
    // Two %s in a row. The singular and plural phrases below are separate keys because the map
    // does no plural handling: each form must be looked up and translated on its own.
    m.put("%s %s. Todo al d\u00eda.", "%s %s. Everything is up to date.")
    m.put("ruta descargada", "route downloaded")
    m.put("rutas descargadas", "routes downloaded")
    m.put("Todo al d\u00eda.", "Everything is up to date.")
    m.put("Descargando \u00ab%s\u00bb\u2026", "Downloading \u00ab%s\u00bb\u2026")
    m.put(
        "No se pudo descargar la versi\u00f3n nueva: se abre la que hay en el m\u00f3vil",
        "Couldn't download the new version: opening the one on the phone"
    )
    m.put("No se pudo descargar: %s", "Couldn't download: %s")
    m.put("Sin conexi\u00f3n con Roadbook Maker", "No connection to Trail Planner")
    m.put("Inicia sesi\u00f3n para continuar", "Sign in to continue")
    // A pair whose value equals its key still needs an entry, because Map.get returns null for a
    // missing key instead of echoing the key back.
    m.put("Error %s", "Error %s")
    m.put("\u2014 nada \u2014", "\u2014 none \u2014")
    m.put("Zoom m\u00e1s (acercar)", "Zoom in")
    m.put("Zoom menos (alejar)", "Zoom out")
    m.put("Mapa: rumbo arriba (gira con la marcha)", "Map: heading up (rotates as you ride)")
    m.put("Mapa: norte arriba", "Map: north up")
    m.put("Mapa: alternar norte / rumbo arriba", "Map: toggle north / heading up")
    m.put("Centrar el mapa en mi posici\u00f3n", "Centre the map on my position")
    m.put("Br\u00fajula: alternar volver / seguir el track", "Compass: toggle rejoin / follow the track")
    m.put(
        "Borra zonas que no uses (bot\u00f3n Mapas \u2192 Borrar) o libera espacio en el m\u00f3vil (fotos, v\u00eddeos, apps).",
        "Delete zones you don't use (Maps button \u2192 Delete) or free up space on the phone (photos, videos, apps)."
    )
    // Both texts have four %s, filled in order. The last one comes after a blank line made by
    // "\n\n", and the value keeps both line breaks so the paragraph layout stays the same.
    m.put(
        "Hace falta ~%s y hay %s libres (hay que dejar al menos %s libres en el m\u00f3vil).\n\n%s",
        "About %s are needed and there are %s free (at least %s must stay free on the phone).\n\n%s"
    )
    // Four %s in the same order: size needed, space free, space left over and the pause threshold.
    // With "1 GB", "3 GB", "2 GB" and "500 MB" the English reads "It's tight: the download will
    // take up to ~1 GB and there are 3 GB free (~2 GB would be left). If it drops below 500 MB…".
    m.put(
        "Va justo: la descarga ocupar\u00e1 hasta ~%s y hay %s libres (quedar\u00edan ~%s). Si baja de %s, la descarga se pausa sola.",
        "It's tight: the download will take up to ~%s and there are %s free (~%s would be left). If it drops below %s, the download pauses by itself."
    )
    // Two %s before the blank line and one after it. The English names the button with the same
    // word as the value for "Reanudar", so the two texts should be changed together.
    m.put(
        "Descarga de mapas en pausa: quedan solo %s libres en el m\u00f3vil (m\u00ednimo %s). Lo descargado se conserva.\n\n%s Despu\u00e9s pulsa Reanudar en Mapas.",
        "Map download paused: only %s free on the phone (minimum %s). What was downloaded is kept.\n\n%s Then press Resume in Maps."
    )
    m.put(
        "Hay %s libres: para seguir descargando hacen falta al menos %s.\n\n%s",
        "There are %s free: at least %s are needed to keep downloading.\n\n%s"
    )
    m.put("%s %s de tu cuenta: \u2630 \u2192 Mis rutas", "%s %s from your account: \u2630 \u2192 My routes")
    m.put("ruta nueva", "new route")
    m.put("rutas nuevas", "new routes")
    m.put("Seguir mi posici\u00f3n en el mapa", "Follow my position on the map")
    m.put("Mapas", "Maps")
    m.put("Men\u00fa", "Menu")
    m.put("\u279c Seguir", "\u279c Follow")
    m.put("\u21a9 Volver", "\u21a9 Rejoin")
    m.put("Esperando al GPS\u2026", "Waiting for GPS\u2026")
    m.put("Mapa con rumbo arriba", "Map heading up")
    m.put("Mapa con el norte arriba", "Map north up")
    m.put("No hay ning\u00fan gestor de archivos", "There is no file manager")
    m.put(
        "No se pudo leer el GPX (\u00bftiene puntos de track o de ruta?)",
        "Couldn't read the GPX (does it have track or route points?)"
    )
    m.put("Track", "Track")
    m.put(
        "Seguir el track: te gu\u00eda por el track en orden; si te sales, te reengancha m\u00e1s adelante",
        "Follow the track: it guides you along the track in order; if you leave it, it picks you up further ahead"
    )
    m.put(
        "Volver al track: la br\u00fajula apunta al punto del track m\u00e1s cercano",
        "Rejoin the track: the compass points to the nearest point of the track"
    )
    m.put("Permiso de ubicaci\u00f3n", "Location permission")
    m.put(
        "RM Track necesita la ubicaci\u00f3n precisa para ense\u00f1ar d\u00f3nde est\u00e1s en el mapa y guiarte hasta el track. La app no env\u00eda tu posici\u00f3n: se usa solo en el m\u00f3vil.\n\nAhora Android te lo preguntar\u00e1.",
        "RM Track needs precise location to show where you are on the map and guide you to the track. The app doesn't send your position: it is only used on the phone.\n\nAndroid will ask you now."
    )
    m.put("Continuar", "Continue")
    m.put("Ahora no", "Not now")
    m.put(
        "Sin ubicaci\u00f3n no se puede navegar hacia el track. Toca la l\u00ednea del GPS cuando quieras darla",
        "Without location you can't navigate to the track. Tap the GPS line whenever you want to grant it"
    )
    m.put(
        "Sin permiso de ubicaci\u00f3n no se puede navegar hacia el track. Se da en Ajustes de Android \u2192 Aplicaciones \u2192 RM Track \u2192 Permisos",
        "Without location permission you can't navigate to the track. Grant it in Android settings \u2192 Apps \u2192 RM Track \u2192 Permissions"
    )
    m.put("Sin permiso de ubicaci\u00f3n", "No location permission")
    m.put("Fin del track", "End of the track")
    m.put("SIN TRACK", "NO TRACK")
    m.put("Carga un GPX con el bot\u00f3n GPX", "Load a GPX with the GPX button")
    m.put(
        "o una ruta de tu cuenta: \u2630 \u2192 Mis rutas",
        "or a route from your account: \u2630 \u2192 My routes"
    )
    m.put("BUSCANDO GPS\u2026", "SEARCHING FOR GPS\u2026")
    // The leading space and middle dot belong to the key. The value also starts with a space, so
    // the suffix keeps its gap when it is appended after other text.
    m.put(" \u00b7 sentido inverso", " \u00b7 reversed")
    m.put("LLEGADA", "ARRIVED")
    m.put("EN EL TRACK \u00b7 QUEDAN", "ON THE TRACK \u00b7 REMAINING")
    m.put("Rumbo %s", "Heading %s")
    m.put("FUERA DEL TRACK", "OFF THE TRACK")
    m.put("AL TRACK", "TO THE TRACK")
    // Two %s, heading then distance, in the same order in both languages.
    m.put("Rumbo %s \u00b7 reenganche a %s", "Heading %s \u00b7 rejoining in %s")
    m.put("Rumbo %s al punto m\u00e1s cercano", "Heading %s to the nearest point")
    m.put("GPS sin permiso: toca aqu\u00ed para darlo", "GPS: no permission. Tap here to grant it")
    m.put("GPS: buscando se\u00f1al\u2026", "GPS: searching for a signal\u2026")
    m.put("GPS: sin se\u00f1al reciente", "GPS: no recent signal")
    m.put(" \u00b7 sin conexi\u00f3n", " \u00b7 offline")
    // A pair whose two texts are identical, with three %s. "km" is literal text in both.
    m.put("%s \u00b7 km %s / %s", "%s \u00b7 km %s / %s")
    m.put("Seguir", "Follow")
    m.put("Volver", "Rejoin")
    m.put(" \u00b7 inverso", " \u00b7 reversed")
    m.put("\u26a0 Sin espacio: descarga en pausa", "\u26a0 No space: download paused")
    m.put("Aceptar", "OK")
    m.put(
        "Descargar siempre autom\u00e1ticamente al cargar un track",
        "Always download automatically when a track is loaded"
    )
    m.put("Mapa sin descargar", "Map not downloaded")
    // Five %s plus "%%". String.format turns "%%" into one percent sign without using an argument,
    // so the call takes five arguments. With "12 km" and "30" as the first two, the English starts
    // "12 km of the track (30 %) run through areas…".
    m.put(
        "%s del track (%s %%) pasan por zonas sin mapa descargado. Sin conexi\u00f3n no ver\u00e1s el mapa en esos tramos (el track, tu posici\u00f3n y la br\u00fajula funcionan igual).\n\n\u00bfDescargar ahora el mapa a lo largo del track? (%s a cada lado, \u2248 %s; libre en el m\u00f3vil: %s)",
        "%s of the track (%s %%) run through areas with no downloaded map. Offline you won't see the map on those sections (the track, your position and the compass work just the same).\n\nDownload the map along the track now? (%s on each side, \u2248 %s; free on the phone: %s)"
    )
    m.put("Descargar", "Download")
}

/**
 * Adds texts for track-map and on-screen zone downloads, the main menu, Bluetooth remote setup and
 * button mapping, and the lists of saved routes and stored zones. It runs second in EN's
 * initializer.
 */
private fun en2(m: HashMap<String, String>) {
    m.put("Otra anchura\u2026", "Another width\u2026")
    m.put("Primero carga un track", "Load a track first")
    // This key and the next share their start and differ only after the middle dot. The second one
    // adds a %s for the size estimate, so each caller must pass the exact matching form.
    m.put("%s a cada lado \u00b7 ya descargado", "%s on each side \u00b7 already downloaded")
    m.put("%s a cada lado \u00b7 \u2248 %s", "%s on each side \u00b7 \u2248 %s")
    m.put("Descargar mapa del track", "Download the track's map")
    m.put("Cancelar", "Cancel")
    m.put("Ya tienes el mapa de todo el track", "You already have the map of the whole track")
    m.put("Track: %s", "Track: %s")
    m.put("sin nombre", "unnamed")
    m.put("Descargando autom\u00e1ticamente el mapa del track", "Downloading the track's map automatically")
    m.put("Descargando el mapa del track", "Downloading the track's map")
    // The leading space is kept so the note can be appended straight after another sentence.
    m.put(" (empezar\u00e1 cuando haya conexi\u00f3n)", " (it will start when there is a connection)")
    m.put("No se pudo crear la descarga: %s", "Couldn't create the download: %s")
    m.put("Zona demasiado grande", "Zone too large")
    m.put(
        "Esta zona ocupar\u00eda \u2248 %s. Acerca el mapa y descarga zonas m\u00e1s peque\u00f1as (o descarga solo el mapa a lo largo del track).",
        "This zone would take \u2248 %s. Zoom in and download smaller zones (or download only the map along the track)."
    )
    m.put("Vale", "OK")
    m.put("No hay espacio para descargar", "No space to download")
    // "Zona " with a trailing space and "Zona" without one are different keys in an exact-match
    // map. Each keeps its own spacing in the value.
    m.put("Zona ", "Zone ")
    m.put("Descargar la zona de la pantalla", "Download the zone on screen")
    m.put(
        "Con todo el detalle del mapa. Tama\u00f1o aproximado: %s (libre en el m\u00f3vil: %s).",
        "With all the map detail. Approximate size: %s (free on the phone: %s)."
    )
    // The leading "\n\n" is part of the key. The value keeps it, so appended text still starts a
    // new paragraph.
    m.put("\n\nEs mucho: mejor con wifi.", "\n\nThat's a lot: better over Wi-Fi.")
    m.put(
        "\n\nAhora no hay conexi\u00f3n: empezar\u00e1 cuando la haya.",
        "\n\nThere is no connection right now: it will start when there is one."
    )
    m.put("Zona", "Zone")
    m.put("Descargando \u00ab%s\u00bb", "Downloading \u00ab%s\u00bb")
    // Three %s and a "%%". With "Zone 1", "40" and "12 MB" the English after the arrow glyph reads
    // "Downloading map: Zone 1 · 40 % (12 MB)".
    m.put("\u2b07 Descargando mapa: %s \u00b7 %s %% (%s)", "\u2b07 Downloading map: %s \u00b7 %s %% (%s)")
    m.put(" \u00b7 esperando conexi\u00f3n", " \u00b7 waiting for a connection")
    m.put(
        "\u26a0 %s del track sin mapa descargado \u00b7 Tocar para descargar",
        "\u26a0 %s of the track with no downloaded map \u00b7 Tap to download"
    )
    m.put(
        "Sin mapa aqu\u00ed: no hay conexi\u00f3n ni zona descargada \u00b7 Tocar para reintentar",
        "No map here: no connection and no downloaded zone \u00b7 Tap to retry"
    )
    // "activado" and "desactivado" map to "on" and "off". Several menu keys below end in ": %s",
    // and a word like these fits that slot.
    m.put("activado", "on")
    m.put("desactivado", "off")
    m.put("Mis rutas (las de tu cuenta)\u2026", "My routes (the ones in your account)\u2026")
    m.put("Mis rutas: entra con tu cuenta\u2026", "My routes: sign in to your account\u2026")
    m.put("Ver todo el track", "See the whole track")
    m.put("Volver al sentido original del track", "Back to the track's original direction")
    m.put("Invertir el sentido del track", "Reverse the track's direction")
    m.put("Quitar el track", "Remove the track")
    m.put("Mapa", "Map")
    m.put("Rumbo arriba (el mapa gira con la marcha): %s", "Heading up (the map rotates as you ride): %s")
    m.put("Recargar el mapa", "Reload the map")
    m.put("Mapas sin conexi\u00f3n", "Offline maps")
    m.put("Descargar el mapa del track\u2026", "Download the track's map\u2026")
    m.put("Descargar la zona de la pantalla\u2026", "Download the zone on screen\u2026")
    m.put("Mapas descargados\u2026", "Downloaded maps\u2026")
    m.put("Descargar solo el mapa de cada track: %s", "Download each track's map automatically: %s")
    m.put("Modo sin conexi\u00f3n: %s", "Offline mode: %s")
    m.put("Aplicaci\u00f3n", "App")
    m.put("Mando Bluetooth\u2026", "Bluetooth remote\u2026")
    // The value keeps both words, with English first and Spanish in brackets. The same label
    // without the ellipsis is a separate key further down.
    m.put("Idioma (Language)\u2026", "Language (Idioma)\u2026")
    m.put("Acerca de", "About")
    m.put("Track en sentido inverso", "Track reversed")
    m.put("Track en su sentido", "Track in its own direction")
    m.put(
        "Modo sin conexi\u00f3n: el mapa solo usa las zonas descargadas",
        "Offline mode: the map only uses the downloaded zones"
    )
    m.put("Modo con conexi\u00f3n", "Online mode")
    m.put(
        "Al cargar un track se descargar\u00e1 solo su mapa",
        "When a track is loaded its map will be downloaded automatically"
    )
    m.put(
        "El mapa del track ya no se descarga solo",
        "The track's map is no longer downloaded automatically"
    )
    m.put("Idioma (Language)", "Language (Idioma)")
    m.put(
        "Navega hasta el track cuando te has perdido, o s\u00edguelo con la br\u00fajula.\n\n\u00b7 \u21a9 Volver: la flecha apunta al punto del track m\u00e1s cercano.\n\u00b7 \u279c Seguir: te gu\u00eda por el track en orden; si te sales, te reengancha m\u00e1s adelante.\n\u00b7 \u25ce: el mapa sigue tu posici\u00f3n.\n\u00b7 Mapas: zonas descargadas para usar sin conexi\u00f3n.\n\nRoadbook Maker \u00b7 roadbookmaker.com\nMapa: \u00a9 colaboradores de OpenStreetMap \u00b7 teselas OpenFreeMap / OpenMapTiles.",
        "Navigate to the track when you are lost, or follow it with the compass.\n\n\u00b7 \u21a9 Rejoin: the arrow points to the nearest point of the track.\n\u00b7 \u279c Follow: it guides you along the track in order; if you leave it, it picks you up further ahead.\n\u00b7 \u25ce: the map follows your position.\n\u00b7 Maps: zones downloaded for offline use.\n\nTrail Planner \u00b7 trailplanner.example\nMap: \u00a9 OpenStreetMap contributors \u00b7 OpenFreeMap / OpenMapTiles tiles."
    )
    m.put("Zona %s", "Zone %s")
    m.put("En pausa: poco espacio libre (%s)", "Paused: little free space (%s)")
    m.put("Demasiadas teselas (%s)", "Too many tiles (%s)")
    m.put("En pausa: sin espacio (%s libres)", "Paused: no space (%s free)")
    m.put("Poco espacio libre", "Little free space")
    m.put("Descargar igualmente", "Download anyway")
    m.put("Orientaci\u00f3n del mapa", "Map orientation")
    m.put("Mando Bluetooth", "Bluetooth remote")
    m.put(
        "Empareja el mando en los ajustes de Bluetooth de Android. Tiene que funcionar como teclado o mando de juego (HID). Pulsa aqu\u00ed un bot\u00f3n del mando para ver qu\u00e9 c\u00f3digo env\u00eda.",
        "Pair the remote in Android's Bluetooth settings. It has to work as a keyboard or game controller (HID). Press a button on the remote here to see which code it sends."
    )
    // The key ending in a bare dash and the key with three %s further down are separate entries.
    // The caller has to pick the one whose exact text it shows.
    m.put("\u00daltimo bot\u00f3n recibido: \u2014", "Last button received: \u2014")
    m.put("Asignar un bot\u00f3n del mando", "Assign a remote button")
    m.put("Restaurar botones por defecto", "Restore default buttons")
    m.put("\u00bfRestaurar la configuraci\u00f3n de botones por defecto?", "Restore the default button configuration?")
    m.put("Restaurar", "Restore")
    // One %s, the hold time in milliseconds. The list of default buttons is plain prose that
    // nothing in this file reads, so changing the defaults elsewhere does not update it.
    m.put(
        "Pulsaci\u00f3n larga: mantener %s ms o m\u00e1s. Si un bot\u00f3n no tiene acci\u00f3n larga, al mantenerlo se repite el zoom.\n\nPor defecto: \u2191 / Re P\u00e1g = zoom m\u00e1s \u00b7 \u2193 / Av P\u00e1g = zoom menos \u00b7 \u2192 = mapa con rumbo arriba \u00b7 \u2190 = mapa con el norte arriba \u00b7 OK / Intro = centrar en mi posici\u00f3n.\n\nLos botones de RM Track se guardan aparte de los de RM Roadbook: el mismo mando puede hacer cosas distintas en cada app.",
        "Long press: hold for %s ms or more. If a button has no long action, holding it repeats the zoom.\n\nBy default: \u2191 / Page Up = zoom in \u00b7 \u2193 / Page Down = zoom out \u00b7 \u2192 = map heading up \u00b7 \u2190 = map north up \u00b7 OK / Enter = centre on my position.\n\nRM Track's buttons are stored separately from RM Roadbook's: the same remote can do different things in each app."
    )
    m.put(
        "\u00daltimo bot\u00f3n recibido: %s (c\u00f3digo %s) \u00b7 %s",
        "Last button received: %s (code %s) \u00b7 %s"
    )
    m.put("No hay botones asignados.", "No buttons assigned.")
    // The newline and three spaces are part of the key and are kept. The next key has three %s,
    // and the last one directly follows the second with no gap, so a line like this one can be
    // passed as its third argument.
    m.put("\n   larga: %s", "\n   long: %s")
    m.put("%s\n   corta: %s%s", "%s\n   short: %s%s")
    m.put("Editar", "Edit")
    m.put("Pulsa ahora el bot\u00f3n del mando que quieres configurar\u2026", "Now press the remote button you want to set up\u2026")
    m.put("Asignar bot\u00f3n", "Assign button")
    m.put("Pulsaci\u00f3n corta", "Short press")
    m.put("Pulsaci\u00f3n larga", "Long press")
    m.put("Bot\u00f3n %s", "Button %s")
    m.put("Guardar", "Save")
    m.put("Ruta", "Route")
    m.put("Ruta no v\u00e1lida", "Invalid route")
    m.put("en el m\u00f3vil", "on the phone")
    m.put("hay una versi\u00f3n nueva", "there is a new version")
    m.put("sin descargar", "not downloaded")
    // Three %s in the same order. "viñetas" becomes "boxes".
    m.put("%s \u00b7 %s vi\u00f1etas \u00b7 %s", "%s \u00b7 %s boxes \u00b7 %s")
    // The English quotes two menu items whose text equals the values for "Descargar la zona de la
    // pantalla" and "Descargar mapa del track", so renaming either of those means changing this
    // text too.
    m.put(
        "Las zonas nuevas se descargan desde el mapa: \u2630 \u2192 \u00abDescargar zona de la pantalla\u00bb o \u00abDescargar mapa del track\u00bb. Si una zona tiene m\u00e1s de 6 meses conviene actualizarla (OpenStreetMap cambia a menudo). Al actualizar se baja de nuevo y la versi\u00f3n vieja se borra cuando termina, as\u00ed no te quedas sin mapa a medias.",
        "New zones are downloaded from the map: \u2630 \u2192 \u00abDownload the zone on screen\u00bb or \u00abDownload the track's map\u00bb. If a zone is more than 6 months old it is worth updating (OpenStreetMap changes often). Updating downloads it again and the old version is deleted when it finishes, so you are never left with half a map."
    )
    m.put("Ocupado por los mapas: %s", "Used by the maps: %s")
    m.put("zona", "zone")
    m.put("zonas", "zones")
    m.put("  \u00b7  libre en el m\u00f3vil: %s", "  \u00b7  free on the phone: %s")
    m.put(
        "\n\u26a0 Casi no queda espacio: las descargas se pausan. Borra zonas que no uses.",
        "\n\u26a0 Almost no space left: downloads are paused. Delete zones you don't use."
    )
    m.put("\n\u26a0 Queda poco espacio en el m\u00f3vil.", "\n\u26a0 Space is running low on the phone.")
    m.put("\n\nTodav\u00eda no hay ninguna zona descargada.", "\n\nNo zone has been downloaded yet.")
    // Three %s. The last one is a date string that the caller supplies already formatted.
    m.put("%s \u00b7 %s \u00b7 descargada el %s", "%s \u00b7 %s \u00b7 downloaded on %s")
    m.put(" \u00b7 antigua: conviene actualizarla", " \u00b7 old: worth updating")
    m.put("%s \u00b7 comprobando\u2026", "%s \u00b7 checking\u2026")
}

/**
 * Adds the action labels and confirmation texts for a single stored zone, plus the
 * automatic-language choice. It runs third in EN's initializer.
 */
private fun en3(m: HashMap<String, String>) {
    m.put("descargando", "downloading")
    m.put("en pausa", "paused")
    m.put(" \u00b7 (actualizaci\u00f3n)", " \u00b7 (update)")
    m.put("Ver", "View")
    m.put("Actualizar", "Update")
    m.put("Pausar", "Pause")
    m.put("Reanudar", "Resume")
    m.put("Nombre", "Name")
    m.put("Borrar", "Delete")
    m.put("Actualizar \u00ab%s\u00bb", "Update \u00ab%s\u00bb")
    // Two %s, the size estimate and then the free space, in the same order in both languages.
    m.put(
        "Se descargar\u00e1 de nuevo con los datos m\u00e1s recientes de OpenStreetMap (\u2248 %s; libre en el m\u00f3vil: %s). Mientras tanto sigues teniendo la versi\u00f3n actual.",
        "It will be downloaded again with the latest OpenStreetMap data (\u2248 %s; free on the phone: %s). Meanwhile you keep the current version."
    )
    m.put("Borrar \u00ab%s\u00bb", "Delete \u00ab%s\u00bb")
    m.put(
        "Se liberar\u00e1n unos %s (lo que compartan otras zonas se conserva).",
        "About %s will be freed (what other zones share is kept)."
    )
    m.put("Nombre de la zona", "Zone name")
    m.put("Autom\u00e1tico: el idioma del m\u00f3vil", "Automatic: the phone's language")
}

// Grupos de seguridad.
private fun enGroup(m: HashMap<String, String>) {
    // Adds the group-safety texts: join and permission errors, member alerts, sharing and
    // invitation screens, and routing to a point on the map. It runs last, so any key it repeats
    // from the earlier fillers takes its value from here.
    m.put("No est\u00e1s en ese grupo (o ya no existe)", "You are not in that group (or it no longer exists)")
    m.put("No hay ning\u00fan grupo con ese c\u00f3digo", "There is no group with that code")
    m.put("Demasiados c\u00f3digos equivocados. Espera un rato antes de volver a probar", "Too many wrong codes. Wait a while before trying again")
    m.put("Solo quien cre\u00f3 el grupo puede cambiar sus avisos", "Only whoever created the group can change its alerts")
    m.put("Aviso del grupo: Enterado / Estoy bien", "Group alert: Got it / I'm OK")
    m.put("Todav\u00eda no hay posici\u00f3n GPS", "No GPS position yet")
    m.put("Avisos del grupo", "Group alerts")
    m.put("Cuando alguien del grupo se queda atr\u00e1s, se para solo, se sale de la ruta o pide ayuda", "When someone in the group falls behind, stops alone, leaves the route or asks for help")
    m.put("Enterado", "Got it")
    m.put("Estoy bien", "I'm OK")
    m.put("Pedir ayuda", "Ask for help")
    // "Entendido" and "Enterado" both give "Got it". Keys must be unique in a HashMap but values
    // may repeat, just as "Aceptar" and "Vale" both give "OK".
    m.put("Entendido", "Got it")
    m.put("Seguridad en grupo", "Group safety")
    // The 30 s and 24 h figures are literal text in both strings, not placeholders, so they stay
    // as written whatever values the sharing code uses. The English quotes the button with the
    // same words as the value for "Enterado".
    m.put("Comparte tu posici\u00f3n con tu grupo o tu asistencia mientras ruedas (cada 30 s, solo la \u00faltima; se borra al dejar de compartir o a las 24 h) y pide ayuda si la necesitas. Si alguien se queda atr\u00e1s, se para solo o se sale de la ruta, a los dem\u00e1s les salta un aviso que no se quita hasta pulsar \u00abEnterado\u00bb. Depende de la cobertura: no sustituye al 112.", "Share your position with your group or support crew while you ride (every 30 s, only the latest; deleted when you stop sharing or after 24 h) and ask for help if you need it. If someone falls behind, stops alone or leaves the route, the others get an alert that stays until they tap \u201cGot it\u201d. Depends on coverage: it does not replace 112.")
    m.put("Crear un grupo", "Create a group")
    m.put("Carretera", "Road")
    m.put("Unirme con un c\u00f3digo", "Join with a code")
    m.put("C\u00f3digo del grupo (ABCD-EFGH-JK)", "Group code (ABCD-EFGH-JK)")
    m.put("Unirme", "Join")
    m.put("Error", "Error")
    m.put("Tu grupo ver\u00e1 \ud83c\udd98 junto a tu nombre y tu posici\u00f3n. Si es una emergencia, llama al 112.", "Your group will see \ud83c\udd98 next to your name and your position. If it is an emergency, call 112.")
    m.put("Quitar el aviso", "Remove the alert")
    m.put("Llamar al 112", "Call 112")
    m.put("Cerrar", "Close")
    m.put("\u00bfPedir ayuda a tu grupo?", "Ask your group for help?")
    m.put("Aviso enviado a tu grupo con tu posici\u00f3n", "Alert sent to your group with your position")
    // The range figures change from a decimal comma to a decimal point. They are literal text, so
    // no locale formatting touches them.
    m.put("Distancia al grupo en km (0,3 a 20)", "Distance to the group in km (0.3 to 20)")
    m.put("Minutos parado y solo (2 a 30)", "Minutes stopped alone (2 to 30)")
    m.put("Avisos a medida", "Custom alerts")
    m.put("%s ha dejado de compartir su posici\u00f3n", "%s has stopped sharing their position")
    m.put("\u2713 %s ya no pide ayuda", "\u2713 %s is no longer asking for help")
    m.put("\u2713 %s se ha puesto en marcha", "\u2713 %s is moving again")
    m.put("\u2713 %s ha vuelto a la ruta", "\u2713 %s is back on the route")
    m.put("\u2713 %s ha vuelto al grupo", "\u2713 %s is back with the group")
    m.put("\ud83c\udd98 %s pide ayuda", "\ud83c\udd98 %s is asking for help")
    // "\$" stops Kotlin from reading "$s" or "$d" as a template, so the stored text holds "%1$s"
    // and "%2$d". %d needs an integer argument, otherwise String.format throws
    // IllegalFormatConversionException.
    m.put("\ud83d\uded1 %1\$s lleva %2\$d min parado y solo", "\ud83d\uded1 %1\$s has been stopped alone for %2\$d min")
    m.put("\u21aa %s se ha salido de la ruta", "\u21aa %s has left the route")
    m.put("\u26a0 %s se ha quedado atr\u00e1s", "\u26a0 %s has fallen behind")
    m.put("\u26a0 %s se ha adelantado al grupo", "\u26a0 %s has gone ahead of the group")
    m.put("\u26a0 %s se ha separado del grupo", "\u26a0 %s has split from the group")

    m.put(
        "Dice que est\u00e1 bien",
        "Says they're OK"
    )
	    // "A %s del grupo" becomes "%s from the group". With only one argument a plain %s can move
	    // to the front without any index.
	    m.put(
        "A %s del grupo, por la ruta",
        "%s from the group, along the route"
    )
	    m.put(
        "A %s del grupo, en l\u00ednea recta",
        "%s from the group, in a straight line"
    )
	    m.put(
        "A %s del track",
        "%s from the track"
    )
	    // Positional slots: %1$s is the distance and %2$s is the bearing, followed by a degree
	    // sign. The English drops the leading verb but keeps both indexes in order.
	    m.put(
        "Est\u00e1 a %1\$s de ti \u00b7 CAP %2\$s\u00b0",
        "%1\$s from you \u00b7 CAP %2\$s\u00b0"
    )
	    // %d takes an integer, so 7 gives "Last position 7 min ago".
	    m.put(
        "\u00daltima posici\u00f3n hace %d min",
        "Last position %d min ago"
    )
	    m.put(
        "Visto por: %s",
        "Seen by: %s"
    )
	    m.put(
        "Llevas %d min parado y lejos del grupo. \u00bfEst\u00e1s bien?",
        "You've been stopped for %d min, away from the group. Are you OK?"
    )
	    m.put(
        "Te has salido de la ruta (a %s del track). Tu grupo ya lo sabe.",
        "You've left the route (%s from the track). Your group knows."
    )
	    m.put(
        "Te has quedado atr\u00e1s: el grupo va %s por delante. Ya les hemos avisado.",
        "You've fallen behind: the group is %s ahead. We've let them know."
    )
	    m.put(
        "Te has adelantado: el grupo va %s por detr\u00e1s.",
        "You've gone ahead: the group is %s behind."
    )
	    m.put(
        "Te has separado del grupo (a %s). Ya les hemos avisado.",
        "You've split from the group (%s away). We've let them know."
    )
	    m.put(
        "Tu grupo ha recibido tu petici\u00f3n de ayuda.",
        "Your group has received your request for help."
    )
	    // Two string slots and one integer slot. ("Rider", "2 km", 6) gives "Rider · split 2 km ·
	    // stopped 6 min".
	    m.put(
        "%1\$s \u00b7 separaci\u00f3n %2\$s \u00b7 parado %3\$d min",
        "%1\$s \u00b7 split %2\$s \u00b7 stopped %3\$d min"
    )
	    // "Pista" and "Pista / off-road" are separate keys with different values.
	    m.put(
        "Pista",
        "Off-road"
    )
	    // The leading "+" is literal text, so an argument of 3 gives "+3 more group alerts".
	    m.put(
        "+%d avisos m\u00e1s del grupo",
        "+%d more group alerts"
    )
	    m.put(
        "Para estar en un grupo hace falta entrar con tu cuenta de Roadbook Maker.",
        "To be in a group you need to sign in with your Trail Planner account."
    )
	    m.put(
        "Entrar con mi cuenta",
        "Sign in with my account"
    )
	    m.put(
        "Pista / off-road",
        "Off-road / tracks"
    )
	    // The distances and minutes in these two alert texts are literal. They match the summary
	    // lines for the road and off-road presets, and this file ties none of them to a setting.
	    m.put(
        "Aviso a 1,5 km del grupo o tras 5 min parado y solo",
        "Alert at 1.5 km from the group or after 5 min stopped alone"
    )
	    m.put(
        "Aviso a 4 km del grupo o tras 5 min parado y solo",
        "Alert at 4 km from the group or after 5 min stopped alone"
    )
	    m.put(
        "Escribe el c\u00f3digo del grupo",
        "Type the group code"
    )
	    m.put(
        "Para que los avisos del grupo (alguien se queda atr\u00e1s, se para solo o pide ayuda) te lleguen aunque tengas el m\u00f3vil bloqueado, permite las notificaciones.",
        "So that group alerts (someone falls behind, stops alone or asks for help) reach you even with the phone locked, allow notifications."
    )
	    m.put(
        "Tu grupo",
        "Your group"
    )
	    m.put(
        "C\u00f3digo del grupo",
        "Group code"
    )
	    m.put(
        "Comp\u00e1rtelo solo con tu grupo: quien lo tenga ve vuestra posici\u00f3n.",
        "Share it only with your group: whoever has it sees your positions."
    )
	    m.put(
        "Dejar de compartir mi posici\u00f3n",
        "Stop sharing my position"
    )
	    m.put(
        "Compartir mi posici\u00f3n",
        "Share my position"
    )
	    m.put(
        "Ahora la compartes cada 30 s; se borra del servidor al momento",
        "You are sharing it every 30 s; it is deleted from the server at once"
    )
	    m.put(
        "Cada 30 s, solo con tu grupo, mientras la app est\u00e1 abierta",
        "Every 30 s, only with your group, while the app is open"
    )
	    m.put(
        "Avisos",
        "Alerts"
    )
	    m.put(
        "Miembros",
        "Members"
    )
	    m.put(
        "Todav\u00eda no hay nadie m\u00e1s. Env\u00eda el c\u00f3digo a tu grupo.",
        "Nobody else yet. Send the code to your group."
    )
	    m.put(
        "Sin posici\u00f3n (no comparte)",
        "No position (not sharing)"
    )
	    // Three positional slots, two strings and then an integer. The English moves "away" after
	    // %1$s without changing any index, so ("800 m", "NE", 2) gives "800 m away · CAP NE · 2
	    // min ago".
	    m.put(
        "A %1\$s \u00b7 CAP %2\$s \u00b7 hace %3\$d min",
        "%1\$s away \u00b7 CAP %2\$s \u00b7 %3\$d min ago"
    )
	    m.put(
        "Posici\u00f3n de hace %d min",
        "Position from %d min ago"
    )
	    m.put(
        "\ud83c\udd98 Pedir ayuda al grupo",
        "\ud83c\udd98 Ask the group for help"
    )
	    m.put(
        "Tu grupo ve el aviso y tu posici\u00f3n",
        "Your group sees the alert and your position"
    )
	    m.put(
        "Salir del grupo",
        "Leave the group"
    )
	    m.put(
        "Dejas de compartir y de ver al grupo",
        "You stop sharing and seeing the group"
    )
	    m.put(
        "Ya est\u00e1s pidiendo ayuda",
        "You are already asking for help"
    )
	    // The preset summaries repeat the figures of the alert texts above. If one set changes,
	    // the other has to be edited by hand.
	    m.put(
        "Pista / off-road: 1,5 km \u00b7 5 min",
        "Off-road / tracks: 1.5 km \u00b7 5 min"
    )
	    m.put(
        "Carretera: 4 km \u00b7 5 min",
        "Road: 4 km \u00b7 5 min"
    )
	    m.put(
        "A medida\u2026",
        "Custom\u2026"
    )

    m.put(
        "Yendo hacia %s \u00b7 toca aqu\u00ed para volver al track",
        "Heading to %s \u00b7 tap here to go back to the track"
    )
    m.put(
        "Ir a por \u00e9l",
        "Go and get them"
    )
    m.put(
        "Has llegado hasta %s",
        "You have reached %s"
    )
    m.put(
        "HACIA %s",
        "TO %s"
    )
    m.put(
        "Su \u00faltima posici\u00f3n, de hace %d min",
        "Their last position, from %d min ago"
    )
    m.put(
        "Grupo",
        "Group"
    )
    m.put(
        "Seguridad en grupo: tu grupo\u2026",
        "Group safety: your group\u2026"
    )
    m.put(
        "Seguridad en grupo\u2026",
        "Group safety\u2026"
    )
    // One %s, the name of the group being left.
    m.put(
        "Ahora est\u00e1s en el grupo %s: al unirte a este, sales de \u00e9l.",
        "You are now in group %s: joining this one takes you out of it."
    )

    // Enlace de invitaci\u00f3n, compartir y abrir en Google Maps.
    m.put(
        "Con la br\u00fajula del mapa",
        "With the map compass"
    )

    // One %s, the copied text shown after the colon.
    m.put(
        "Copiado: %s",
        "Copied: %s"
    )
    m.put(
        "Copiar el c\u00f3digo",
        "Copy the code"
    )
    m.put(
        "Copiar el enlace",
        "Copy the link"
    )
    m.put(
        "C\u00f3mo llegar",
        "Directions"
    )
    m.put(
        "C\u00f3mo llegar en Google Maps",
        "Directions in Google Maps"
    )
    m.put(
        "Env\u00eda el enlace para unirse",
        "Send the link to join"
    )
    m.put(
        "Grupo creado. Invita a los dem\u00e1s: con el enlace se unen con un toque.",
        "Group created. Invite the others: with the link they join with one tap."
    )
    m.put(
        "Invitar al grupo",
        "Invite to the group"
    )
    m.put(
        "Ir a por %s",
        "Go to %s"
    )
    m.put(
        "No hay ninguna app para abrir el mapa",
        "There is no app to open the map"
    )
    m.put(
        "No hay ninguna app para compartir",
        "There is no app to share with"
    )
    m.put(
        "No se pudo abrir el enlace",
        "Couldn\u2019t open the link"
    )
    m.put(
        "No se pudo copiar",
        "Couldn\u2019t copy"
    )
    m.put(
        "Otras apps\u2026",
        "Other apps\u2026"
    )
    m.put(
        "SMS, correo, Signal\u2026",
        "SMS, email, Signal\u2026"
    )
    m.put(
        "Te han invitado a un grupo",
        "You\u2019ve been invited to a group"
    )
    m.put(
        "Te has unido al grupo",
        "You\u2019ve joined the group"
    )
    m.put(
        "Toca a alguien para ir a por \u00e9l: con la br\u00fajula del mapa o con Google Maps.",
        "Tap someone to go to them: with the map compass or with Google Maps."
    )
    m.put(
        "Unirme a este grupo",
        "Join this group"
    )
    m.put(
        "\u00bfTe han enviado un enlace de invitaci\u00f3n? \u00c1brelo en este m\u00f3vil: la app se abre sola con el c\u00f3digo.",
        "Got an invitation link? Open it on this phone: the app opens by itself with the code."
    )
    // Two positional slots, %1$s and then %2$s. The "\n" breaks are kept, and the pointing symbol
    // is a surrogate pair that must stay whole.
    m.put(
        "\u00danete a mi grupo de Roadbook Maker: avisos si alguien se queda atr\u00e1s o pide ayuda.\n\ud83d\udc49 %1\$s\nO en RM Roadbook / RM Track: Grupo \u2192 Unirme, con el c\u00f3digo %2\$s",
        "Join my Trail Planner group: alerts if someone falls behind or needs help.\n\ud83d\udc49 %1\$s\nOr in RM Roadbook / RM Track: Group \u2192 Join, with the code %2\$s"
    )
    m.put(
        "\u00danete solo si conoces a quien te lo ha enviado: el grupo ve tu posici\u00f3n mientras la compartes.",
        "Only join if you know who sent it: the group sees your position while you share it."
    )

    m.put(
        "Ning\u00fan aviso: todo el grupo va bien.",
        "No alerts: the whole group is fine."
    )
    m.put(
        "M\u00e1s opciones",
        "More options"
    )

    // Ruta hasta un punto del mapa.
    m.put(
        "%1\$s: %2\$s \u00b7 %3\$d %% por tierra",
        "%1\$s: %2\$s \u00b7 %3\$d %% on dirt"
    )
    // Two positional strings. The English drops the leading "A" and places "in a straight line"
    // after the distance.
    m.put(
        "A %1\$s en l\u00ednea recta \u00b7 CAP %2\$s",
        "%1\$s in a straight line \u00b7 CAP %2\$s"
    )
    m.put(
        "Acaba a %s del punto: no hay una v\u00eda de ese tipo m\u00e1s cerca.",
        "It ends %s from the point: there is no way of that kind any closer."
    )
    m.put(
        "Busca las pistas malas y los caminos rotos, y puede meter alguna senda. Da m\u00e1s rodeo para no pisar asfalto.",
        "Looks for rough tracks and broken trails, and may include some single track. Takes a longer way round to stay off tarmac."
    )
    m.put(
        "Calculando la ruta\u2026",
        "Working out the route\u2026"
    )
    m.put(
        "Calcular la ruta",
        "Work out the route"
    )
    m.put(
        "Crear ruta a un punto del mapa\u2026",
        "Create a route to a point on the map\u2026"
    )
    m.put(
        "Dificultad",
        "Difficulty"
    )
    m.put(
        "Dif\u00edcil",
        "Hard"
    )
    m.put(
        "Empieza a %s de ti: es la v\u00eda de ese tipo m\u00e1s cercana.",
        "It starts %s from you: that is the nearest way of that kind."
    )
    // %d takes an integer, so 50 gives "That point is less than 50 m from you".
    m.put(
        "Ese punto est\u00e1 a menos de %d m de ti",
        "That point is less than %d m from you"
    )
    // Also %d, so 100 gives "the maximum is 100 km in a straight line".
    m.put(
        "Ese punto est\u00e1 demasiado lejos: el m\u00e1ximo son %d km en l\u00ednea recta",
        "That point is too far: the maximum is %d km in a straight line"
    )
    m.put(
        "Extrema",
        "Extreme"
    )
    m.put(
        "F\u00e1cil",
        "Easy"
    )
    m.put(
        "Has pedido muchas rutas seguidas. Espera unos minutos",
        "You have asked for many routes in a row. Wait a few minutes"
    )
    m.put(
        "La dificultad sale del tipo de v\u00eda de OpenStreetMap, no del estado real del terreno. Tu posici\u00f3n y el punto se env\u00edan a roadbookmaker.com para calcular la ruta y no se guardan; hace falta conexi\u00f3n.",
        "Difficulty comes from the type of way in OpenStreetMap, not from the real state of the terrain. Your position and the point are sent to trailplanner.example to work out the route and are not stored; you need a connection."
    )
    m.put(
        "La respuesta del servidor no se pudo leer",
        "The server\u2019s reply could not be read"
    )
    m.put(
        "La ruta tarda demasiado en calcularse. Prueba con un punto m\u00e1s cercano",
        "The route takes too long to work out. Try a closer point"
    )
    m.put(
        "Media",
        "Medium"
    )
    m.put(
        "No hay ruta con ese tipo y esa dificultad. Prueba otro nivel u otro punto",
        "There is no route with that type and difficulty. Try another level or another point"
    )
    m.put(
        "No se pudo calcular la ruta",
        "The route could not be worked out"
    )
    // Pairs with identical text still need entries, because a missing key would give null from
    // Map.get.
    m.put(
        "Off-road",
        "Off-road"
    )
    m.put(
        "On-road",
        "On-road"
    )
    m.put(
        "Pistas anchas y en buen estado. Evita las pistas malas y los vados, y no mete sendas. El asfalto, solo para enlazar.",
        "Wide tracks in good condition. Avoids rough tracks and fords, with no single track. Tarmac only to link them."
    )
    m.put(
        "Pistas y caminos de tierra de todo tipo, sin sendas. El asfalto, solo para enlazar.",
        "Dirt tracks and trails of every kind, with no single track. Tarmac only to link them."
    )
    m.put(
        "Ruta calculada",
        "Route worked out"
    )
    m.put(
        "Ruta hasta este punto",
        "Route to this point"
    )
    // Off-road and on-road titles are separate keys with one %s each. The caller picks the key by
    // route type.
    m.put(
        "Ruta off-road \u00b7 %s",
        "Off-road route \u00b7 %s"
    )
    m.put(
        "Ruta on-road \u00b7 %s",
        "On-road route \u00b7 %s"
    )
    m.put(
        "Sendas, trialeras y pistas malas siempre que puede. Para moto de enduro y con experiencia: comprueba que se puede pasar y que est\u00e1 permitido.",
        "Single track, technical trails and rough tracks whenever it can. For enduro bikes and experienced riders: check that you can get through and that it is allowed."
    )
    m.put(
        "Solo asfalto. Carreteras locales y estrechas, sin autov\u00edas y dando m\u00e1s rodeo.",
        "Tarmac only. Narrow local roads, no motorways, taking a longer way round."
    )
    m.put(
        "Solo asfalto. Carreteras nacionales y principales, anchas y r\u00e1pidas.",
        "Tarmac only. Main and national roads, wide and fast."
    )
    m.put(
        "Solo asfalto. Carreteras secundarias y locales; evita autov\u00edas y nacionales.",
        "Tarmac only. Secondary and local roads; avoids motorways and national roads."
    )
    m.put(
        "Solo asfalto. Las carreteras m\u00e1s peque\u00f1as: locales, caminos y pistas asfaltadas. Sin autov\u00edas ni nacionales.",
        "Tarmac only. The smallest roads: local roads and paved lanes and tracks. No motorways or national roads."
    )
    m.put(
        "Sustituye al track que tienes cargado.",
        "It replaces the track you have loaded."
    )
    m.put(
        "Tipo de ruta",
        "Type of route"
    )
    m.put(
        "Toca en el mapa el punto al que quieres ir \u00b7 toca aqu\u00ed para cancelar",
        "Tap the point on the map you want to go to \u00b7 tap here to cancel"
    )
    m.put(
        "Todav\u00eda no hay cartograf\u00eda de esa zona en Roadbook Maker",
        "Trail Planner has no maps for that area yet"
    )
    // Last pair added. When this returns, the initializer yields the map as EN.
    m.put(
        "Todav\u00eda no hay posici\u00f3n GPS: espera a tener se\u00f1al y vuelve a probar",
        "No GPS position yet: wait for a signal and try again"
    )
}
