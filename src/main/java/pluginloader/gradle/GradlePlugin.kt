/*
 * Sets up a plugin project in one pass: it applies the Kotlin, serialization, publishing and
 * signing plugins, adds fixed compile dependencies, creates the "dependency" and "mavenDependency"
 * configurations and registers a Config object as the "plu" extension. At execution time, the jar
 * task's first action reads those configurations and Config to add generated entries to the jar.
 * On the first build of a copied project, plu_project.txt is used to rename the template's old
 * name in source and settings files.
 */
package pluginloader.gradle

import java.nio.file.Files
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.publish.PublishingExtension
import org.gradle.api.publish.maven.MavenPublication
import org.gradle.jvm.tasks.Jar

@Suppress("unused")
class GradlePlugin : Plugin<Project> {
    override fun apply(project: Project) {
        // apply all plugins
        project.applyPlugin("org.jetbrains.kotlin.jvm")
        project.applyPlugin("org.jetbrains.kotlin.plugin.serialization")
        project.applyPlugin("maven-publish")
        project.applyPlugin("signing")

        // add maven central config
        project.repositories.add(project.repositories.mavenCentral())

        // create normal dependencies
        project.compileDependency("org.jetbrains.kotlin:kotlin-stdlib:$kotlinVersion")
        project.compileDependency("org.jetbrains.kotlinx:kotlinx-serialization-core:${kotlinSerializationVersion}")
        project.compileDependency("org.jetbrains.kotlinx:kotlinx-serialization-json:${kotlinSerializationVersion}")
        project.compileDependency("io.github.pluginloader:api:$pluVersion")

        val depConf = project.createConfiguration("dependency")
        val depMavenConf = project.createConfiguration("mavenDependency")

        // create maven publish
        val publishing = project.extensions.getByName("publishing") as PublishingExtension
        publishing.publications.create("java", MavenPublication::class.java) {
            it.from(project.components.getByName("java"))
        }

        // create config object
        val config = Config(project)
        project.extensions.add("plu", config)

        // change the output jar name
        val jar = project.tasks.getByPath("jar") as Jar
        jar.archiveFileName.set(project.name + ".jar")

        // doFirst runs at execution time, after the build script has configured dependencies and
        // the plu extension.
        jar.doFirst {
            // clear what a previous build left behind
            project.file(hackyPath).also {
                if (it.exists())
                    it.deleteRecursively()
            }

            // For group com.x, name lib, version 2.0, these give "com.x:lib:2.0" and
            // "lib.dependency".
            project.addToJarPerDependency(
                depConf,
                { "${it.group}:${it.name}:${it.version}" },
                { "${it.name}.dependency" })

            project.addToJarPerDependency(
                depMavenConf,
                getNameMapper = { "${it.group};${it.name};${it.version}.mavenDependency" }
            )

            config.expand?.let {
                project.addFileToJar("${it}.expand")
            }
        }

        // rename things according to the plu_project.txt file
        val plu = project.file("plu_project.txt")
        val path = plu.toPath()
        if (Files.notExists(path))
            return

        val oldName = plu.readText().lines()[0]

        val newName = project.file(".").name
        // keep the template project itself untouched
        if (newName.contains("template"))
            return
        // Deleting the marker first makes later builds return early, so the rename runs once.
        Files.delete(path)

        // prepare kotlin files
        val src = project.file("src/main/kotlin/Plugin.kt")

        if (Files.exists(src.toPath()))
            // Kotlin identifiers cannot contain dashes, so a folder named my-plugin becomes
            // my_plugin here but stays my-plugin in settings.
            src.writeText(src.readText().replace(oldName, newName.replace("-", "_")))

        val settings = project.file("./settings.gradle.kts")

        if (Files.exists(settings.toPath()))
            settings.writeText(settings.readText().replace(oldName, newName))
    }
}
