/*
 * Holds a fixed list of school subject names and builds a searchable catalogue from it. Names are
 * compared through an accent-, case- and whitespace-insensitive key from normalizarTextoMateria.
 * Both catalogoMaterias and sugerirMaterias use that key to drop duplicates, keeping the first
 * spelling seen. sugerirMaterias then filters the deduplicated names against a typed query and
 * ranks the hits in three tiers before cutting the result to a limit.
 */
package com.valdaro.xq.ui.main

import java.text.Normalizer
import java.util.Locale

/**
 * Duplicates are removed later by normalized key, so entries that differ only in accents, case or
 * spacing collapse to one. Entries that differ in any letter, such as a singular and a plural
 * form, stay separate.
 */
val MATERIAS_CURRICULARES = listOf(
    "Acompañamiento a las Trayectorias Escolares",
    "Actuación I",
    "Actuación II",
    "Actuación III",
    "Administración y Teoría de las Organizaciones I",
    "Administración y Teoría de las Organizaciones II",
    "Antropología Social y Cultural",
    "Arte",
    "Arte Público",
    "Arte y Estética Contemporáneas",
    "Arte y Estéticas Contemporáneas",
    "Bailes Populares",
    "Biología",
    "Biología I",
    "Biología II",
    "Biología III",
    "Biología IV",
    "Biología Molecular",
    "Biotecnología",
    "Ciencias de la Tierra",
    "Ciencias Políticas",
    "Composición Visual",
    "Comunicación",
    "Comunicación, Cultura y Sociedad",
    "Construcción de Ciudadanía",
    "Cultura y Comunicación",
    "Cultura y Estética Contemporánea",
    "Cultura y Estética Contemporáneas",
    "Culturas y Estética Contemporánea",
    "Danza de Origen Escénico",
    "Danza Folklórica Argentina",
    "Danza Popular",
    "Danza y Tecnología",
    "Danzas Populares",
    "Derecho",
    "Derecho I",
    "Diseño",
    "Diseño y Gestión de Proyectos",
    "Economía",
    "Economía I",
    "Economía II",
    "Economía Política",
    "Economía Social",
    "EDI",
    "Educación Artística",
    "Educación Artística I",
    "Educación Artística II",
    "Educación Artística III",
    "Educación Ética y Ciudadana",
    "Educación Física",
    "Educación Física I",
    "Educación Física II",
    "Educación Física III",
    "Educación Física IV",
    "Educación Física V",
    "Educación Física VI",
    "Educación Física y Comunidad",
    "Educación Física y Cultura",
    "Educación Física: Prácticas Deportivas y Atléticas",
    "Educación Física: Prácticas Deportivas y Atléticas II",
    "Educación Tecnológica",
    "Educación Tecnológica I",
    "Educación Tecnológica II",
    "Ejecución Vocal e Instrumental I",
    "Ejecución Vocal e Instrumental II",
    "Escenotecnia",
    "Espacio propio de la Modalidad opcional definido por la Institución",
    "Expresión Corporal",
    "Filosofía",
    "Filosofía I",
    "Física",
    "Física I",
    "Física II",
    "Física III",
    "Física IV",
    "Físico - Química",
    "Formación Ética / Religiosa",
    "Formación Ética I / Formación Religiosa",
    "Formación Ética II / Formación Religiosa",
    "Formación Ética III / Formación Religiosa",
    "Formación Ética y Ciudadana",
    "Formación Moral / Religión",
    "Genética y Evolución",
    "Geografía",
    "Geografía I",
    "Geografía II",
    "Geografía III",
    "Geografía IV",
    "Geografía V",
    "Geografía VI",
    "Gestión Agroambientales",
    "Historia",
    "Historia I",
    "Historia II",
    "Historia III",
    "Historia IV",
    "Historia V",
    "Historia VI",
    "Imágenes y Contextos",
    "Improvisación y Composición Coreográfica",
    "Lengua",
    "Lengua Extranjera",
    "Lengua Extranjera I",
    "Lengua Extranjera II",
    "Lengua Extranjera III",
    "Lengua Extranjera IV",
    "Lengua Extranjera V",
    "Lengua Extranjera VI",
    "Lengua y Literatura",
    "Lengua y Literatura I",
    "Lengua y Literatura II",
    "Lengua y Literatura III",
    "Lengua y Literatura IV",
    "Lengua y Literatura V",
    "Lengua y Literatura VI",
    "Lenguaje Multimedia I",
    "Lenguaje Multimedia II",
    "Lenguaje Multimedia III",
    "Lenguajes Artísticos y Comunicacional I",
    "Lenguajes Artísticos y Comunicacional II",
    "Marco Jurídico de Procesos Productivos",
    "Matemática",
    "Matemática Aplicada",
    "Matemática I",
    "Matemática II",
    "Matemática III",
    "Matemática IV",
    "Matemática V",
    "Matemática VI",
    "Música aplicada a la danza",
    "Nuevas Tecnologías de la Información y la Comunicación",
    "Nuevas Tecnologías Informáticas",
    "Performance / Instalaciones",
    "Política y Ciudadanía",
    "Prácticas Deportivas y Acuáticas",
    "Prácticas Deportivas y Juegos",
    "Prácticas Gimnásticas y Expresivas",
    "Prácticas Gimnásticas y Expresivas I",
    "Prácticas Gimnásticas y Expresivas II",
    "Procedimientos Compositivos de la Música Popular",
    "Procesos Productivos",
    "Producción Animal",
    "Producción Audiovisual Comunitaria",
    "Producción Escultórica",
    "Producción Instrumental I",
    "Producción Instrumental II",
    "Producción Multimedial",
    "Producción Vegetal",
    "Producción Visual y Nuevos Medios",
    "Producción y Análisis de la Imagen Contemporánea",
    "Producciones Musicales Argentinas y Latinoamericanas",
    "Producciones Teatrales Argentinas y Latinoamericanas",
    "Producciones Visuales en Ámbito Convencionales y no Convencionales",
    "Proyecto Ciencias Naturales y Sociedad",
    "Proyecto Comunitario en Danza",
    "Proyecto de Inserción y Desarrollo Social",
    "Proyecto de Investigación e Intervención Sociocomunitaria",
    "Proyecto de Producción Musical y Comunitaria",
    "Proyecto de Producción Teatral y Comunitaria",
    "Proyecto de Producción Visual y Comunitaria",
    "Proyecto de Producción y Gestión Comunicacional",
    "Proyecto Tecnológico",
    "Proyecto Tecnológico Agropecuario",
    "Proyecto y Gestión de Micro Emprendimientos",
    "Psicología",
    "Química",
    "Química I",
    "Química II",
    "Química III",
    "Química IV",
    "Química V",
    "Salud y Adolescencia",
    "Sistema de Información Contable",
    "Sistema de Información Contable I",
    "Sistema de Información Contable II",
    "Sistemas Agroambientales",
    "Sistemas de Información",
    "Sociología",
    "Teatro Popular",
    "Teatro y Medios",
    "Tecnología / Informática",
    "Tecnología de Control",
    "Tecnología de Gestión",
    "Tecnología de la Información y la Comunicación",
    "Tecnología de los Materiales",
    "Tecnologías de Gestión",
    "Tecnologías de la Información y de la Comunicación",
    "Tecnologías de la Información y la Comunicación",
    "Teoría y Gestión de las Organizaciones I",
    "Trabajo y Ciudadanía",
    "Tutoría",
    "Video / Fotografía",
    "Video Instalación"
)

