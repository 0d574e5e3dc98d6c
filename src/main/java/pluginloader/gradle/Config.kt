/*
 * Gradle build DSL that adds repositories, dependencies, bundling and publishing settings to one
 * Project. Each public method edits the project right away, except includeDep, whose jar contents
 * are read at build time. private and public both look up the publishing extension, and public
 * also needs the java and signing extensions. private needs its three environment variables, and
 * public silently does nothing unless both Maven Central variables are set. The prefix and expand
 * fields only store values for other code to read.
 */
package pluginloader.gradle

import java.net.URI
import org.gradle.api.Project
import org.gradle.api.artifacts.dsl.RepositoryHandler
import org.gradle.api.file.DuplicatesStrategy
import org.gradle.api.plugins.JavaPluginExtension
import org.gradle.api.publish.PublishingExtension
import org.gradle.api.publish.maven.MavenPublication
import org.gradle.api.tasks.bundling.Jar
import org.gradle.plugins.signing.SigningExtension

class Config(private val project: Project) {
    /**
     * Guards addPaperIORepo so that calling both paper and velocity registers the repository only
     * once.
     */
    private var paperRepoAdded = false
    /**
     * Replaced by private() only after all three of its environment variables are found; the
     * default matches that method's default argument.
     */
    internal var prefix = "PLU"
    /**
     * Stays null until expand() is called; each later call overwrites the earlier value.
     */
    internal var expand: String? = null

    fun local() {
        project.repositories.mavenLocal()
    }

    fun maven(url: String) {
        project.repositories.maven { it.url = URI(url) }
    }

    fun central(vararg plugins: String) {
        // A name without a colon gets the dynamic version "+", so "core" maps to
        // "io.github.pluginloader:core:+", while "core:1.2" maps to
        // "io.github.pluginloader:core:1.2".
        project.addDependencies("dependency", plugins) {
            "io.github.pluginloader:" + if (":" in it) it else "$it:+"
        }
    }

    fun plu(vararg plugins: String) {
        project.addDependencies("dependency", plugins) {
            "pluginloader:" + if (":" in it) it else "$it:+"
        }
    }

    fun impl(vararg dep: String) {
        project.addDependencies("implementation", dep)
    }

    fun compileOnly(vararg dep: String) {
        project.addDependencies("compileOnly", dep)
    }

    fun compileOnlyFiles(vararg dep: String) {
        // Paths resolve against the project directory, and ".jar" is appended when missing, so
        // "libs/api" becomes "libs/api.jar".
        dep.forEach { project.dependencies.add("compileOnly", project.files(if (it.endsWith(".jar")) it else "$it.jar")) }
    }

    fun paper(version: String) {
        addPaperIORepo()
        project.compileDependency("io.github.pluginloader:bukkit-api:3.1.0")
        project.compileDependency("io.papermc.paper:paper-api:$version-R0.1-SNAPSHOT")
    }

    fun velocity() {
        velocity(defaultVelocityVersion)
    }

    fun velocity(version: String) {
        addPaperIORepo()
        project.compileDependency("io.github.pluginloader:velocity-api:3.1.0")
        project.compileDependency("com.velocitypowered:velocity-api:$version")
    }

    fun private(prefix: String = "PLU") {
        // All three lookups run before any state changes, so a missing variable throws and leaves
        // prefix and both repository lists untouched.
        val envUrl = project.uri(findOrError(prefix, "URL"))
        val user = findOrError(prefix, "USER")
        val password = findOrError(prefix, "PASSWORD")

        this.prefix = prefix

        // The same URL and credentials go to the resolving repositories here and to the publishing
        // repositories below, so one server is used for both reading and uploading.
        applyMaven(project.repositories, envUrl, user, password)

        project.extensions
            .getByName("publishing")
            .let { it as PublishingExtension }
            .let { applyMaven(it.repositories, envUrl, user, password) }
    }

    // Bundles the runtime classpath (directories as-is, archives unpacked) into every jar
    fun includeDep() {
        // withType with an action also configures Jar tasks created after this call.
        project.tasks.withType(Jar::class.java) { jar ->
            jar.duplicatesStrategy = DuplicatesStrategy.INCLUDE
            // Read when the jar is built, so dependencies declared after this call are bundled too.
            jar.from(project.provider {
                project.configurations.getByName("runtimeClasspath").map {
                    if (it.isDirectory) {
                        it
                    } else {
                        project.zipTree(it)
                    }
                }
            })
        }
    }

    fun expand(plugin: String) {
        expand = plugin
    }

    fun public() {
        // When either variable is missing, no publication, repository or signing is configured.
        if (project.getenv("MAVEN_CENTRAL_USER") == null ||
            project.getenv("MAVEN_CENTRAL_PASSWORD") == null
        ) {
            return
        }

        project.extensions
            .getByName("publishing")
            .let { it as PublishingExtension }
            .also { publishing ->
                project.extensions
                    .getByName("java")
                    .let { it as JavaPluginExtension }
                    .apply {
                        // These must be enabled before the publication is created from the java
                        // component, so that the sources and javadoc jars are part of it.
                        withSourcesJar()
                        withJavadocJar()
                    }

                publishing.publications.create("maven", MavenPublication::class.java) {
                    it.from(project.components.getByName("java"))

                    it.pom {
                        it.name.set("Pluginloader")
                        it.description.set("One of many Pluginloader plugins")
                        it.url.set("https://code.example/plugins/mono")

                        it.licenses {
                            it.license {
                                it.name.set("MIT")
                                it.url.set("https://mit-license.org/")
                            }
                        }

                        it.developers {
                            it.developer {
                                it.id.set("plugin-dev")
                                it.name.set("plugin-dev")
                                it.email.set("mail@example.com")
                            }
                        }

                        it.scm {
                            it.connection.set("scm:git:https://code.example/plugins/mono.git")
                            it.developerConnection.set("scm:git:https://code.example/plugins/mono.git")
                            it.url.set("https://code.example/plugins/mono")
                        }
                    }
                }

                publishing.repositories {
                    it.maven {
                        it.url = project.uri("https://s01.oss.sonatype.org/service/local/staging/deploy/maven2/")
                        it.credentials { cre ->
                            cre.username = project.getenv("MAVEN_CENTRAL_USER")!!
                            cre.password = project.getenv("MAVEN_CENTRAL_PASSWORD")!!
                        }
                    }
                }

                project.extensions
                    .getByName("signing")
                    .let { it as SigningExtension }
                    .apply {
                        // Signs with the external gpg command, so gpg must be available on the
                        // build machine.
                        useGpgCmd()
                        sign(publishing.publications.getByName("maven"))
                    }
            }
    }

    private fun addPaperIORepo() {
        if (paperRepoAdded) return
        paperRepoAdded = true
        project.repositories.add(
            project.repositories.maven { it.url = project.uri("https://papermc.io/repo/repository/maven-public/") },
        )
    }

    private fun findOrError(prefix: String, name: String) =
        checkNotNull(project.getenv("${prefix}_NEXUS_${name}")) { "Can't add private repo, env ${prefix}_NEXUS_${name} not found" }

    private fun applyMaven(
        repositories: RepositoryHandler,
        envUrl: URI,
        user: String,
        password: String
    ) {
        repositories.maven {
            it.url = envUrl
            it.credentials {
                it.username = user
                it.password = password
            }
        }
    }
}
