/*
 * Tests the Gradle plugin by applying it, by id, to throwaway projects built with ProjectBuilder
 * inside a JUnit temp folder, then checking what it registered. Each test gets a fresh project
 * from plugin() and calls methods on the "plu" extension. It then reads repositories,
 * configurations, tasks or publications back. Some tests run task actions through run(), which
 * runs only the named task and none it depends on, so the tests call tasks in build order
 * themselves. The Nexus test also starts a Python stub server and stops it afterwards.
 */
package pluginloader.gradle

import java.io.File
import java.net.ServerSocket
import java.net.Socket
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import org.gradle.api.Project
import org.gradle.api.artifacts.FileCollectionDependency
import org.gradle.api.artifacts.repositories.MavenArtifactRepository
import org.gradle.api.publish.PublishingExtension
import org.gradle.api.tasks.bundling.Jar
import org.gradle.plugins.signing.SigningExtension
import org.gradle.security.internal.gnupg.GnupgSignatory
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class GradlePluginTest {
    /**
     * JUnit gives each test its own empty folder, so tests can reuse the folder name "demo"
     * without clashing.
     */
    @TempDir
    lateinit var dir: File

    // A project in a folder of that name, with the plugin applied by id as users apply it
    private fun plugin(name: String = "demo", vararg properties: Pair<String, String>): Project {
        // The folder name becomes the project name, which decides the jar file name and the name
        // used for template renaming.
        val project = project(File(dir, name).apply { mkdirs() })
        // keeps the Kotlin plugin's own stdlib download out of runtimeClasspath
        project.extensions.extraProperties.set("kotlin.stdlib.default.dependency", "false")
        // These are set before the plugin is applied, so they are already there when plu methods
        // read them as properties that win over environment variables.
        properties.forEach { project.extensions.extraProperties.set(it.first, it.second) }
        project.pluginManager.apply("io.github.pluginloader.gradle")
        return project
    }

    /**
     * Throws if the plugin registered no "plu" extension, or if it is not a Config.
     */
    private val Project.plu get() = extensions.getByName("plu") as Config

    /**
     * Gives "group:name:version" strings in the order the dependencies were added, which the
     * assertions compare as lists.
     */
    private fun Project.deps(configuration: String) =
        configurations.getByName(configuration).dependencies.map { "${it.group}:${it.name}:${it.version}" }

    /**
     * Casts every repository, so this helper assumes the plugin adds only Maven repositories.
     */
    private fun Project.urls() = repositories.map { (it as MavenArtifactRepository).url.toString() }

    /**
     * Runs the jar task, then maps each file entry to its text, leaving out directories; `use`
     * closes the archive.
     */
    private fun Project.jar(): Map<String, String> {
        run("jar")
        return ZipFile(file("build/libs/$name.jar")).use { zip ->
            zip.entries().asSequence().filter { !it.isDirectory }
                .associate { it.name to zip.getInputStream(it).readBytes().decodeToString() }
        }
    }

    @Test
    fun `apply sets up plugins, dependencies, configurations, publication and jar name`() {
        val project = plugin()
        listOf("org.jetbrains.kotlin.jvm", "org.jetbrains.kotlin.plugin.serialization", "maven-publish", "signing")
            .forEach { assertTrue(project.pluginManager.hasPlugin(it), it) }
        assertEquals(listOf("https://repo.maven.apache.org/maven2/"), project.urls())
        assertEquals(
            listOf(
                "org.jetbrains.kotlin:kotlin-stdlib:1.8.21",
                "org.jetbrains.kotlinx:kotlinx-serialization-core:1.5.1",
                "org.jetbrains.kotlinx:kotlinx-serialization-json:1.5.1",
                "io.github.pluginloader:api:3.1.0",
            ),
            project.deps("compileOnly"),
        )
        // extendsFrom holds the parent configurations, so this checks that both plugin
        // configurations feed the compile classpath.
        val compileClasspath = project.configurations.getByName("compileClasspath").extendsFrom
        listOf("dependency", "mavenDependency").map { project.configurations.getByName(it) }.forEach {
            assertFalse(it.isTransitive)
            assertTrue(it in compileClasspath)
        }
        assertNotNull(project.extensions.getByType(PublishingExtension::class.java).publications.findByName("java"))
        assertTrue(project.extensions.getByName("plu") is Config)
        assertEquals("demo.jar", (project.tasks.getByName("jar") as Jar).archiveFileName.get())
    }

    @Test
    fun `jar holds the pluginloader files and drops stale ones`() {
        val project = plugin()
        project.plu.central("core")
        project.dependencies.add("mavenDependency", "org.example:lib:1.0")
        project.plu.expand("core")
        // This file sits among the generated entries but is missing from the expected map, so the
        // jar task must clear stale files from that folder.
        project.file("$hackyPath/stale.dependency").apply { parentFile.mkdirs() }.writeText("old")

        // The manifest is not under test, so its key is removed from the map.
        val entries = project.jar() - "META-INF/MANIFEST.MF"
        // Each central name becomes a ".dependency" file whose text is its coordinate, and a Maven
        // coordinate becomes an empty file named with ";" in place of ":".
        assertEquals(
            mapOf(
                "pluginloader/core.dependency" to "io.github.pluginloader:core:+",
                "pluginloader/org.example;lib;1.0.mavenDependency" to "",
                "pluginloader/core.expand" to "",
            ),
            entries,
        )
    }

    // A folder made from the template, still holding its old name
    private fun fromTemplate(name: String) = File(dir, name).also {
        File(it, "src/main/kotlin").mkdirs()
        // The marker's first line holds the name to replace; the CRLF checks that the line break
        // does not end up in the name.
        File(it, "plu_project.txt").writeText("old-name\r\nsecond line")
        File(it, "settings.gradle.kts").writeText("rootProject.name = \"old-name\"")
    }

    @Test
    fun `a project from the template is renamed once`() {
        val folder = fromTemplate("my-plugin")
        File(folder, "src/main/kotlin/Plugin.kt").writeText("object `old-name`")
        plugin("my-plugin")
        assertEquals("rootProject.name = \"my-plugin\"", File(folder, "settings.gradle.kts").readText())
        // The settings file gets the folder name as written, but Kotlin sources get "-" turned
        // into "_", here "my-plugin" to "my_plugin".
        assertEquals("object `my_plugin`", File(folder, "src/main/kotlin/Plugin.kt").readText())
        assertFalse(File(folder, "plu_project.txt").exists())
    }

    @Test
    fun `a template folder is left untouched`() {
        // A folder named "plugin-template" counts as the template itself, so its marker and name
        // stay.
        val folder = fromTemplate("plugin-template")
        plugin("plugin-template")
        assertEquals("rootProject.name = \"old-name\"", File(folder, "settings.gradle.kts").readText())
        assertTrue(File(folder, "plu_project.txt").exists())
    }

    @Test
    fun `local and maven add repositories`() {
        val project = plugin()
        project.plu.local()
        project.plu.maven("https://repo.example.com/maven")
        // "MavenRepo" is Gradle's default name for Maven Central, added on apply, and the others
        // follow in call order.
        assertEquals(listOf("MavenRepo", "MavenLocal", "maven"), project.repositories.map { it.name })
        assertEquals("https://repo.example.com/maven", project.urls().last())
    }

    @Test
    fun `central and plu add dependencies with dynamic or pinned versions`() {
        val project = plugin()
        // A bare name gets the dynamic version "+", while "name:version" keeps its pin.
        project.plu.central("core", "text:1.0.2")
        project.plu.plu("config")
        assertEquals(
            listOf("io.github.pluginloader:core:+", "io.github.pluginloader:text:1.0.2", "pluginloader:config:+"),
            project.deps("dependency"),
        )
    }

    @Test
    fun `impl, compileOnly and compileOnlyFiles add plain dependencies`() {
        val project = plugin()
        project.plu.impl("org.example:a:1")
        project.plu.compileOnly("org.example:b:2")
        // "libs/foo" has no extension, so ".jar" is added, and both paths resolve against the
        // project folder.
        project.plu.compileOnlyFiles("libs/foo", "libs/bar.jar")
        assertEquals(listOf("org.example:a:1"), project.deps("implementation"))
        val compileOnly = project.configurations.getByName("compileOnly").dependencies
        assertTrue("org.example:b:2" in project.deps("compileOnly"))
        assertEquals(
            listOf(project.file("libs/foo.jar"), project.file("libs/bar.jar")),
            compileOnly.filterIsInstance<FileCollectionDependency>().flatMap { it.files },
        )
    }

    @Test
    fun `paper and velocity add the PaperMC repository once and their APIs`() {
        val project = plugin()
        // Three calls, but the PaperMC repository must appear only once, and velocity() with no
        // argument adds a default API version.
        project.plu.paper("1.19.4")
        project.plu.velocity()
        project.plu.velocity("3.2.0")
        assertEquals(
            listOf("https://repo.maven.apache.org/maven2/", "https://papermc.io/repo/repository/maven-public/"),
            project.urls(),
        )
        assertEquals(
            listOf(
                "io.github.pluginloader:bukkit-api:3.1.0",
                "io.papermc.paper:paper-api:1.19.4-R0.1-SNAPSHOT",
                "io.github.pluginloader:velocity-api:3.1.0",
                "com.velocitypowered:velocity-api:3.1.1",
                "com.velocitypowered:velocity-api:3.2.0",
            ),
            project.deps("compileOnly").drop(4),
        )
    }

    @Test
    fun `private publishes to the Nexus, properties winning over the environment`() {
        // Port 0 asks the OS for a free port, which is closed again at once so the stub can bind
        // it.
        val port = ServerSocket(0).use { it.localPort }
        val storage = File(dir, "nexus")
        // The stub gets port, user, password and storage folder as arguments, and its output shows
        // in the test log.
        val nexus = ProcessBuilder("python3", "stubs/nexus.py", "$port", "user", "secret", "$storage").inheritIO().start()
        try {
            // Surefire sets the environment variable PLU_NEXUS_URL to a closed port
            val url = "http://127.0.0.1:$port/repo"
            val project = plugin("demo", "PLU_NEXUS_URL" to url, "PLU_NEXUS_USER" to "user", "PLU_NEXUS_PASSWORD" to "secret")
            project.group = "org.example"
            project.version = "1.0"
            project.plu.private("PLU")
            assertEquals(url, project.urls().last())
            // Retries every 50 ms until the stub accepts a connection.
            while (runCatching { Socket("127.0.0.1", port).close() }.isFailure) Thread.sleep(50)
            // Each task's actions are run in dependency order, since run() does not run the tasks
            // a task depends on.
            listOf("jar", "generatePomFileForJavaPublication", "generateMetadataFileForJavaPublication", "publishJavaPublicationToMavenRepository")
                .forEach { project.run(it) }
            assertTrue(File(storage, "repo/org/example/demo/1.0/demo-1.0.jar").isFile)
            assertTrue(File(storage, "repo/org/example/demo/1.0/demo-1.0.pom").isFile)
        } finally {
            // In finally, so the stub process stops even when an assertion fails.
            nexus.destroy()
        }
    }

    @Test
    fun `private fails naming the missing variable`() {
        // No properties are given here, and the user variable is the one the error must name.
        val error = assertThrows<IllegalStateException> { plugin().plu.private("PLU") }
        assertEquals("Can't add private repo, env PLU_NEXUS_USER not found", error.message)
    }

    @Test
    fun `includeDep packs directories and unpacked archives into the jar`() {
        val project = plugin()
        File(project.projectDir, "classes/a.txt").apply { parentFile.mkdirs() }.writeText("a")
        ZipOutputStream(File(project.projectDir, "lib.jar").outputStream()).use {
            it.putNextEntry(ZipEntry("b.txt"))
            it.write("b".toByteArray())
        }
        project.plu.includeDep()
        // The files are added after includeDep, so the jar must read the dependencies when it
        // runs, not when includeDep is called.
        project.dependencies.add("implementation", project.files("classes", "lib.jar"))
        // "a.txt" comes straight from the folder, and "b.txt" has to be taken out of lib.jar, not
        // copied as the archive.
        val entries = project.jar()
        assertEquals("a", entries["a.txt"])
        assertEquals("b", entries["b.txt"])
    }

    @Test
    fun `public sets up a signed Central publication`() {
        val project = plugin("demo", "MAVEN_CENTRAL_USER" to "user", "MAVEN_CENTRAL_PASSWORD" to "secret")
        project.group = "org.example"
        project.version = "1.0"
        project.plu.public()
        assertNotNull(project.tasks.findByName("sourcesJar"))
        assertNotNull(project.tasks.findByName("javadocJar"))
        // Only the POM is written, with no upload, so the test needs no network.
        project.run("generatePomFileForMavenPublication")
        val pom = project.file("build/publications/maven/pom-default.xml").readText()
        listOf("<name>Pluginloader</name>", "<name>MIT</name>", "<id>plugin-dev</id>", "<connection>scm:git:https://code.example/plugins/mono.git</connection>")
            .forEach { assertTrue(it in pom, it) }
        // single() also checks that public() adds exactly one publishing repository.
        val central = project.extensions.getByType(PublishingExtension::class.java).repositories.single() as MavenArtifactRepository
        assertEquals("https://s01.oss.sonatype.org/service/local/staging/deploy/maven2/", central.url.toString())
        assertEquals("user", central.credentials.username)
        assertNotNull(project.tasks.findByName("signMavenPublication"))
        // The GnupgSignatory type shows that signing goes through the GnuPG command.
        assertTrue(project.extensions.getByType(SigningExtension::class.java).signatory is GnupgSignatory)
    }

    @Test
    fun `public does nothing without both credentials`() {
        // Only the user is set, so public() must add no publication and no sources jar.
        val project = plugin("demo", "MAVEN_CENTRAL_USER" to "user")
        project.plu.public()
        assertNull(project.extensions.getByType(PublishingExtension::class.java).publications.findByName("maven"))
        assertNull(project.tasks.findByName("sourcesJar"))
    }
}