/**
 * Matches the combining marks that NFD decomposition splits off accented letters, so removing them
 * turns á into a.
 */
private val REGEX_MARCAS_DIACRITICAS = Regex("\\p{M}+")
/**
 * Any run of whitespace, which is collapsed to a single space when building both display names and
 * keys.
 */
private val REGEX_ESPACIOS = Regex("\\s+")
/**
 * Word boundaries for the second ranking tier are whitespace, slash, colon, comma and hyphen, so
 * the key "fisico - quimica" splits into fisico and quimica.
 */
private val REGEX_SEPARADORES_PALABRA = Regex("[\\s/:,-]+")

/**
 * Builds the comparison key in order: decompose, strip accents, lowercase with the root locale so
 * the result does not depend on the device language, then collapse and trim whitespace. For
 * example, "  Físico  - Química " becomes "fisico - quimica".
 */
fun normalizarTextoMateria(texto: String): String =
    Normalizer.normalize(texto, Normalizer.Form.NFD)
        .replace(REGEX_MARCAS_DIACRITICAS, "")
        .lowercase(Locale.ROOT)
        .replace(REGEX_ESPACIOS, " ")
        .trim()

/**
 * Returns the built-in list followed by extras, with whitespace tidied but accents and case kept.
 * An entry whose key is blank or already seen is dropped, so built-in spellings win over extras.
 * For example, the extra "  MATEMÁTICA " has key "matematica", which "Matemática" already took, so
 * it is skipped.
 */
