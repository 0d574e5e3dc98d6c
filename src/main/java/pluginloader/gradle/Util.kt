package pluginloader.gradle

import java.io.File
import org.gradle.api.Project
import org.gradle.api.artifacts.Configuration
import org.gradle.api.artifacts.Dependency

// Directory, relative to the project, where files added to the jar are written
val hackyPath = "build/classes/kotlin/main/pluginloader"

fun Project.getenv(env: String): String? {
    // A Gradle property with this name takes precedence over the environment variable.
    return if (hasProperty(env)) {
        "${property(env)}"
    } else {
        System.getenv(env)
    }
}

fun Project.applyPlugin(name: String) {
    if (pluginManager.hasPlugin(name)) return
    pluginManager.apply(name)
}

fun Project.compileDependency(name: String) = dependency("compileOnly", name)

fun Project.dependency(configurationName: String, name: String) {
    dependencies.add(configurationName, name)
}

/**
 * Non-transitive, so only the listed dependencies are pulled; extending compileClasspath makes
 * them visible to compilation.
 */
fun Project.createConfiguration(name: String): Configuration = project.configurations.create(name).apply {
    isTransitive = false

    project.configurations.getByName("compileClasspath").extendsFrom(this)
}

fun Project.addDependencies(configuration: String, notations: Array<out String>, replacer: (String) -> String = { it }) {
    notations.forEach {
        project.dependencies.add(configuration, replacer(it))
    }
}

/**
 * Each dependency gets one file, named by getNameMapper; it is written only when writeToFile is given,
 * otherwise left as created, empty if new. Two dependencies mapped to one name share a file and
 * the later write wins.
 */
fun Project.addToJarPerDependency(configuration: Configuration, writeToFile: ((Dependency) -> String)? = null, getNameMapper: (Dependency) -> String) {
    configuration.allDependencies.forEach {
        val file = addFileToJar(getNameMapper(it))

        if (writeToFile != null) {
            file.writeBytes(writeToFile(it).toByteArray())
        }
    }
}

fun Project.addFileToJar(name: String): File {
    val file = file("$hackyPath/$name")

    file.parentFile.mkdirs()

    // Does nothing if the file already exists, so earlier contents stay until overwritten.
    file.createNewFile()

    return file
}