fun catalogoMaterias(extras: Collection<String> = emptyList()): List<String> {
    val vistos = mutableSetOf<String>()
    return (MATERIAS_CURRICULARES + extras).mapNotNull { materia ->
        val nombre = materia.replace(REGEX_ESPACIOS, " ").trim()
        val clave = normalizarTextoMateria(nombre)
        // vistos.add returns false for a key already present, and that is what filters duplicates
        // inside mapNotNull.
        if (clave.isEmpty() || !vistos.add(clave)) null else nombre
    }
}

/**
 * Sugerencias inteligentes para escribir una materia.
 * Prioriza coincidencias por inicio de nombre, luego por palabra y al final por contenido.
 * No hay sugerencias hasta que el texto tenga al menos un carácter visible.
 */
fun sugerirMaterias(
    consulta: String,
    extras: Collection<String> = emptyList(),
    limite: Int = 8
): List<String> {
    // Normalizing the query the same way as the names lets "quim" match "Química". A blank or
    // space-only query normalizes to empty.
    val query = normalizarTextoMateria(consulta)
    // A non-positive limite also returns nothing, before any catalogue work is done.
    if (query.isEmpty() || limite <= 0) return emptyList()

    // Las materias extra van primero, así su escritura prevalece sobre la del catálogo
    val vistos = mutableSetOf<String>()
    val catalogo = (extras + MATERIAS_CURRICULARES).mapNotNull { materia ->
        val nombre = materia.replace(REGEX_ESPACIOS, " ").trim()
        val clave = normalizarTextoMateria(nombre)
        if (clave.isEmpty() || !vistos.add(clave)) null else nombre
    }
    // Splitting on single spaces is enough because normalization already collapsed whitespace.
    // Each term only has to appear somewhere in the name, in any order, so "ii hist" still matches
    // "Historia II".
    val terminos = query.split(' ').filter { it.isNotEmpty() }
    val inicioNombre = mutableListOf<String>()
    val palabraCompleta = mutableListOf<String>()
    val contenido = mutableListOf<String>()

    catalogo.forEach { materia ->
        val normalizada = normalizarTextoMateria(materia)
        if (!terminos.all { normalizada.contains(it) }) return@forEach

        // The tiers test the whole query rather than single terms, and the first matching branch
        // wins. With "quim", "Química" starts with it and "Físico - Química" has a word starting
        // with it. With "logia", "Antropología Social y Cultural" only contains it, so it goes to
        // contenido.
        when {
            normalizada.startsWith(query) -> inicioNombre += materia
            // The split pieces never contain spaces, so a multi-word query cannot reach this tier.
            // Such a query lands in contenido unless the whole name starts with it.
            REGEX_SEPARADORES_PALABRA
                .split(normalizada)
                .any { it.startsWith(query) } -> palabraCompleta += materia
            else -> contenido += materia
        }
    }

    // Each tier keeps catalogue order, so extras lead within every tier. The limit is applied
    // after joining the tiers, so later tiers are the first to be cut.
    return (inicioNombre + palabraCompleta + contenido).take(limite)
}
